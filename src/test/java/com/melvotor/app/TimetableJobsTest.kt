package com.melvotor.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimetableJobsTest {
    /**
     * The HTML page fed to the import tests; they expect it to yield five courses, 18 weeks and
     * the name 2026秋季课表.
     */
    private val sample = File("stubs/data/timetable.html")

    @Before
    fun setUp() {
        // After the first test this start is cheap, because both servers are lazy and already
        // running.
        StandIns.start()
        freshStore()
    }

    private fun MainActivity.timetable() = findViewById<TimetableView>(R.id.timetable)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A finger on the centre of the timetable's child [index]: down, held for [holdMs], up. */
    private fun MainActivity.touchCard(index: Int, holdMs: Long) {
        val card = timetable().getChildAt(index)
        // The coordinates are relative to the timetable, which receives the event, so the card's
        // left and top within it locate its centre.
        val x = card.left + card.width / 2f
        val y = card.top + card.height / 2f
        timetable().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // The looper clock advances by holdMs between down and up. A hold longer than the
        // long-press timeout turns the touch into a long press, as t5 uses, while 50 ms is a tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs))
        timetable().dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, x, y, 0))
        settle(100)
    }

    @Test
    fun t1_timetableShowsTheWeeksCourses() {
        // A launch with nothing seeded shows the empty view.
        assertEquals(View.VISIBLE, launchMain().findViewById<View>(R.id.emptyView).visibility)
        seed(course("高等数学", 1, 1, 2), course("线性代数", 7, 3, 4))
        val activity = launchMain()
        assertEquals("第1周", activity.text(R.id.tvWeek))
        assertEquals(2, activity.timetable().childCount)
        val sunday = activity.timetable().getChildAt(1)
        // The time column is subtracted and the rest is split into seven days. For a 720-pixel
        // view with timeW 90, each day is 90 wide and the seventh column starts at 630.
        val dayWidth = (activity.timetable().width - activity.timetable().timeW) / 7
        // Day 7's card must lie inside the last column.
        assertTrue(sunday.left > activity.timetable().timeW + 6 * dayWidth && sunday.right < activity.timetable().width)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)
        val monday = WeekHeaderView.mondayOf(Calendar.getInstance())
        // The header's week begins on the Monday that mondayOf computes for today.
        assertEquals(monday.timeInMillis, activity.findViewById<WeekHeaderView>(R.id.weekHeader).weekMonday!!.timeInMillis)
    }

    @Test
    fun t2_weekSwitchAndTermStart() {
        seed(course("高等数学", 1, 1, 2))
        val activity = launchMain()
        activity.findViewById<View>(R.id.btnWeekSwitch).performClick()
        // The third entry is week 3; the choice is stored in prefs under current_week.
        latestDialog().pick(2)
        assertEquals("第3周", activity.text(R.id.tvWeek))
        assertEquals(3, activity.prefs().getInt("current_week", 0))

        activity.findViewById<View>(R.id.btnCalendar).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // A term start one week before today places today in week 2.
        val start = Calendar.getInstance().apply { add(Calendar.DATE, -7) }
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        // The positive button runs the date listener, and settle lets the week label update.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals("第2周", activity.text(R.id.tvWeek))
        assertTrue(activity.text(R.id.tvSemester).startsWith("开学日期"))
    }

    @Test
    fun t3_courseDetailSavesMemo() {
        seed(course("高等数学", 1, 1, 2))
        val activity = launchMain()
        activity.touchCard(0, 50)
        val dialog = latestDialog()
        // All of the dialog's texts are joined, and the result also serves as the failure message.
        val message = views(dialog.window!!.decorView).filterIsInstance<TextView>().joinToString { it.text }
        assertTrue(message, message.contains("张老师") && message.contains("A101") && message.contains("08:00-09:40"))
        dialog.edits()[0].setText("带计算器")
        // Saving writes the memo into the selected schedule, and the grid then marks that card
        // with ◆.
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("带计算器", ScheduleStore.selected()!!.courses[0].memoText)
        assertTrue(views(activity.timetable()).any { it is TextView && it.text == "◆" })
    }

    @Test
    fun t3_conflictBlockListsItsCourses() {
        // Four courses on day 2, each spanning two sections from 1-2 to 4-5, overlap in a chain.
        // The grid draws them as one block, and tapping it lists all four.
        seed(*(1..4).map { course("课程$it", 2, it, it + 1) }.toTypedArray())
        val activity = launchMain()
        assertEquals(1, activity.timetable().childCount)
        activity.touchCard(0, 50)
        assertEquals(4, latestDialog().listView.adapter.count)
    }

    private fun longPressCell(activity: MainActivity, x: Float, y: Float) {
        val timetable = activity.timetable()
        // The down event is sent to onTouchEvent to record the point, so the long click that
        // follows acts on the cell under that point.
        timetable.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        timetable.performLongClick()
        settle(100)
    }

    @Test
    fun t4_addCourseOnEmptyCell() {
        seed(course("高等数学", 1, 1, 2))
        val activity = launchMain()
        val timetable = activity.timetable()
        val dayWidth = (timetable.width - timetable.timeW) / 7f
        // x is two and a half day widths past the time column, the middle of the third column; y
        // is 0.45 of the height. The assertion below ties this cell to day 3, section 5.
        longPressCell(activity, timetable.timeW + dayWidth * 2.5f, timetable.height / 10f * 4.5f)
        var dialog = latestDialog()
        dialog.edits().zip(listOf("大学物理", "钱老师", "C305", "周次随便")).forEach { (e, t) -> e.setText(t) }
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        // Week text that cannot be read is rejected with a toast, and no course is added.
        assertEquals("周次格式无法识别", toast())
        assertEquals(1, ScheduleStore.selected()!!.courses.size)

        longPressCell(activity, timetable.timeW + dayWidth * 2.5f, timetable.height / 10f * 4.5f)
        dialog = latestDialog()
        dialog.edits().zip(listOf("大学物理", "钱老师", "C305", "1-8")).forEach { (e, t) -> e.setText(t) }
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        val added = ScheduleStore.selected()!!.courses.last()
        // The range "1-8" becomes the weeks 1 through 8.
        assertEquals(listOf("大学物理", 3, 5, (1..8).toList()), listOf(added.name, added.day, added.startSection, added.weeks))
        assertEquals(2, timetable.childCount)
    }

    @Test
    fun t4_courseNameIsRequired() {
        seed(course("高等数学", 1, 1, 2))
        val activity = launchMain()
        val timetable = activity.timetable()
        // Every field is left empty, so the dialog rejects the missing name.
        longPressCell(activity, timetable.timeW + 10f, timetable.height - 10f)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("请输入课程名", toast())
        assertEquals(1, ScheduleStore.selected()!!.courses.size)
    }

    @Test
    fun t5_deleteCourseAfterConfirm() {
        seed(course("高等数学", 1, 1, 2), course("线性代数", 3, 3, 4))
        val activity = launchMain()
        // Holding the first card past the long-press timeout opens the delete confirmation.
        activity.touchCard(0, ViewConfiguration.getLongPressTimeout() + 100L)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("线性代数"), ScheduleStore.selected()!!.courses.map { it.name })
        assertEquals(1, activity.timetable().childCount)
    }

    @Test
    fun t6_memoPanelListsThisWeeksMemosBySection() {
        // Only courses in this week that have a memo are listed, sorted by section, so 早课 at
        // section 1 comes before 晚课 at section 9 even though it was seeded second. The week-2
        // course and the one without a memo are left out.
        seed(course("晚课", 1, 9, 10, memo = "交作业"), course("早课", 2, 1, 2, memo = "点名"),
            course("下周课", 3, 3, 4, weeks = listOf(2), memo = "不显示"), course("无备忘", 4, 1, 2))
        val activity = launchMain()
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
            .selectedItemId = R.id.nav_message
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.memoPanel).visibility)
        val memos = activity.findViewById<LinearLayout>(R.id.memoContent)
        assertEquals(2, memos.childCount)
        assertTrue((memos.getChildAt(0) as TextView).text.startsWith("早课"))
        assertTrue((memos.getChildAt(1) as TextView).text.startsWith("晚课"))
    }

    @Test
    fun t7_switchAndDeleteSchedules() {
        val first = seed(course("高等数学", 1, 1, 2), name = "第一学期")
        seed(course("线性代数", 3, 3, 4), name = "")
        val activity = launchMain()
        activity.menu(R.id.menu_switch)
        // An empty name is listed under a placeholder name; the current schedule's entry carries a
        // check prefix, which is removed before comparing.
        assertEquals("未命名课表", (latestDialog().listView.adapter.getItem(1) as CharSequence).removePrefix("✓ ").toString())
        latestDialog().pick(0)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(first.localId, ScheduleStore.selectedId)

        // Giving first a cloud id means that deleting it below also removes its cloud copy, which
        // cloudList confirms.
        first.cloudId = Api.cloudSave(first)
        activity.menu(R.id.menu_switch)
        latestDialog().pick(0)
        // The negative button deletes; settle gives the cloud request time to finish.
        latestDialog().press(AlertDialog.BUTTON_NEGATIVE)
        settle()
        assertEquals(1, ScheduleStore.boxes.size)
        assertTrue(Api.cloudList().none { it.id == first.cloudId })
    }

    private fun preview(): AlertDialog {
        // The preview is the dialog whose positive button reads 导入. Parsing happens off the main
        // thread, so the test polls until that button appears.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "导入" }
        return latestDialog()
    }

    @Test
    fun t8_importFileThroughPicker() {
        val activity = launchMain()
        activity.menu(R.id.menu_import)
        latestDialog().pick(0)
        // The first import choice starts an open-document picker for a result. The test answers it
        // with a file Uri.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample)))
        preview().press(AlertDialog.BUTTON_POSITIVE)
        val box = ScheduleStore.selected()!!
        assertEquals("2026秋季课表", box.name)
        assertEquals(18, box.totalWeeks)
        assertEquals(5, box.courses.size)
        assertTrue(activity.timetable().childCount > 0)
    }

    @Test
    fun t8_unreadableFileShowsFailure() {
        // HTML without a table cannot be recognized, so the import ends in a failure dialog and no
        // schedule is created.
        val bad = Files.createTempFile("bad", ".html").toFile().apply { writeText("<p>no table</p>") }
        val activity = launchMain()
        activity.menu(R.id.menu_import)
        latestDialog().pick(0)
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bad)))
        awaitDialog("识别失败")
        assertNull(ScheduleStore.selected())
    }

    @Test
    fun t9_importWebAddress() {
        // The server returns the sample for any path, so /kb works.
        val page = replying(sample.readBytes())
        try {
            val activity = launchMain()
            activity.menu(R.id.menu_import)
            latestDialog().pick(1)
            // An empty address is refused with a toast before any request is sent.
            answer("")
            assertEquals("请输入网址", toast())

            activity.menu(R.id.menu_import)
            latestDialog().pick(1)
            answer("http://127.0.0.1:${page.address.port}/kb")
            preview().press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(5, ScheduleStore.selected()!!.courses.size)
        } finally {
            page.stop(0)
        }
    }

    @Test
    fun t10_importAfterSiteLogin() {
        val activity = launchMain()
        activity.menu(R.id.menu_import)
        latestDialog().pick(2)
        // The third import choice opens WebLoginActivity with the typed address as an extra.
        answer("https://jw.example.edu/login")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://jw.example.edu/login", started.getStringExtra(WebLoginActivity.EXTRA_URL))

        val web = Robolectric.buildActivity(WebLoginActivity::class.java, started).setup().get()
        val webView = web.findViewById<android.webkit.WebView>(R.id.webView)
        assertEquals("https://jw.example.edu/login", shadowOf(webView).lastLoadedUrl)
        web.findViewById<View>(R.id.btnRecognize).performClick()
        // Robolectric's WebView does not run scripts, so the test calls the stored callback
        // itself; a "null" result triggers the empty-page toast.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("当前页面内容为空，请确认页面已加载完成", toast())

        web.findViewById<View>(R.id.btnRecognize).performClick()
        // The page text is JSON-quoted, as evaluateJavascript delivers a string result.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(org.json.JSONObject.quote(sample.readText()))
        waitFor { web.isFinishing }
        // A new MainActivity picks up the result and clears WebResultHolder.parsed, so the result
        // is used only once.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(WebResultHolder.parsed)
        preview().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("2026秋季课表", ScheduleStore.selected()!!.name)

        // Closed while the page is being recognized: no failure dialog is left behind.
        val closing = Robolectric.buildActivity(WebLoginActivity::class.java, started).setup()
        closing.get().findViewById<View>(R.id.btnRecognize).performClick()
        shadowOf(closing.get().findViewById<android.webkit.WebView>(R.id.webView)).lastEvaluatedJavascriptCallback
            .onReceiveValue(org.json.JSONObject.quote(sample.readText()))
        // The screen is destroyed while recognition is still running. settle gives the background
        // work time to end, and no dialog with a title may remain afterwards.
        closing.pause().stop().destroy()
        settle()
        assertNull((ShadowDialog.getLatestDialog() as? AlertDialog)?.title())
    }

    @Test
    fun t11_cloudBackupKeepsIdAndPushesClass() {
        val box = seed(course("高等数学", 1, 1, 2))
        // The class name is set beforehand, so the backup also pushes the schedule to that class;
        // classGet is polled because the push follows the backup.
        ScheduleStore.setClassName("计科2401")
        val activity = launchMain()
        activity.profileAction("云端备份")
        waitFor { toast() == "已备份到云端" }
        val cloudId = ScheduleStore.selected()!!.cloudId
        assertNotNull(cloudId)
        // The cloud holds exactly one entry, whose id is the one stored on the local schedule.
        assertEquals(listOf(cloudId), Api.cloudList().map { it.id })
        waitFor { runCatching { Api.classGet("计科2401") }.isSuccess }
        assertEquals(box.courses.map { it.name }, Api.classGet("计科2401").courses.map { it.name })
    }

    @Test
    fun t12_cloudRestoreUpdatesInPlace() {
        val activity = launchMain()
        activity.menu(R.id.menu_cloud_restore)
        waitFor { toast() == "云端暂无备份课表" }

        val box = ScheduleBox(ScheduleBox.newId(), "云端课表", 18, mutableListOf(course("高等数学", 1, 1, 2)), 0)
        box.cloudId = Api.cloudSave(box)
        // Restoring twice keeps a single local schedule, because the copy with the same cloud id
        // is updated in place. ShadowToast.reset clears the last toast, so the second wait sees a
        // new one.
        repeat(2) {
            activity.menu(R.id.menu_cloud_restore)
            awaitDialog("选择要恢复的课表")
            latestDialog().pick(0)
            waitFor { toast() == "恢复成功" }
            ShadowToast.reset()
        }
        assertEquals(1, ScheduleStore.boxes.size)
        assertEquals(box.cloudId, ScheduleStore.selected()!!.cloudId)
        assertEquals(18, ScheduleStore.selected()!!.totalWeeks)
    }

    @Test
    fun t13_shareToClass() {
        seed(course("高等数学", 1, 1, 2))
        val activity = launchMain()
        activity.findViewById<View>(R.id.btnShare).performClick()
        answer("软件2402")
        waitFor { toast() == "课表已保存并共享到班级「软件2402」" }
        assertNotNull(ScheduleStore.selected()!!.cloudId)
        assertEquals(listOf("高等数学"), Api.classGet("软件2402").courses.map { it.name })
    }

    @Test
    fun t14_setClassSyncsSchedule() {
        seed(course("线性代数", 3, 3, 4))
        val activity = launchMain()
        activity.profileAction("设置班级")
        // Surrounding spaces are trimmed before the class name is stored.
        answer(" 数学2403 ")
        waitFor { toast() == "已同步到班级「数学2403」" }
        assertEquals("数学2403", ScheduleStore.className())
        assertEquals(listOf("线性代数"), Api.classGet("数学2403").courses.map { it.name })
    }

    @Test
    fun t15_fetchClassSchedule() {
        // The class is filled directly through Api, with no local schedule involved.
        Api.classPush("物理2404", ScheduleBox(ScheduleBox.newId(), "物理班", 16, mutableListOf(course("力学", 2, 1, 2)), 0))
        val activity = launchMain()
        activity.profileAction("获取班级课表")
        answer("物理2404")
        waitFor { toast() == "已获取班级课表（1 门）" }
        assertEquals("物理班", ScheduleStore.selected()!!.name)
        assertEquals("物理2404", ScheduleStore.className())

        activity.profileAction("获取班级课表")
        answer("不存在的班级")
        // An unknown class gives a failure dialog and leaves the one existing schedule unchanged.
        awaitDialog("获取失败")
        assertEquals(1, ScheduleStore.boxes.size)
    }

    @Test
    fun t16_clearCacheReportsSize() {
        val activity = launchMain()
        // The cache holds 4096 bytes; clearing it must report a size starting with 4 and delete
        // the file.
        val cached = File(activity.cacheDir, "img.bin").apply { writeBytes(ByteArray(4096)) }
        activity.profileAction("清除缓存")
        assertTrue(toast(), toast().startsWith("已清除缓存 4"))
        assertFalse(cached.exists())
    }

    @Test
    fun t17_updateDialogAndUpToDate() {
        val version = StandIns.timetableData.resolve("version.json")
        try {
            // versionCode 20 with forceUpdate gives an update dialog that cannot be cancelled.
            Files.writeString(version, """{"versionCode":20,"versionName":"3.0","url":"app.apk","forceUpdate":true}""")
            val activity = launchMain()
            activity.profileAction("检查更新")
            awaitDialog("发现新版本 3.0")
            assertFalse(shadowOf(latestDialog()).isCancelable)
            latestDialog().press(AlertDialog.BUTTON_POSITIVE)
            // The apk url is resolved against the parent of the base URL's path.
            assertEquals(Uri.parse(java.net.URI(BuildConfig.BASE_URL).resolve("../app.apk").toString()), shadowOf(activity).nextStartedActivity.data)

            // With code 19 and no url, the check reports the app as up to date.
            Files.writeString(version, """{"versionCode":19,"versionName":"2.9"}""")
            activity.profileAction("检查更新")
            waitFor { toast() == "已是最新版本" }
        } finally {
            // The stub's file is copied back, so later tests see the original version again.
            Files.copy(File("stubs/data/version.json").toPath(), version, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
