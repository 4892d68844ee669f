/*
 * Helpers reset and seed ScheduleStore, launch MainActivity, and drive its dialogs, popup menu and
 * profile rows as taps would. The drivers act on the latest dialog or popup that Robolectric
 * recorded and end with settle(100). awaitDialog polls waitFor until an AlertDialog with the given
 * title is the newest one.
 */
package com.melvotor.app

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** ScheduleStore is a process-wide object: each test starts it afresh on the test's own preferences. */
fun freshStore() {
    // getDeclaredField reaches the private prefs field on ScheduleStore's own class, and the
    // object itself is the receiver.
    ScheduleStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(ScheduleStore, null)
    ScheduleStore.init(RuntimeEnvironment.getApplication())
}

/**
 * Weeks default to 1 through 16, matching the fixed week text.
 */
fun course(name: String, day: Int, start: Int, end: Int, weeks: List<Int> = (1..16).toList(), memo: String = "") =
    Course(name, "张老师", "A101", day, start, end, weeks, "1-16", memo)

/** Saves and selects a schedule with these courses. */
fun seed(vararg courses: Course, name: String = "我的课表"): ScheduleBox {
    // Each call makes a new id, so seeding twice adds two boxes.
    val box = ScheduleBox(ScheduleBox.newId(), name, 16, courses.toMutableList(), 0)
    ScheduleStore.save(box)
    // Selecting after saving leaves the last seeded box selected.
    ScheduleStore.select(box.localId)
    return box
}

/**
 * setup() runs create, start, postCreate, resume and visible.
 */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Throws if no dialog was shown or if the latest one is not an AlertDialog.
 */
fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.pick(index: Int) {
    // The index serves as both position and id, and the row view is null.
    listView.performItemClick(null, index, index.toLong())
    settle(100)
}

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    settle(100)
}

/** The dialog's text fields in layout order. */
fun Dialog.edits(): List<EditText> = views(window!!.decorView).filterIsInstance<EditText>()

/**
 * Pre-order walk: each view comes before its children, and children come in index order.
 */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Taps btnMenu and chooses the menu item. */
fun MainActivity.menu(itemId: Int) {
    findViewById<View>(R.id.btnMenu).performClick()
    val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
    // The listener is called directly with the item found by id.
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    settle(100)
}

/** Opens the profile tab and taps the row with this text. */
fun MainActivity.profileAction(text: String) {
    findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
    // first throws when no TextView's text equals the given string.
    views(findViewById(R.id.profileContent)).filterIsInstance<android.widget.TextView>().first { it.text == text }.performClick()
    settle(100)
}

/** Types into the latest one-field dialog and confirms it. */
fun answer(text: String) {
    val dialog = latestDialog()
    dialog.edits()[0].setText(text)
    dialog.press(AlertDialog.BUTTON_POSITIVE)
}

fun AlertDialog.title(): String? = findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

/** Waits for an AlertDialog with this title to be the latest dialog. */
fun awaitDialog(title: String): AlertDialog {
    // as? lets a missing or non-Alert dialog keep the wait going instead of throwing.
    waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.title() == title }
    return latestDialog()
}
