/*
 * Decides whether a category can be opened straight away from its status and open date, and copies
 * Realm results into a plain list.
 */
package core.data.realm.util

import io.realm.RealmResults
import lib.core.data.models.Category
import lib.core.data.queries.isOpen

object CategoryUtils {
    /** PERMANENT, or ACTIVE with no open date or one still ahead of now. */
    fun canOpenDirectly(category: Category) = isOpen(category.status, category.openDate)
}

/**
 * The copy is a snapshot; it does not follow later changes to the results.
 */
fun RealmResults<Category>.toPlainList(): List<Category> = toList()
