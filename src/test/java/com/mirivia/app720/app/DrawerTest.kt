/*
 * Drives AppActivity from a full start to check URL handling, inbox messages and ads, language
 * switching and the drawer's screens. Each test gets a fresh activity in start, which
 * TestData.stop tears down afterwards. The helpers read the fragment at R.id.fragment_container
 * and act through the drawer or NavigationManager, then idle the main looper before asserting.
 * Activities the app starts are not run; they are read from the shadow's queue of started intents.
 */
package com.mirivia.app720.app

import android.content.Intent
import android.view.*
import android.webkit.WebView
import android.widget.*
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.TestData
import com.mirivia.app720.TestData.idle
import com.mirivia.app720.TestData.texts
import com.mirivia.app720.TestData.write
import com.mirivia.app720.app.features.account.*
import com.mirivia.app720.app.features.category.CategoryMapFragment
import com.mirivia.app720.app.features.history.HistoryFragment
import com.mirivia.app720.app.features.inbox.InboxFragment
import com.mirivia.app720.app.features.map.MapFragment
import com.mirivia.app720.app.features.messages.MessageImageFragment
import com.mirivia.app720.app.features.navigation.NavigationFragment
import com.mirivia.app720.app.features.profile.ProfileFragment
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.larocheenardenne.R
import data.local.db.query.AppQueries
import lib.core.data.models.Message
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** URLs, messages and ads, drawer screens, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class DrawerTest {
    private lateinit var a: AppActivity
    private val splash = SplashActivity::class.java.name
    private val fm get() = a.supportFragmentManager
    private fun top() = fm.findFragmentById(R.id.fragment_container)
    private fun view() = top()!!.requireView()
    private fun <T : View> find(id: Int) = view().findViewById<T>(id)
    private fun shown() = texts(view())
    /**
     * Runs the action and then idles the looper, so listeners and fragment transactions finish
     * before the next assertion.
     */
    private fun go(f: () -> Unit) = f().also { idle() }
    private fun tap(id: Int) = go { a.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0) }
    /**
     * Clicks the first list row whose shown texts contain text. first throws if no row matches.
     */
    private fun row(text: String) = go { find<ListView>(R.id.list).run { performItemClick(null, (0 until count).first { text in texts(getChildAt(it)) }, 0) } }
    /**
     * Drains the queue of started intents and keeps the last one. A wrapping intent is unwrapped
     * to its EXTRA_INTENT; otherwise the intent itself is returned. last throws if nothing was
     * started.
     */
    private fun started(): Intent = generateSequence { shadowOf(a).nextStartedActivity }.last().let { it.getParcelableExtra(Intent.EXTRA_INTENT) ?: it }
    private fun loaded() = shadowOf(view() as WebView).lastLoadedUrl

    @Before fun start() { a = TestData.startApp() }
    @After fun stop() = TestData.stop()

    @Test
    fun urlsOpenTheWebScreenOrTheirIntents() {
        val params = "appname=Sample+Town&apptribe=sampletown&native_browser="
        // A blank URL opens nothing and leaves HomeFragment on top.
        go { NavigationManager.openUrl(a, " ", "", false, false) }
        assertTrue(top() is HomeFragment)
        go { NavigationManager.openUrl(a, "https://platform.example/p?x=1", "Page", false, false) }
        // The app parameters are appended with & because the URL already has a query.
        // native_browser is 0 because the fourth argument is false.
        assertEquals("https://platform.example/p?x=1&${params}0", loaded())
        assertEquals("Page", a.toolbar().title)
        go { NavigationManager.openUrl(a, "platform.example/n", "", true, false) }
        assertEquals("http://platform.example/n?${params}1", started().dataString)
        // A mailto URL keeps only the part before its first &. A tel URL passes unchanged. The
        // profile scheme is rewritten to a web URL ending in the same id.
        mapOf("mailto:i@t.example&subject=Hi" to "mailto:i@t.example", "tel:+3284" to "tel:+3284",
            "fb://profile/42" to "https://www.facebook.com/42").forEach { (url, data) ->
            go { NavigationManager.openUrl(a, url, "", false, false) }
            assertEquals(data, started().dataString)
        }
    }

    @Test
    fun messagesAndAdsReachTheirTargets() {
        val m1 = a.realmManager.messageDao.findMessage("m-1").findFirst()!!
        // Pointing the image at a closed local port gives the message an image without reaching
        // the network.
        write { m1.imageUrl = "http://127.0.0.1:1/i" }
        val m2 = "Programme de l'été"
        tap(R.id.menu_inbox)
        assertEquals(listOf(m2, "", m1.title, m1.text), shown())
        // A long click on row 1 opens m1's own screen, which shows only its title and text.
        go { find<ListView>(R.id.list).run { onItemLongClickListener.onItemLongClick(this, null, 1, 0) } }
        assertEquals(listOf(m1.title, m1.text), shown())
        go { find<View>(R.id.message_image).performClick() }
        assertTrue(top() is MessageImageFragment)
        // The first back leaves the image screen and the second leaves the message screen,
        // returning to the inbox.
        go { a.onBackPressed(); a.onBackPressed() }
        row(m2)
        // The second message's row opens the web screen on the stored page file.
        assertTrue(loaded()!!.endsWith("files/page.html"))
        go { a.onBackPressed() }
        row(m1.title)
        // The first message opens the sheet screen with its targetId passed as the sheetId
        // argument.
        assertEquals(m1.targetId, top()!!.requireArguments()["sheetId"])
        // Each message is stored under the same id t, replacing the previous one through
        // copyToRealmOrUpdate, and then opened by id. A category action must put
        // CategoryMapFragment on top. A native_url action must start another activity with its
        // URL.
        mapOf(Message(action = "category", targetId = "11") to { top() is CategoryMapFragment },
            Message(action = "native_url", url = "http://t.example/") to { started().dataString == "http://t.example/" }).forEach { (m, reached) ->
            write { it.copyToRealmOrUpdate(m.apply { id = "t" }) }
            go { NavigationManager.openMessage(a, "t") }
            assertTrue(m.action, reached())
        }
        // showPubDialog with 2, 1 and 3 reaches three outcomes: the web screen on the page file, a
        // category map, and a full-screen dialog that its clear view dismisses.
        go { NavigationManager.showPubDialog(a, 2) }
        assertTrue(loaded()!!.endsWith("files/page.html"))
        go { NavigationManager.showPubDialog(a, 1) }
        assertTrue(top() is CategoryMapFragment)
        go { NavigationManager.showPubDialog(a, 3) }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        go { dialog.findViewById<View>(R.id.clear).performClick() }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theChosenLanguageReloadsTheAppInIt() {
        // Clicks the row at index in the latest MaterialDialog's list.
        fun choose(index: Int) = go { (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView.findViewHolderForAdapterPosition(index)!!.itemView.performClick() }
        tap(R.id.menu_language); choose(1)
        // The choice restarts the app through an intent to SplashActivity. follow replays that
        // intent, so the rebuilt AppActivity shows the new language's texts.
        a = TestData.follow(started())
        assertTrue(shown().containsAll(listOf("Ontdekken", "Wandelingen")) && "Balades" !in shown())
        // The app record looked up by 1379 must now store nl as its language, while the title
        // stays the same.
        assertEquals("Sample Town" to "nl", a.toolbar().title to AppQueries.findById(a.realmManager.realm, 1379).findFirst()!!.language)
        tap(R.id.menu_settings)
        // The settings screen opens the same dialog. Index 0 switches back, and the app reopens on
        // HomeFragment with French texts.
        go { find<View>(R.id.language).performClick() }; choose(0)
        a = TestData.follow(started())
        assertTrue(shown().containsAll(listOf("Découvrir", "Balades")) && top() is HomeFragment)
    }

    @Test
    fun drawerScreensOpenOnceAndAgainOnceLeft() {
        shadowOf(a.application).grantPermissions("android.permission.ACCESS_FINE_LOCATION")
        val menu = a.findViewById<NavigationView>(R.id.navigation_view).menu
        val form = { NavigationManager.openAddressForm(a, 1, "Rue", "", "", "", "", "", "", "") }
        // With accounts disabled, the profile and welcome items are hidden.
        assertFalse(menu.findItem(R.id.menu_profile).isVisible || menu.findItem(R.id.menu_welcome).isVisible)
        // Before accounts are enabled, opening news item 7 and then the address form still leaves
        // HomeFragment on top.
        NavigationManager.openNewsItem(a, 7); go(form)
        assertTrue(top() is HomeFragment)
        write { a.appConfig.isAccountEnabled = true }
        // Reapplying the preferences after the config write brings the drawer to its
        // account-enabled state.
        a.applyAppPreferences(a.appPreferences())
        // For every drawer item, a second tap must keep the same screen and the same back stack
        // depth, so a screen already on top is not pushed again.
        mapOf(R.id.menu_search to SearchFragment::class, R.id.menu_map to MapFragment::class, R.id.menu_navigation to NavigationFragment::class,
            R.id.menu_inbox to InboxFragment::class, R.id.menu_history to HistoryFragment::class, R.id.menu_settings to SettingsFragment::class,
            R.id.menu_profile to ProfileFragment::class, R.id.menu_welcome to WelcomeFragment::class, R.id.menu_contact to ContactFragment::class).forEach { (item, screen) ->
            tap(item)
            val depth = fm.backStackEntryCount
            tap(item)
            assertTrue(screen.simpleName, screen.isInstance(top()) && depth == fm.backStackEntryCount)
        }
        // The contact screen, tapped last, shows the office name and address.
        assertEquals(listOf("Office du tourisme", "Place du Marché 15, Sample Town"), shown())
        tap(R.id.menu_settings)
        assertTrue(top() is SettingsFragment)
        val favorites = a.settings.favoritesEnabled
        // The switch changes the stored favorites setting at once.
        find<Switch>(R.id.favorites).performClick()
        assertEquals(!favorites, a.settings.favoritesEnabled)
        tap(R.id.menu_search)
        // onEditorAction submits the query as the keyboard action would. Only one list entry
        // matches "centre".
        go { find<EditText>(R.id.search_query).apply { setText("centre") }.onEditorAction(0) }
        val shop = "Boulangerie du centre"
        assertEquals(listOf(shop), texts(find(R.id.list)))
        row(shop)
        tap(R.id.menu_current_sheet)
        tap(R.id.menu_history)
        // The history lists the office sheet and then the shop sheet opened from search.
        assertEquals(listOf("Office du tourisme", shop), shown())
        go { NavigationManager.openNewsItem(a, 7) }
        assertEquals(listOf("News item 7"), shown())
        go(form)
        // The third field of the address form holds the street passed to openAddressForm.
        assertEquals("Rue", (find<ViewGroup>(R.id.fields).getChildAt(2) as EditText).text.toString())
        // Share, bug report and reload hand off to other activities. The reload restarts at
        // SplashActivity.
        tap(R.id.menu_share_app)
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT)!!.contains("recommend"))
        tap(R.id.menu_report_bug)
        assertEquals("mailto:support@helpdesk.example", started().dataString)
        tap(R.id.menu_reload)
        assertEquals(splash, started().component!!.className)
    }
}
