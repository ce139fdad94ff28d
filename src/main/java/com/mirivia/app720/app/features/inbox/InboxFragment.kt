/*
 * Lists messages from Realm, newest date first, as two-line rows with title and text.
 */
package com.mirivia.app720.app.features.inbox

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.larocheenardenne.R
import io.realm.Sort
import lib.core.data.models.Message
import lib.core.data.queries.isUsable

/** The messages, newest first: a tap opens the message's target, a long press its detail. */
class InboxFragment : Fragment(R.layout.fragment_list) {
    companion object {
        const val TAG = "InboxFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        // Messages that isUsable rejects are dropped after the query, so positions follow the
        // filtered list.
        val messages = activity.realmManager.realm.where(Message::class.java).sort("date", Sort.DESCENDING).findAll()
            .filter { isUsable(it) }
        (view as ListView).apply {
            // Each row maps its title and text keys to the two text views of the built-in layout.
            adapter = SimpleAdapter(
                activity, messages.map { mapOf("title" to it.title, "text" to it.text) }, android.R.layout.simple_list_item_2,
                arrayOf("title", "text"), intArrayOf(android.R.id.text1, android.R.id.text2)
            )
            // The tapped position indexes the same filtered list the adapter shows.
            setOnItemClickListener { _, _, position, _ -> NavigationManager.openMessage(activity, messages[position].id) }
            // Returning true consumes the long press, so no click follows it.
            setOnItemLongClickListener { _, _, position, _ -> NavigationManager.openMessageDetail(activity, messages[position].id); true }
        }
    }
}
