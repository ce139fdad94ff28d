/*
 * A sheets map that turns on locate-on-start in onCreate and, once the map is ready, frames the
 * camera with the base class's getZoomToMarkers; it adds no markers of its own.
 */
package com.mirivia.app720.app.features.navigation

import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.mirivia.app720.app.map.MapSheetsFragment

/** The map that locates the user on start. */
class NavigationFragment : MapSheetsFragment() {
    companion object {
        const val TAG = "NavigationFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLocateOnStart(true)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        getZoomToMarkers(googleMap)
    }
}
