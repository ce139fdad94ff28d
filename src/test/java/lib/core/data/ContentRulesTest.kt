/*
 * Checks which content may open by opening a search message under four status and date
 * combinations. Each round stores the same Message row, opens it, expects SearchFragment on top
 * only when the case allows it, then goes back home before the next round. Because the id "r"
 * stays the same, copyToRealmOrUpdate replaces the row each round instead of adding one.
 */
package lib.core.data

import com.mirivia.app720.TestData
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.larocheenardenne.R
import lib.core.data.models.ContentStatus
import lib.core.data.models.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

/** isUsable and canOpenDirectly, through the screens that rest on them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class ContentRulesTest {
    @After fun stop() = TestData.stop()

    @Test
    fun onlyActiveOrPermanentContentWithinItsDatesOpens() {
        val a = TestData.startApp()
        val top = { a.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        // One day earlier, from 86,400,000 ms. With it, ACTIVE content stays closed while
        // PERMANENT content still opens.
        val past = Date(System.currentTimeMillis() - 86_400_000)
        for ((status, date, opens) in listOf(Triple("inactive", null, false), Triple(ContentStatus.ACTIVE, past, false),
                Triple(ContentStatus.ACTIVE, null, true), Triple(ContentStatus.PERMANENT, past, true))) {
            TestData.write { it.copyToRealmOrUpdate(Message(id = "r", action = Message.ACTION_SEARCH, status = status, openDate = date)) }
            NavigationManager.openMessage(a, "r")
            TestData.idle()
            // The failure message holds the status and date, so a failing round names its own
            // case.
            assertEquals("$status $date", opens, top() is SearchFragment)
            NavigationManager.showHomeFragment(a)
            TestData.idle()
        }
    }
}
