/*
 * Read-side query builders, one small class per model, each holding the Realm it queries. Methods
 * that return RealmQuery let callers add more conditions and choose findFirst, findAll or async
 * loading. The find* methods that return a model or null run the query themselves. Nothing here
 * writes; writes go through RealmRepository inside a transaction.
 */
package lib.core.data.dao

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import lib.core.data.models.Ad
import lib.core.data.models.CartItem
import lib.core.data.models.Catalog
import lib.core.data.models.Category
import lib.core.data.models.ConfigModel
import lib.core.data.models.ContentStatus
import lib.core.data.models.Message
import lib.core.data.models.SheetContent

/**
 * These are the statuses that findCategorySheet keeps when activeOnly is set. The check ignores
 * openDate, so ACTIVE sheets whose open date has passed still match.
 */
private val usableStatus = arrayOf(ContentStatus.ACTIVE, ContentStatus.PERMANENT)

class SheetDao(private val realm: Realm) {
    // Returns null when no sheet has this id. When several share the id, the first one found is
    // returned.
    fun findSheet(sheetId: String): SheetContent? = realm.where(SheetContent::class.java).equalTo("id", sheetId).findFirst()
    fun currentSheet(): RealmQuery<SheetContent> = realm.where(SheetContent::class.java).equalTo("isCurrent", true)

    /** The sheets of a category, optionally of one type, only ACTIVE/PERMANENT ones, in their order. */
    fun findCategorySheet(category: Category, sheetType: String?, activeOnly: Boolean, ordered: Boolean): RealmQuery<SheetContent> =
        realm.where(SheetContent::class.java).equalTo("categoryId", category.id).apply {
            // RealmQuery conditions change the query they are called on, so these calls inside
            // apply shape the returned query.
            if (sheetType != null) equalTo("sheetType", sheetType)
            if (activeOnly) `in`("status", usableStatus)
            if (ordered) sort("order")
        }
}

class CategoryDao(private val realm: Realm) {
    /**
     * Uses the same query as queryById, so both methods agree on what counts as a match.
     */
    fun findCategory(categoryId: String): Category? = queryById(categoryId).findFirst()
    fun queryById(categoryId: String): RealmQuery<Category> = realm.where(Category::class.java).equalTo("id", categoryId)
    /**
     * findAllAsync returns at once with results that are not loaded yet; they fill in and notify
     * listeners later, so callers must wait for them to load before reading.
     */
    fun queryChildren(category: Category): RealmResults<Category> =
        realm.where(Category::class.java).equalTo("parentId", category.id).sort("order").findAllAsync()
}

class MessageDao(private val realm: Realm) {
    fun findMessage(messageId: String): RealmQuery<Message> = realm.where(Message::class.java).equalTo("id", messageId)
}

class CatalogDao(private val realm: Realm) {
    /**
     * A null categoryId matches catalog rows whose categoryId is null, which is the root page of
     * the sheet's catalog.
     */
    fun findCatalog(sheetId: String, categoryId: String?): RealmQuery<Catalog> =
        realm.where(Catalog::class.java).equalTo("sheetId", sheetId).equalTo("categoryId", categoryId)
}

class AdDao(private val realm: Realm) {
    private fun ads() = realm.where(Ad::class.java)
    fun findAd(id: Long): Ad? = ads().equalTo("id", id).findFirst()
    /** The home screen's wall ads. */
    fun queryAds(): RealmQuery<Ad> = getWallAdsByCategory("")
    /**
     * Wall ads and favourite ads are filtered on separate flags, so one ad can appear in both
     * lists; each list is sorted by order.
     */
    fun getWallAdsByCategory(categoryId: String): RealmQuery<Ad> = ads().equalTo("categoryId", categoryId).equalTo("isWall", true).sort("order")
    fun getFavoriteAdsByCategory(categoryId: String): RealmQuery<Ad> = ads().equalTo("categoryId", categoryId).equalTo("isFavorite", true).sort("order")
}

class ConfigDao(private val realm: Realm) {
    fun queryConfigs(): RealmQuery<ConfigModel> = realm.where(ConfigModel::class.java)
    /**
     * Adds the appId condition to the full config query; the caller still picks findFirst or
     * findAll.
     */
    fun getByAppId(appId: Long): RealmQuery<ConfigModel> = queryConfigs().equalTo("appId", appId)
}

class CartDao(private val realm: Realm) {
    /**
     * Returns every cart item, including those with quantity 0; CategoryListHelper.toItemList
     * removes the zero ones.
     */
    fun queryCartItems(): RealmQuery<CartItem> = realm.where(CartItem::class.java)
}
