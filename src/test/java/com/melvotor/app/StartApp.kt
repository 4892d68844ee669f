package com.melvotor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvotor.app.ui.activity.WelcomeActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: builds an app's launcher activity with the stand-in servers running, saves its
 * first screen as target/<app>.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun timetable() = start(MainActivity::class.java, "timetable")

    @Test
    fun construction() = start(WelcomeActivity::class.java, "construction")

    private fun start(launcher: Class<out Activity>, name: String) {
        // The servers start first, because the launcher may send requests as soon as it is
        // created.
        StandIns.start()
        val activity = Robolectric.buildActivity(launcher).setup().get()
        // The default 600 ms of looper time lets responses reach the screen before it is drawn.
        settle()
        val root = activity.window.decorView
        // Uses the decor view's laid-out size; 360 by 640 dp at xhdpi is 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${launcher.name} -> ${png.path}")
        texts(root).forEach { println("  $it") }
    }

    /**
     * A depth-first walk in child order. The visibility check comes before recursion, so a hidden
     * view hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
