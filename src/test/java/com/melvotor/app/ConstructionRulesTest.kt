/*
 * Checks construction-side rules under Robolectric: the phone-number check in PhoneUtils, the row
 * types that ConstructionAdapter and UpdateListAdapter report, the footer that UpdateListAdapter
 * binds, and the login screen's reaction when the server cannot be reached. The adapter tests need
 * no server. The last test routes the app's requests to a proxy port on which nothing listens,
 * then waits for the failure toast.
 */
package com.melvotor.app

import android.widget.EditText
import com.google.gson.Gson
import com.melvotor.app.adapter.ConstructionAdapter
import com.melvotor.app.adapter.UpdateListAdapter
import com.melvotor.app.entity.ConstructionEntity
import com.melvotor.app.entity.UpdateProjectListEntity
import com.melvotor.app.ui.activity.LoginActivity
import com.melvotor.app.utils.PhoneUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConstructionRulesTest {
    /**
     * A getter, so each use reads the application that Robolectric set up for the test now
     * running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun mobileNumbersAreElevenDigitsFrom13To19() {
        assertTrue(PhoneUtils.isMobileNO("13800000001"))
        assertTrue(PhoneUtils.isMobileNO("19912345678"))
        // Each case breaks one rule: a second digit of 2, ten digits, twelve digits, a letter, and
        // the empty string. The value is also the assertion message, so a failure names the case.
        listOf("12800000001", "1380000000", "138000000012", "1380000000a", "").forEach { assertFalse(it, PhoneUtils.isMobileNO(it)) }
    }

    @Test
    fun constructionRowsAreTitlesAndSubjectsOrOnePlaceholder() {
        val rows = mutableListOf<ConstructionEntity>()
        // The adapter keeps the list it is given, so rows added to it later change itemCount
        // without any call on the adapter.
        val adapter = ConstructionAdapter(rows, context)
        // An empty list still yields one row, of type 0, which acts as the placeholder.
        assertEquals(1, adapter.itemCount)
        assertEquals(0, adapter.getItemViewType(0))
        rows += ConstructionEntity().apply { type = 1; title = "路基工程" }
        rows += ConstructionEntity().apply { type = 2; name = "路基填筑" }
        // With two entries the placeholder is gone, and each row's view type equals the entity's
        // type field: 1 for the title and 2 for the subject.
        assertEquals(listOf(1, 2), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
    }

    /**
     * Builds rows through Gson, so only id and status are set, as the server's JSON would set
     * them; for example, status 3 becomes id "s3".
     */
    private fun updateRows(vararg statuses: Int): List<UpdateProjectListEntity.DataBean> =
        statuses.map { Gson().fromJson("""{"id":"s$it","status":$it}""", UpdateProjectListEntity.DataBean::class.java) }

    @Test
    fun updateListEndsWithFooterConfirmingOnlyWhenEveryRowIsReported() {
        val adapter = UpdateListAdapter(context)
        assertEquals(listOf(0), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        adapter.update(updateRows(1, 0, 3), 1)
        // Three rows of type 1 are followed by one footer of type 2, so the footer adds one to
        // itemCount.
        assertEquals(listOf(1, 1, 1, 2), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })

        val parent = android.widget.FrameLayout(context)
        // Creates and binds a fresh footer holder on each call, so the result reflects the list as
        // it stands after the latest update.
        fun footerReported(): Boolean {
            val holder = adapter.onCreateViewHolder(parent, 2)
            adapter.onBindViewHolder(holder, adapter.itemCount - 1)
            return holder.itemView.findViewById<android.view.View>(R.id.tv_report_y).visibility == android.view.View.VISIBLE
        }
        // With statuses 1, 0 and 3 the marker stays hidden; with 0, 3 and 0, where no row has
        // status 1, it shows.
        assertFalse(footerReported())
        adapter.update(updateRows(0, 3, 0), 1)
        assertTrue(footerReported())
    }

    @Test
    fun unreachableServerShowsNetworkFailure() {
        // Nothing listens on port 1, so every request fails to connect.
        throughProxyPort(1) {
            val login = start(LoginActivity::class.java).get()
            login.findViewById<EditText>(R.id.et_phone).setText(PHONE)
            // The click sends the code request. waitFor keeps the main looper running until the
            // failed call posts its toast.
            login.window.decorView.click(R.id.btn_code)
            waitFor { ShadowToast.getTextOfLatestToast() == "网络连接失败" }
        }
    }
}
