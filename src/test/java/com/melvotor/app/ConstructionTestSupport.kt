package com.melvotor.app

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.melvotor.app.utils.SPUtils
import com.vise.xsnow.http.ViseHttp
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

const val PHONE = "13800000001"

/** A form post straight to the construction stand-in, as the app's requests reach it. */
fun cm(api: String, vararg params: Pair<String, String>): JSONObject {
    // Pairs become form fields in the order they are given.
    val form = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
    val request = Request.Builder().url("http://127.0.0.1:${StandIns.construction.port()}/CM/login/$api").post(form).build()
    // The body is read and the response closed inside use; JSONObject throws if the reply is not a
    // JSON object.
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/** Signs in through the stand-in's SMS code and stores the profile the login screen stores. */
fun signIn(projectId: String = "p1") {
    cm("getverificationCode", "phone" to PHONE)
    val data = cm("login", "phone" to PHONE, "code" to StandIns.construction.smsCode(PHONE), "version" to "2.9")
        .getJSONObject("data")
    val context = RuntimeEnvironment.getApplication()
    // Copies five fields from the login reply's data object; getString throws if any of them is
    // absent.
    listOf("token", "phone", "name", "photo", "role").forEach { SPUtils.put(context, it, data.getString(it)) }
    SPUtils.put(context, "projectId", projectId)
    SPUtils.put(context, "projectName", "城南快速路一标")
    SPUtils.put(context, "isLogin", true)
}

/**
 * setup takes the activity through create, start and resume, so its views exist and are laid out
 * when the controller returns.
 */
fun <T : Activity> start(type: Class<T>): ActivityController<T> = Robolectric.buildActivity(type).setup()

fun latestPlainDialog(): Dialog = ShadowDialog.getLatestDialog()

fun View.click(id: Int) {
    // settle(100) lets callbacks posted by the click run before the caller checks anything.
    findViewById<View>(id).performClick()
    settle(100)
}

/** Runs [block] with the app's fixed server addresses reached through the proxy on [port]. */
fun throughProxyPort(port: Int, block: () -> Unit) {
    val saved = System.getProperty("http.proxyPort")
    // The app's server addresses are fixed, so the proxy port alone decides which local server
    // answers.
    System.setProperty("http.proxyPort", port.toString())
    // Pooled connections would keep reaching the former proxy. Evicting them makes the next
    // request connect through the new port, and the same is done on the way out.
    ViseHttp.CONFIG().client.connectionPool.evictAll()
    try {
        block()
    } finally {
        System.setProperty("http.proxyPort", saved)
        ViseHttp.CONFIG().client.connectionPool.evictAll()
    }
}

/** Runs [block] with every construction request answered by [body] instead of the stand-in. */
fun withReply(body: String, block: () -> Unit) {
    val server = replying(body.toByteArray())
    try {
        // The server's port, picked by the system, becomes the proxy port, so every request the
        // block makes reaches this server.
        throughProxyPort(server.address.port, block)
    } finally {
        // The server is stopped even if the block fails; 0 means there is no wait for open
        // exchanges.
        server.stop(0)
    }
}
