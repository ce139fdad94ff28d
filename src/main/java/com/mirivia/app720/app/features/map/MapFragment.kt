/*
 * Shows every stored sheet that has both coordinates as a map marker and frames the camera on
 * them. onMapReady lets the base class set the map up, installs the info-window handler, then
 * passes all SheetContent rows to showSheets. showSheets keeps only located sheets and calls
 * addMarker for each, which records a MarkerInfo in the base class's marker map and extends its
 * bounds; zoom then picks the camera move. The info-window handler reads that same marker map
 * back, so only markers added through addMarker can navigate.
 */
package com.mirivia.app720.app.features.map

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.map.MapSheetsFragment
import lib.core.data.models.SheetContent

/** All located sheets as markers; a marker's info window opens its sheet's map detail. */
class MapFragment : MapSheetsFragment() {
    companion object {
        const val TAG = "MapFragment"
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        googleMap.setOnInfoWindowClickListener { marker -> getMarkerInfoMap()[marker]?.sheetId?.toLongOrNull()?.let { NavigationManager.openDetail(activity, it) } }
        showSheets(googleMap, activity.realmManager.realm.where(SheetContent::class.java).findAll())
    }
}

/**
 * Null when either coordinate is missing, so a sheet with only a latitude gets no marker.
 */
internal val SheetContent.location get() = latitude?.let { lat -> longitude?.let { LatLng(lat, it) } }

/** A marker titled [title] whose info window shows [address]; tapping it opens [sheetId] ("" opens nothing). */
internal fun MapSheetsFragment.addMarker(map: GoogleMap, point: LatLng, title: String, address: String?, sheetId: String, categoryId: String) {
    getMarkerInfoMap()[map.addMarker(MarkerOptions().position(point).title(title))] = MarkerInfo(sheetId, address, categoryId)
    extendBounds(point)
}

/** One point: zoom 12 on it; otherwise the bounds of the points (none: as getZoomToMarkers does). */
internal fun MapSheetsFragment.zoom(map: GoogleMap, points: List<LatLng>) =
    if (points.size == 1) map.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 12f)) else getZoomToMarkers(map)

/** The located [sheets] as markers opening them, then the zoom. */
internal fun MapSheetsFragment.showSheets(map: GoogleMap, sheets: List<SheetContent>) =
    zoom(map, sheets.mapNotNull { sheet -> sheet.location?.also { addMarker(map, it, sheet.title, sheet.address, sheet.id, sheet.categoryId.orEmpty()) } })
