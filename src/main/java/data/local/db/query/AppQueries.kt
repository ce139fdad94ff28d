/*
 * Builds the query that matches stored App rows by appId.
 */
package data.local.db.query

import data.local.db.model.App
import io.realm.Realm

object AppQueries {
    fun findById(realm: Realm, appId: Long) = realm.where(App::class.java).equalTo("appId", appId)
}
