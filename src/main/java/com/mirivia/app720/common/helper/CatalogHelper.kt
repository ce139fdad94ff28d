/*
 * Loads a sheet's catalog over HTTP with Fuel and shows it. fetch replaces the stored Catalog of
 * the sheet and reports back on the main thread; open lists a catalog's items in a dialog.
 */
package com.mirivia.app720.common.helper

import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.Fuel
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.network.api.RequestBuilder
import io.realm.RealmList
import lib.core.data.RealmManager
import lib.core.data.models.Catalog
import lib.core.data.models.CatalogItem
import org.json.JSONObject

object CatalogHelper {
    /** Fetches a catalog page of the sheet from the platform into Realm, then calls [onSuccess] (or [onError]) on the main thread. */
    fun fetch(realmManager: RealmManager, sheetId: String, page: Int, filters: List<String>, onSuccess: () -> Unit, onError: ((Exception) -> Unit)?) {
        // The filters travel as one comma-joined value: [a, b] is sent as "a,b", and an empty list
        // sends an empty string.
        val params = listOf("sheet_id" to sheetId, "page" to page, "filters" to filters.joinToString(","))
        Fuel.get(RequestBuilder.baseUrl + "catalog", params).responseString { _, _, result ->
            Handler(Looper.getMainLooper()).post {
                try {
                    // result.get() throws on a failed request. Network errors, bad JSON and a
                    // missing items array therefore all reach onError, and the transaction is
                    // rolled back.
                    val json = JSONObject(result.get())
                    val items = json.getJSONArray("items")
                    realmManager.realm.executeTransaction { r ->
                        r.where(Catalog::class.java).equalTo("sheetId", sheetId).findAll().toList().forEach { it.deleteFromRealm() }
                        r.copyToRealm(Catalog(sheetId, null, json.optString("title"), RealmList<CatalogItem>().apply {
                            for (i in 0 until items.length()) items.getJSONObject(i).let {
                                add(CatalogItem(it.optString("id"), it.optString("title"), it.optDouble("price")))
                            }
                        }))
                    }
                } catch (e: Exception) {
                    onError?.invoke(e)
                    return@post
                }
                // This call sits outside the try, so an exception thrown by onSuccess itself does
                // not go to onError.
                onSuccess()
            }
        }
    }

    /** Shows the catalog's items, with their prices, in a dialog titled by the catalog. */
    fun open(activity: AppActivity, catalog: Catalog, page: Int) {
        MaterialDialog.Builder(activity).title(catalog.title)
            .items(catalog.items.map { "${it.title} — %.2f €".format(it.price) })
            .positiveText(android.R.string.ok).show()
    }
}
