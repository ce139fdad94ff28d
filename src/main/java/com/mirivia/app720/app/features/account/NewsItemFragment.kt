/*
 * Shows the news item id from the arguments, formatted into the news_item_x string. The layout's
 * root must be a TextView, since the view is cast to one.
 */
package com.mirivia.app720.app.features.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.larocheenardenne.R

/** The news item given by its id. */
class NewsItemFragment : Fragment(R.layout.fragment_text) {
    companion object {
        const val TAG = "NewsItemFragment"

        fun newInstance(newsItemId: Long) = NewsItemFragment().apply {
            arguments = Bundle().apply {
                putLong("newsItemId", newsItemId)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as TextView).text = getString(R.string.news_item_x, requireArguments().getLong("newsItemId"))
    }
}
