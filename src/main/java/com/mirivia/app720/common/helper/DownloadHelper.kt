package com.mirivia.app720.common.helper

import com.github.kittinunf.fuel.Fuel
import com.mirivia.app720.app.AppActivity
import lib.core.data.models.Asset
import java.io.File

object DownloadHelper {
    /** Downloads [remoteUrl] to [destination]/[name], marks its assets downloaded, then calls back on the main thread. */
    fun download(activity: AppActivity, remoteUrl: String, destination: String, name: String, size: Long, onSuccess: () -> Unit, onError: () -> Unit) {
        val file = File(destination, name).apply { parentFile?.mkdirs() }
        Fuel.download(remoteUrl).fileDestination { _, _ -> file }.response { _, _, result ->
            activity.runOnUiThread {
                val realm = activity.realmManager.realm
                if (result.component2() != null || realm.isClosed) return@runOnUiThread onError()
                realm.executeTransaction { r ->
                    r.where(Asset::class.java).equalTo("remoteUrl", remoteUrl).findAll().toList().forEach {
                        it.isDownloaded = true
                        it.localPath = file.path
                    }
                }
                onSuccess()
            }
        }
    }
}
