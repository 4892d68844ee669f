package com.melvotor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在云端删除该 id 的课表。 */
private suspend fun deleteCloudSchedule(id: String) {
    // Runs on Dispatchers.IO; any exception from Api.cloudDelete reaches the caller.
    withContext(Dispatchers.IO) { Api.cloudDelete(id) }
}
