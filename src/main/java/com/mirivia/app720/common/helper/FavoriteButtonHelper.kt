/*
 * Binds a floating button to the favourites set in Settings. It toggles the sheet id, or the
 * category id when there is no sheet, and redraws the star after every change.
 */
package com.mirivia.app720.common.helper

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.app.AppActivity

object FavoriteButtonHelper {
    /**
     * Shows the favourites button only when favourites are [enabled]; a tap adds the sheet (else the category)
     * to the settings' favourites or removes it, the star showing which.
     */
    @Suppress("UNUSED_PARAMETER")
    fun bind(fab: FloatingActionButton, activity: AppActivity, enabled: Boolean, style: String, categoryId: String, sheetId: String?) {
        fab.visibility = if (enabled) View.VISIBLE else View.GONE
        val id = sheetId ?: categoryId
        fun show() = fab.setImageResource(
            if (id in activity.settings.favorites) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )
        show()
        fab.setOnClickListener {
            val favorites = activity.settings.favorites
            // A new set is built and stored: {a} with id b becomes {a, b}, and a second tap
            // removes b again.
            activity.settings.favorites = if (id in favorites) favorites - id else favorites + id
            show()
        }
    }
}
