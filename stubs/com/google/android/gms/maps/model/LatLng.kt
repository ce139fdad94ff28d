// Stand-in for Google Maps' LatLng and LatLngBounds (model).
package com.google.android.gms.maps.model

class LatLng(latitude: Double, longitude: Double) {
    val latitude = latitude.coerceIn(-90.0, 90.0)
    val longitude = if (longitude >= -180.0 && longitude < 180.0) longitude else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2,
            (southwest.longitude + northeast.longitude + if (southwest.longitude <= northeast.longitude) 0.0 else 360.0) / 2)

    fun contains(point: LatLng) = point.latitude in southwest.latitude..northeast.latitude && inRange(southwest.longitude, northeast.longitude, point.longitude)

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.NaN
        private var east = Double.NaN

        /** Widens the bounds to the point, eastward or westward, whichever adds less longitude. */
        fun include(point: LatLng) = apply {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            val lng = point.longitude
            if (west.isNaN()) { west = lng; east = lng }
            else if (!inRange(west, east, lng)) { if ((west - lng + 360) % 360 < (lng - east + 360) % 360) west = lng else east = lng }
        }

        fun build(): LatLngBounds {
            check(!west.isNaN()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}

private fun inRange(west: Double, east: Double, lng: Double) = if (west <= east) lng in west..east else lng >= west || lng <= east
