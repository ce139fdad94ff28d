/*
 * Lists the viewed sheets, built from the stored stats, and opens a sheet with no category when
 * its row is tapped.
 */
package com.mirivia.app720.app.features.history

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Stat
import lib.core.data.models.StatType

/** The sheets viewed, newest first, from the view stats; tap opens. */
class HistoryFragment : Fragment(R.layout.fragment_list) {
    companion object {
        const val TAG = "HistoryFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        val realmManager = activity.realmManager
        // Every stat except category views counts. Sorting by time, then reversing, puts the
        // newest first; distinct keeps each sheet's latest view; sheets no longer stored are
        // dropped. E.g. views of A, B, A give A, B.
        val sheets = realmManager.realm.where(Stat::class.java).notEqualTo("type", StatType.CATEGORY_VIEW).sort("time").findAll()
            .reversed().map { it.contentId.toString() }.distinct().mapNotNull { realmManager.sheetDao.findSheet(it) }
        (view as ListView).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, sheets.map { it.title })
            // Positions match because the adapter was built from the same sheets list.
            setOnItemClickListener { _, _, position, _ -> NavigationManager.openSheetWithCode(activity, sheets[position].id, null) }
        }
    }
}
