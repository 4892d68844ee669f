package com.melvotor.app

import android.os.Looper
import com.melvotor.stub.ConstructionServer
import com.melvotor.stub.TimetableServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.Shadows.shadowOf

/** The stand-in servers on the ports the build's settings name (app.baseUrl, http.proxyPort). */
object StandIns {
    /** The timetable server's data folder: a copy of stubs/data, so a test may change version.json. */
    val timetableData: Path = Files.createTempDirectory("timetable").also {
        // The copy is made when the object loads, so a test's writes reach only the temp folder;
        // t17 restores the file from stubs/data.
        Files.copy(Paths.get("stubs/data/version.json"), it.resolve("version.json"), StandardCopyOption.REPLACE_EXISTING)
    }
    val timetable: TimetableServer by lazy {
        // The port comes from the base URL, so the app's timetable requests land here without a
        // proxy.
        TimetableServer(URI(BuildConfig.BASE_URL).port, timetableData).start()
    }
    val construction: ConstructionServer by lazy {
        // Integer.getInteger reads the system property. This runs once, so later changes made by
        // throughProxyPort do not move the server.
        ConstructionServer(Integer.getInteger("http.proxyPort"), Paths.get("stubs/data/construction.json")).start()
    }

    fun start() {
        // Reading each property forces its lazy start; later calls reuse the servers already
        // running.
        timetable
        construction
    }
}

/** A server on this machine that answers every request with [body]; the caller stops it. */
fun replying(body: ByteArray): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    start()
}

/** Runs the main looper until [done] holds, while requests finish on their own threads. */
fun waitFor(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each step advances looper time by 16 ms and runs the callbacks that fall due; the sleep
        // then gives background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        if (done()) return
        // done is checked before the deadline, so a condition met in the last step still passes.
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}

/** Runs the main looper for a while, so that pending requests and their callbacks finish. */
fun settle(ms: Long = 600) {
    val end = System.currentTimeMillis() + ms
    // Unlike waitFor, this always runs for the full time and never fails.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        Thread.sleep(20)
    }
}
