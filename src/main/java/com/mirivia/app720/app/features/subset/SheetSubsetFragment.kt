/*
 * Lists sheets from the category of the sheet named by the sheetId argument. The category's sheets
 * come from findCategorySheet; those whose title contains the query, ignoring case, are kept and
 * then cut to subsetMaxNumberOfResults. A tap opens the chosen sheet with the category id passed
 * as its related id.
 */
package com.mirivia.app720.app.features.subset

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.larocheenardenne.R

/** Up to N usable sheets of the sheet's category whose title contains the query; tap opens. */
class SheetSubsetFragment : Fragment(R.layout.fragment_list) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        val args = requireArguments()
        val realmManager = activity.realmManager
        // A missing sheet, a sheet without a category or an unknown category leaves category null,
        // and the list is then empty.
        val category = realmManager.sheetDao.findSheet(args.getString("sheetId").orEmpty())?.categoryId?.let { realmManager.categoryDao.findCategory(it) }
        val query = args.getString("query").orEmpty()
        // A null query becomes empty, which every title contains, so all of the category's sheets
        // pass. take uses the max argument as given: a missing one reads as 0 and shows nothing,
        // and a negative one throws.
        val sheets = category?.let { realmManager.sheetDao.findCategorySheet(it, null, true, true).findAll() }.orEmpty()
            .filter { it.title.contains(query, ignoreCase = true) }.take(args.getInt("subsetMaxNumberOfResults"))
        (view as ListView).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, sheets.map { it.title })
            setOnItemClickListener { _, _, position, _ -> NavigationManager.openSheetWithCode(activity, sheets[position].id, category?.id) }
        }
    }

    companion object {
        const val TAG = "SheetSubsetFragment"

        fun newInstance(sheetId: String, query: String?, subsetMaxNumberOfResults: Int) = SheetSubsetFragment().apply {
            arguments = Bundle().apply {
                putString("sheetId", sheetId)
                putString("query", query)
                putInt("subsetMaxNumberOfResults", subsetMaxNumberOfResults)
            }
        }
    }
}
