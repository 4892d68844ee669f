package com.melvotor.app

import android.app.ProgressDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.parseAndShow(progress: ProgressDialog, bytes: ByteArray, fileName: String?) {
    try {
        // Parsing runs off the main thread; the progress dialog is closed on both success and
        // failure.
        val parsed: Api.Parsed = withContext(Dispatchers.IO) {
            Api.parse(bytes, fileName)
        }
        progress.dismiss()
        showPreviewDialog(parsed)
    } catch (e: Exception) {
        progress.dismiss()
        // A null exception message falls back to a generic hint.
        MaterialAlertDialogBuilder(this)
            .setTitle("识别失败")
            .setMessage(e.message ?: "请检查网络或文件格式后重试")
            .setPositiveButton("知道了", null)
            .show()
    }
}
