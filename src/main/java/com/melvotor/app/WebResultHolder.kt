/*
 * Keeps the latest web recognition result, @Volatile so any thread sees the newest write.
 */
package com.melvotor.app

/**
 * 内置网页识别完成后暂存的解析结果。
 */
object WebResultHolder {
    @Volatile
    var parsed: Api.Parsed? = null
}
