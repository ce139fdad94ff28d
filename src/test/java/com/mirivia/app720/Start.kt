/*
 * Starts the local platform server, launches SplashActivity under Robolectric and runs the main
 * looper until the splash either starts the next activity or shows its error layout. If an intent
 * was started, AppActivity is built from it; otherwise the splash itself is kept. The shown
 * screen's texts are printed and its window is drawn to target/start.png. The server must be
 * started before the splash, which talks to it, and is stopped only at the end, after the picture
 * is written.
 */
package com.mirivia.app720

import android.content.Intent
import android.graphics.*
import android.os.Looper
import android.view.*
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.larocheenardenne.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import platform.PlatformServer
import java.io.File

/** The README's start command, not a test: platform stand-in up, SplashActivity launched and followed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-w411dp-h891dp")
class Start {
    @Test
    fun start() {
        PlatformServer.start()
        // setup drives the activity through create, start, resume and visible, so the splash
        // begins its work here.
        val splash = buildActivity(SplashActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Waits up to 20 s. A started activity's Intent takes precedence; otherwise a visible
        // error layout ends the wait. If neither appears, next is null.
        val next = idle(20000) { app.nextStartedActivity ?: splash.findViewById<View>(R.id.layout_error).takeIf { it.isShown } }
        // When next is not an Intent (the error view or null), the splash is the screen that gets
        // printed and drawn.
        val shown = (next as? Intent)?.let { buildActivity(AppActivity::class.java, it).setup().get() } ?: splash
        // The lambda never returns a result, so this always runs the looper for the full second,
        // letting the chosen screen settle.
        idle(1000) { null }
        val root = shown.window.decorView
        println("== ${shown.javaClass.simpleName} shows:\n" + TestData.texts(root).filter { it.isNotBlank() }.joinToString("\n") { "  " + it.replace('\n', ' ') })
        // Bitmap.createBitmap rejects a zero size, so an unmeasured window still gets a 1 × 1
        // picture.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory the test runs in.
        val png = File("target/start.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${png.absolutePath}")
        PlatformServer.stop()
    }

    /** Runs the main looper until [found] gives something, at most [ms] milliseconds. */
    private fun idle(ms: Long, found: () -> Any?): Any? {
        // Each round idles the main looper, checks found, then sleeps 20 ms, so delayed posts get
        // the chance to come due before the deadline.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            Thread.sleep(20)
        }
        // Null means found gave nothing within the time.
        return null
    }
}
