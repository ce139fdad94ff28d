/*
 * Realm models for downloadable assets, ads, messages, catalog pages and items, cart items, server
 * config and view statistics, plus the string constants stored in their type and action fields.
 * Assets are found by the triple type, sheetId and key through findAsset in Queries. Ads with an
 * empty categoryId are the home screen's, which AdDao.queryAds relies on. Messages follow the same
 * status and openDate rule as sheets through isUsable. Stats are written by
 * RealmRepository.StatStore with a StatType value and the current time. CatalogItem rows are
 * shared between Catalog.items and SheetContent.catalogItems.
 */
package lib.core.data.models

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/** A downloadable file (sheet file, document, list or ad image), found by type, sheetId and key. */
open class Asset(
    var type: String = "",
    var sheetId: String = "",
    var key: String = "",
    var name: String = "",
    var remoteUrl: String = "",
    var destination: String = "",
    var size: Long = 0L,
    var isDownloaded: Boolean = false,
    var localPath: String = "",
) : RealmObject() {
    /**
     * Asset.type holds one of these. findAsset and findStoredAsset match on it, so an asset stored
     * under another string cannot be found through them.
     */
    companion object {
        const val TYPE_FILE = "file"
        const val TYPE_DOCUMENT = "document"
        const val TYPE_LIST = "list"
        const val TYPE_AD = "ad"
    }
}

/** An ad. With an empty categoryId it belongs to the home screen. */
open class Ad(
    var id: Long = 0L,
    var categoryId: String = "",
    var order: Int = 0,
    var action: String = "",
    var targetId: String = "",
    var url: String = "",
    var imageUrl: String? = null,
    var assetId: String = "",
    var isWall: Boolean = true,
    var isFavorite: Boolean = false,
) : RealmObject() {
    /**
     * Ad.action holds one of these. "sheet", "sheet_link", "category", "url" and "native_url" are
     * the same strings Message uses, so the same action handling can serve both. "image" exists
     * only for ads.
     */
    companion object {
        const val ACTION_SHEET = "sheet"
        const val ACTION_SHEET_LINK = "sheet_link"
        const val ACTION_CATEGORY = "category"
        const val ACTION_URL = "url"
        const val ACTION_NATIVE_URL = "native_url"
        const val ACTION_IMAGE = "image"
    }
}

/**
 * A message has the same status and openDate pair as sheets and categories; isUsable in Queries
 * reads it.
 */
open class Message(
    var id: String = "",
    var action: String = "",
    var targetId: String = "",
    var url: String = "",
    var title: String = "",
    var text: String = "",
    var imageUrl: String = "",
    var status: String = ContentStatus.ACTIVE,
    var date: Date? = null,
    /** With status ACTIVE the message is usable only while this date is ahead of now. */
    var openDate: Date? = null,
) : RealmObject() {
    /**
     * "search" is the only action messages have that ads lack.
     */
    companion object {
        const val ACTION_SHEET = "sheet"
        const val ACTION_SHEET_LINK = "sheet_link"
        const val ACTION_CATEGORY = "category"
        const val ACTION_URL = "url"
        const val ACTION_NATIVE_URL = "native_url"
        const val ACTION_SEARCH = "search"
    }
}

/** A catalog page of a catalog sheet (categoryId null: the root). */
open class Catalog(
    var sheetId: String = "",
    var categoryId: String? = null,
    var title: String = "",
    var items: RealmList<CatalogItem> = RealmList(),
) : RealmObject()

/**
 * The price is a Double, with no currency field.
 */
open class CatalogItem(var id: String = "", var title: String = "", var price: Double = 0.0) : RealmObject()

/**
 * Cart rows with quantity 0 stay stored but are left out by CategoryListHelper.toItemList.
 */
open class CartItem(var title: String = "", var quantity: Int = 0) : RealmObject()

/** The app configuration received from the server. */
open class ConfigModel(
    var appId: Long = 0L,
    var fileVersion: Int = 0,
    var phoneId: String = "",
    var appVersion: String = "",
    var appKey: String = "",
    var attachments: RealmList<String> = RealmList(),
    var hadesComId: String? = null,
    var isAccountEnabled: Boolean = false,
    var mapStyle: Int = 0,
    var clientId: String = "",
    var timeZoneId: String = "",
    var mediaUrl: String = "",
    var showAddress: Boolean = false,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var markerTitle: String = "",
    var street: String = "",
    var houseNumber: String = "",
    var box: String = "",
    var city: String = "",
) : RealmObject() {
    /** "street houseNumber, box, city", with ", box" left out when box is empty. */
    val address get() = "$street $houseNumber${if (box.isEmpty()) "" else ", $box"}, $city"
}

/** A view statistic (time in epoch milliseconds). */
open class Stat(var type: String = "", var contentId: Long = 0L, var time: Long = 0L) : RealmObject()

/**
 * Values for Stat.type, passed to RealmRepository.StatStore.add along with the viewed content's
 * id.
 */
object StatType {
    const val CATEGORY_VIEW = "category_view"
    const val DEFAULT_SHEET_VIEW = "default_sheet_view"
    const val DETAILED_SHEET_VIEW = "detailed_sheet_view"
    const val SIMPLE_SHEET_VIEW = "simple_sheet_view"
}
