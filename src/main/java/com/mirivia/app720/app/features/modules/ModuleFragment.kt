/*
 * Shared base for the module screens: subclasses build their arguments with args and read sheetId,
 * onRelatedTo and sheet back through getters that are evaluated again on every access. entries
 * resolves each list of the sheet to its locally stored asset, parses the file as JSON and
 * flattens every file's items array into one list; text turns one entry into a display line.
 */
package com.mirivia.app720.app.features.modules

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import lib.core.data.models.Asset
import lib.core.data.models.SheetList
import lib.core.data.queries.findStoredAsset
import org.json.JSONObject
import java.io.File

/** Base of the module screens: reads the `sheetId` and `onRelatedTo` arguments and the sheet's stored list files. */
open class ModuleFragment(layout: Int = 0) : Fragment(layout) {
    val sheetId: String get() = arguments?.getString(SHEET_ID).orEmpty()
    val onRelatedTo: String? get() = arguments?.getString(ON_RELATED_TO)
    val appActivity get() = requireActivity() as AppActivity
    val sheet get() = appActivity.realmManager.sheetDao.findSheet(sheetId)

    /** The entries ("items") of the given stored list files of the sheet, in order; a missing or bad file gives none. */
    fun entries(lists: List<SheetList> = sheet?.lists.orEmpty()): List<JSONObject> = lists.flatMap { list ->
        runCatching {
            val path = findStoredAsset(appActivity.realmManager.realm, Asset.TYPE_LIST, sheetId, list.id).findFirst()!!.localPath
            val items = JSONObject(File(path).readText()).getJSONArray("items")
            List(items.length()) { items.getJSONObject(it) }
        }.getOrDefault(emptyList())
    }

    /** An entry's title, with its address on a second line when it has one. */
    fun JSONObject.text() = listOf(optString("title"), optString("address")).filter { it.isNotEmpty() }.joinToString("\n")

    companion object {
        const val SHEET_ID = "sheetId"
        const val ON_RELATED_TO = "onRelatedTo"

        fun args(sheetId: String, onRelatedTo: String?) = Bundle().apply {
            putString(SHEET_ID, sheetId)
            putString(ON_RELATED_TO, onRelatedTo)
        }
    }
}
