/*
 * Builds a query for a sheet document's stored file row, matched by type, sheet id and document
 * id.
 */
package data.local.realm.query

import io.realm.Realm
import lib.core.data.models.SheetDocument

object SheetQueries {
    /** The stored file row of a sheet's document (type: a SheetDocument.*Type()). */
    fun findDocument(realm: Realm, type: String, sheetId: String, documentId: String) =
        realm.where(SheetDocument::class.java).equalTo("type", type).equalTo("sheetId", sheetId)
            .equalTo("documentId", documentId).isNotEmpty("path")
}
