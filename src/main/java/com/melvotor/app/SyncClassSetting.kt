package com.melvotor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把课表同步到云端的班级 cn。 */
private suspend fun MainActivity.syncClassSetting(cn: String, box: ScheduleBox) {
    // Failures are only reported by toast, never rethrown to the caller.
    try {
        withContext(Dispatchers.IO) { Api.classPush(cn, box) }
        toast("已同步到班级「$cn」")
    } catch (e: Exception) {
        toast("班级同步失败：${e.message}")
    }
}
