/*
 * Checks SplashActivity against PlatformServer, which is started and stopped here and gets its
 * data files written into its data directory. launch builds and sets up the activity, then await
 * runs the main looper until the activity starts another one or stops on an error panel or a
 * dialog. The first test opens AppActivity on a first start that saves the app, then again with
 * the server down. The second walks through bad responses that must each show the error panel,
 * then uses the default data, where a language has to be picked. The data directory is restored
 * after each test because serve replaces it.
 */
package com.mirivia.app720.splash

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestData
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R
import data.local.db.query.AppQueries
import data.realm.app.query.DownloadDao
import io.realm.Realm
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The data directory in use before any test; stop puts it back.
     */
    private val data = PlatformServer.dataDir
    private lateinit var splash: SplashActivity

    @After fun stop() { TestData.stop(); PlatformServer.dataDir = data }

    private fun launch(): Intent? {
        splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return await()
    }

    /** Runs the main looper until an activity is started (returned), or the error panel or a dialog shows. */
    private fun await(): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Up to 1000 rounds, 20 ms apart (about 20 s), before giving up with null.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // A started activity is returned first, even if the error panel shows in the same
            // round.
            app.nextStartedActivity?.let { return it }
            if (splash.findViewById<View>(R.id.layout_error).isShown || ShadowDialog.getLatestDialog()?.isShowing == true) return null
            Thread.sleep(20)
        }
        return null
    }

    private fun serve(apps: String, app: String? = null) {
        // A fresh temporary folder on each call, holding the apps list for app 1379 and, when
        // given, that app's "de" file.
        PlatformServer.dataDir = tmp.newFolder().apply {
            File(this, "apps-1379.json").writeText(apps)
            app?.let { File(this, "app-1379-de.json").writeText(it) }
        }
        PlatformServer.start()
    }

    private fun assertError() = assertEquals("An error has occurred", splash.findViewById<TextView>(R.id.text_error_title).text)

    @Test @Config(qualifiers = "fr")
    fun firstStartSavesTheAppThenOpensAppActivityAtOnce() {
        PlatformServer.start()
        assertEquals(AppActivity::class.java.name, launch()?.component?.className)
        val realm = Realm.getDefaultInstance()
        val app = AppQueries.findById(realm, 1379).findFirst()!!
        assertEquals("fr", app.language)
        assertTrue(app.lastUpdate > 0)
        assertEquals(0L, DownloadDao.remaining(realm).count()) // every file downloaded
        PlatformServer.stop()
        // With the server stopped, a second launch still reaches AppActivity from the app saved by
        // the first.
        assertEquals(AppActivity::class.java.name, launch()?.component?.className)
        splash.onDownloadProgress(4, 1) // the task's progress shows as progress, not as an error
        shadowOf(Looper.getMainLooper()).idle()
        // Progress (4, 1) shows as 25, which is 1 out of 4 as a percentage.
        assertEquals(View.VISIBLE to 25, splash.findViewById<View>(R.id.layout_loading).visibility to splash.findViewById<ProgressBar>(R.id.progress_download).progress)
    }

    @Test
    fun failuresShowTheErrorPanelAndRetryFetchesAgain() {
        assertEquals(null, launch()) // server down
        assertError()
        // The bad cases in turn: an unreadable apps list, an app with no languages, a "de" app
        // with no app file, and a "de" app whose app file is unreadable.
        for ((apps, app) in listOf("oops" to null, """{"apps":[{"languages":[]}]}""" to null,
                """{"apps":[{"languages":["de"]}]}""" to null, """{"apps":[{"languages":["de"]}]}""" to "oops")) {
            // Each round restarts the server with a new folder before retrying.
            PlatformServer.stop()
            serve(apps, app)
            splash.findViewById<View>(R.id.button_retry_fetch).performClick()
            assertEquals(null, await())
            assertError()
        }
        // This test's own stop resets TestData and restores the original data directory, so the
        // default data is served again.
        stop()
        PlatformServer.start()
        splash.findViewById<View>(R.id.button_retry_fetch).performClick()
        assertEquals(null, await())
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(listOf("Français", "Nederlands"), dialog.items?.map { it.toString() })
        // Confirming without picking an item saves "fr", the first item in the list.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(AppActivity::class.java.name, await()?.component?.className)
        assertEquals("fr", AppQueries.findById(Realm.getDefaultInstance(), 1379).findFirst()!!.language)
    }
}
