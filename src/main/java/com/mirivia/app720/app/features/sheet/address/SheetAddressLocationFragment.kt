/*
 * Shows a single marker for an address. Its position is the point passed to newInstance when there
 * is one, otherwise the sheet's own location. It carries the sheet's title and the given address,
 * or the sheet's address when none is given. addMarker gets an empty sheet id and category; zoom
 * then centres on the point at zoom 12 or, with no point, falls back to getZoomToMarkers.
 */
package com.mirivia.app720.app.features.sheet.address

import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.mirivia.app720.app.features.map.addMarker
import com.mirivia.app720.app.features.map.location
import com.mirivia.app720.app.features.map.zoom
import com.mirivia.app720.app.map.MapSheetsFragment

/** One marker at the location (else the sheet's), titled with the sheet, the address in its info window. */
class SheetAddressLocationFragment : MapSheetsFragment() {
    companion object {
        const val TAG = "SheetAddressLocationFragment"

        fun newInstance(sheetId: String, address: String?, location: LatLng?) = SheetAddressLocationFragment().apply {
            arguments = Bundle().apply {
                putString("sheetId", sheetId)
                putString("address", address)
                // The two coordinates are stored only together, so onMapReady tests just the
                // latitude key.
                location?.let { putDouble("latitude", it.latitude); putDouble("longitude", it.longitude) }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        val args = requireArguments()
        val sheet = activity.realmManager.sheetDao.findSheet(args.getString("sheetId")!!)
        val point = if (args.containsKey("latitude")) LatLng(args.getDouble("latitude"), args.getDouble("longitude")) else sheet?.location
        zoom(googleMap, listOfNotNull(point?.also { addMarker(googleMap, it, sheet?.title ?: "", args.getString("address") ?: sheet?.address, "", "") }))
    }
}
