/*
 * Robolectric tests that drive the construction app through its screens as a user would, with
 * clicks, typed text and pull refreshes. Results are checked against toasts, started intents,
 * stored preferences, dialogs and list contents. setUp starts StandIns before every test, most
 * tests first call signIn with a project id, and withReply swaps the reply for one block. Checks
 * that follow a local validation read the toast at once, while anything that depends on a reply
 * goes through waitFor, because those results arrive later.
 */
package com.melvotor.app

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.flyco.tablayout.CommonTabLayout
import com.melvotor.app.ui.activity.InformationActivity
import com.melvotor.app.ui.activity.LoginActivity
import com.melvotor.app.ui.activity.MyProjectActivity
import com.melvotor.app.ui.activity.SettingActivity
import com.melvotor.app.ui.activity.UpdateActivity
import com.melvotor.app.ui.activity.UpdateProjectActivity
import com.melvotor.app.ui.activity.WebActivity
import com.melvotor.app.ui.activity.WelcomeActivity
import com.melvotor.app.utils.SPUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.melvotor.app.ui.activity.MainActivity as ProgressMain

/**
 * The tall 360dp screen lets the lists lay out every row, so childCount checks see all of them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ConstructionJobsTest {
    /**
     * Read each time; it is the application whose preferences SPUtils reads and writes.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.start()
    }

    /**
     * Only the newest toast is seen, so a step that shows none leaves the previous text in place.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The decor view covers the whole window, so click(id) also reaches views inside fragments.
     */
    private fun android.app.Activity.root(): View = window.decorView

    @Test
    fun c1_welcomeOpensLoginOrMain() {
        val welcome = start(WelcomeActivity::class.java).get()
        // The start tap opens LoginActivity, and the welcome screen finishes through WelComeEvent.
        welcome.root().click(R.id.tv_start)
        assertEquals(LoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)

        SPUtils.put(context, "isLogin", true)
        // create() is enough here: with isLogin true, WelcomeActivity redirects inside onCreate
        // before any layout exists.
        val again = Robolectric.buildActivity(WelcomeActivity::class.java).create().get()
        assertEquals(ProgressMain::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun c2_smsCodeChecksPhoneThenCountsDown() {
        val login = start(LoginActivity::class.java).get()
        // The empty and malformed phone checks show their toast at once, with no reply to wait
        // for.
        login.root().click(R.id.btn_code)
        assertEquals("手机号不能为空", toast())
        // Seven digits, which the 11-digit mobile format rejects.
        login.findViewById<EditText>(R.id.et_phone).setText("1380000")
        login.root().click(R.id.btn_code)
        assertEquals("请输入正确的手机号", toast())

        login.findViewById<EditText>(R.id.et_phone).setText(PHONE)
        login.root().click(R.id.btn_code)
        val button = login.findViewById<Button>(R.id.btn_code)
        // The button text ends in "s" once TimeCount ticks, and the button stays unclickable until
        // the count ends.
        waitFor { button.text.endsWith("s") }
        assertFalse(button.isClickable)
        assertNotNull(StandIns.construction.smsCode(PHONE))
    }

    /**
     * Shared sign-in path: enters PHONE and the code StandIns holds for it, taps the given button
     * and returns once the project dialog lists three rows.
     */
    private fun login(button: Int): LoginActivity {
        val login = start(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.et_phone).setText(PHONE)
        cm("getverificationCode", "phone" to PHONE)
        login.findViewById<EditText>(R.id.et_smsCode).setText(StandIns.construction.smsCode(PHONE))
        login.root().click(button)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 3 }
        return login
    }

    @Test
    fun c3_loginValidatesThenStoresProfileAndChoosesProject() {
        val login = start(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.et_phone).setText(PHONE)
        login.root().click(R.id.tv_login)
        assertEquals("验证码不能为空", toast())
        // A wrong code passes the local checks, so its error toast only comes after the reply.
        login.findViewById<EditText>(R.id.et_smsCode).setText("000000x")
        login.root().click(R.id.tv_login)
        waitFor { toast() == "验证码错误" }

        val signedIn = login(R.id.tv_login)
        assertEquals("张工", SPUtils.get(context, "name", ""))
        val token = SPUtils.get(context, "token", "") as String
        // The stored token must appear in no log line.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(token) })
        val list = latestPlainDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // The dialog's list sits in a 300dp-wide parent, compared in pixels with 1px of tolerance.
        assertEquals(300 * context.resources.displayMetrics.density, (list.parent as View).width.toFloat(), 1f)
        // Choosing the second project stores p2, sets isLogin and opens the main screen.
        list.getChildAt(1).performClick()
        settle(100)
        assertEquals("p2", SPUtils.get(context, "projectId", ""))
        assertEquals(true, SPUtils.get(context, "isLogin", false))
        assertEquals(ProgressMain::class.java.name, shadowOf(signedIn).nextStartedActivity.component!!.className)
    }

    @Test
    fun c4_trialLogin() {
        login(R.id.tv_try)
        // Trial login also ends with a non-empty stored token.
        assertTrue((SPUtils.get(context, "token", "") as String).isNotEmpty())
    }

    @Test
    fun c5_agreementLinksOpenWebPage() {
        val login = start(LoginActivity::class.java).get()
        val agreement = login.findViewById<TextView>(R.id.tv_user_agreement)
        val spans = (agreement.text as Spanned).getSpans(0, agreement.text.length, ClickableSpan::class.java)
        // The second clickable span of the agreement text is the user agreement link.
        spans[1].onClick(agreement)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // setup() runs the whole start, so initData has already loaded the url extra.
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals(intent.getStringExtra("url"), shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(intent.getStringExtra("url")!!.endsWith("userprotocol.html"))
    }

    @Test
    fun c6_homeShowsProjectDetailOrEmptyImage() {
        signIn("p1")
        val main = start(ProgressMain::class.java).get()
        // p1 has project details, so the survey text fills and the empty image stays hidden.
        waitFor { main.text(R.id.tv_survey).isNotEmpty() }
        assertTrue(main.text(R.id.tv_total).contains("项目经理：王强"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.img_empty).visibility)

        // p2 has none: the empty image shows and the content block is hidden.
        SPUtils.put(context, "projectId", "p2")
        val empty = start(ProgressMain::class.java).get()
        waitFor { empty.findViewById<View>(R.id.img_empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.ll_content).visibility)
    }

    /**
     * Reads view types from the adapter, so rows that were never laid out are counted too.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }

    @Test
    fun c7_progressTabListsThreeStates() {
        signIn("p1")
        val main = start(ProgressMain::class.java).get()
        // Tab 1 holds three lists, one per state, each starting as one title row and one subject
        // row.
        main.findViewById<CommonTabLayout>(R.id.tabLayout).setCurrentTab(1)
        settle()
        val lists = views(main.root()).filterIsInstance<RecyclerView>()
        waitFor { lists.all { it.adapter != null } }
        assertEquals(3, lists.size)
        lists.forEach { assertEquals(listOf(1, 2), titles(it)) }
        val shown = lists.single { it.isShown }
        assertTrue(views(shown).any { it is TextView && it.text == "起止里程：K0+000-K1+200m" })

        // tv_complete switches which of the three lists is shown.
        main.root().click(R.id.tv_complete)
        assertTrue(views(lists.single { it.isShown }).any { it is TextView && it.text == "1 号桥桩基" })

        // A pull refresh shows what the reply holds: subjects without a speed, or no groups at all.
        val noSpeed = """{"code":200,"data":[{"name":"路基工程","subjectVo":[{"id":"s8","name":"甲"},{"id":"s9","name":"乙"}]}]}"""
        // noSpeed gives one title row and two subject rows; an empty data array gives a single row
        // of type 0.
        for ((reply, rows) in listOf(noSpeed to listOf(1, 2, 2), """{"code":200,"data":[]}""" to listOf(0))) {
            withReply(reply) {
                // Each list's direct parent must be its SmartRefreshLayout for this cast to hold.
                lists.forEach { (it.parent as SmartRefreshLayout).autoRefresh() }
                waitFor { lists.all { titles(it) == rows } }
            }
        }

        SPUtils.put(context, "projectId", "p3")
        val tunnel = start(ProgressMain::class.java).get()
        tunnel.findViewById<CommonTabLayout>(R.id.tabLayout).setCurrentTab(1)
        waitFor { views(tunnel.root()).any { it is TextView && it.text == "29%" } }
    }

    @Test
    fun c8_mineShowsProfileAndOpensScreens() {
        signIn("p1")
        val main = start(ProgressMain::class.java).get()
        // Tab 2 shows the stored name and four rows, each of which starts its own screen.
        main.findViewById<CommonTabLayout>(R.id.tabLayout).setCurrentTab(2)
        settle()
        assertEquals("张工", main.text(R.id.tv_name))
        for ((row, screen) in listOf(R.id.rl_project to MyProjectActivity::class.java, R.id.rl_information to InformationActivity::class.java,
            R.id.rl_update to UpdateProjectActivity::class.java, R.id.rl_setting to SettingActivity::class.java)) {
            main.root().click(row)
            // nextStartedActivity removes the intent it returns, so each pass reads the intent of
            // its own tap.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun c9_switchProjectReloadsMain() {
        signIn("p1")
        // The controller is kept so that newIntent can later deliver intents to this same main
        // screen.
        val mainController = start(ProgressMain::class.java)
        waitFor { mainController.get().text(R.id.tv_survey).isNotEmpty() }
        val projects = start(MyProjectActivity::class.java).get()
        val list = projects.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 3 }
        // p1, the stored project, is marked as chosen in the first row.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.img_choose).visibility)
        list.getChildAt(1).findViewById<View>(R.id.tv_name).performClick()
        assertEquals("p2", SPUtils.get(context, "projectId", ""))
        // Delivering the intent that the project list started makes the main screen reload for p2.
        mainController.newIntent(shadowOf(projects).nextStartedActivity)
        waitFor { mainController.get().findViewById<View>(R.id.img_empty).visibility == View.VISIBLE }

        // An unreadable reply to the reload ends every refresh with an error.
        mainController.get().findViewById<CommonTabLayout>(R.id.tabLayout).setCurrentTab(1)
        settle()
        withReply("<html>") {
            mainController.newIntent(Intent())
            waitFor { toast() == "数据解析失败" }
            settle()
        }
        val layouts = views(mainController.get().root()).filterIsInstance<SmartRefreshLayout>()
        assertEquals(4, layouts.size)
        layouts.forEach { assertEquals(View.GONE, it.getChildAt(0).visibility) }
    }

    @Test
    fun c10_informationShowsStoredProfile() {
        signIn("p1")
        // company is written straight into the preferences, showing that the screen reads its
        // profile through SPUtils.
        SPUtils.put(context, "company", "市政建设集团")
        val info = start(InformationActivity::class.java).get()
        assertEquals(listOf("张工", PHONE, "项目技术人员", "市政建设集团", "城南快速路一标"),
            listOf(R.id.tv_name, R.id.tv_phone, R.id.tv_role, R.id.tv_company, R.id.tv_project).map { info.text(it) })
    }

    @Test
    fun c11_reportMarksTheListReported() {
        signIn("p3")
        val screen = start(UpdateProjectActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 2 }
        // In p3 the second subject shows the report button; after reporting it shows tv_report_y
        // instead.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.tv_report).visibility)
        list.getChildAt(1).click(R.id.tv_report)
        waitFor { toast() == "上报成功" }
        waitFor { list.getChildAt(1)?.findViewById<View>(R.id.tv_report_y)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.tv_update).visibility)
    }

    @Test
    fun c12_updateProgressRefreshesList() {
        signIn("p1")
        val screen = start(UpdateProjectActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount >= 2 }
        // The first subject's acccom before the update, so the expected total is before + 50: 300
        // would become "累计完成：350m".
        val before = cm("updateList", "token" to SPUtils.get(context, "token", "") as String, "id" to "p1")
            .getJSONArray("data").getJSONObject(0).getString("acccom").toInt()
        list.getChildAt(0).click(R.id.tv_update)
        val update = Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("施工部位：K0+000~K1+200 路基填筑", update.text(R.id.tv_place))
        // The amount is checked before the remarks, each with its own toast.
        update.root().click(R.id.tv_update)
        assertEquals("更新米数不能为空", toast())
        update.findViewById<EditText>(R.id.et_num).setText("50")
        update.root().click(R.id.tv_update)
        assertEquals("备注不能为空", toast())
        update.findViewById<EditText>(R.id.et_remarks).setText("夜间施工")
        update.root().click(R.id.tv_update)
        waitFor { update.isFinishing }
        assertEquals("更新成功", toast())
        // Finishing UpdateActivity brings the list its new total.
        waitFor { views(list).any { it is TextView && it.text == "累计完成：${before + 50}m" } }
    }

    @Test
    fun c13_settingsClearCacheWithConfirm() {
        signIn("p1")
        // The 2.00KB label holds only if nothing else sits in either cache folder.
        File(context.cacheDir, "photo.bin").writeBytes(ByteArray(2048))
        val settings = start(SettingActivity::class.java).get()
        assertEquals("清除缓存（2.00KB）", settings.text(R.id.tv_clear))
        settings.root().click(R.id.tv_clear)
        // Cancel closes the dialog and leaves the cache untouched.
        latestPlainDialog().findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(latestPlainDialog().isShowing)
        assertEquals("清除缓存（2.00KB）", settings.text(R.id.tv_clear))
        settings.root().click(R.id.tv_clear)
        latestPlainDialog().findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("清除缓存（0B）", settings.text(R.id.tv_clear))
    }

    @Test
    fun c14_signOutReturnsToLoginAndClosesMain() {
        signIn("p1")
        val main = start(ProgressMain::class.java).get()
        val settings = start(SettingActivity::class.java).get()
        val token = SPUtils.get(context, "token", "") as String
        settings.root().click(R.id.tv_signOut)
        // Signing out finishes settings, starts login, clears isLogin and also finishes the main
        // screen opened earlier.
        waitFor { settings.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertEquals(false, SPUtils.get(context, "isLogin", true))
        assertTrue(main.isFinishing)
        // The old token is then refused with code 401.
        assertEquals(401, cm("getProjectList", "token" to token).getInt("code"))
    }

    @Test
    fun c15_updateCheckAtMainStart() {
        signIn("p1")
        val main = start(ProgressMain::class.java).get()
        // The as? cast with return@waitFor false keeps polling while the newest dialog is missing
        // or not a framework AlertDialog.
        waitFor { shadowOf(ShadowDialog.getLatestDialog() as? android.app.AlertDialog ?: return@waitFor false).title == "发现新版本 3.0" }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The positive button opens the release url with ACTION_VIEW.
        assertTrue(view.dataString!!.endsWith("/CM/app.apk"))
    }
}
