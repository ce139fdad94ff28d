package com.mirivia.app720.app

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Switch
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
import com.mirivia.app720.app.features.messages.MessageDetailFragment
import com.mirivia.app720.app.features.messages.MessageImageFragment
import com.mirivia.app720.app.features.navigation.NavigationFragment
import com.mirivia.app720.app.features.profile.ProfileFragment
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.web.WebFragment
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.larocheenardenne.R
import lib.core.data.models.ConfigModel
import lib.core.data.models.Message
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer

/** J7 URLs, J8 messages and ads, J9 the drawer's screens, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class DrawerTest {
    private lateinit var a: AppActivity
    private val nm = NavigationManager
    private fun top() = a.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun <T : View> find(id: Int) = top()!!.requireView().findViewById<T>(id)
    private fun shown() = texts(top()!!.requireView())
    private fun go(f: () -> Unit) = f().also { idle() }
    private fun tap(id: Int) = go { a.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0) }
    private fun row(text: String) = go { find<ListView>(R.id.list).run { performItemClick(null, (0 until count).first { text in texts(getChildAt(it)) }, 0) } }
    private fun sheet() = (top() as SheetFragment).requireArguments().getString("sheetId")
    /** The last intent started (unwrapped from its chooser). */
    private fun started(): Intent = generateSequence { shadowOf(a).nextStartedActivity }.last().let { it.getParcelableExtra(Intent.EXTRA_INTENT) ?: it }
    private fun loaded() = shadowOf(top()!!.requireView() as WebView).lastLoadedUrl

    @Before fun start() { a = TestData.startApp() }
    @After fun stop() = PlatformServer.stop()

    @Test
    fun urlsOpenTheWebScreenWithTheAppParametersOrTheirIntents() {
        go { nm.openUrl(a, " ", "Blank", false, false) }
        assertTrue(top() is HomeFragment)
        go { nm.openUrl(a, "https://platform.example/p?x=1", "Page", false, false) }
        assertEquals("https://platform.example/p?x=1&appname=Sample+Town&apptribe=sampletown&native_browser=0", loaded())
        assertEquals("Page", a.toolbar().title)
        go { nm.openUrl(a, "platform.example/n", "", true, false) }
        assertEquals("http://platform.example/n?appname=Sample+Town&apptribe=sampletown&native_browser=1", started().dataString)
        mapOf("mailto:info@town.example&subject=Hi" to "mailto:info@town.example", "tel:+3284" to "tel:+3284",
            "fb://profile/42" to "https://www.facebook.com/42").forEach { (url, data) ->
            go { nm.openUrl(a, url, "", false, false) }
            assertEquals(data, started().dataString)
        }
    }

    @Test
    fun inboxMessagesAndAdsReachTheirTargets() {
        val m1 = a.realmManager.messageDao.findMessage("m-1").findFirst()!!
        write { m1.imageUrl = "http://127.0.0.1:1/i.png" }
        tap(R.id.menu_inbox)
        assertEquals(listOf("Programme de l'été", "", m1.title, m1.text), shown())
        go { find<ListView>(R.id.list).run { onItemLongClickListener.onItemLongClick(this, null, 1, 0) } }
        assertEquals(listOf(m1.title, m1.text), shown())
        go { find<View>(R.id.message_image).performClick() }
        assertTrue(top() is MessageImageFragment)
        go { a.onBackPressed(); a.onBackPressed() }
        row("Programme de l'été")
        assertTrue(loaded()!!.endsWith("files/page.html"))
        go { a.onBackPressed() }
        row(m1.title)
        assertEquals(m1.targetId, sheet())
        mapOf(Message(action = "sheet_link", targetId = m1.targetId) to SheetFragment::class, Message(action = "search") to SearchFragment::class,
            Message(action = "category", targetId = "11") to CategoryMapFragment::class).forEach { (m, screen) ->
            write { it.copyToRealmOrUpdate(m.apply { id = "t" }) }
            go { nm.openMessage(a, "t") }
            assertTrue(screen.isInstance(top()))
        }
        write { it.copyToRealmOrUpdate(Message("t", "native_url", url = "http://town.example/")) }
        go { nm.openMessage(a, "t") }
        assertEquals("http://town.example/", started().dataString)
        go { nm.showPubDialog(a, 2) }
        assertTrue(loaded()!!.endsWith("files/page.html"))
        go { nm.showPubDialog(a, 1) }
        assertTrue(top() is CategoryMapFragment)
        go { nm.showPubDialog(a, 3) }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        go { dialog.findViewById<View>(R.id.clear).performClick() }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun drawerScreensOpenOnceAndShowTheirContent() {
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        mapOf(R.id.menu_search to SearchFragment::class, R.id.menu_map to MapFragment::class, R.id.menu_navigation to NavigationFragment::class,
            R.id.menu_inbox to InboxFragment::class, R.id.menu_history to HistoryFragment::class, R.id.menu_settings to SettingsFragment::class,
            R.id.menu_profile to ProfileFragment::class, R.id.menu_contact to ContactFragment::class).forEach { (item, screen) ->
            tap(item)
            val depth = a.supportFragmentManager.backStackEntryCount
            assertTrue(screen.isInstance(top()))
            tap(item)
            assertEquals(screen.simpleName, depth, a.supportFragmentManager.backStackEntryCount)
        }
        assertEquals(listOf("Office du tourisme", "Place du Marché 15, Sample Town"), shown())
        tap(R.id.menu_search)
        go { find<EditText>(R.id.search_query).apply { setText("centre") }.onEditorAction(0) }
        assertEquals(listOf("Boulangerie du centre"), texts(find(R.id.list)))
        row("Boulangerie du centre")
        tap(R.id.menu_current_sheet)
        tap(R.id.menu_history)
        assertEquals(listOf("Office du tourisme", "Boulangerie du centre"), shown())
        tap(R.id.menu_welcome); nm.openNewsItem(a, 7); nm.openAddressForm(a, 1, "Rue", "", "6980", "Town", "BE", "", "Doe", "Jo"); idle()
        assertTrue(top() is HistoryFragment)
        write { it.where(ConfigModel::class.java).findFirst()!!.isAccountEnabled = true }
        tap(R.id.menu_welcome)
        assertTrue(top() is WelcomeFragment)
        go { nm.openNewsItem(a, 7) }
        assertEquals(listOf("News item 7"), shown())
        go { nm.openAddressForm(a, 1, "Rue", "", "6980", "Town", "BE", "", "Doe", "Jo") }
        assertEquals("Rue", (find<ViewGroup>(R.id.fields).getChildAt(2) as EditText).text.toString())
        tap(R.id.menu_share_app)
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT)!!.contains("recommend"))
        tap(R.id.menu_report_bug)
        assertEquals("mailto:support@helpdesk.example", started().dataString)
        tap(R.id.menu_reload)
        assertEquals(SplashActivity::class.java.name, started().component!!.className)
        go { a.supportFragmentManager.popBackStack(SettingsFragment.TAG, 0) }
        val favorites = a.settings.favoritesEnabled
        find<Switch>(R.id.favorites).performClick()
        assertEquals(!favorites, a.settings.favoritesEnabled)
        go { find<RadioGroup>(R.id.languages).getChildAt(1).performClick() }
        assertEquals("nl" to SplashActivity::class.java.name, a.settings.language(1379) to started().component!!.className)
    }
}
