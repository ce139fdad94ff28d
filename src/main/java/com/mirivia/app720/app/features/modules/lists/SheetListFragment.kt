/*
 * Lists every entry of all the sheet's stored list files, one text row each, built with
 * ModuleFragment.entries and text.
 */
package com.mirivia.app720.app.features.modules.lists

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.mirivia.app720.app.features.modules.ModuleFragment
import com.mirivia.larocheenardenne.R

/** The entries of the sheet's stored list files. */
class SheetListFragment : ModuleFragment(R.layout.fragment_list) {
    /**
     * The layout's root must be a ListView; rows are built once here and don't follow later
     * changes to the files.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as ListView).adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, entries().map { it.text() })
    }

    companion object {
        const val TAG = "SheetListFragment"

        fun newInstance(sheetId: String, onRelatedTo: String?) = SheetListFragment().apply { arguments = args(sheetId, onRelatedTo) }
    }
}
