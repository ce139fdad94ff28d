/*
 * Builds base queries for assets still to download and for the CategoryStyle preferences rows.
 */
package data.realm.app.query

import data.realm.app.model.CategoryStyle
import io.realm.Realm
import lib.core.data.models.Asset

object DownloadDao {
    /** Assets not downloaded yet. */
    fun remaining(realm: Realm) = realm.where(Asset::class.java).equalTo("isDownloaded", false)
}

object PreferencesDao {
    /**
     * No filter is applied, so the query matches every CategoryStyle row in this Realm.
     */
    fun query(realm: Realm) = realm.where(CategoryStyle::class.java)
}
