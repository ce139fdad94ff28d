/*
 * Finds the first stored file of the module sheet whose local path ends in .gpx and embeds a
 * GpxFragment for it in route_map, passing the sheet's title, map provider and colour. As a
 * TitledScreen it gives the toolbar the sheet's title and needs no reload.
 */
package com.mirivia.app720.app.features.modules.routes

import android.os.Bundle
import android.view.View
import com.mirivia.app720.app.features.modules.ModuleFragment
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.app.screens.gpx.GpxFragment
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Asset
import lib.core.data.queries.findStoredAsset

/** The route's stored GPX file drawn by a nested GpxFragment in the sheet's colour over its map provider; the sheet's title in the toolbar. */
class RouteMapFragment : ModuleFragment(R.layout.fragment_route_map), TitledScreen {
    override fun getTitle() = sheet?.title.orEmpty()
    override fun needsReloadState() = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val sheet = sheet ?: return
        // Files without a stored asset are skipped; with no sheet or no GPX file the container
        // stays empty.
        val gpx = sheet.files.mapNotNull { findStoredAsset(appActivity.realmManager.realm, Asset.TYPE_FILE, sheetId, it.hash).findFirst() }
            .firstOrNull { it.localPath.endsWith(".gpx", ignoreCase = true) } ?: return
        // Only on a fresh start: after recreation the child fragment manager restores the existing
        // GpxFragment, and replacing it again would rebuild the map.
        if (savedInstanceState == null) childFragmentManager.beginTransaction()
            .replace(R.id.route_map, GpxFragment.newInstance(gpx.localPath, sheet.title, false, sheet.mapProviderId, sheet.gpxColor), GpxFragment.TAG).commit()
    }

    companion object {
        const val TAG = "RouteMapFragment"

        fun newInstance(sheetId: String, onRelatedTo: String?) = RouteMapFragment().apply { arguments = args(sheetId, onRelatedTo) }
    }
}
