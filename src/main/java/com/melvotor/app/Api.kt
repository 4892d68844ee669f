/*
 * Wraps one shared OkHttp client around a backend whose base address is BuildConfig.BASE_URL.
 * Three parse calls send a file, a URL or raw HTML and all pass the reply through parseResult,
 * while the cloud and class calls store and fetch ScheduleBox objects tagged with
 * ScheduleStore.clientId(). Apart from checkUpdate and cloudDelete, which return or swallow
 * failures, every call reads a JSON envelope whose "code" must be 0 and otherwise throws a
 * RuntimeException carrying "msg". Each call uses execute(), so it blocks the calling thread until
 * the reply arrives or a timeout fires.
 */
package com.melvotor.app

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Api {

    /**
     * One row of cloudList's result; courseCount and updatedAt are 0 when the server omits them.
     */
    data class CloudSummary(
        val id: String,
        val name: String,
        val courseCount: Int,
        val updatedAt: Long,
    )

    /**
     * Built only by checkUpdate from version.json; missing fields become 0, empty strings or
     * false.
     */
    data class ReleaseInfo(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val changelog: String,
        val forceUpdate: Boolean,
    )

    /** 查询版本配置 version.json。 */
    fun checkUpdate(): ReleaseInfo? {
        /**
         * Any exception (network, bad JSON) and any non-2xx status both yield null, so callers
         * cannot tell "no update info" from a failure.
         */
        return try {
            // Strips a trailing slash, then an "api" suffix, then the slash before it, so a base
            // ending in /api/ reduces to its parent path and version.json is fetched from there.
            val base = BuildConfig.BASE_URL.trimEnd('/').removeSuffix("api").trimEnd('/')
            client.newCall(Request.Builder().url("$base/version.json").get().build())
                .execute().use { r ->
                    if (!r.isSuccessful) return null
                    val ob = JSONObject(r.body?.string().orEmpty())
                    // A value starting with "http" (which covers https) is used as is; anything
                    // else, including the default app.apk, is appended to the reduced base.
                    val raw = ob.optString("url", "app.apk")
                    ReleaseInfo(
                        ob.optInt("versionCode", 0),
                        ob.optString("versionName", ""),
                        if (raw.startsWith("http")) raw else "$base/$raw",
                        ob.optString("changelog", ""),
                        ob.optBoolean("forceUpdate", false)
                    )
                }
        } catch (_: Exception) {
            null
        }
    }

    data class Parsed(val name: String, val totalWeeks: Int, val courses: List<Course>)

    /**
     * Used for every JSON request body below.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    /**
     * Connect gives up after 15 s, but reads and writes may each run up to 150 s, so a slow server
     * parse holds the caller that long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .writeTimeout(150, TimeUnit.SECONDS)
        .build()

    /** 上传课表文件，返回解析结果。 */
    fun parseSchedule(bytes: ByteArray, filename: String): Parsed {
        /**
         * A single form part named "file" carries the raw bytes, with filename as the part's file
         * name.
         */
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", filename,
                bytes.toRequestBody("application/octet-stream".toMediaType())
            ).build()
        /**
         * BASE_URL is joined with no separator here and in every call below, so it must end with a
         * slash, unlike checkUpdate which trims it.
         */
        val req = Request.Builder().url("${BuildConfig.BASE_URL}schedule/parse").post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("${resp.code})")
            val obj = JSONObject(text)
            // A missing "code" counts as -1, so only an explicit 0 passes.
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            // The uploaded filename becomes the schedule name when the reply has none.
            return parseResult(obj, filename)
        }
    }

    /** 输入 URL，让服务器抓取解析课表。 */
    @Throws(IOException::class, JSONException::class)
    fun parseUrl(url: String, name: String): Parsed {
        // The server fetches the URL itself; name is sent along and also serves as parseResult's
        // fallback.
        val payload = JSONObject().apply {
            put("url", url)
            put("name", name)
        }
        val req = Request.Builder().url("${BuildConfig.BASE_URL}schedule/parseUrl")
            .post(payload.toString().toRequestBody(JSON_MEDIA)).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("${resp.code})")
            val obj = JSONObject(text)
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            return parseResult(obj, name)
        }
    }

    /** 直接解析课表 HTML。 */
    fun parseHtml(html: String, name: String): Parsed {
        // Same envelope and fallback handling as parseUrl, but the page content is sent directly.
        val payload = JSONObject().apply {
            put("html", html)
            put("name", name)
        }
        val req = Request.Builder().url("${BuildConfig.BASE_URL}schedule/parseHtml")
            .post(payload.toString().toRequestBody(JSON_MEDIA)).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("${resp.code})")
            val obj = JSONObject(text)
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            return parseResult(obj, name)
        }
    }

    /**
     * A missing "data" object throws JSONException; a missing "courses" array gives an empty list
     * and a missing totalWeeks gives 20.
     */
    @Throws(JSONException::class)
    private fun parseResult(root: JSONObject, fallbackName: String): Parsed {
        val data = root.getJSONObject("data")
        val arr = data.optJSONArray("courses") ?: JSONArray()
        val courses = mutableListOf<Course>()
        for (i in 0 until arr.length()) courses.add(Course.fromJson(arr.getJSONObject(i)))
        val parsedName = data.optString("name", fallbackName)
        val weeks = data.optInt("totalWeeks", 20)
        return Parsed(parsedName, weeks, courses)
    }

    // ---------- 个人课表云端存储 ----------

    /** 保存课表到云端；返回云端 id。 */
    fun cloudSave(box: ScheduleBox): String {
        // Each course goes through Course.toJson, the counterpart of the Course.fromJson used when
        // reading.
        val arr = JSONArray().also { a -> box.courses.forEach { a.put(it.toJson()) } }
        val payload = JSONObject().apply {
            put("clientId", ScheduleStore.clientId())
            put("name", box.name)
            put("totalWeeks", box.totalWeeks)
            put("courses", arr)
            // A null or blank cloudId leaves the "id" key out altogether.
            if (!box.cloudId.isNullOrBlank()) put("id", box.cloudId)
        }
        val req = Request.Builder().url("${BuildConfig.BASE_URL}schedule/save")
            .post(payload.toString().toRequestBody(JSON_MEDIA)).build()
        // Success here rests on the envelope's "code" alone with no status check; a body that is
        // not JSON makes the JSONObject constructor throw.
        client.newCall(req).execute().use { resp ->
            val obj = JSONObject(resp.body?.string().orEmpty())
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            // Returns the server's id whether or not one was sent.
            return obj.getJSONObject("data").getString("id")
        }
    }

    fun cloudList(): List<CloudSummary> {
        val req = Request.Builder()
            .url("${BuildConfig.BASE_URL}schedule/list?clientId=${ScheduleStore.clientId()}").get().build()
        client.newCall(req).execute().use { resp ->
            val obj = JSONObject(resp.body?.string().orEmpty())
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            // "data" must be an array, and each element must have an "id" or getString throws.
            val arr = obj.getJSONArray("data")
            val out = mutableListOf<CloudSummary>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(CloudSummary(
                    o.getString("id"), o.optString("name", ""),
                    o.optInt("courseCount", 0), o.optLong("updatedAt", 0)))
            }
            return out
        }
    }

    /**
     * Every call gets a fresh localId, so fetching the same cloud schedule twice gives two boxes
     * sharing cloudId but differing in localId.
     */
    fun cloudGet(id: String): ScheduleBox {
        val req = Request.Builder().url("${BuildConfig.BASE_URL}schedule/$id").get().build()
        client.newCall(req).execute().use { resp ->
            val obj = JSONObject(resp.body?.string().orEmpty())
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            val data = obj.getJSONObject("data")
            val arr = data.optJSONArray("courses") ?: JSONArray()
            val courses = mutableListOf<Course>()
            for (i in 0 until arr.length()) courses.add(Course.fromJson(arr.getJSONObject(i)))
            return ScheduleBox(
                localId = ScheduleBox.newId(), name = data.optString("name", ""),
                totalWeeks = data.optInt("totalWeeks", 20), courses = courses, updatedAt = data.optLong("updatedAt", System.currentTimeMillis()),
                cloudId = id)
        }
    }

    fun cloudDelete(id: String) {
        val req = Request.Builder().url("${BuildConfig.BASE_URL}schedule/$id").delete().build()
        // Every failure is swallowed and nothing is returned; the response is only closed, never
        // read.
        runCatching { client.newCall(req).execute().close() }
    }

    // ---------- 班级课表云端存储 ----------

    /** 班级课表：上传到云端。 */
    fun classPush(className: String, box: ScheduleBox) {
        // Unlike cloudSave, no id is sent; the class name is the only key in the payload besides
        // clientId.
        val arr = JSONArray().also { a -> box.courses.forEach { a.put(it.toJson()) } }
        val payload = JSONObject().apply {
            put("className", className)
            put("clientId", ScheduleStore.clientId())
            put("name", box.name)
            put("totalWeeks", box.totalWeeks)
            put("courses", arr)
        }
        val req = Request.Builder().url("${BuildConfig.BASE_URL}class/push")
            .post(payload.toString().toRequestBody(JSON_MEDIA)).build()
        client.newCall(req).execute().use { resp ->
            val obj = JSONObject(resp.body?.string().orEmpty())
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
        }
    }

    /** 按班级名取课表。 */
    fun classGet(className: String): ScheduleBox {
        // Form-encodes the name as UTF-8 so spaces and non-ASCII characters survive in the query
        // string.
        val enc = URLEncoder.encode(className, "UTF-8")
        val req = Request.Builder().url("${BuildConfig.BASE_URL}class/get?className=$enc").get().build()
        client.newCall(req).execute().use { resp ->
            val obj = JSONObject(resp.body?.string().orEmpty())
            if (obj.optInt("code", -1) != 0) throw RuntimeException(obj.optString("msg", ""))
            val data = obj.getJSONObject("data")
            val arr = data.optJSONArray("courses") ?: JSONArray()
            val courses = mutableListOf<Course>()
            for (i in 0 until arr.length()) courses.add(Course.fromJson(arr.getJSONObject(i)))
            // No cloudId is set here, and the class name stands in when the reply has no name.
            return ScheduleBox(
                localId = ScheduleBox.newId(), name = data.optString("name", className),
                totalWeeks = data.optInt("totalWeeks", 20), courses = courses,
                updatedAt = data.optLong("updatedAt", System.currentTimeMillis()))
        }
    }
}
