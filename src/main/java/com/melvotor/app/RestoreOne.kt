package com.melvotor.app

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从云端只恢复单个课表（优先更新同云 id 的本地项）。 */
private suspend fun MainActivity.restoreOne(progress: ProgressDialog, id: String) {
    try {
        val fetched = withContext(Dispatchers.IO) { Api.cloudGet(id) }
        // Matching cloudId updates the local entry in place, keeping its localId, so restoring
        // twice adds no duplicate.
        val existing = ScheduleStore.boxes.firstOrNull { it.cloudId == id }
        if (existing != null) {
            existing.name = fetched.name
            // Clear before addAll so courses are replaced, not appended.
            existing.courses.clear()
            existing.courses.addAll(fetched.courses)
            existing.updatedAt = fetched.updatedAt
            ScheduleStore.save(existing)
            ScheduleStore.select(existing.localId)
        } else {
            ScheduleStore.save(fetched)
            ScheduleStore.select(fetched.localId)
        }
        progress.dismiss()
        currentWeek = realWeek(fetched.totalWeeks)
        prefs().edit().putInt("current_week", currentWeek).apply()
        render()
        toast("恢复成功")
    } catch (e: Exception) {
        progress.dismiss()
        toast("恢复失败：${e.message}")
    }
}
