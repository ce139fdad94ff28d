/*
 * Callback contract of AppDownloadTask: progress while files download, then one final state
 * together with the app id.
 */
package com.mirivia.app720.listener

import com.mirivia.app720.AppUpdateState

/** Receives the outcome and file-download progress of an app download. */
interface AppUpdateListener {
    fun onAppUpdateState(appUpdateState: AppUpdateState, appId: Long)
    fun onDownloadProgress(totalSize: Long, progress: Long)
}
