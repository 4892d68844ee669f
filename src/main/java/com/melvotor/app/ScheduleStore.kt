/*
 * Keeps all schedules in memory as a process-wide object backed by SharedPreferences. The list is
 * stored as one JSON array string, and the selected id, client id and class name are stored under
 * their own keys. init must run before methods that touch prefs; it loads once and ignores later
 * calls. save and delete rewrite the whole array through persist.
 */
package com.melvotor.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray

object ScheduleStore {
    private lateinit var prefs: SharedPreferences
    private val boxList = mutableListOf<ScheduleBox>()
    /**
     * This is a read-only view of the live list, not a copy.
     */
    val boxes: List<ScheduleBox> get() = boxList
    var selectedId: String? = null
        private set

    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("schedule_app", Context.MODE_PRIVATE)
        boxList.clear()
        val raw = prefs.getString("schedules_json", null)
        if (!raw.isNullOrBlank()) {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) boxList.add(ScheduleBox.fromJson(arr.getJSONObject(i)))
        }
        selectedId = prefs.getString("selected_id", null)
        // With no stored selection, the first schedule is selected in memory only and is not
        // written back.
        if (selectedId == null && boxList.isNotEmpty()) selectedId = boxList[0].localId
    }

    fun clientId(): String {
        var id = prefs.getString("client_id", null)
        // The id is generated once and stored, so later calls return the same id.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("client_id", id).apply()
        }
        return id
    }

    fun className(): String = prefs.getString("class_name", "") ?: ""

    fun setClassName(name: String) {
        prefs.edit().putString("class_name", name.trim()).apply()
    }

    fun selected(): ScheduleBox? = boxList.find { it.localId == selectedId }

    fun select(id: String) {
        selectedId = id
        prefs.edit().putString("selected_id", id).apply()
    }

    fun save(box: ScheduleBox) {
        box.updatedAt = System.currentTimeMillis()
        val i = boxList.indexOfFirst { it.localId == box.localId }
        if (i >= 0) boxList[i] = box else boxList.add(box)
        // This sets the selection in memory only, while select also stores it.
        if (selectedId == null) selectedId = box.localId
        persist()
    }

    fun delete(localId: String) {
        boxList.removeAll { it.localId == localId }
        if (selectedId == localId) {
            // Selection falls to the first remaining schedule, or to null if none remain.
            selectedId = boxList.firstOrNull()?.localId
            prefs.edit().putString("selected_id", selectedId).apply()
        }
        persist()
    }

    fun replaceByCloud(box: ScheduleBox) {
        // save stamps updatedAt with the current time, which replaces the incoming timestamp.
        save(box)
        select(box.localId)
    }

    private fun persist() {
        val arr = JSONArray()
        boxList.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("schedules_json", arr.toString()).apply()
    }
}
