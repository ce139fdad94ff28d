/*
 * Resumes file downloads on a thread of its own: it opens a Realm, walks the assets that
 * DownloadDao.remaining selects and passes each one to AppDownloadTask.download, which marks the
 * ones that succeed.
 */
package com.mirivia.app720.app.tasks

import android.os.AsyncTask
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.task.AppDownloadTask
import data.realm.app.query.DownloadDao
import io.realm.Realm
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Downloads, one after the other, the assets that an earlier download left unfinished; its thread ends with it. */
class RemainingDownloadsTask(activity: AppActivity) : AsyncTask<Void, Void, Unit>() {
    private val executor = Executors.newSingleThreadExecutor()

    fun executor(): ExecutorService? = executor

    fun execute() = executeOnExecutor(executor)

    override fun doInBackground(vararg params: Void?) {
        val realm = Realm.getDefaultInstance()
        try {
            for (asset in DownloadDao.remaining(realm).findAll().toList()) {
                // A cancel is checked only between assets, so the file in progress is allowed to
                // finish.
                if (isCancelled) break
                AppDownloadTask.download(realm, asset)
            }
        } finally {
            realm.close()
            // Shutdown lets the running task end and then frees the thread; an AsyncTask runs only
            // once in any case.
            executor.shutdown()
        }
    }
}
