/*
 * Base activity that gives subclasses shared helpers: a RealmManager over the default Realm,
 * opened on the thread of first use, one Settings instance, and the application as the holder of
 * the update task.
 */
package com.mirivia.app720.base

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import io.realm.Realm
import lib.core.data.RealmManager

/** Base of the app's activities: the data access, the settings and the update-task holder. */
open class ActivityBase : AppCompatActivity() {
    val realmManager by lazy { RealmManager(Realm.getDefaultInstance()) }

    val settings by lazy { Settings(this) }

    fun localePreferences() = settings

    /**
     * Throws ClassCastException unless the application class is MyApplication.
     */
    fun updateTaskHolder() = application as MyApplication

    /** Opens the app's main screen and closes this one. */
    fun launchApp() {
        startActivity(Intent(this, AppActivity::class.java))
        finish()
    }
}
