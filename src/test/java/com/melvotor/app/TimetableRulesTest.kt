/*
 * Robolectric tests pin the timetable rules the app code must keep: reading week text, JSON round
 * trips of Course and ScheduleBox, ScheduleStore's save, select, delete fallback and reload,
 * TimetableView's child count for overlapping courses, and the section-time and Monday helpers.
 */
package com.melvotor.app

import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimetableRulesTest {

    @Test
    fun weekTextParsesRangesListsAndParity() {
        assertEquals((1..8).toList(), WeekText.parse("1-8", 20))
        // Full-width tilde and comma work as separators.
        assertEquals(listOf(1, 2, 3, 5), WeekText.parse("1～3，5", 20))
        // A trailing parity word keeps only the odd or the even weeks, so 1-8 gives 1, 3, 5, 7; 到
        // also marks a range.
        assertEquals(listOf(1, 3, 5, 7), WeekText.parse("1-8 单周", 20))
        assertEquals(listOf(2, 4), WeekText.parse("1到4双", 20))
        // Blank text gives every week up to the second argument.
        assertEquals((1..18).toList(), WeekText.parse("  ", 18))
        // An explicit range is not cut at that argument: 38-60 with 20 gives 38 through 40.
        assertEquals((38..40).toList(), WeekText.parse("38-60", 20))
        // A number after a space is dropped.
        assertEquals(listOf(1, 2, 3), WeekText.parse("1-3 5", 20))
    }

    @Test
    fun weekTextRejectsUnreadableText() {
        // Each case expects null, not an empty list.
        assertNull(WeekText.parse("每周", 20))
        assertNull(WeekText.parse("0-0", 20))
        assertNull(WeekText.parse("3 双", 20))
    }

    @Test
    fun courseAndBoxSurviveJsonRoundTrip() {
        val c = Course("高等数学", "张老师", "A101", 2, 3, 4, listOf(1, 3, 5), "1-5单", "带书")
        // Going through toString forces a full re-parse, and the result is compared with equals.
        assertEquals(c, Course.fromJson(JSONObject(c.toJson().toString())))
        val bare = Course.fromJson(JSONObject("""{"name":"体育"}"""))
        // When only a name is given, day and both sections default to 1 and weeks to empty.
        assertEquals(listOf(1, 1, 1), listOf(bare.day, bare.startSection, bare.endSection))
        assertTrue(bare.weeks.isEmpty())

        val box = ScheduleBox("local1", "课表", 18, mutableListOf(c), 42L)
        val back = ScheduleBox.fromJson(JSONObject(box.toJson().toString()))
        assertEquals(box, back)
        assertNull(back.cloudId)
        // An empty cloudId also reads back as null, and a set one survives the trip.
        assertNull(ScheduleBox.fromJson(JSONObject("""{"localId":"x","cloudId":""}""")).cloudId)
        assertEquals("c9", ScheduleBox.fromJson(JSONObject(box.copy(cloudId = "c9").toJson().toString())).cloudId)
    }

    @Test
    fun storeSavesSelectsAndFallsBackOnDelete() {
        freshStore()
        val a = seed(course("A", 1, 1, 2), name = "A")
        val b = seed(course("B", 1, 1, 2), name = "B")
        // B2 has B's localId, so it replaces B in place instead of being added again.
        ScheduleStore.save(b.copy(name = "B2"))
        assertEquals(listOf("A", "B2"), ScheduleStore.boxes.map { it.name })
        // B was seeded last, so it is selected, and deleting it falls back to A.
        ScheduleStore.delete(b.localId)
        assertEquals(a.localId, ScheduleStore.selectedId)
        ScheduleStore.delete(a.localId)
        assertNull(ScheduleStore.selected())

        seed(course("C", 1, 1, 2), name = "C")
        // Reloading from the same preferences must bring back C and its selection.
        freshStore()
        assertEquals(listOf("C"), ScheduleStore.boxes.map { it.name })
        assertEquals("C", ScheduleStore.selected()!!.name)
    }

    private fun layout(vararg courses: Course): TimetableView {
        val view = TimetableView(RuntimeEnvironment.getApplication())
        view.setData(courses.toList(), 1)
        return view
    }

    @Test
    fun overlappingCoursesShareTheDayOrMerge() {
        // two courses starting together: two cards side by side, each with a count badge
        assertEquals(4, layout(course("A", 1, 1, 2), course("B", 1, 1, 3)).childCount)
        // a chain 1-4 / 3-6 / 5-8 plus one more overlaps as one group of four: one summary block
        assertEquals(1, layout(course("A", 2, 1, 4), course("B", 2, 3, 6), course("C", 2, 5, 8), course("D", 2, 7, 8)).childCount)
        // separate days and days out of range do not overlap
        assertEquals(2, layout(course("A", 1, 1, 2), course("B", 2, 1, 2), course("C", 8, 1, 2)).childCount)
    }

    @Test
    fun sectionRangeTextAndMondayOf() {
        // A start of 0 or 9 gives empty text.
        assertEquals("08:00-11:40", TimetableView.sectionRangeText(1, 4))
        assertEquals("", TimetableView.sectionRangeText(0, 2))
        assertEquals("", TimetableView.sectionRangeText(9, 11))

        // set keeps the current seconds, so the checks stop at minutes.
        val sunday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 20, 15, 30) }
        val monday = WeekHeaderView.mondayOf(sunday)
        // From a Sunday, mondayOf goes back six days to that week's Monday at 00:00.
        assertEquals(listOf(2026, Calendar.DECEMBER, 14, 0, 0),
            listOf(monday.get(Calendar.YEAR), monday.get(Calendar.MONTH), monday.get(Calendar.DATE),
                monday.get(Calendar.HOUR_OF_DAY), monday.get(Calendar.MINUTE)))
        // The calendar passed in is left unchanged.
        assertEquals(20, sunday.get(Calendar.DATE))
    }
}
