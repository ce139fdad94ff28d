/*
 * Realm model of a content sheet and the small models embedded in it: links, files, sections,
 * images, lists, clients, documents and tags, plus dated instances and the HadesOffer value read
 * from the feed. SheetDao queries sheets by categoryId, sheetType, status and order. isUsable in
 * Queries applies the status and openDate rule. RealmRepository.SheetStore writes the code and
 * unlock flag and turns HadesOffer values into SheetContent rows of type TYPE_OFFER. SheetDocument
 * plays two roles: as an entry in documents, medias or attachments it refers to a document, and as
 * a standalone row with a path it records the stored file, which SheetQueries.findDocument looks
 * up by type, sheetId and documentId. Sheet lists are stored as Asset rows of type list keyed by
 * the list id. Only HadesOffer is a plain Kotlin data class, so it is never stored as is.
 */
package lib.core.data.models

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/** A content sheet. */
open class SheetContent(
    var id: String = "",
    var sheetType: String = "",
    var categoryId: String? = null,
    var order: Int = 0,
    var title: String = "",
    var description: String = "",
    var status: String = ContentStatus.ACTIVE,
    /** With status ACTIVE the sheet is usable only while this date is ahead of now (PERMANENT ignores it). */
    var openDate: Date? = null,
    /** The sheet the drawer's "current sheet" entry opens. */
    var isCurrent: Boolean = false,
    var code: String = "",
    var isUnlocked: Boolean = false,
    var isFinance: Boolean = false,
    var isAction: Boolean = false,
    var actionType: String = "",
    var url: String = "",
    var urlTitle: String = "",
    var openNative: Boolean = false,
    var phone: String = "",
    var email: String = "",
    var emailBody: String = "",
    var formId: Long = 0L,
    var heading: String = "",
    var isEditable: Boolean = false,
    var fillMode: String = "",
    var documentMode: String = "",
    var address: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    var technicalFileUrl: String? = null,
    /** A route map's GPX track colour and tile provider id (MapSheetsFragment.MapType key). */
    var gpxColor: String? = null,
    var mapProviderId: String? = null,
    var links: RealmList<SheetLink> = RealmList(),
    var files: RealmList<SheetFile> = RealmList(),
    var technicalSheets: RealmList<SheetFile> = RealmList(),
    var documents: RealmList<SheetDocument> = RealmList(),
    var medias: RealmList<SheetDocument> = RealmList(),
    var attachments: RealmList<SheetDocument> = RealmList(),
    var lists: RealmList<SheetList> = RealmList(),
    var sections: RealmList<SheetSection> = RealmList(),
    var images: RealmList<SheetImage> = RealmList(),
    var tags: RealmList<SheetTag> = RealmList(),
    var catalogItems: RealmList<CatalogItem> = RealmList(),
    var clientGroup: ClientGroup? = null,
) : RealmObject() {
    // Two families of constants: TYPE_* for sheetType and ACTION_* for actions. "category" and
    // "url" appear as actions here just as in Ad and Message, with the same strings.
    companion object {
        /**
         * sheetType values. findCategorySheet filters on them when a sheetType is given, and Hades
         * offers are always stored as TYPE_OFFER.
         */
        const val TYPE_DEFAULT = "default"
        const val TYPE_DETAILED = "detailed"
        const val TYPE_SIMPLE = "simple"
        const val TYPE_EVENT = "event"
        const val TYPE_OFFER = "offer"
        const val TYPE_PRODUCT = "product"

        /**
         * Action names are separate from the sheet types above. Only "catalog", "phone", "email"
         * and the route, list, item, document, form and selfie actions are unique to sheets.
         */
        const val ACTION_CATALOG = "catalog"
        const val ACTION_URL = "url"
        const val ACTION_PHONE = "phone"
        const val ACTION_EMAIL = "email"
        const val ACTION_ROUTE_MAP = "route_map"
        const val ACTION_ROUTE = "route"
        const val ACTION_LIST = "list"
        const val ACTION_ITEM = "item"
        const val ACTION_DOCUMENT = "document"
        const val ACTION_FORM = "form"
        const val ACTION_CATEGORY = "category"
        const val ACTION_SELFIE = "selfie"

        /** Sheet types whose shared images are the alternate image documents. */
        fun firstAlternateImageSheetType() = TYPE_EVENT
        /**
         * Together with TYPE_EVENT, the offer and product types make up the three sheet types
         * grouped here. This includes every stored Hades offer, since those are written as
         * TYPE_OFFER.
         */
        fun secondAlternateImageSheetType() = TYPE_OFFER
        fun thirdAlternateImageSheetType() = TYPE_PRODUCT
    }
}

/**
 * isActive defaults to true, so a link built without that flag counts as active. openNative is
 * separate from the sheet-level openNative flag.
 */
open class SheetLink(var url: String = "", var title: String = "", var isActive: Boolean = true, var openNative: Boolean = false) : RealmObject()

/**
 * The same class fills both files and technicalSheets. The hash is kept next to the url, and
 * isActive defaults to true.
 */
open class SheetFile(var hash: String = "", var url: String = "", var title: String = "", var isActive: Boolean = true) : RealmObject()

open class SheetSection(var title: String = "", var content: String = "") : RealmObject()

/** A list file of a sheet (stored as an Asset of type TYPE_LIST keyed by this id). */
open class SheetList(var id: String = "", var title: String = "") : RealmObject()

/**
 * isDisplayed defaults to true, so the images RealmRepository builds from Hades offers, which set
 * only the url, are displayed.
 */
open class SheetImage(var url: String = "", var isDisplayed: Boolean = true) : RealmObject()

/**
 * Belongs to a sheet only through ClientGroup.clients; it has no sheet id of its own.
 */
open class Client(var id: String = "", var name: String = "") : RealmObject()

/**
 * A wrapper that lets a sheet hold its clients as one nullable relation.
 */
open class ClientGroup(var clients: RealmList<Client> = RealmList()) : RealmObject()

/** A document of a sheet: as a reference (documents, medias, attachments) and as a stored file row (path). */
open class SheetDocument(
    var documentId: String = "",
    var type: String = "",
    var sheetId: String = "",
    var path: String = "",
) : RealmObject() {
    /**
     * A getter with no backing field, so Realm stores nothing for it. It always equals documentId.
     */
    val id: String get() = documentId

    /**
     * SheetDocument.type holds one of these, and SheetQueries.findDocument matches on it. The
     * three functions return the constants unchanged.
     */
    companion object {
        const val TYPE_IMAGE = "image"
        const val TYPE_ALTERNATE_IMAGE = "alternate_image"
        const val TYPE_ATTACHMENT = "attachment"
        fun defaultImageType() = TYPE_IMAGE
        fun alternateImageType() = TYPE_ALTERNATE_IMAGE
        fun attachmentType() = TYPE_ATTACHMENT
    }
}

/**
 * A tag shown on a sheet. taxonomyId ties it to a TaxonomyTag id, and color is a packed Int as
 * stored.
 */
open class SheetTag(var taxonomyId: Int = 0, var order: Int = 0, var color: Int = 0, var label: String = "") : RealmObject()

/**
 * Holds only an id and an order, which can be used to sort SheetTag entries by their taxonomy.
 */
open class TaxonomyTag(var id: Int = 0, var order: Int = 0) : RealmObject()

/** A dated occurrence of a sheet (agenda, favourites). */
open class SheetInstance(
    var id: String = "",
    var sheet: SheetContent = SheetContent(),
    var details: SheetInstanceDetails? = null,
) : RealmObject()

/**
 * The date is a Date while the time is kept as free text, so the two are not combined into one
 * instant here.
 */
open class SheetInstanceDetails(var date: Date? = null, var time: String = "", var address: String = "") : RealmObject()

/** An offer read from the Hades XML feed; stored as a SheetContent of its category. */
data class HadesOffer(
    val id: String,
    val title: String,
    val description: String = "",
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val imageUrl: String? = null,
)
