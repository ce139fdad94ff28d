/*
 * Helpers for Realm results and queries: keeping cart items that have a quantity, and passing a
 * preferences query through.
 */
package core.data.store.helper

import data.realm.app.model.CategoryStyle
import io.realm.RealmQuery
import io.realm.RealmResults
import lib.core.data.models.CartItem

object CategoryListHelper {
    /** The cart items with a quantity. */
    fun toItemList(items: RealmResults<CartItem>): List<CartItem> = items.filter { it.quantity > 0 }
}

object RealmHelper {
    /**
     * Returns the same query object, unchanged.
     */
    fun prepare(query: RealmQuery<CategoryStyle>) = query
}
