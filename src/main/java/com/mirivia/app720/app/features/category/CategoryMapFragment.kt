/*
 * When the map is ready, looks up the category from its id argument, fetches its sheets and hands
 * them to showSheets. A missing category gives no markers.
 */
package com.mirivia.app720.app.features.category

import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.mirivia.app720.app.features.map.showSheets
import com.mirivia.app720.app.map.MapSheetsFragment

/** The category's located sheets as markers, zoomed to their bounds. */
class CategoryMapFragment : MapSheetsFragment() {
    companion object {
        const val TAG = "CategoryMapFragment"

        @Suppress("UNUSED_PARAMETER")
        fun newInstance(categoryId: String, hasRightIcon: Boolean, titleIcon: String?, titleForeground: String?) =
            CategoryMapFragment().apply { arguments = Bundle().apply { putString("categoryId", categoryId) } }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The parent's map setup runs first.
        super.onMapReady(googleMap)
        val realmManager = activity.realmManager
        // Throws when no category id was passed, so newInstance must be used.
        val category = realmManager.categoryDao.findCategory(requireArguments().getString("categoryId")!!)
        showSheets(googleMap, category?.let { realmManager.sheetDao.findCategorySheet(it, null, true, true).findAll() } ?: emptyList())
    }
}
