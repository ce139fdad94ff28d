/*
 * Shared asset lookups and the open rule used for categories, messages and sheets. findStoredAsset
 * narrows findAsset to assets that are downloaded and have a local path. isOpen compares openDate
 * with the current time, so its answer can change between two calls.
 */
package lib.core.data.queries

import io.realm.Realm
import io.realm.RealmQuery
import lib.core.data.models.Asset
import lib.core.data.models.ContentStatus
import lib.core.data.models.Message
import lib.core.data.models.SheetContent
import java.util.Date

/** The asset of a sheet's file, document, list or ad (type: Asset.TYPE_*), stored or not. */
fun findAsset(realm: Realm, type: String, sheetId: String, key: String): RealmQuery<Asset> =
    realm.where(Asset::class.java).equalTo("type", type).equalTo("sheetId", sheetId).equalTo("key", key)

/** The same asset, only once downloaded with a local path. */
fun findStoredAsset(realm: Realm, type: String, sheetId: String, key: String): RealmQuery<Asset> =
    findAsset(realm, type, sheetId, key).equalTo("isDownloaded", true).isNotEmpty("localPath")

/** PERMANENT content is always open; ACTIVE content while it has no open date or one still ahead of now. */
fun isOpen(status: String, openDate: Date?) =
    status == ContentStatus.PERMANENT || status == ContentStatus.ACTIVE && (openDate == null || openDate > Date())

/**
 * Example: an ACTIVE message whose openDate is tomorrow is usable; with an openDate of yesterday
 * it is not; PERMANENT is usable whatever the date; any other status never is.
 */
fun isUsable(message: Message) = isOpen(message.status, message.openDate)
fun isUsable(sheet: SheetContent) = isOpen(sheet.status, sheet.openDate)
