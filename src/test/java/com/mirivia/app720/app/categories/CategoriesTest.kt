/*
 * Checks how categories open from the home list and through NavigationManager, on a tall French
 * screen. It covers list sorting and favourites, the screen each category type reaches, scheduled
 * and code-protected categories, and offers fetched from PlatformServer. tap clicks a visible text
 * through its nearest clickable ancestor, and dialog and text read the latest MaterialDialog. open
 * always pops back to HomeFragment first, so every check starts from the same place.
 */
package com.mirivia.app720.app.categories

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction.POSITIVE
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestData
import com.mirivia.app720.TestData.idle
import com.mirivia.app720.TestData.write
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.larocheenardenne.R
import io.realm.Realm
import lib.core.data.models.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import platform.PlatformServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-h2000dp")
class CategoriesTest {
    private lateinit var a: AppActivity
    private val db get() = Realm.getDefaultInstance()
    private val fm get() = a.supportFragmentManager
    private fun top() = fm.findFragmentById(R.id.fragment_container)!!
    private fun name() = top().javaClass.simpleName
    private fun shown() = TestData.texts(top().requireView())
    private fun tap(text: String) {
        val all = ArrayList<View>().also { top().requireView().findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        // Only a shown TextView whose text equals text exactly is kept, since findViewsWithText
        // also matches parts of a text without regard to case.
        var v = all.first { it is TextView && it.isShown && "${it.text}" == text }
        // Climbs to the nearest ancestor with a click listener, because a row may listen on a
        // container rather than on the text.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
    }
    /**
     * Pops down to the HomeFragment entry but keeps it, since flag 0 is not inclusive.
     */
    private fun home() { fm.popBackStackImmediate(HomeFragment.TAG, 0); idle() }
    private fun open(id: String) { home(); NavigationManager.openCategoryById(a, id); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun text() = "${dialog().contentView!!.text}"
    private fun category(id: String) = db.where(Category::class.java).equalTo("id", id).findFirst()!!
    private fun offers(id: String = "16") = db.where(SheetContent::class.java).equalTo("categoryId", id).findAll().map { it.title }
    /**
     * Runs at most 300 rounds of 20 ms, about 6 s. It never fails by itself; the assertion after
     * it reports a timeout.
     */
    private fun until(done: () -> Boolean) = repeat(300) { if (!done()) { idle(); Thread.sleep(20) } }

    /** Opens [id]: a new dialog's text, else the top screen. */
    private fun outcome(id: String): String {
        val old = ShadowDialog.getLatestDialog()
        open(id)
        // Returns the text only of a showing dialog that differs from the one seen before, and
        // dismisses it so the next call starts clean. Otherwise it returns the top fragment's
        // class name.
        return if (ShadowDialog.getLatestDialog()?.takeIf { it !== old }?.isShowing == true) text().also { dialog().dismiss() } else name()
    }

    @Before fun start() { a = TestData.startApp() }
    @After fun stop() = TestData.stop()

    @Test
    fun listSortsHidesDisabledTogglesFavouriteShowsAdOpensAndPopsWhenClosed() {
        tap("Commerces")
        assertEquals("CategoriesFragment", name())
        assertEquals("Commerces", a.toolbar().title)
        // Among names starting with Bou, plus Antiquaire, only Boucherie and Boulangerie may show,
        // in that order.
        assertEquals(listOf("Boucherie", "Boulangerie"), shown().filter { it.startsWith("Bou") || it == "Antiquaire" })
        top().requireView().findViewById<View>(R.id.floatingActionButtonFavorite).performClick()
        assertTrue("12" in a.settings.favorites)
        // Advancing the looper 2 s lets the delayed ad dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        tap("Boulangerie")
        assertEquals("SheetFragment", name())
        fm.popBackStackImmediate()
        // Disabling category 12 while its screen is on top must bring HomeFragment back.
        write { category("12").isEnabled = false }
        assertEquals("HomeFragment", name())
    }

    @Test
    fun eachCategoryTypeReachesItsScreenFromTheHomeList() {
        tap("Découvrir")
        assertEquals("CategoryFragment", name())
        assertEquals("Découvrir", a.toolbar().title)
        assertTrue(shown().containsAll(listOf("Espace pro", "Festival", "Musée", "Musée de la bataille", "Festival d'été")))
        // Opening category 10 records exactly one Stat row for it.
        assertEquals(1, db.where(Stat::class.java).equalTo("contentId", 10L).count())
        tap("Festival")
        assertEquals("SheetFragment", name())
        for ((title, screen) in listOf("Balades" to "CategoryMapFragment", "Services" to "CategoryFragment",
            "Site web" to "WebFragment", "Guide de la ville" to "PdfFragment")) {
            home(); tap(title)
            assertEquals(title, screen, name())
        }
        // Turning category 14 into a native link makes opening it start another activity on the
        // stored page file.
        write { category("14").type = Category.TYPE_NATIVE_LINK }
        open("14")
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.endsWith("files/page.html"))
    }

    @Test
    fun scheduledCategoriesOpenByDateAndStatus() {
        val no = a.getString(R.string.category_not_available_yet)
        // 19 opens at once, while 20 shows the not-available text. Making 20 permanent opens it,
        // but clearing its openDate makes it unavailable again.
        assertEquals("SheetFragment", outcome("19"))
        assertEquals(no, outcome("20"))
        write { category("20").status = ContentStatus.PERMANENT }
        assertEquals("SheetFragment", outcome("20"))
        write { category("20").openDate = null }
        assertEquals(no, outcome("20"))
    }

    @Test
    fun codeComesBeforeConfirmationAndARightCodeStays() {
        val confirm = a.getString(R.string.dialog_confirm_category_content)
        fun code(input: String) {
            open("18")
            dialog().inputEditText!!.setText(input)
            dialog().getActionButton(POSITIVE).performClick(); idle()
        }
        // A wrong code shows the wrong-code text and leaves the category locked. The right code
        // unlocks it, then asks for confirmation while HomeFragment stays on top.
        code("0000")
        assertEquals(a.getString(R.string.dialog_wrong_code_content), text())
        assertTrue(name() == "HomeFragment" && !category("18").isUnlocked)
        code("4321")
        assertEquals(confirm, text())
        assertTrue(name() == "HomeFragment" && category("18").isUnlocked)
        dialog().getActionButton(POSITIVE).performClick(); idle()
        assertEquals("CategoryFragment", name())
        // Once unlocked, opening 18 again skips the code and goes straight to confirmation.
        assertEquals(confirm, outcome("18"))
        write { category("12").needsConfirmation = true }
        // With needsConfirmation set, category 12 still opens its list without a dialog.
        assertEquals("CategoriesFragment", outcome("12"))
    }

    @Test
    fun hadesOffersAreFetchedStoredAndOpenedAndFailuresKeepThem() {
        open("16")
        // The offers are fetched from the server, so the test waits for the screen to appear.
        until { name() == "CategoryFragment" }
        assertTrue(shown().containsAll(listOf("Hôtel du Château", "Camping de l'Ourthe")))
        val stored = offers()
        open("25")
        until { "Concert au château" in shown() }
        // Opening 25 stores its own offer and leaves those stored for 16 untouched.
        assertEquals(listOf("Concert au château") to stored, offers("25") to offers())
        val dir = File("target/hades-test").apply { deleteRecursively(); mkdirs() }
        val data = PlatformServer.dataDir
        try {
            PlatformServer.dataDir = dir // no hades-cat-offers.xml: 404
            // First with no file and then with cut-off XML, opening 16 must show a toast with the
            // expected text and stay on HomeFragment. It must also keep the offers stored before.
            for ((xml, toast) in listOf(null to a.getString(R.string.error_when_downloading), "<offres><offre id=" to "Hades")) {
                xml?.let { File(dir, "hades-cat-offers.xml").writeText(it) }
                ShadowToast.reset(); open("16")
                until { ShadowToast.shownToastCount() > 0 }
                assertTrue(ShadowToast.getTextOfLatestToast().contains(toast))
                assertEquals("HomeFragment", name())
                assertEquals(stored, offers())
            }
        } finally { PlatformServer.dataDir = data }
    }
}
