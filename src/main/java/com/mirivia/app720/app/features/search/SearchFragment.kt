/*
 * Searches stored sheets when the query field is submitted. The text is trimmed and normalised,
 * and so is each usable sheet's title plus its description with HTML tags replaced by spaces.
 * Matching sheets fill the list, and a tap opens the sheet.
 */
package com.mirivia.app720.app.features.search

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.utils.helpers.normalizeText
import com.mirivia.larocheenardenne.R
import lib.core.data.models.SheetContent
import lib.core.data.queries.isUsable

/** A query field; on submit, the sheets whose title or description contains the query (tap opens). */
open class SearchFragment : Fragment(R.layout.fragment_search) {
    companion object {
        const val TAG = "SearchFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        val list = view.findViewById<ListView>(R.id.list)
        view.findViewById<EditText>(R.id.search_query).setOnEditorActionListener { field, _, _ ->
            val query = normalizeText(field.text.trim())
            // Every sheet is loaded and filtered in memory on each submit; an empty query matches
            // nothing, which clears the list.
            val sheets = activity.realmManager.realm.where(SheetContent::class.java).findAll().filter {
                query.isNotEmpty() && isUsable(it) &&
                    normalizeText(it.title + " " + it.description.replace(Regex("<[^>]*>"), " ")).contains(query, true)
            }
            list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, sheets.map { it.title })
            list.setOnItemClickListener { _, _, position, _ -> NavigationManager.openSheetWithCode(activity, sheets[position].id, null) }
            // Returning true consumes every editor action, so the keyboard's own action runs no
            // further.
            true
        }
    }
}
