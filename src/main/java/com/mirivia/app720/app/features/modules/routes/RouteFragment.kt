/*
 * Turns the module sheet's list entries into a tappable list of stop sheets. Each entry's sheetId
 * is looked up, the titles are shown, and a tap opens that stop with the onRelatedTo argument
 * passed along.
 */
package com.mirivia.app720.app.features.modules.routes

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.features.modules.ModuleFragment
import com.mirivia.larocheenardenne.R

/** The route's stops in order (the sheets named by its list file's entries); tap opens the stop's sheet. */
class RouteFragment : ModuleFragment(R.layout.fragment_list) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Entries without a sheetId, or naming an unknown sheet, are dropped here, so stops stays
        // aligned with the adapter rows used by the click handler.
        val stops = entries().mapNotNull { appActivity.realmManager.sheetDao.findSheet(it.optString("sheetId")) }
        (view as ListView).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, stops.map { it.title })
            setOnItemClickListener { _, _, position, _ -> NavigationManager.openSheetWithCode(appActivity, stops[position].id, onRelatedTo) }
        }
    }

    companion object {
        const val TAG = "RouteFragment"

        fun newInstance(sheetId: String, onRelatedTo: String?) = RouteFragment().apply { arguments = args(sheetId, onRelatedTo) }
    }
}
