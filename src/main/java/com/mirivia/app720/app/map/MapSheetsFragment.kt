/*
 * Hosts a map child fragment, configures the map once it is ready, and gathers markers and GPX
 * track points into one bounds builder so the camera can be fitted to them. onCreate reads the
 * tile provider key and track color from saved state or arguments. onCreateView resets the
 * markers, bounds and point count and asks for the map asynchronously. onMapReady then adds an
 * optional custom tile overlay, the map type selector, the info window handling and the configured
 * address marker, and only after that exposes the map through googleMap. Callers add data with
 * loadGpxFile, addTrackPoints or extendBounds and then call getZoomToMarkers to move the camera.
 */
package com.mirivia.app720.app.map

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppResourceIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.screens.gpx.GpxFragment
import com.mirivia.app720.common.util.MapStyleUtils
import com.mirivia.app720.utils.helpers.hasLocationPermission
import com.mirivia.app720.support.helpers.MapUtils
import com.mirivia.larocheenardenne.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import io.ticofab.androidgpxparser.parser.GPXParser
import io.ticofab.androidgpxparser.parser.domain.Point
import timber.log.Timber
import java.io.FileInputStream
import java.net.URL

/**
 * Superclass of fragment displaying google maps
 */
open class MapSheetsFragment : Fragment(), OnMapReadyCallback {

    /**
     * These keys are used for both the arguments bundle and the saved state bundle, so a value
     * written in onSaveInstanceState is read back by onCreate under the same key.
     */
    companion object {
        val gpxColorKey = "gpxColor"
        val mapProviderIdKey = "mapProviderId"

        // Map types in the order of the map type selection dialog
        private val tileTypeIds = intArrayOf(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID)
    }

    /**
     * Assigned in onCreate by casting the host, so reading it before onCreate throws, and a host
     * that is not an AppActivity fails with a ClassCastException.
     */
    lateinit var activity: AppActivity

    private var mapStyleIndex: Int = 0

    /**
     * When true, getZoomToMarkers centers a single marker at zoom 10 instead of 12.
     */
    private var useLowZoom: Boolean = false

    /**
     * Keyed by the Marker object that addMarker returned. Markers missing from this map get no
     * address row in their info window and ignore info window clicks.
     */
    private var markerInfoMap = HashMap<Marker, MarkerInfo>()

    /**
     * Inflated on the first getInfoContents call and reused for every marker after that, so each
     * call overwrites its text fields.
     */
    private var infoWindowView: ViewGroup? = null

    private var rootView: ViewGroup? = null

    /**
     * Replaced with a new list in each onCreateView, and getMarkers hands out this same list.
     */
    private var markers: MutableList<Marker> = ArrayList()

    /**
     * Stays null until onMapReady has finished its setup.
     */
    var googleMap: GoogleMap? = null
        private set

    /**
     * When true, the address marker's position is passed to extendBounds and counts toward
     * pointCount.
     */
    private var includeMarkerInBounds: Boolean = false
    private var forceMarkers: Boolean = false
    /**
     * boundsBuilder and pointCount change together only through extendBounds. pointCount is
     * checked before build(), because build() throws when no point has been included.
     */
    private var boundsBuilder = LatLngBounds.Builder()
    private var pointCount = 0

    /**
     * key is matched against mapProviderId, and minZoom to maxZoom is the inclusive zoom range
     * that gets tile URLs.
     */
    enum class MapType(val key: String, private val minZoom: Int, private val maxZoom: Int) {
        ignBelgium("ign_be", 0, 16) {
            override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                // The path is ordered zoom, then row y, then column x.
                return URL("https://cartoweb.wmts.ngi.be/1.0.0/topo/default/3857/" + zoom + "/" + y + "/" + x + ".png")
            }
        },
        ignFrance("ign_fr", 0, 17) {
            override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                // TILEMATRIX takes the zoom, TILEROW takes y and TILECOL takes x.
                return URL("https://wxs.ign.fr/pratique/geoportail/wmts?SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX=" + zoom + "&TILEROW=" + y + "&TILECOL=" + x)
            }
        };

        /**
         * Both ends are inclusive, so ignBelgium accepts zoom 0 through 16 and rejects 17.
         */
        fun isZoomInRange(zoom: Int): Boolean {
            return zoom >= minZoom && zoom <= maxZoom
        }

        abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL
    }

    /**
     * Serves 256-pixel tiles and returns null outside the type's zoom range, which the Maps SDK
     * treats as having no tile there.
     */
    private class IgnBelgiumTileProvider(private val type: MapType) : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            return if (type.isZoomInRange(zoom)) type.getTileUrl(x, y, zoom) else null
        }
    }

    /**
     * Has the same body as IgnBelgiumTileProvider, so the MapType passed in alone decides which
     * URLs are built.
     */
    private class IgnFranceTileProvider(private val type: MapType) : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            return if (type.isZoomInRange(zoom)) type.getTileUrl(x, y, zoom) else null
        }
    }

    /**
     * Has an effect only if called before onMapReady adds the address marker.
     */
    fun setIncludeMarkerInBounds(value: Boolean) {
        includeMarkerInBounds = value
    }

    /**
     * Read only inside onMapReady, so calling it after the map is ready does not turn location on.
     */
    fun setLocateOnStart(value: Boolean) {
        locateOnStart = value
    }

    private var locateOnStart: Boolean = false

    /**
     * Must be a string that Color.parseColor accepts, such as "#RRGGBB". It defaults to "#007AFF"
     * when neither bundle holds one.
     */
    lateinit var gpxColor: String

    fun setUseLowZoom(useLowZoom: Boolean) {
        this.useLowZoom = useLowZoom
    }


    /**
     * title holds the address text shown in the info window, not the marker title. An empty
     * sheetId makes info window clicks do nothing.
     */
    inner class MarkerInfo(val sheetId: String, val title: String?, val categoryId: String)

    private var mapProviderId: String? = null

    /**
     * Only the hue of the color is kept, because defaultMarker tints by hue. For example,
     * "#0000FF" gives hue 240, and its saturation and value are dropped.
     */
    protected fun createMarkerIcon(color: String): BitmapDescriptor {
        val hsv = FloatArray(3)
        Color.colorToHSV(Color.parseColor(color), hsv)
        return BitmapDescriptorFactory.defaultMarker(hsv[0])
    }

    /**
     * Returns nothing and only moves the camera. With two or more counted points it fits the
     * bounds. Otherwise, if there is exactly one marker, it centers on that marker. In every other
     * case the camera stays where it is.
     */
    fun getZoomToMarkers(googleMap: GoogleMap) {
        if (pointCount > 1) {
            MapUtils.showBounds(googleMap, activity, boundsBuilder.build())
        } else if (markers.size == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(markers[0].position).zoom(if (useLowZoom) 10f else 12f).build()))
        }
    }

    fun getMarkers(): List<Marker> {
        return markers
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Saved state takes precedence over the fragment arguments.
        val bundle = savedInstanceState ?: arguments

        mapProviderId = bundle?.getString(mapProviderIdKey)
        mapStyleIndex = MapStyleUtils.getMapStyleIndex(activity.appConfig)

        // Falls back to the default color when neither bundle has the key.
        gpxColor = (savedInstanceState ?: arguments)?.getString(gpxColorKey) ?: "#007AFF"
    }

    /**
     * Draws each track segment as its own polyline and adds every point to the bounds, but does
     * not move the camera. Any exception from parsing or drawing is logged and not rethrown.
     */
    fun loadGpxFile(googleMap: GoogleMap, gpxPath: String) {
        val parser = GPXParser()

        // Parsed outside the try block, so an invalid color string is thrown to the caller.
        val layerColor = Color.parseColor(gpxColor)
        try {
            // If tracks, segments or points are null, the safe calls skip them silently.
            parser.parse(FileInputStream(gpxPath))?.tracks?.forEach { track ->
                track.trackSegments?.forEach { segment ->
                    segment.trackPoints?.let { points -> addTrackPoints(googleMap, points, layerColor) }
                }
            }
        } catch (ex: Exception) {
            Timber.tag("GPX").e(ex.localizedMessage ?: ex.message ?: "error")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_map_sheets, container, false) as ViewGroup
        // Reset on every view creation so a recreated view does not fit bounds or count markers
        // left from an earlier map. markerInfoMap is not cleared here.
        boundsBuilder = LatLngBounds.Builder()
        markers = ArrayList()
        pointCount = 0
        // If the layout has no map child, onMapReady never runs and googleMap stays null.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        return rootView
    }

    override fun onDestroyView() {
        if (getActivity() != null) {
            val fragment = childFragmentManager.findFragmentById(R.id.map)
            if (fragment != null) {
                // commitAllowingStateLoss avoids the IllegalStateException that commit throws once
                // state has been saved.
                childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }

        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        val map = googleMap
        // Runtime location permission exists only from API 23, so older devices skip the
        // permission check.
        if (isVisibleToUser && map != null && !map.isMyLocationEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(activity))) {
            enableMyLocation(map)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only written when set, so a missing id stays missing after restore.
        if (mapProviderId != null) outState.putString(mapProviderIdKey, mapProviderId)
        outState.putString(gpxColorKey, gpxColor)
    }

    override fun onResume() {
        super.onResume()
        // Allows all four orientations while this fragment is resumed.
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById<LinearLayout>(AppResourceIds.mapTypeLayout).background = ContextCompat.getDrawable(activity, R.drawable.map_more)
        }
        view.findViewById<ImageView>(AppResourceIds.mapTypeIcon)
                .drawable
                .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(activity, R.color.beauty_gray), BlendModeCompat.SRC_ATOP))
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The map can become ready after the view is gone. In that case setup is skipped and
        // googleMap stays null.
        if (view?.findViewById<View>(AppResourceIds.mapTypeLayout) == null) return
        var layer: TileOverlay? = null

        // An unknown provider id matches no MapType, so the standard map types are used.
        mapProviderId?.let { providerId ->
            MapType.values().firstOrNull { it.key == providerId }?.let { mapType ->
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                view?.findViewById<LinearLayout>(AppResourceIds.mapTypeLayout)?.visibility = View.GONE
                // Any new MapType constant needs its own branch here. Without one, no overlay is
                // added and the standard selector is shown.
                when (mapType) {
                    MapType.ignBelgium -> layer = googleMap.addTileOverlay(TileOverlayOptions().tileProvider(IgnBelgiumTileProvider(mapType)))
                    MapType.ignFrance -> layer = googleMap.addTileOverlay(TileOverlayOptions().tileProvider(IgnFranceTileProvider(mapType)))
                }
            }
        }

        if (layer == null) {
            view?.findViewById<LinearLayout>(AppResourceIds.mapTypeLayout)?.visibility = View.VISIBLE
            // For a GpxFragment without an overlay, the map starts as hybrid, which is index 3 of
            // tileTypeIds.
            if (this is GpxFragment) googleMap.mapType = tileTypeIds[3]
        }

        // Reads the googleMap field, which is set only at the end of setup, so taps before then do
        // nothing.
        view?.findViewById<LinearLayout>(AppResourceIds.mapTypeLayout)?.setOnClickListener {
            this@MapSheetsFragment.googleMap?.let { map ->
                val items = arrayOf<CharSequence>(
                    activity.getString(R.string.map_type_normal),
                    activity.getString(R.string.map_type_terrain),
                    activity.getString(R.string.map_type_satellite),
                    activity.getString(R.string.map_type_hybride)
                )

                // Maps the current type back to its position in the dialog, so satellite
                // preselects index 2. Any other type, such as NONE, preselects normal.
                val initialIndex = when (map.mapType) {
                    GoogleMap.MAP_TYPE_HYBRID -> 3
                    GoogleMap.MAP_TYPE_NORMAL -> 0
                    GoogleMap.MAP_TYPE_SATELLITE -> 2
                    GoogleMap.MAP_TYPE_TERRAIN -> 1
                    else -> 0
                }

                MaterialDialog.Builder(activity)
                        .title(getString(R.string.select_the_type_of_map))
                        .items(*items)
                        .itemsCallbackSingleChoice(initialIndex) { _, _, index, _ ->
                            this@MapSheetsFragment.googleMap?.mapType = tileTypeIds[index]
                            // The dialog index goes straight into tileTypeIds. Returning true lets
                            // the selection stand.
                            true
                        }
                        .positiveText(resources.getString(android.R.string.ok))
                        .negativeText(resources.getString(android.R.string.cancel))
                        .cancelable(true)
                        .show()
            }
        }

        googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {

            // Returning null here makes the SDK draw its default frame and call getInfoContents.
            override fun getInfoWindow(marker: Marker): View? = null

            override fun getInfoContents(marker: Marker): View? {
                if (infoWindowView == null) {
                    infoWindowView = activity.layoutInflater.inflate(R.layout.map_sheet_address_info, null) as ViewGroup
                }
                infoWindowView?.run {
                    findViewById<TextView>(R.id.textViewTitle).text = marker.title
                    findViewById<TextView>(R.id.textViewTitle).visibility = if (marker.title.isNotEmpty()) View.VISIBLE else View.GONE
                    val addressTextView = findViewById<TextView>(R.id.textViewAddress)
                    val address = markerInfoMap[marker]?.title
                    addressTextView.text = address ?: ""
                    // A null address hides the row, while an empty string shows an empty row.
                    addressTextView.visibility = if (address == null) View.GONE else View.VISIBLE
                }
                return infoWindowView
            }
        })

        googleMap.setOnInfoWindowClickListener { marker ->
            val markerInfo = markerInfoMap[marker]
            if (markerInfo != null) {
                // The address marker is stored with an empty sheetId, so clicking its info window
                // opens nothing.
                if (markerInfo.sheetId.isNotEmpty()) NavigationManager.openSheetWithCode(activity, markerInfo.sheetId, markerInfo.categoryId)
            }
        }

        googleMap.uiSettings.isMapToolbarEnabled = true
        googleMap.isBuildingsEnabled = true

        googleMap.uiSettings.isCompassEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        // Uses the same permission check as setUserVisibleHint and skips a map that already has
        // location enabled.
        if (locateOnStart && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(activity)) && !googleMap.isMyLocationEnabled) enableMyLocation(googleMap)

        if (activity.appConfig.showAddress || forceMarkers) {
            val lon = activity.appConfig.longitude
            val lat = activity.appConfig.latitude
            if (lon != null && lat != null) {
                val point = LatLng(lat, lon)
                // The marker is added only when both coordinates are present in the app config.
                val marker = googleMap.addMarker(MarkerOptions().position(point).title(activity.appConfig.markerTitle))
                // The snippet is the LatLng string form of the point.
                marker.snippet = point.toString()
                markers.add(marker)
                markerInfoMap[marker] = MarkerInfo("", activity.appConfig.address, "")
                if (includeMarkerInBounds) extendBounds(point)
            }
        }
        // This is assigned last, so the type selector listener and setUserVisibleHint see null until setup has
        // finished.
        this.googleMap = googleMap
    }

    fun getBoundsBuilder(): LatLngBounds.Builder {
        return boundsBuilder
    }

    fun getPointCount(): Int {
        return pointCount
    }

    fun getMarkerInfoMap(): HashMap<Marker, MarkerInfo> {
        return markerInfoMap
    }

    /**
     * Every call is counted, including duplicates. Adding the same point twice gives pointCount 2
     * with zero-size bounds.
     */
    fun extendBounds(latLng: LatLng) {
        this.boundsBuilder.include(latLng)
        this.pointCount++
    }

    fun addTrackPoints(googleMap: GoogleMap, p: List<*>, layerColor: Int) {
        // Each element must be a Point, and any other type throws a ClassCastException here.
        val points = p.map { it as Point }
        val polylineOptions = PolylineOptions()
        points.forEach {
            val point = LatLng(it.latitude, it.longitude)
            polylineOptions.add(point)
            extendBounds(point)
        }
        // One polyline is drawn per call, 10 pixels wide, with zIndex 1000 so it draws above
        // shapes with a lower zIndex.
        googleMap.addPolyline(polylineOptions.color(layerColor).width(10f)).zIndex = 1000f
    }

    /**
     * Both callers in this class check the permission or the API level before calling this.
     */
    @SuppressLint("MissingPermission")
    fun enableMyLocation(googleMap: GoogleMap) {
        googleMap.isMyLocationEnabled = true
        // Each tap permanently adds the last known location to the bounds, so pointCount grows
        // with repeated taps. Once there is more than one point, it zooms to the bounds and
        // returns true to consume the tap. Otherwise it returns false, which leaves the default
        // button behavior in place.
        googleMap.setOnMyLocationButtonClickListener {
            val location = activity.locationTracker.lastLocation.value
            if (location == null) false else {
                extendBounds(LatLng(location.latitude, location.longitude))
                if (pointCount > 1) {
                    MapUtils.zoomToBounds(googleMap, activity, boundsBuilder.build())
                    true
                } else false
            }
        }
    }

}
