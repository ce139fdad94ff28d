/*
 * Checks the app's maps through Robolectric's GoogleMap: the markers a map category shows, their
 * info windows and addresses, camera targets and zoom, and map type. It also covers tile overlays,
 * GPX polylines and the move to the user's location. The extension helpers read the map of the top
 * fragment. show replaces it with commitNow and idles, so the new map is ready to read. walks is
 * the centre of a bounds that several camera checks expect.
 */
package com.mirivia.app720.app.map

import android.Manifest
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.AppResourceIds
import com.mirivia.app720.TestData
import com.mirivia.app720.TestData.idle
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.features.map.MapDetailFragment
import com.mirivia.app720.app.features.modules.routes.RouteMapFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.screens.gpx.GpxFragment
import com.mirivia.larocheenardenne.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val walks = LatLngBounds(LatLng(50.179, 5.5741), LatLng(50.1838, 5.58)).center
    private val office = "Office du tourisme"

    @After fun stop() = TestData.stop()

    private fun AppActivity.top() = supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun AppActivity.map() = (top() as MapSheetsFragment).googleMap!!
    private fun AppActivity.show(f: MapSheetsFragment) = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, f).commitNow().let { idle(); map() }
    /**
     * Opens the marker's info window and reads its address. single fails unless exactly one marker
     * has that title.
     */
    private fun GoogleMap.address(title: String) = markers.single { it.title == title }.let { it.showInfoWindow(); infoWindow!!.findViewById<TextView>(R.id.textViewAddress).text.toString() }
    /**
     * Flattens the whole view tree, hidden views included, so the caller filters with isShown.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun mapCategoryShowsItsSheetsAndAnInfoTapOpensTheSheet() {
        val a = TestData.startApp()
        // Finds the home item by its text from the decor view, then clicks through its nearest
        // clickable ancestor.
        var v = views(a.window.decorView).first { it.isShown && (it as? TextView)?.text?.toString() == "Balades" }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
        val map = a.map()
        assertEquals(setOf(office, "Château féodal", "Point de vue"), map.markers.map { it.title }.toSet())
        // The camera is centred on walks, the centre of the bounds from (50.179, 5.5741) to
        // (50.1838, 5.58).
        assertEquals(walks, map.cameraPosition.target)
        assertEquals("Rue du Château 4, Sample Town", map.address("Château féodal"))
        assertEquals("Place du Marché 15, Sample Town", map.address(office))
        map.onInfoWindowClickListener!!.onInfoWindowClick(map.markers.single { it.title == "Château féodal" }); idle()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_container) is SheetFragment)
    }

    @Test
    fun mapRules() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = TestData.startApp()
        // Setting box makes the office address show it between the street and the town. The tapped
        // sheet's address is then the one passed to openSheetAddress.
        TestData.write { a.appConfig.box = "B" }
        NavigationManager.openSheetAddress(a, "102", "Rue du Château 4", LatLng(50.1838, 5.5741)); idle()
        var map = a.map()
        assertEquals("Place du Marché 15, B, Sample Town", map.address(office))
        assertEquals("Rue du Château 4", map.address("Château féodal"))
        // The camera centres on the given position at zoom 12.
        assertEquals(LatLng(50.1838, 5.5741) to 12f, map.cameraPosition.target to map.cameraPosition.zoom)
        a.findViewById<View>(AppResourceIds.mapTypeLayout).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply { selectedIndex = 2; getActionButton(DialogAction.POSITIVE).performClick() }
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)

        map = a.show(GpxFragment.newInstance(File("stubs/platform/data/files/route.gpx").absolutePath, "Route", false, "ign_be", "#FF0000"))
        val be = map.tileOverlays.single().tileProvider as UrlTileProvider
        // getTileUrl(3, 5, 4) puts zoom 4, column 3 and row 5 in the URL path. No tile is given at
        // zoom 17.
        assertEquals("https://cartoweb.wmts.ngi.be/1.0.0/topo/default/3857/4/5/3.png", be.getTileUrl(3, 5, 4).toString())
        assertNull(be.getTileUrl(3, 5, 17))
        // With a tile overlay the base map type is none, and the GPX track becomes one red
        // polyline of 4 points.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType)
        assertEquals(listOf(Color.RED to 4), map.polylines.map { it.color to it.points.size })
        assertEquals(walks, map.cameraPosition.target)

        // A missing GPX file gives no polyline, and the camera falls back to (50.1833, 5.5753) at
        // zoom 12.
        map = a.show(GpxFragment.newInstance("/missing.gpx", "Route", false, null, null))
        assertTrue(map.polylines.isEmpty())
        assertEquals(LatLng(50.1833, 5.5753) to 12f, map.cameraPosition.target to map.cameraPosition.zoom)

        val here = LatLng(50.2, 5.6)
        // A simulated position gives the my-location button a place to include.
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = here.latitude; longitude = here.longitude })
        NavigationManager.openSheetWithCode(a, "117", null); idle()
        // Sheet 117 opens a route screen whose only child GpxFragment holds the map.
        map = ((a.top() as RouteMapFragment).childFragmentManager.fragments.single() as GpxFragment).googleMap!!
        val fr = map.tileOverlays.single().tileProvider as UrlTileProvider
        // This provider puts the zoom, row and column in the query. It serves zoom 17 but not 18.
        assertTrue(fr.getTileUrl(1, 2, 17).toString().endsWith("TILEMATRIX=17&TILEROW=2&TILECOL=1"))
        assertNull(fr.getTileUrl(1, 2, 18))
        assertEquals(listOf(Color.parseColor("#E91E63")), map.polylines.map { it.color })
        assertEquals("Carte du circuit", a.toolbar().title)
        assertTrue(map.onMyLocationButtonClickListener!!.onMyLocationButtonClick())
        // The button returns true and moves the camera to the centre of bounds spanning (50.179,
        // 5.5741) and the simulated position.
        assertEquals(LatLngBounds(LatLng(50.179, 5.5741), here).center, map.cameraPosition.target)

        a.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.menu_map, 0); idle()
        a.map().run { onInfoWindowClickListener!!.onInfoWindowClick(markers.single { it.title == "Château féodal" }) }; idle()
        // From the drawer's map, tapping a sheet's info window opens a detail map showing the
        // office and that sheet.
        assertEquals(listOf(office, "Château féodal"), (a.top() as MapDetailFragment).googleMap!!.markers.map { it.title })
    }
}
