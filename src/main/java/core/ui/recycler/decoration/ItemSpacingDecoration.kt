/*
 * Adds the same pixel spacing on all four sides of every item in a RecyclerView.
 */
package core.ui.recycler.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves [spacing] px around each item of a list. */
class ItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The offsets of neighbouring items add up, so two adjacent items end up 2 × spacing
        // apart, while the list edges get a single spacing.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
