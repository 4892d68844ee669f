package com.melvotor.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTimetableScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("第1周", activity.findViewById<TextView>(R.id.tvWeek).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }
}
