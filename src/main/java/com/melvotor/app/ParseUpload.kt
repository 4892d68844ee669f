package com.melvotor.app

/** 把选中的文件交给云端解析。 */
private fun parseUpload(bytes: ByteArray, filename: String): Api.Parsed = Api.parseSchedule(bytes, filename)
