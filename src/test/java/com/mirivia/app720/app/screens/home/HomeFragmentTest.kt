/*
 * Runs the app under Robolectric and checks the home fragment's tab bar, listed content, cart
 * badge and ad banner, finding views in the fragment container's view. TestData seeds the data,
 * starts the app before each test and stops it after. Most checks come right after a `write` to
 * stored rows and no navigation happens in between, so they show the screen following changes to
 * those rows on its own.
 */
package com.mirivia.app720.app.screens.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.TestData
import com.mirivia.app720.TestData.idle
import com.mirivia.app720.TestData.write
import com.mirivia.larocheenardenne.R
import data.realm.app.query.PreferencesDao
import lib.core.data.models.Ad
import lib.core.data.models.CartItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeFragmentTest {
    private lateinit var view: View
    private val tabs get() = view.findViewById<TabLayout>(R.id.tabs)
    private val ads get() = view.findViewById<View>(R.id.viewPagerAds).visibility
    /**
     * Tab titles in order. The getters above look the views up again on every call, so they
     * reflect the latest layout.
     */
    private fun labels() = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    /**
     * Reads the badge from the custom view of whichever tab is last. The second test relies on
     * this once Agenda is removed and Cart moves to position 1.
     */
    private fun badge() = tabs.getTabAt(tabs.tabCount - 1)!!.customView!!.findViewById<TextView>(R.id.notif_count).text.toString()
    /**
     * Idling the main looper after selecting lets the fragment react before the next assertion
     * runs.
     */
    private fun select(i: Int) = tabs.getTabAt(i)!!.select().also { idle() }

    @Before fun start() {
        view = TestData.startApp().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    @After fun stop() = TestData.stop()

    @Test
    fun homeShowsRootCategoriesFavouritesCartBadgeAndBanner() {
        assertEquals(listOf("Home", "Agenda", "Cart"), labels())
        val shown = TestData.texts(view)
        assertTrue(shown.containsAll(listOf("Découvrir", "Balades", "Services")) && "Musée" !in shown)
        assertTrue(shown.any { it.startsWith("Festival d'été\n") && it.endsWith(" 20:00\nQuai de l'Ourthe, Sample Town") })
        val festival = ArrayList<View>().also { view.findViewsWithText(it, "Festival d'été", View.FIND_VIEWS_WITH_TEXT) }.first()
        val image = (festival.parent as View).findViewById<ImageView>(R.id.simpleDraweeViewSheetFavoriteHome)
        assertEquals(R.drawable.placeholder, shadowOf(image.drawable).createdFromResId) // no image: the placeholder
        assertEquals("3", badge())
        write { it.copyToRealm(CartItem("Guide", 4)) }
        // The seeded badge shows 3, and adding an item created with 4 makes it 7, so the badge
        // adds up that second CartItem value rather than counting rows.
        assertEquals("7", badge())
        assertEquals(View.VISIBLE, ads)
        select(1)
        // The banner shows only while the first tab is selected.
        assertEquals(View.GONE, ads)
        select(0)
        assertEquals(View.VISIBLE, ads)
    }

    @Test
    fun tabsFollowThePreferencesRowAndTheBannerNeedsAds() {
        // Turning a preference flag off removes its tab at once, and the badge is still read off
        // the last tab.
        write { PreferencesDao.query(it).findFirst()!!.widgetAgendaActive = false }
        assertEquals(listOf("Home", "Cart"), labels())
        assertEquals("3", badge())
        write { PreferencesDao.query(it).findFirst()!!.widgetBasketActive = false }
        assertEquals(listOf("Home"), labels())
        // With no Ad rows left, the banner stays hidden even though the first tab is selected.
        write { it.delete(Ad::class.java) }
        assertEquals(View.GONE, ads)
    }
}
