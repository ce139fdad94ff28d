/*
 * Runs the shared asset downloader for one remote URL on a new thread and reports the result on
 * the UI thread.
 */
package com.mirivia.app720.common.helper

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.task.AppDownloadTask
import io.realm.Realm
import lib.core.data.models.Asset

object DownloadHelper {
    /**
     * Downloads, off the main thread, the assets of [remoteUrl] as the download task does (each to its destination
     * and name, marked downloaded), then calls back on the main thread; the other arguments are the stored asset's own.
     */
    @Suppress("UNUSED_PARAMETER")
    fun download(activity: AppActivity, remoteUrl: String, destination: String, name: String, size: Long, onSuccess: () -> Unit, onError: () -> Unit) {
        Thread {
            // The thread opens its own Realm, because the UI thread's instance cannot be used
            // here; it is closed before the callback.
            val realm = Realm.getDefaultInstance()
            val assets = realm.where(Asset::class.java).equalTo("remoteUrl", remoteUrl).findAll().toList()
            assets.forEach { AppDownloadTask.download(realm, it) }
            // The download counts as failed when no asset is stored for the URL, and also when any
            // matching asset failed to download.
            val done = assets.isNotEmpty() && assets.all { it.isDownloaded }
            realm.close()
            // onSuccess also requires the activity's Realm to still be open; otherwise onError
            // runs.
            activity.runOnUiThread { if (done && !activity.realmManager.realm.isClosed) onSuccess() else onError() }
        }.start()
    }
}
