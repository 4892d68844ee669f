package com.melvotor.app

import android.app.ProgressDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.fetchClassSchedule(cn: String, progress: ProgressDialog) {
    try {
        // Only the network call runs on Dispatchers.IO; the store is touched after it returns, so
        // a failed fetch leaves stored schedules unchanged.
        val fetched = withContext(Dispatchers.IO) { Api.classFetch(cn) }
        ScheduleStore.className = cn
        ScheduleStore.save(fetched)
        ScheduleStore.select(fetched.localId)
        progress.dismiss()
        currentWeek = realWeek(fetched.totalWeeks)
        prefs().edit().putInt("current_week", currentWeek).apply()
        render()
        toast("已获取班级课表（${fetched.courses.size} 门）")
    } catch (e: Exception) {
        // Dismissed on both paths so the progress dialog never stays open.
        progress.dismiss()
        MaterialAlertDialogBuilder(this)
            .setTitle("获取失败")
            .setMessage(e.message ?: "请检查班级名或网络")
            .setPositiveButton("知道了", null)
            .show()
    }
}
