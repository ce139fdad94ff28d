/*
 * Boots the app under Robolectric as a device would and gives the tests shared helpers. startApp
 * initialises Realm, sets a French locale and starts PlatformServer, then follow drives
 * SplashActivity until it starts AppActivity. The one controller kept in started is what stop
 * later waits on and tears down, so stop must run before the next startApp. idle, write and texts
 * let tests settle the main looper, change Realm data and read what is shown.
 */
package com.mirivia.app720

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import platform.PlatformServer
import java.time.Duration

/** Starts the program as on a (French) device: the platform stand-in serves the app, the splash stores it, AppActivity opens. */
object TestData {
    fun startApp(): AppActivity {
        Realm.init(RuntimeEnvironment.getApplication())
        RuntimeEnvironment.setQualifiers("+fr") // the device speaks the served app's language: no language dialog
        PlatformServer.start()
        return follow(null)
    }

    /** Launches SplashActivity (with the [intent] that started it, if any) and follows it to AppActivity. */
    fun follow(intent: Intent?): AppActivity {
        // Destroys any AppActivity left from an earlier follow, so only one activity and its
        // update timer live at a time.
        started?.pause()?.stop()?.destroy()
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // Polls up to 1000 times, 20 ms apart (about 20 s), idling so the splash can finish and
        // start AppActivity. Once an intent is seen, the remaining rounds do nothing. If none ever
        // appears, next!! throws.
        repeat(1000) { if (next == null) { idle(); next = app.nextStartedActivity; Thread.sleep(20) } }
        started = Robolectric.buildActivity(AppActivity::class.java, next!!).setup()
        return started!!.get().also { idle() }
    }

    private var started: ActivityController<AppActivity>? = null

    /** Ends a test: waits for the update it started, stops its activity (and so its update timer) and the stand-in. */
    fun stop() {
        // Waits up to about 5 s (250 × 20 ms) for a running update before the activity is
        // destroyed.
        started?.get()?.let { a -> repeat(250) { if (a.currentUpdate() != null) { idle(); Thread.sleep(20) } } }
        started?.pause()?.stop()?.destroy()
        started = null
        PlatformServer.stop()
    }

    /** Runs the main looper, letting 50 ms pass (listeners, layout). */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Writes in a transaction, as the app does, and lets the listeners run. */
    fun write(block: (Realm) -> Unit) {
        Realm.getDefaultInstance().executeTransaction { block(it) }
        idle()
    }

    /** The texts of the shown TextViews under [v]. */
    fun texts(v: View): List<String> = when {
        // A hidden view is skipped with its whole subtree.
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
}
