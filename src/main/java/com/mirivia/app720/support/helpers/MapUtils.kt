/*
 * Fits a GoogleMap camera to bounds with a 48 dp margin converted to pixels, so density 3.0 gives
 * 144 px; showBounds jumps there, while zoomToBounds animates.
 */
package com.mirivia.app720.support.helpers

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.mirivia.app720.app.AppActivity

object MapUtils {
    private fun padding(activity: AppActivity) = (48 * activity.resources.displayMetrics.density).toInt()

    /**
     * newLatLngBounds with only a padding uses the map's size, so the map view must already be
     * laid out.
     */
    fun showBounds(map: GoogleMap, activity: AppActivity, bounds: LatLngBounds) =
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding(activity)))

    fun zoomToBounds(map: GoogleMap, activity: AppActivity, bounds: LatLngBounds) =
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding(activity)))
}
