/*
 * Reuses SearchFragment unchanged under its own TAG, so it can be registered and found separately.
 */
package com.mirivia.app720.app.features.results

import com.mirivia.app720.app.features.search.SearchFragment

/** The search screen opened as results: the same query field and matching sheets. */
class SearchResultsFragment : SearchFragment() {
    companion object {
        const val TAG = "SearchResultsFragment"
    }
}
