/*
 * When the map is ready, looks up one sheet by the id argument and hands it to showSheets; if no
 * sheet is found, no marker is shown.
 */
package com.mirivia.app720.app.features.map

import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.mirivia.app720.app.map.MapSheetsFragment

/** One sheet's marker with its title and address. */
class MapDetailFragment : MapSheetsFragment() {
    companion object {
        const val TAG = "MapDetailFragment"

        fun newInstance(id: Long) = MapDetailFragment().apply { arguments = Bundle().apply { putLong("id", id) } }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // The Long id is turned into a string for the lookup, e.g. 42 becomes "42".
        showSheets(googleMap, listOfNotNull(activity.realmManager.sheetDao.findSheet(requireArguments().getLong("id").toString())))
    }
}
