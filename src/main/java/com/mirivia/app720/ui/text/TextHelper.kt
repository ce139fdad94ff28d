/*
 * Puts a number into a TextView and hides the view when there is nothing to count.
 */
package com.mirivia.app720.ui.text

import android.view.View
import android.widget.TextView

object TextHelper {
    /** Shows [count] in [view], hidden at 0. */
    fun setCount(view: TextView, count: Int) {
        view.text = count.toString()
        // Zero and negative counts both use GONE, so the view takes no layout space, and its text
        // is still set to the number.
        view.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
