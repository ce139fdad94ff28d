/*
 * Realm model for the category tree, together with the string constants stored in its fields.
 * Category.type holds one of the TYPE_* values. status holds a ContentStatus value, and isOpen in
 * Queries reads it together with openDate. CategoryStyle and ButtonStyle name list and button
 * styles and supply a default for each. Parent links are plain ids, not Realm relations: children
 * are found by querying parentId, as CategoryDao.queryChildren does.
 */
package lib.core.data.models

import io.realm.RealmObject
import java.util.Date

/** A category of the app's tree (children point at their parent with parentId). */
open class Category(
    var id: String = "",
    var parentId: String = "",
    var order: Int = 0,
    var title: String = "",
    var type: String = "",
    var status: String = ContentStatus.ACTIVE,
    /** With status ACTIVE the category opens only while this date is ahead of now (PERMANENT ignores it). */
    var openDate: Date? = null,
    var isEnabled: Boolean = true,
    var imageUrl: String = "",
    var targetType: String = "",
    var targetSheetId: String = "",
    var sheetId: String = "",
    var fileUrl: String = "",
    var usesAlternateTag: Boolean = false,
    var isMapEnabled: Boolean = false,
    var hasLocations: Boolean = false,
    var titleIcon: String? = null,
    var titleForeground: String? = null,
    var hadesCatId: String? = null,
    var hadesOpenDate: Date? = null,
    var hadesOptions: String? = null,
    var code: String = "",
    var isUnlocked: Boolean = false,
    var needsConfirmation: Boolean = false,
) : RealmObject() {
    /** The display name: the title. */
    val name: String get() = title

    /**
     * The TYPE_* values are compared against Category.type. Several of them (sheet, category,
     * link, file, map, events) share their strings with constants of other models, so a value only
     * makes sense next to the field it came from.
     */
    companion object {
        const val TYPE_SHEET = "sheet"
        const val TYPE_SHEET_GROUP = "sheet_group"
        const val TYPE_SHEET_MENU = "sheet_menu"
        const val TYPE_CATEGORY = "category"
        const val TYPE_GRID = "grid"
        const val TYPE_CATEGORY_LIST = "category_list"
        const val TYPE_LINK = "link"
        const val TYPE_NATIVE_LINK = "native_link"
        const val TYPE_GALLERY = "gallery"
        const val TYPE_MAP = "map"
        const val TYPE_EVENTS = "events"
        const val TYPE_FILE = "file"
        const val TYPE_SCHEDULED = "scheduled"
        const val TYPE_HADES_OFFERS = "hades_offers"
        const val TYPE_HADES_EVENTS = "hades_events"

        /** Children of a category of this type are listed by title. */
        fun sortedType() = TYPE_CATEGORY_LIST
    }
}

/**
 * The only two status values the shown code treats as usable. Any other string makes isOpen false,
 * and findCategorySheet drops it when activeOnly is set.
 */
object ContentStatus {
    const val ACTIVE = "active"
    const val PERMANENT = "permanent"
}

/** Category list style names (the value of settings.categoriesStyle). */
object CategoryStyle {
    /**
     * Given that name, this object is shadowed inside this package by the Realm model
     * data.realm.app.model.CategoryStyle, so it must be imported by its full name next to that
     * model.
     */
    const val LIST = "list"
    fun defaultStyle() = LIST
}

object ButtonStyle {
    /**
     * defaultStyle returns this value, so callers that have no stored button style fall back to
     * round.
     */
    const val ROUND = "round"
    fun defaultStyle() = ROUND
}
