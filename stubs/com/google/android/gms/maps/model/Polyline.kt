// Stand-in for Google Maps' PolylineOptions and Polyline (model).
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color = Color.BLACK
        private set
    var width = 10f
        private set

    fun add(vararg points: LatLng) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

/**
 * Setters only store values; real Polyline redraws the map.
 */
class Polyline internal constructor(var points: List<LatLng>, var color: Int, var width: Float) {
    var zIndex = 0f
}
