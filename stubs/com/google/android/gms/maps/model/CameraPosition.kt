// Stand-in for Google Maps' CameraPosition (model): target and zoom.
package com.google.android.gms.maps.model

/**
 * No tilt or bearing, unlike Google Maps.
 */
data class CameraPosition(val target: LatLng, val zoom: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
