// Stand-in for Google Maps' MarkerOptions, Marker, BitmapDescriptor and BitmapDescriptorFactory (model).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
}

/** A marker on [map]; its title is "" when the options had none. */
class Marker internal constructor(private val map: GoogleMap, var position: LatLng, var title: String) {
    var snippet: String? = null
    fun showInfoWindow() = map.showInfoWindow(this)
}

/** The default marker pin tinted with [hue]. */
class BitmapDescriptor internal constructor(val hue: Float)

object BitmapDescriptorFactory {
    /**
     * Works before any map exists, while Google Maps' factory throws until it has been
     * initialised.
     */
    @JvmStatic fun defaultMarker(hue: Float): BitmapDescriptor {
        require(hue >= 0f && hue < 360f) { "Hue must be in [0, 360)" }
        return BitmapDescriptor(hue)
    }
}
