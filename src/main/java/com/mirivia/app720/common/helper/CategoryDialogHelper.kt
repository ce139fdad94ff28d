/*
 * Dialogs that guard a category. showCodeDialog checks a typed code against the category's code;
 * on a match it stores the unlock in Realm and then reopens the category through
 * NavigationManager. showConfirmation opens the category only after the user presses OK.
 */
package com.mirivia.app720.common.helper

import android.text.InputType
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Category

object CategoryDialogHelper {
    /** Asks for the category's code; the right code unlocks the category (stored) and opens it, a wrong one says so. */
    fun showCodeDialog(activity: AppActivity, categoryId: String, code: String) {
        MaterialDialog.Builder(activity)
            .title(R.string.dialog_enter_code_title_category)
            .content(R.string.dialog_enter_code_content_category)
            .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .input(activity.getString(R.string.code), "") { _, input ->
                if (input.toString().trim().equals(code, ignoreCase = true)) {
                    // The unlock is written before navigating, so the reopened category already
                    // reads as unlocked. An unknown id writes nothing, yet navigation still
                    // happens.
                    activity.realmManager.realm.executeTransaction {
                        activity.realmManager.categoryDao.findCategory(categoryId)?.isUnlocked = true
                    }
                    NavigationManager.openCategoryById(activity, categoryId, checkCode = true)
                } else {
                    // A wrong code changes nothing in Realm and only shows this message.
                    MaterialDialog.Builder(activity)
                        .title(R.string.dialog_wrong_code_title)
                        .content(R.string.dialog_wrong_code_content)
                        .positiveText(android.R.string.ok)
                        .show()
                }
            }
            .show()
    }

    /** Asks the user to confirm before the category opens. */
    fun showConfirmation(activity: AppActivity, category: Category) {
        MaterialDialog.Builder(activity)
            .title(category.name)
            .content(R.string.dialog_confirm_category_content)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .onPositive { _, _ -> NavigationManager.navigateToCategory(activity, category) }
            .show()
    }
}
