/*
 * Drives sheets end to end under Robolectric with French resources. Each test starts the app,
 * opens a sheet by its title through NavigationManager, and checks what ends up on top of the
 * fragment container, which dialog shows or which activity is started. Sheets and assets are found
 * by title with findFirst, so the seeded titles are taken as unique. `until` polls for work that
 * finishes off the main thread, such as downloads and sharing, while plain steps only idle the
 * looper. ClientConfig.current is a shared setting that one test changes, so it is reset after
 * every test.
 */
package com.mirivia.app720.app.sheet

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction.POSITIVE
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.ClientConfig
import com.mirivia.app720.TestData
import com.mirivia.app720.TestData.idle
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.features.documents.DocumentFragment
import com.mirivia.app720.app.features.modules.routes.RouteMapFragment
import com.mirivia.app720.app.features.pdf.PdfFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheet.address.SheetAddressLocationFragment
import com.mirivia.app720.app.features.sheet.sections.SheetSectionFragment
import com.mirivia.app720.app.features.web.WebFragment
import com.mirivia.app720.app.screens.gpx.GpxFragment
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Asset
import lib.core.data.models.CatalogItem
import lib.core.data.models.SheetContent
import lib.core.data.models.Stat
import lib.core.data.models.TaxonomyTag
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class SheetTest {
    private lateinit var a: AppActivity
    /**
     * Read through the activity's realmManager, so it only works after start has run.
     */
    private val realm get() = a.realmManager.realm

    @Before fun start() { a = TestData.startApp() }
    @After fun stop() { ClientConfig.current = null; TestData.stop() }

    private fun top() = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    private fun v(id: Int) = top().requireView().findViewById<View>(id)
    private fun texts() = TestData.texts(top().requireView())
    /**
     * The !! makes an unknown title fail the test at this lookup instead of at a later step.
     */
    private fun sheet(title: String) = realm.where(SheetContent::class.java).equalTo("title", title).findFirst()!!
    /**
     * The asset is matched by the id of the sheet with that title, not by its own title.
     */
    private fun asset(title: String) = realm.where(Asset::class.java).equalTo("sheetId", sheet(title).id).findFirst()!!
    /**
     * Idles after opening so the fragment transaction or code dialog is in place for the next
     * check.
     */
    private fun open(title: String) { NavigationManager.openSheetWithCode(a, sheet(title).id, null); idle() }
    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), and idles the looper between polls so
     * main-thread callbacks can run. Once ok holds it stops waiting, and the final assertTrue
     * fails the test on timeout.
     */
    private fun until(ok: () -> Boolean) { repeat(250) { if (!ok()) { Thread.sleep(20); idle() } }; assertTrue(ok()) }
    /**
     * The latest dialog shown anywhere in the test; an earlier one stays reachable only if the
     * test kept a reference to it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun title() = dialog().titleView.text.toString()
    /**
     * Robolectric hands out each started intent once, so every call consumes one and a later call
     * gives the next intent or null.
     */
    private fun started() = shadowOf(a).nextStartedActivity
    private val castle = "Château féodal"
    private val museum = "Musée de la bataille"
    private val office = "Office du tourisme"
    private val list = "Liste des gîtes"
    private val gite = "Gîte de l'Ourthe\nQuai de l'Ourthe 2, Sample Town"

    @Test fun opensASheet() {
        open(castle)
        assertEquals(listOf(castle, "Forêt", "Château", "Ruines du XIe siècle.", "Histoire", "Rue du Château 4, Sample Town"), texts())
        assertEquals(1L, realm.where(Stat::class.java).equalTo("contentId", 102L).count())
        (v(R.id.sheet_sections) as ViewGroup).getChildAt(0).performClick(); idle()
        assertEquals(listOf("Histoire", "Construit vers 1050."), texts())
        a.onBackPressed(); idle()
        v(R.id.sheet_address).performClick(); idle(); assertTrue(top() is SheetAddressLocationFragment)
    }

    @Test fun sharesAllFilesInOneIntent() {
        val title = "$castle XI/XII" // a path separator in the title still names the technical sheet's file
        TestData.write { sheet(castle).title = title }
        open(title)
        v(R.id.sheet_share).performClick()
        var chooser: Intent? = null
        // Keeps the chooser from the first poll that finds it, because each started() call
        // consumes the intent.
        until { chooser = chooser ?: started(); chooser != null }
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT))
        val fileNames = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment!! }
        // The files come in a fixed order: the ad image, the guide PDF, then the generated
        // technical sheet, whose name is only checked for its prefix.
        assertEquals(listOf("ad.png", "guide.pdf", true), fileNames.take(2) + fileNames[2].startsWith("ficheTechnique_"))
    }

    @Test fun tagsInTaxonomyOrderWithColours() {
        val colors = a.tagColorIds.map(Color::parseColor)
        fun tags() = (v(R.id.sheet_tags) as ViewGroup).let { g ->
            (0 until g.childCount).map { (g.getChildAt(it) as TextView).let { t -> t.text.toString() to (t.background as GradientDrawable).color!!.defaultColor } }
        }
        open(castle)
        assertEquals(listOf("Forêt" to colors[1], "Château" to colors[2]), tags())
        // Setting each order to 3 minus itself reverses the two tags. Each tag keeps its colour
        // (Forêt colour 1, Château colour 2), so the colour follows the tag and not its position.
        TestData.write { r -> r.where(TaxonomyTag::class.java).findAll().forEach { it.order = 3 - it.order } }
        open(castle)
        assertEquals(listOf("Château" to colors[2], "Forêt" to colors[1]), tags())
    }

    @Test fun codeWrongThenRightAndStaysUnlocked() {
        // Types the code into the dialog's input field and confirms with the positive button.
        fun enter(code: String) { dialog().apply { inputEditText!!.setText(code); getActionButton(POSITIVE).performClick() }; idle() }
        open(museum); enter("0000")
        assertEquals(a.getString(R.string.dialog_wrong_code_title), title())
        // A wrong code shows the wrong-code dialog and leaves the sheet closed.
        assertFalse(top() is SheetFragment)
        open(museum); enter("Sesame")
        val shown = dialog()
        open(museum)
        // After the right code, opening the sheet again goes straight to it. No new dialog
        // replaces the one captured after the correct entry.
        assertTrue(top() is SheetFragment && texts()[0] == museum && shown === dialog())
    }

    /**
     * Each step checks which target a sheet opens. An action or a link opens a WebFragment. A file
     * whose asset is not downloaded opens a PdfFragment once it is fetched. A guide with a current
     * client set asks which client to use. The castle with its sections cleared opens as a
     * SheetSectionFragment.
     */
    @Test fun precedenceActionLinkFileClientsDetailed() {
        open("Réserver"); assertTrue(top() is WebFragment)
        open("Site web"); assertTrue(top() is WebFragment)
        TestData.write { asset(office).isDownloaded = false }
        // The download finishes off the main thread, so the test polls for the PDF screen.
        open(office); until { top() is PdfFragment }
        ClientConfig.current = "cl-1"
        open("Guide technique")
        assertEquals(listOf("Sample Town", "Ardenne"), dialog().items)
        // Picking the second client, Ardenne, opens the sheet with clientId cl-2 in its arguments.
        dialog().recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()
        assertEquals("cl-2", (top() as SheetFragment).requireArguments().getString("clientId"))
        // Reset so the last step runs with no current client.
        ClientConfig.current = null
        TestData.write { sheet(castle).sections.clear() }
        open(castle); assertTrue(top() is SheetSectionFragment)
    }

    @Test fun actionTypes() {
        // A phone action shows the number as the dialog title, and confirming it starts a dial
        // intent.
        open("Appeler"); assertEquals("+3284000000", title())
        dialog().getActionButton(POSITIVE).performClick(); assertEquals(Intent.ACTION_DIAL, started().action)
        // The mail action is wrapped in a chooser, so the SENDTO intent is read from its
        // EXTRA_INTENT.
        open("Écrire"); assertEquals(Intent.ACTION_SENDTO, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Each list row reads as the name, a newline, then the address.
        open(list); assertEquals(listOf(gite, "Gîte des Crêtes\nRue des Crêtes 9, Sample Town"), texts())
        open("Gîte du mois"); assertEquals(listOf(gite), texts())
        open("Circuit des ponts"); assertEquals(listOf(office, castle, "Point de vue"), texts())
        (top().requireView() as ListView).run { performItemClick(this, 1, 0) }; idle(); assertEquals(castle, texts()[0])
        open("Carte du circuit"); assertTrue((top() as RouteMapFragment).childFragmentManager.fragments.single() is GpxFragment)
        TestData.write { asset("Formulaire PDF").isDownloaded = false } // downloaded first, then opened
        open("Formulaire PDF"); until { top() is DocumentFragment && texts()[0] == "Inscription" }
        open("Contact"); assertEquals(listOf("Contact", "Nom", "", "E-mail", "", "Message", ""), texts())
        // Shop dialogs fill in once their catalog arrives, so the test polls until the item count
        // and title match: two items for Boutique, one for Librairie.
        open("Boutique"); until { dialog().items?.size == 2 && title() == "Boutique" }
        open("Librairie"); until { dialog().items?.size == 1 && title() == "Librairie" }
        TestData.write { sheet("Librairie").catalogItems.add(CatalogItem("b-1", "Carte", 4.5)) } // items of its own: shown at once
        // Each item label is cut at " —", so only the name before that point is compared.
        open("Librairie"); assertEquals(listOf("Carte"), dialog().items?.map { it.toString().substringBefore(" —") })
        // Compared by simple class name only, since that class is not imported here.
        open("Voir les balades"); assertEquals("CategoryMapFragment", top().javaClass.simpleName)
    }

    @Test fun listItemAvailabilityAndDownloadFailure() {
        // The home fragment before anything is opened; every failed open below must leave it on
        // top.
        val home = top()
        TestData.write { asset(list).isDownloaded = false; asset("Gîte du mois").isDownloaded = false }
        // Neither the list nor the list item opens while its asset is not downloaded.
        open(list); open("Gîte du mois")
        assertSame(home, top())
        // Pointing the URL at a missing file makes the download fail. The error toast then shows
        // and nothing opens.
        TestData.write { asset(office).apply { isDownloaded = false; remoteUrl = remoteUrl.replace("guide", "missing") } }
        open(office)
        until { ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_when_downloading) }
        assertSame(home, top())
    }
}
