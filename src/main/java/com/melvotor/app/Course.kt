/*
 * Holds one timetable course and converts it to and from an org.json object. toJson writes each
 * field under its property name, with weeks as a JSON array, and fromJson reads the same keys
 * back, so a course survives a round trip.
 */
package com.melvotor.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A single course cell in the timetable. */
data class Course(
    var name: String,
    var teacher: String = "",
    var location: String = "",
    var day: Int,
    var startSection: Int,
    var endSection: Int,
    /** Week numbers the course takes place in */
    var weeks: List<Int>,
    var weekText: String = "",
    var memoText: String = ""
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("teacher", teacher)
            put("location", location)
            put("day", day)
            put("startSection", startSection)
            put("endSection", endSection)
            put("weekText", weekText)
            val arr = JSONArray()
            // Week numbers are copied into the array in list order.
            weeks.forEach { arr.put(it) }
            put("weeks", arr)
            put("memoText", memoText)
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): Course {
            val weeks = mutableListOf<Int>()
            // A missing or non-array "weeks" value gives null here, leaving the course with no
            // weeks.
            val arr = o.optJSONArray("weeks")
            if (arr != null) {
                // getInt throws JSONException for an element that cannot be read as a number.
                for (i in 0 until arr.length()) weeks.add(arr.getInt(i))
            }
            // Missing day and section fields fall back to 1, and a missing name becomes an empty
            // string.
            return Course(
                name = o.optString("name"),
                teacher = o.optString("teacher", ""),
                location = o.optString("location", ""),
                day = o.optInt("day", 1),
                startSection = o.optInt("startSection", 1),
                endSection = o.optInt("endSection", 1),
                weeks = weeks,
                weekText = o.optString("weekText", ""),
                memoText = o.optString("memoText", "")
            )
        }
    }
}
