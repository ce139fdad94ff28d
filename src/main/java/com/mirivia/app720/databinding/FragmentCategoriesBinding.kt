/*
 * Hand-written view binding for the categories screen: it inflates the layout and looks up its
 * three views once, when the binding is built.
 */
package com.mirivia.app720.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.common.util.ViewPagerCustomDuration
import com.mirivia.larocheenardenne.R

/** View binding of res/layout/fragment_categories.xml (written by hand; only the views CategoriesFragment uses). */
class FragmentCategoriesBinding private constructor(val root: View) {
    /**
     * Each lookup is checked against its non-null type, so a missing id fails when the binding is
     * built rather than later.
     */
    val viewPagerAds: ViewPagerCustomDuration = root.findViewById(R.id.viewPagerAds)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val floatingActionButtonFavorite: FloatingActionButton = root.findViewById(R.id.floatingActionButtonFavorite)

    companion object {
        // The layout is inflated against parent so the root's layout params apply. It is added to
        // parent only when attachToParent is set, and a null parent just skips the add.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = FragmentCategoriesBinding(
            inflater.inflate(R.layout.fragment_categories, parent, false).also { if (attachToParent) parent?.addView(it) }
        )
    }
}
