/*
 * Keeps the activity in step with the stored CategoryStyle preferences and polls a remote endpoint
 * for content updates while the activity is started. On ON_START, start attaches a change listener
 * to the first preferences record and starts a Timer that runs checkAppUpdate on the UI thread
 * every 90 seconds. Each check cancels the previous check and download, refreshes the realm and
 * sends an update request. Its callback starts a download, resumes unfinished downloads, or shows
 * a store dialog at most once a day. On ON_STOP, isStarted is cleared and the listener, timer,
 * requests and download task are torn down.
 */
package com.mirivia.app720.app.lifecycles

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.network.api.RequestBuilder
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.screens.account.ConnectionFragment
import com.mirivia.app720.app.tasks.RemainingDownloadsTask
import com.mirivia.app720.common.helper.AppPreferencesHelper
import com.mirivia.larocheenardenne.R
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.afollestad.materialdialogs.MaterialDialog
import data.realm.app.model.CategoryStyle
import data.realm.app.query.DownloadDao
import data.realm.app.query.PreferencesDao
import io.realm.ObjectChangeSet
import timber.log.Timber
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Observes the activity's lifecycle; the timer work is posted back to the UI thread through
 * runOnUiThread.
 */
class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * The in-flight requests and task are kept so that a new check, cancelRequests or stop can
     * cancel them.
     */
    private var checkRequest: Request? = null
    private var downloadRequest: Request? = null
    private var downloadsTask: RemainingDownloadsTask? = null

    /**
     * Set in start and cleared in stop; the update callback and checkRemainingDownloads do nothing
     * while it is false.
     */
    private var isStarted = false
    /**
     * Remembers the record holding the listener so that it can be detached on the next start or on
     * stop.
     */
    private var categoryStyle: CategoryStyle? = null

    /**
     * Sends the update request and handles the answer asynchronously. The response must parse as
     * JSON with a "response" object holding an "update" boolean, and the observer must still be
     * started.
     */
    private fun checkForAppUpdate(
        appId: Long,
        updateTimeInSeconds: Long,
        lang: String,
        downloadNow: Boolean,
        title: String
    ) {
        Timber.tag("App360")
            .d("checkForAppUpdate - appId: " + appId + ", updateTimeInSeconds: " + updateTimeInSeconds + ", lang=" + lang)
        checkRequest = RequestBuilder.buildUpdateRequest(
            appId.toString(),
            updateTimeInSeconds.toString(),
            "larocheenardenne"
        )
            .responseString { _, _, result ->
                val (response, error) = result
                // An error, a null body or a blank body all fall through to the logging branch
                // below.
                if (error == null && response != null && response.isNotBlank()) {
                    // A response that arrives after stop is dropped.
                    if (isStarted) {
                        // Compute response
                        var updateAvailable: Boolean? = null
                        var newerVersionAvailable: Boolean? = null
                        // If "response" or "update" is missing, a JSONException leaves
                        // updateAvailable null and no download or dialog follows.
                        try {
                            val responseJSON = JSONObject(response)
                            updateAvailable =
                                responseJSON.getJSONObject("response").getBoolean("update")
                            // optLong yields 0 when the field is absent, so a missing version code
                            // counts as no newer version.
                            newerVersionAvailable = responseJSON.getJSONObject("response")
                                .optLong("android_version_code") > 668L
                        } catch (e: JSONException) {
                            Timber.tag("App360").e(e.message ?: "")
                        }

                        // Manage response
                        if (updateAvailable != null) {
                            if (updateAvailable) {
                                Timber.tag("App360").d("checkForAppUpdate - update available")
                                // allowUpdate is read when the response arrives, so a change made
                                // after sending the request still applies.
                                if (allowUpdate) {
                                    Timber.tag("App360")
                                        .d("checkForAppUpdate - update available && allow updateApp")
                                    // Stored so that the next check or stop can cancel the
                                    // download; the trailing callback is empty.
                                    downloadRequest =
                                        activity.downloadUpdate(appId, updateTimeInSeconds, lang, downloadNow, title) {}
                                } else {
                                    Timber.tag("App360")
                                        .d("checkForAppUpdate - update available but disallow updateApp")
                                }
                            } else {
                                Timber.tag("App360").d("checkForAppUpdate - update not available")
                                // With no new update, unfinished downloads are resumed instead.
                                checkRemainingDownloads()
                            }

                            // Evaluated apart from the update branch, so the store dialog can
                            // appear whether or not an update is downloading.
                            if (newerVersionAvailable == true) {
                                val cal = Calendar.getInstance()
                                // 1000 * 3600 * 24 = 86,400,000 ms, which fits in an Int. If the
                                // time was saved at T, the dialog shows again only when the clock
                                // passes T + 86,400,000.
                                if (cal.timeInMillis > activity.settings.lastPlayStoreDialogTime() + (1000 * 3600 * 24)) { //every day
                                    // The time is saved before showing, so pressing the negative
                                    // button also silences the dialog for a day.
                                    activity.settings.savePlayStoreDialogTime()

                                    MaterialDialog.Builder(activity).apply {
                                        title(R.string.new_app_playstore_dialog_title)
                                        content(
                                            activity.getString(
                                                R.string.new_app_playstore_dialog_content,
                                                "Sample Town"
                                            )
                                        )
                                        negativeText(R.string.new_app_playstore_dialog_negative_text)
                                        positiveText(R.string.new_app_playstore_dialog_positive_text)
                                        onPositive { _, _ ->
                                            val appPackageName = activity.packageName
                                            // Tries the market: scheme first and falls back to the
                                            // https store page when no activity can handle it.
                                            try {
                                                activity.startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=${appPackageName}")
                                                    )
                                                )
                                            } catch (anfe: ActivityNotFoundException) {
                                                activity.startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=${appPackageName}")
                                                    )
                                                )
                                            }
                                        }
                                        // Not cancelable, so the user must pick one of the two
                                        // buttons.
                                        cancelable(false)

                                    }.show()
                                }
                            }
                        }
                    } else {
                        Timber.tag("App360").e("checkForAppUpdate - activity not active")
                    }
                } else {
                    // Logs the first available of the following: a non-blank response message, the
                    // exception message, or the HTTP status code.
                    if (error != null) {
                        Timber.tag("App360").e(
                            "checkForAppUpdate - ${error.response.responseMessage.takeUnless { it.isBlank() }
                                ?: error.message ?: error.response.statusCode.toString()}"
                        )
                    } else {
                        Timber.tag("App360").e("checkForAppUpdate - request failed")
                    }
                }
            }
    }

    fun cancelRequests() {
        checkRequest?.tryCancel()
        downloadRequest?.tryCancel()
        // cancel(false) does not interrupt a running task; the task's executor is then shut down.
        downloadsTask?.cancel(false)
        downloadsTask?.executor()?.shutdownNow()
    }

    /**
     * Read in start to decide whether to run the timer, and in each response before downloading.
     * Setting it to false later does not stop a timer that is already running.
     */
    var allowUpdate: Boolean = true

    /**
     * Pushes a preferences snapshot into the app-info store and the activity UI. An invalid record
     * throws instead.
     */
    private fun applyPreferences(prefs: CategoryStyle, changeSet: ObjectChangeSet?) {
        if (prefs.isValid) {
            // Application Config
            val endpoint = prefs.endpoint
            val appId = prefs.appId
            val brand = "larocheenardenne"

            // The app id and endpoint are saved together with a fixed brand string.
            AppPreferencesHelper.saveAppInfo(appId, endpoint, brand)

            activity.apply {
                applyAppPreferences(prefs)
                toolbar().title = prefs.title
                // The language menu is shown only when more than one language is configured.
                languageMenuItem().isVisible = prefs.languages.size > 1
                // A null changeSet is treated as "everything changed", so the header style is
                // applied.
                if (changeSet == null || changeSet.isFieldChanged(CategoryStyle::headerStyle.name)) {
                    // Main Toolbar
                    applyHeaderStyle(prefs)
                }

                // Runs only on an explicit change to userConnectionRequired; a null changeSet
                // skips it.
                if (changeSet?.isFieldChanged(CategoryStyle::userConnectionRequired.name) == true) {
                    // User Connection
                    if (supportFragmentManager.findFragmentById(R.id.fragment_container) is ConnectionFragment) {
                        // Any visible connection screen is popped first. If a connection is now
                        // required and no user is signed in, the history screen is opened.
                        popFragment()
                    }

                    if (prefs.userConnectionRequired) {
                        val user = realmManager.accounts().session().currentUser()
                        if (user == null) {
                            NavigationManager.openHistory(this)
                        }
                    }
                }
            }
        } else {
            throw IllegalStateException(
                AppActivity.invalidPreferencesMessage()
            )
        }
    }

    /**
     * Cancels the earlier check and download so that responses never overlap.
     */
    fun checkAppUpdate() {
        checkRequest?.tryCancel()
        downloadRequest?.tryCancel()

        // Refresh the realm before reading the app preferences
        activity.realmManager.realm.refresh()

        // Start checking the new updates
        val prefs = activity.appPreferences()
        // downloadNow is true when updateTimeInSeconds is 0, as on a first sync, or when the
        // activity already has a current update.
        checkForAppUpdate(
            prefs.appId,
            prefs.updateTimeInSeconds,
            activity.settings.language(prefs.appId),
            prefs.updateTimeInSeconds == 0L || activity.currentUpdate() != null,
            prefs.title
        )
    }

    /**
     * Counts unfinished downloads in the realm and starts a RemainingDownloadsTask when there are
     * any.
     */
    fun checkRemainingDownloads() {
        if (isStarted) {
            // The previous task is cancelled before counting. When none remain, downloadsTask
            // still refers to that cancelled task.
            downloadsTask?.cancel(false)
            val remaining = DownloadDao.remaining(activity.realmManager.realm).count()
            Timber.tag("remaining downloads").d(remaining.toString())
            if (remaining > 0L) {
                // Run the unfinished downloads task
                val task = RemainingDownloadsTask(activity)
                task.execute()
                downloadsTask = task
            }
        }
    }

    fun stopTimer() {
        // A cancelled Timer cannot be rescheduled, which is why startTimer builds a new one each
        // time. purge removes the cancelled tasks from its queue.
        timer?.cancel()
        timer?.purge()
    }

    fun startTimer() {
        // Timer threads cannot touch the UI or the activity's realm, so each tick is posted to the
        // UI thread. The tick is skipped once the realm is closed.
        timerTask = object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    if (!activity.realmManager.realm.isClosed) {
                        checkAppUpdate()
                    }
                }
            }
        }
        timer = Timer().apply {
            // An initial delay of 0 makes the first check run right away, followed by one every
            // UPDATE_INTERVAL_MS.
            schedule(timerTask, 0, UPDATE_INTERVAL_MS)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        isStarted = true

        // Requires a preferences record to exist; a null result fails the cast and throws.
        val prefs = PreferencesDao.query(activity.realmManager.realm).findFirst() as CategoryStyle
        // Listeners on the previously held record are removed so that repeated starts do not stack
        // callbacks.
        categoryStyle?.removeAllChangeListeners()
        prefs.addChangeListener<CategoryStyle> { prefs, changeSet ->
            applyPreferences(
                prefs,
                changeSet
            )
        }
        categoryStyle = prefs

        // The timer is started only if updates are allowed at the moment of ON_START.
        if (allowUpdate) {
            startTimer()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Cleared first so that callbacks arriving during teardown are ignored.
        isStarted = false

        categoryStyle?.removeAllChangeListeners()

        stopTimer()
        cancelRequests()
    }

    companion object {
        /**
         * 90,000 ms equals 90 seconds between checks.
         */
        private const val UPDATE_INTERVAL_MS = 90000L
    }
}
