/*
 * Shows a GPX track on the map screen inherited from MapSheetsFragment. newInstance packs the file
 * path, title, user flag, track colour and map provider into the arguments. onCreate reads path,
 * title and flag from the saved state when there is one, otherwise from those arguments, and
 * onSaveInstanceState writes the same three keys back. Once the map is ready the track is drawn
 * and the camera is fitted to the markers.
 */
package com.mirivia.app720.app.screens.gpx

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirivia.app720.app.map.MapSheetsFragment
import com.mirivia.larocheenardenne.R
import com.google.android.gms.maps.GoogleMap
import java.io.File

class GpxFragment : MapSheetsFragment() {
    companion object {
        val TAG = "GpxFragment"

        private val GPX_PATH_ARG = "gpxPath"
        private val TITLE_ARG = "title"
        private val MAP_SHOW_USER_ARG = "mapShowUser"

        /**
         * gpxColor and mapProviderId are stored under keys declared outside this class, and either
         * may be null.
         */
        fun newInstance(path: String, title: String, showUser: Boolean, mapProviderId: String?, gpxColor: String?): GpxFragment {
            val bundle = Bundle().apply {
                putString(GPX_PATH_ARG, path)
                putString(TITLE_ARG, title)
                putBoolean(MAP_SHOW_USER_ARG, showUser)
                putString(gpxColorKey, gpxColor)
                putString(mapProviderIdKey, mapProviderId)
            }
            return GpxFragment().apply {
                arguments = bundle
            }
        }
    }

    private lateinit var gpxPath: String
    private lateinit var title: String
    private var mapShowUser: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if there is neither a saved state nor arguments, and the two getString calls
        // throw if the path or title is missing.
        val bundle = (savedInstanceState ?: arguments)!!
        gpxPath = bundle.getString(GPX_PATH_ARG)!!
        title = bundle.getString(TITLE_ARG)!!
        mapShowUser = bundle.getBoolean(MAP_SHOW_USER_ARG)
        setLocateOnStart(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Lets the screen rotate freely here. The title view belongs to the activity, and setting
        // its text is skipped when no such view is found.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        activity.findViewById<TextView>(R.id.title)?.apply {
            text = title
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            super.onSaveInstanceState(this)
            putString(GPX_PATH_ARG, gpxPath)
            putString(TITLE_ARG, title)
            putBoolean(MAP_SHOW_USER_ARG, mapShowUser)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)

        val gpxFile = File(gpxPath)
        // A missing file is not an error: nothing is drawn, but the zoom to markers still runs.
        if (gpxFile.exists()) {
            loadGpxFile(googleMap, gpxPath)
        }

        getZoomToMarkers(googleMap)
    }
}
