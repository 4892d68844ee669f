/*
 * Holds one named timetable, its week count and courses, and converts it to and from org.json
 * objects so it can be stored as text. toJson and fromJson form a round trip, and fromJson fills
 * in defaults when name, totalWeeks or updatedAt are missing.
 */
package com.melvotor.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class ScheduleBox(
    val localId: String,
    var name: String,
    var totalWeeks: Int,
    val courses: MutableList<Course>,
    var updatedAt: Long,
    var cloudId: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("localId", localId)
        put("name", name)
        put("totalWeeks", totalWeeks)
        put("updatedAt", updatedAt)
        // A null cloudId is written as JSONObject.NULL so the key stays present, and fromJson's
        // isNull check turns it back into null.
        put("cloudId", cloudId ?: JSONObject.NULL)
        put("courses", JSONArray().apply { courses.forEach { put(it.toJson()) } })
    }

    companion object {
        /**
         * Gives 32 hex characters, with the dashes removed.
         */
        fun newId(): String = UUID.randomUUID().toString().replace("-", "")

        fun fromJson(o: JSONObject): ScheduleBox {
            val arr = o.optJSONArray("courses")
            val list = mutableListOf<Course>()
            // A missing "courses" array yields an empty course list instead of an error.
            if (arr != null) {
                for (i in 0 until arr.length()) list.add(Course.fromJson(arr.getJSONObject(i)))
            }
            // localId is required because getString throws when it is absent, and a blank cloudId
            // string is read back as null.
            return ScheduleBox(
                localId = o.getString("localId"),
                name = o.optString("name", "我的课表"),
                totalWeeks = o.optInt("totalWeeks", 20),
                courses = list,
                updatedAt = o.optLong("updatedAt", 0),
                cloudId = if (o.isNull("cloudId")) null else o.optString("cloudId").ifBlank { null }
            )
        }
    }
}
