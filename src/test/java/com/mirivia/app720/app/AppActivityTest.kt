/*
 * Checks that the app opens on HomeFragment with the app's title and its language menu item
 * visible. It also checks that back first pops a pushed category screen, and finishes the activity
 * only once HomeFragment is on top.
 */
package com.mirivia.app720.app

import com.mirivia.app720.TestData
import com.mirivia.app720.app.categories.CategoriesFragment
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.larocheenardenne.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    @After fun stop() = TestData.stop()

    @Test
    fun startsOnHomeWithTheTitleAndBackLeavesFromHomeOnly() {
        val activity = TestData.startApp()
        val top = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        assertTrue(top() is HomeFragment)
        assertEquals("Sample Town", activity.toolbar().title)
        assertTrue(activity.languageMenuItem().isVisible)
        NavigationManager.openCategoryById(activity, "12"); TestData.idle()
        assertTrue(top() is CategoriesFragment)
        // The first back only pops CategoriesFragment. The second, from HomeFragment, finishes the
        // activity.
        activity.onBackPressed(); TestData.idle()
        assertTrue(top() is HomeFragment && !activity.isFinishing)
        activity.onBackPressed(); TestData.idle()
        assertTrue(activity.isFinishing)
    }
}
