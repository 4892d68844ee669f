/*
 * Shows a WebView on the URL passed in the launching intent so the user can log in and open their
 * timetable page. When the user taps recognize, the current page's HTML is read through JavaScript
 * and parsed off the main thread by Api.parseHtml. A successful result goes into
 * WebResultHolder.parsed and the activity finishes. A failure opens a dialog whose retry runs the
 * same extraction again. Back presses walk the WebView history before leaving.
 */
package com.melvotor.app

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONTokener

/**
 * 内置网页：加载传入的地址，用户在网页内登录并进入课表页面后点击识别，
 * 把当前页面的 HTML 抽出来交给 [Api.parseHtml] 解析。
 */
class WebLoginActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    companion object {
        const val EXTRA_URL = "extra_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_login)

        // A missing extra falls back to an empty string, which is passed straight to loadUrl.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""

        webView = findViewById(R.id.webView)
        val progress: ProgressBar = findViewById(R.id.webProgress)

        // Cookies are accepted, including third-party ones for this WebView, so a login session
        // set by the site carries over between pages.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // 去掉移动端/WebView 标识，按桌面页面加载
            userAgentString = userAgentString
                .replace("Mobile", "")
                .replace("; wv", "")
        }
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar is shown only while loading is partial and is hidden at 0 and at 100.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                progress.progress = newProgress
            }
        }
        webView.loadUrl(url)

        findViewById<TextView>(R.id.btnWebClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnRecognize).setOnClickListener { recognizeCurrentPage() }
    }

    private fun recognizeCurrentPage() {
        // The callback runs on the main thread, so it can show toasts and dialogs directly.
        webView.evaluateJavascript("document.documentElement.outerHTML") { raw ->
            // 返回值是 JSON 编码的字符串，需要先解码
            val html = try {
                // The script result is a JSON literal, so a quoted page becomes plain HTML text; a
                // "null" result or any non-string value ends up as null through the safe cast.
                val parsed = JSONTokener(raw).nextValue()
                parsed as? String
            } catch (_: Exception) {
                null
            }
            if (html.isNullOrBlank()) {
                toast("当前页面内容为空，请确认页面已加载完成")
                return@evaluateJavascript
            }

            // Because the dialog cannot be cancelled, the user cannot start a second recognition
            // while one is running.
            val dialog = ProgressDialog(this).apply {
                setMessage("正在识别当前页面课表，请稍候…")
                setCancelable(false)
                show()
            }
            // lifecycleScope cancels this coroutine when the activity is destroyed.
            lifecycleScope.launch {
                try {
                    val parsed = withContext(Dispatchers.IO) {
                        Api.parseHtml(html, "官网课表")
                    }
                    dialog.dismiss()
                    // The result goes into a process-wide holder before finish, so whoever started
                    // this activity can read it after the activity closes.
                    WebResultHolder.parsed = parsed
                    Toast.makeText(this@WebLoginActivity, "识别成功，共 ${parsed.courses.size} 门课程", Toast.LENGTH_SHORT).show()
                    finish()
                } catch (e: Exception) {
                    dialog.dismiss()
                    // Cancelled with the activity: there is no window left to show a failure in.
                    if (e is CancellationException) throw e
                    // The retry re-reads whatever page the WebView shows now, not the HTML that
                    // failed.
                    MaterialAlertDialogBuilder(this@WebLoginActivity)
                        .setTitle("识别失败")
                        .setMessage(e.message ?: "请确认已进入课表页面后重试")
                        .setPositiveButton("重新识别") { _, _ -> recognizeCurrentPage() }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
