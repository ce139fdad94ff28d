/*
 * Shows as plain text the first entry of the sheet's first list, read through
 * ModuleFragment.entries and formatted by text.
 */
package com.mirivia.app720.app.features.modules.items

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mirivia.app720.app.features.modules.ModuleFragment
import com.mirivia.larocheenardenne.R

/** The first entry of the sheet's first list file. */
class SheetItemFragment : ModuleFragment(R.layout.fragment_text) {
    /**
     * With no sheet, no lists or no entries, the text is set to null and the view is empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as TextView).text = entries(sheet?.lists.orEmpty().take(1)).firstOrNull()?.text()
    }

    companion object {
        const val TAG = "SheetItemFragment"

        fun newInstance(sheetId: String, onRelatedTo: String?) = SheetItemFragment().apply { arguments = args(sheetId, onRelatedTo) }
    }
}
