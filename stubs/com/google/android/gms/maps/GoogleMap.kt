// Stand-in for Google Maps' GoogleMap and UiSettings: keeps map type, overlays, camera, listeners and UI flags; nothing is drawn.
package com.google.android.gms.maps

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

class GoogleMap internal constructor(private val host: Fragment) {
    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker) }
    fun interface OnMyLocationButtonClickListener { fun onMyLocationButtonClick(): Boolean }

    var mapType = MAP_TYPE_NORMAL

    /**
     * Needs no location permission here, unlike Google Maps, which throws a SecurityException
     * without it.
     */
    var isMyLocationEnabled = false
    var isBuildingsEnabled = true
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()
    val tileOverlays = ArrayList<TileOverlay>()
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    var onInfoWindowClickListener: OnInfoWindowClickListener? = null
        private set
    var onMyLocationButtonClickListener: OnMyLocationButtonClickListener? = null
        private set
    /** The view the adapter gave for the marker whose info window is shown (null: default window). */
    var infoWindow: View? = null
        private set

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) { onInfoWindowClickListener = listener }
    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) { onMyLocationButtonClickListener = listener }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(this, options.position ?: throw IllegalArgumentException("no position"), options.title ?: "").also { markers.add(it) }
    fun addPolyline(options: PolylineOptions) = Polyline(ArrayList(options.points), options.color, options.width).also { polylines.add(it) }
    fun addTileOverlay(options: TileOverlayOptions) = TileOverlay(options.tileProvider).also { tileOverlays.add(it) }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.position(this) }
    /**
     * Jumps straight to the new position, while Google Maps animates the camera over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    internal fun showInfoWindow(marker: Marker) {
        infoWindow = infoWindowAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
    }

    /** The largest zoom (2..21) at which the bounds fit the map view (256 px square before layout), less the padding. */
    internal fun zoomToFit(bounds: LatLngBounds, padding: Int): Float {
        val view = host.view
        val width = maxOf(1, (view?.width?.takeIf { it > 0 } ?: 256) - 2 * padding)
        val height = maxOf(1, (view?.height?.takeIf { it > 0 } ?: 256) - 2 * padding)
        fun y(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2))
        val lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360
        val latFraction = (y(bounds.northeast.latitude) - y(bounds.southwest.latitude)) / (2 * PI)
        return log2(min(width / (256 * lngFraction), height / (256 * latFraction))).coerceIn(2.0, 21.0).toFloat()
    }
}

class UiSettings internal constructor() {
    var isCompassEnabled = true
    var isZoomControlsEnabled = false
    var isMyLocationButtonEnabled = true
    var isMapToolbarEnabled = true
}
