/*
 * Tests the app update check that AppActivity.updateLifecycle runs against PlatformServer. serve
 * copies the server's data into a temporary folder, rewrites the app files and sets their
 * modification time to mark them changed or not. check starts one update check and then idles
 * until a condition holds. stop restores the original dataDir so later tests see the normal data.
 */
package com.mirivia.app720.app.lifecycles

import com.mirivia.app720.TestData
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.larocheenardenne.R
import com.mirivia.app720.network.api.RequestBuilder
import com.sun.net.httpserver.HttpServer
import data.realm.app.query.DownloadDao
import io.realm.Realm
import lib.core.data.models.Asset
import lib.core.data.models.Category
import lib.core.data.models.SheetContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class App360UpdateLifecycleTest {
    @get:Rule val tmp = TemporaryFolder()
    private val data = PlatformServer.dataDir
    private lateinit var activity: AppActivity

    @After fun stop() { TestData.stop(); PlatformServer.dataDir = data }

    /** Serves a copy of the stand-in's data: the app JSON rewritten by [edit], changed after the app's download or not. */
    private fun serve(changed: Boolean, versionCode: Int = 668, edit: (String) -> String = { it }) {
        PlatformServer.dataDir = tmp.newFolder().also { dir ->
            data.copyRecursively(dir, true)
            // Rewrites the version code in apps-1379.json from 668 to versionCode. With 669, as
            // two tests use, the advertised version differs from the installed one.
            File(dir, "apps-1379.json").apply { writeText(readText().replace("668", "$versionCode")) }
            dir.listFiles { f -> f.name.startsWith("app-1379-") }!!.forEach {
                it.writeText(edit(it.readText()))
                // A modification time one minute ahead marks the files newer than the app's
                // download, and 0 marks them older.
                it.setLastModified(if (changed) System.currentTimeMillis() + 60_000 else 0)
            }
        }
    }

    private fun check(until: () -> Boolean = { false }) {
        activity.updateLifecycle!!.checkAppUpdate()
        var n = 0
        // Runs at most 150 rounds of 20 ms. With the default condition it always runs all 150.
        while (n++ < 150 && !until()) { TestData.idle(); Thread.sleep(20) }
    }

    private fun title() = activity.toolbar().title.toString()

    @Test
    fun aChangedAppIsDownloadedAndShownKeepingWhatTheDeviceStored() {
        activity = TestData.startApp()
        val realm = Realm.getDefaultInstance()
        fun sheets() = realm.where(SheetContent::class.java).findAll()
        val stored = sheets().map { it.id }
        TestData.write { sheets().first { s -> s.id == "104" }.isUnlocked = true }
        NavigationManager.openCategoryById(activity, "12"); TestData.idle()
        // The edit renames the app and Balades, and disables Commerces. It also drops category
        // 14's line and inserts a new top-level category 30 before 17.
        serve(changed = true) {
            it.replace("\"title\":\"Sample Town\"", "\"title\":\"New Town\"").replace("Balades", "Promenades")
                .replace("\"Commerces\",", "\"Commerces\",\"isEnabled\":false,").replace(Regex("\\{\"id\":\"14\".*\n"), "")
                .replace("{\"id\":\"17\"", "{\"id\":\"30\",\"parentId\":\"\",\"title\":\"Nouveau\",\"order\":9},\n{\"id\":\"17\"")
        }
        check { title() == "New Town" && activity.currentUpdate() == null }
        assertEquals("New Town", title())
        val home = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        assertTrue(home is HomeFragment)
        val shown = TestData.texts(home.requireView())
        assertTrue("Promenades" in shown && "Balades" !in shown)
        // The top-level categories come back by order. Commerces is still stored though disabled,
        // category 14 is gone, and Nouveau comes last with order 9.
        assertEquals(listOf("Découvrir", "Promenades", "Commerces", "Office du tourisme", "Guide de la ville", "Séjours", "Services", "Nouveau"),
            realm.where(Category::class.java).equalTo("parentId", "").sort("order").findAll().map { it.title })
        // The sheets stored on the device and sheet 104's unlocked flag survive the update, and no
        // download is left pending.
        assertEquals(stored, sheets().map { it.id })
        assertTrue(sheets().first { it.id == "104" }.isUnlocked)
        assertEquals(0L, DownloadDao.remaining(realm).count())
    }

    @Test
    fun noUpdateFetchesLeftDownloadsAndTheStoreDialogShowsOnceADay() {
        activity = TestData.startApp()
        // Marking one asset as not downloaded leaves a pending download for the no-update path to
        // fetch.
        TestData.write { r -> r.where(Asset::class.java).findFirst()!!.apply { isDownloaded = false; localPath = "" } }
        serve(changed = false, versionCode = 669)
        check { DownloadDao.remaining(Realm.getDefaultInstance()).count() == 0L && ShadowDialog.getLatestDialog() != null }
        assertEquals(0L, DownloadDao.remaining(Realm.getDefaultInstance()).count())
        val dialog = ShadowDialog.getLatestDialog()
        // With only a different version code and unchanged files, the store dialog shows and its
        // time is recorded. A second check must reuse that same dialog.
        assertTrue(dialog.isShowing && activity.settings.lastPlayStoreDialogTime() > 0)
        check()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("Sample Town", title())
    }

    @Test
    fun aBadAnswerOrALateOneChangesNothing() {
        activity = TestData.startApp()
        PlatformServer.stop()
        // A plain HttpServer on the port of RequestBuilder.baseUrl answers every request with 200
        // and the body oops, which the update must not apply.
        val bad = HttpServer.create(InetSocketAddress("127.0.0.1", URI(RequestBuilder.baseUrl).port), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.write("oops".toByteArray()); ex.close() }
            start()
        }
        check()
        bad.stop(0)
        assertEquals(null, activity.currentUpdate())
        serve(changed = true, versionCode = 669) { it.replace("Sample Town", "New Town") }
        PlatformServer.start()
        // Stopping the lifecycle right after starting a check must drop its late answer. The title
        // stays, no update runs and no dialog shows.
        activity.updateLifecycle!!.checkAppUpdate()
        activity.updateLifecycle!!.stop()
        repeat(50) { TestData.idle(); Thread.sleep(20) }
        assertEquals("Sample Town", title())
        assertEquals(null, activity.currentUpdate())
        assertNotEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
    }
}
