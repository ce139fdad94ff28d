package com.mirivia.app720.app

import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.TestData
import com.mirivia.app720.app.features.history.HistoryFragment
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.larocheenardenne.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    @After fun stop() = PlatformServer.stop()

    @Test
    fun startsOnHomeWithTheTitleAndADrawerThatOpensScreens() {
        val activity = TestData.startApp()
        val top = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        assertTrue(top() is HomeFragment)
        assertEquals("Sample Town", activity.toolbar().title)
        assertTrue(activity.languageMenuItem().isVisible)
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.menu_history, 0)
        TestData.idle()
        assertTrue(top() is HistoryFragment)
    }
}
