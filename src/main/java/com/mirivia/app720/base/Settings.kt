/*
 * Wraps the private "settings" preferences file. Each property reads its key on every access, with
 * a default. Writes go through apply(), so the next read sees them at once while the disk write
 * happens later. The language and device keys include the app id, so each app keeps its own value.
 */
package com.mirivia.app720.base

import android.content.Context
import lib.core.data.models.CategoryStyle
import java.util.Locale
import java.util.UUID

/** The app's settings, kept in SharedPreferences: reached as `settings` and `localePreferences()`. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var favoritesEnabled: Boolean
        get() = prefs.getBoolean("favoritesEnabled", true)
        set(value) = prefs.edit().putBoolean("favoritesEnabled", value).apply()

    val categoriesStyle: String
        get() = prefs.getString("categoriesStyle", null) ?: CategoryStyle.defaultStyle()

    /** Ids of the favourite contents. */
    var favorites: Set<String>
        get() = prefs.getStringSet("favorites", null) ?: emptySet()
        set(value) = prefs.edit().putStringSet("favorites", value).apply()

    /** The stored content language of the app, else the device's. */
    fun getLanguage(appId: Long): String = prefs.getString("language_$appId", null) ?: Locale.getDefault().toString()

    fun language(appId: Long): String = getLanguage(appId)

    fun setLanguage(appId: Long, language: String) = prefs.edit().putString("language_$appId", language).apply()

    /**
     * Created and stored on the first call, so later calls for the same app id return the same
     * UUID.
     */
    fun getDeviceId(appId: Long): String = prefs.getString("device_$appId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_$appId", it).apply() }

    fun lastPlayStoreDialogTime(): Long = prefs.getLong("playStoreDialogTime", 0L)

    fun savePlayStoreDialogTime() = prefs.edit().putLong("playStoreDialogTime", System.currentTimeMillis()).apply()
}
