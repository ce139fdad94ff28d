/*
 * Shows a dialog with the category's name as title, a message that it is not available yet, and a
 * single OK button.
 */
package com.mirivia.app720.app.features.availability

import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Category

object AvailabilityManager {
    /** Tells the user the scheduled category is not open yet. */
    fun showUnavailable(activity: AppActivity, category: Category) {
        MaterialDialog.Builder(activity)
            .title(category.name)
            .content(R.string.category_not_available_yet)
            .positiveText(android.R.string.ok)
            .show()
    }
}
