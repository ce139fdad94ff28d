/*
 * Shows the splash screen and makes sure the default app's configuration is stored before calling
 * launchApp. onCreate sets up the binding and view model, then retryFetch calls
 * handleMarqueBlanche. That method either launches right away, calls fetchAppInUpdate with a
 * stored record, or first requests the app list to choose a language. fetchAppInUpdate sends the
 * app request and hands the response body to an AppDownloadTask, which reports back through
 * onDownloadProgress and onAppUpdateState. Every screen change goes through viewModel.updateState
 * and is drawn by renderState, and all coroutines run on the main dispatcher under one shared job.
 */
package com.mirivia.app720.splash

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppConstants
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.base.ActivityBase
import com.mirivia.app720.common.helper.ButtonStyler
import com.mirivia.app720.databinding.SplashBinding
import com.mirivia.app720.listener.AppUpdateListener
import com.mirivia.app720.network.api.RequestBuilder
import com.mirivia.app720.splash.viewmodel.SplashViewModel
import com.mirivia.app720.task.AppDownloadTask
import com.mirivia.app720.ui.ViewState
import com.mirivia.app720.utils.helpers.dpToPx
import com.mirivia.app720.utils.helpers.isNetworkAvailable
import com.mirivia.larocheenardenne.R
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import data.local.db.query.AppQueries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Activity responsible for retrieving the appropriate app configuration from the backend.
 * Shows a splash screen and UI feedback during data fetching and errors.
 */
class SplashActivity : ActivityBase(), AppUpdateListener {

    companion object {
        private const val TAG = "SplashActivity"
        /**
         * The config ID that is looked up locally and requested from the backend whenever no
         * stored record supplies its own appId.
         */
        private const val DEFAULT_ID = 1379L
    }

    // ViewModel managing splash state
    private lateinit var viewModel: SplashViewModel

    // View binding for the splash layout
    private lateinit var binding: SplashBinding

    /**
     * Job shared with the [SplashViewModel] and used as the root of [scope].
     */
    val job = Job()
    /**
     * Coroutines launched here start on the main thread, so they can touch the view model,
     * resources and dialogs directly. Cancelling job in onDestroy stops any that are still
     * pending.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Starts fetching the app data; used on start and when retrying.
     */
    private fun retryFetch() {
        // An Error state or no state lets the fetch start again. A Loading state means a fetch is
        // already running, so repeated retry taps or a retry after rotation do nothing.
        if (viewModel.viewState.value is ViewState.Loading<*>) return
        handleMarqueBlanche()
    }

    /**
     * Downloads and processes the app configuration for the given [appId] in [language].
     * Updates the splash screen to reflect loading or error states.
     */
    private fun fetchAppInUpdate(appId: Long, language: String) {
        // Loading is set before the coroutine is launched, so the guard in retryFetch already sees
        // it if a second tap arrives before the coroutine runs.
        viewModel.updateState(ViewState.Loading(message = getString(R.string.recovery_data)))

        scope.launch {
            // Abort if the database is already closed
            if (realmManager.realm.isClosed) {
                viewModel.updateState(
                    ViewState.Error(
                        Exception(),
                        getString(R.string.an_error_has_occurred),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            // Abort if another update is already in progress
            if (updateTaskHolder().currentTask()?.status == AsyncTask.Status.RUNNING) {
                viewModel.updateState(
                    ViewState.Error(
                        App360Exception.UpdateInProgressException(),
                        getString(R.string.an_update_is_already_in_progress),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            // Timestamp and screen width for the backend request
            val screenFlags = "0"
            // Current epoch seconds minus one, handed to AppDownloadTask as newTimeStamp. For
            // example, 1_700_000_000_500 ms becomes 1_700_000_000 and then 1_699_999_999.
            val newTimeStamp = Calendar.getInstance().timeInMillis / 1000 - 1
            val screenWidth = resources.displayMetrics.widthPixels.toString()

            // Fetch app's file version if present in DB
            val packageVersion = realmManager.configDao.getByAppId(appId).findFirst()?.fileVersion?.toString()
            val version = AppConstants.APP_VERSION
            val deviceId = localePreferences().getDeviceId(appId).toString()

            // packageVersion is null when no config row exists for appId. Arguments are
            // positional, so their order must match getAppRequest's parameters.
            val request = RequestBuilder.getAppRequest(
                appId.toString(),
                screenFlags,
                language,
                screenWidth,
                packageVersion,
                true,
                version,
                deviceId
            )

            // The request suspends without blocking the main thread. The Result is then
            // destructured into its value and its error, and the branches below rely on that pair.
            val (_, _, result) = request.awaitStringResponseResult()
            val (responseBody, error) = result

            // Re-check after potential suspension — DB or task state may have
            // changed while the request was in flight.
            if (realmManager.realm.isClosed) {
                viewModel.updateState(
                    ViewState.Error(
                        Exception(),
                        getString(R.string.an_error_has_occurred),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            // Same running-task test as before the request, but this one reports a generic error
            // instead of UpdateInProgressException.
            if (updateTaskHolder().currentTask()?.status == AsyncTask.Status.RUNNING) {
                viewModel.updateState(
                    ViewState.Error(
                        Exception(),
                        getString(R.string.an_error_has_occurred),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            // Only a successful response with a body moves on to saving. Any failure falls to the
            // connectivity check in the else branch.
            if (error == null && responseBody != null) {
                viewModel.updateState(ViewState.Loading(message = getString(R.string.saving_data)))

                // execute() runs inside apply, so the task is already started when
                // registerUpdateTask receives it. From then on, currentTask() lets the
                // running-task checks here and in handleMarqueBlanche block a second update.
                updateTaskHolder().registerUpdateTask(
                    AppDownloadTask(
                        this@SplashActivity,
                        this@SplashActivity,
                        appId,
                        localePreferences(),
                        null,
                        responseBody,
                        0L,
                        language,
                        newTimeStamp,
                        false,
                        viewModel
                    ).apply {
                        execute()
                    }
                )
            } else {
                // A failed request with a network available gets the generic message. With no
                // network, it gets the no-wifi/no-mobile title and text.
                if (isNetworkAvailable(this@SplashActivity)) {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.an_error_has_occurred),
                            getString(R.string.pleas_try_again_later)
                        )
                    )
                } else {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.no_wifi_no_mobile_title),
                            getString(R.string.no_wifi_no_mobile_content)
                        )
                    )
                }
            }
        }
    }

    /**
     * Handles logic to determine whether to start the app directly
     * or fetch a new app configuration.
     */
    private fun handleMarqueBlanche() {
        // A stored record with lastUpdate > 0 is treated as ready to launch, the same test
        // onAppUpdateState applies after a download. A record with lastUpdate of 0 or less is
        // refreshed using its own appId and language.
        val defaultApp = AppQueries.findById(realmManager.realm, DEFAULT_ID).findFirst()
        defaultApp?.let {
            if (it.lastUpdate > 0) {
                launchApp()
            } else {
                fetchAppInUpdate(it.appId, it.language)
            }
        } ?: scope.launch {
            if (updateTaskHolder().currentTask()?.status == AsyncTask.Status.RUNNING) {
                viewModel.updateState(
                    ViewState.Error(
                        App360Exception.UpdateInProgressException(),
                        getString(R.string.an_update_is_already_in_progress),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            // Here Loading is set inside the coroutine, after the running-task check, so
            // retryFetch can only see it once the coroutine has started.
            viewModel.updateState(ViewState.Loading(message = getString(R.string.recovery_data)))

            // Requests the app list for DEFAULT_ID. Only the "languages" array of the first entry
            // in "apps" is used.
            val appsRequest = RequestBuilder.getAppsRequest(DEFAULT_ID.toString())

            val (_, _, result) = appsRequest.awaitStringResponseResult()
            val (responseBody, error) = result

            if (error == null && responseBody != null) {
                fun parseLanguageList(json: org.json.JSONArray): List<String> {
                    val langs = mutableListOf<String>()
                    for (i in 0 until json.length()) {
                        langs.add(json.getString(i))
                    }
                    return langs
                }
                // A body that is not a JSON object turns into the generic error state and ends the
                // coroutine.
                val json = try { JSONObject(responseBody) } catch (e: Exception) {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.an_error_has_occurred),
                            getString(R.string.pleas_try_again_later)
                        )
                    )
                    return@launch
                }
                val appsArray = json.optJSONArray("apps")
                // The opt* calls return null instead of throwing. A missing "apps" key, an empty
                // "apps" array or a missing "languages" key therefore all leave languageArray
                // null.
                val languageArray = appsArray?.optJSONObject(0)?.optJSONArray("languages")

                // ifEmpty turns an empty language array into null as well, so every "no languages"
                // case reaches the error in the run block below.
                val languageList = languageArray?.let { parseLanguageList(it).ifEmpty { null } }

                languageList?.let { languages ->
                    if (languages.size == 1) {
                        // With exactly one language there is nothing to choose, so that language
                        // is fetched directly.
                        fetchAppInUpdate(DEFAULT_ID, languages.first())
                    } else {
                        // deviceLanguage starts as the language stored for DEFAULT_ID and is
                        // replaced by the matching backend code if one is found below.
                        var deviceLanguage = localePreferences().getLanguage(DEFAULT_ID)
                        var languageIndex = -1
                        // User-facing labels: each language name written in that
                        // language, with its first letter capitalized.
                        val languageStrings = languages.map { code ->
                            val locale = Locale(code)
                            // Each label is the language's name in that same language. For
                            // example, "fr" gives "français", which becomes "Français".
                            // languageStrings stays index-aligned with languages.
                            locale.getDisplayLanguage(locale)
                                .replaceFirstChar { it.titlecase(Locale.getDefault()) }
                        }

                        // Codes are matched on their first two letters, ignoring case, and values
                        // shorter than two characters never match. The loop does not break, so the
                        // last match wins. For example, "fr_BE" against ["en", "fr"] gives index 1
                        // and deviceLanguage "fr".
                        languages.forEachIndexed { index, lang ->
                            if (deviceLanguage.length >= 2 && lang.length >= 2 && lang.substring(
                                    0,
                                    2
                                ).equals(deviceLanguage.substring(0, 2), true)
                            ) {
                                deviceLanguage = lang
                                languageIndex = index
                            }
                        }

                        // On a match, the backend's own code is fetched without asking the user.
                        if (languageIndex != -1) {
                            fetchAppInUpdate(DEFAULT_ID, deviceLanguage)
                        } else {
                            // With no match, a dialog that cannot be cancelled asks for a
                            // language. The preselection expression gives 0 on this path, and the
                            // chosen index maps straight into languages because of the aligned
                            // lists.
                            MaterialDialog.Builder(this@SplashActivity)
                                .title(getString(R.string.content_language))
                                .positiveText(android.R.string.ok)
                                .items(languageStrings)
                                .itemsCallbackSingleChoice(
                                    if (languageIndex == -1) 0 else languageIndex
                                ) { _, _, index, _ ->
                                    fetchAppInUpdate(DEFAULT_ID, languages[index])
                                    true
                                }
                                .cancelable(false)
                                .show()
                        }
                    }
                } ?: run {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.an_error_has_occurred),
                            getString(R.string.pleas_try_again_later)
                        )
                    )
                }
            } else {
                // Same split as in fetchAppInUpdate: the generic error when a network is
                // available, the no-connection message otherwise.
                if (isNetworkAvailable(this@SplashActivity)) {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.an_error_has_occurred),
                            getString(R.string.pleas_try_again_later)
                        )
                    )
                } else {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.no_wifi_no_mobile_title),
                            getString(R.string.no_wifi_no_mobile_content)
                        )
                    )
                }
            }
        }
    }

    /**
     * Errors reported to the splash screen's view state.
     */
    sealed class App360Exception : Exception() {
        /**
         * Carries no data. It only marks the "update already in progress" error set by
         * fetchAppInUpdate's first check and by handleMarqueBlanche.
         */
        class UpdateInProgressException : App360Exception()
    }

    /**
     * Updates UI based on the current [ViewState].
     */
    private fun renderState(state: ViewState<*>?) = when (state) {
        is ViewState.Loading<*> -> {
            binding.textLoadingMessage.text = state.message
            // A non-null progress shows the determinate bar with that value. A null progress shows
            // the indeterminate loader instead.
            if (state.progress != null) {
                binding.progressDownload.progress = state.progress
                binding.progressDownload.visibility = View.VISIBLE
                binding.progressLoading.visibility = View.GONE
            } else {
                binding.progressDownload.visibility = View.GONE
                binding.progressLoading.visibility = View.VISIBLE
            }
            binding.layoutLoading.visibility = View.VISIBLE
            binding.layoutError.visibility = View.GONE
        }
        is ViewState.Error<*> -> {
            binding.layoutLoading.visibility = View.GONE
            binding.textErrorTitle.text = state.title
            binding.textErrorMessage.text = state.message
            binding.layoutError.visibility = View.VISIBLE
        }
        else -> {
            // A null state or any other ViewState hides both the loading and the error layouts.
            binding.layoutLoading.visibility = View.GONE
            binding.layoutError.visibility = View.GONE
        }
    }

    /**
     * Cancels this activity's coroutines once it is finishing. On a rotation they go on: the
     * retained model keeps showing the running fetch, and the new activity waits for it.
     */
    override fun onDestroy() {
        // The same Job instance is handed to SplashViewModel by ViewModelFactory, so cancelling it
        // here cancels the view model's Job too.
        if (isFinishing) job.cancel()
        super.onDestroy()
    }

    /**
     * Click handler for the retry button.
     */
    private fun onRetryClick(button: View) {
        retryFetch()
    }

    /**
     * Initializes UI and observes ViewModel state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the observer is registered below, because renderState
        // writes to it.
        binding = SplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ButtonStyler.styleButton(
            binding.buttonRetryFetch,
            ContextCompat.getColor(this, R.color.flavor_main_color),
            false,
            ButtonStyler.roundedCorners(
                true,
                true,
                dpToPx(this, 5f)
            ),
            dpToPx(this, 1f)
        )

        // The provider calls the factory only when no model is stored for this activity yet. After
        // a rotation, the retained model keeps the Job of the activity that created it.
        val factory = ViewModelFactory(SplashViewModel::class.java, this)

        viewModel = ViewModelProvider(this, factory).get(SplashViewModel::class.java)
        viewModel.viewState.observe(this) { state -> renderState(state) }

        binding.buttonRetryFetch.setOnClickListener { view -> onRetryClick(view) }
        // Starts the first fetch. If a retained model is still Loading after rotation, the guard
        // in retryFetch skips a second start.
        retryFetch()
    }

    /**
     * Called by the update task with its resulting state.
     * @param appUpdateState The resulting app update state.
     * @param appId The app's config ID.
     */
    override fun onAppUpdateState(appUpdateState: AppUpdateState, appId: Long) {
        // Abort if the database is already closed
        if (realmManager.realm.isClosed) {
            // The task may report back after the database has been closed, so the result is not
            // read in that case.
            viewModel.updateState(
                ViewState.Error(
                    Exception(),
                    getString(R.string.an_error_has_occurred),
                    getString(R.string.pleas_try_again_later)
                )
            )
            return
        }

        when (appUpdateState) {
            AppUpdateState.SUCCESS_DOWNLOAD -> {
                // Moves this Realm instance to the newest committed version, so the lookup below
                // does not read an older snapshot.
                realmManager.realm.refresh()

                val app = AppQueries.findById(realmManager.realm, appId).findFirst()
                // The app launches only if the record exists and has lastUpdate > 0, the same
                // readiness test as handleMarqueBlanche. Otherwise a retryable error is shown.
                if (app != null && app.lastUpdate > 0) {
                    launchApp()
                } else {
                    viewModel.updateState(
                        ViewState.Error(
                            Exception(),
                            getString(R.string.an_error_has_occurred),
                            getString(R.string.pleas_try_again_later)
                        )
                    )
                }
            }
            else -> {
                // Every state other than SUCCESS_DOWNLOAD gives the same generic error, which
                // leaves the retry button available.
                viewModel.updateState(
                    ViewState.Error(
                        Exception(),
                        getString(R.string.an_error_has_occurred),
                        getString(R.string.pleas_try_again_later)
                    )
                )
            }
        }
    }

    /**
     * Callback from the update task; shown to the user as the download's progress.
     */
    override fun onDownloadProgress(totalSize: Long, progress: Long) {
        // The multiplication comes first to keep integer precision. For example, 2_500 of 10_000
        // gives 250_000 / 10_000 = 25, while dividing first would give 0.
        viewModel.updateState(
            ViewState.Loading(getString(R.string.downloading_files), (100 * progress / totalSize).toInt())
        )
    }
}
