/*
 * Runs the main screen that fragments reach by casting their activity. It reads the stored config
 * and preferences from Realm, applies their title, menu entries and header colour, and routes
 * drawer taps to NavigationManager. A back-stack listener keeps the toolbar title in step with the
 * top fragment. A language change or reload marks the stored app row stale and restarts through
 * the splash screen. downloadUpdate fetches a fresh app JSON and hands it to an AppDownloadTask
 * registered with updateTaskHolder(); onAppUpdateState then rebuilds the top fragment on success.
 * Location updates run only between onResume and onPause.
 */
package com.mirivia.app720.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Request
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.AppConstants
import com.mirivia.app720.AppResourceIds
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.ClientConfig
import com.mirivia.app720.app.features.account.ContactFragment
import com.mirivia.app720.app.features.map.MapFragment
import com.mirivia.app720.app.lifecycles.App360UpdateLifecycle
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.app720.base.ActivityBase
import com.mirivia.app720.listener.AppUpdateListener
import com.mirivia.app720.network.api.RequestBuilder
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.app720.task.AppDownloadTask
import com.mirivia.app720.utils.helpers.hasLocationPermission
import com.mirivia.larocheenardenne.R
import data.local.db.query.AppQueries
import data.realm.app.model.CategoryStyle
import data.realm.app.query.PreferencesDao
import lib.core.data.models.ConfigModel
import java.util.Locale

/** The main screen: toolbar, drawer and the fragment container that NavigationManager fills. */
class AppActivity : ActivityBase(), AppUpdateListener {
    companion object {
        fun invalidPreferencesMessage() = "The app preferences row is no longer valid"
    }

    /**
     * Created and added as a lifecycle observer in onCreate; null before that.
     */
    var updateLifecycle: App360UpdateLifecycle? = null
    /**
     * Registered with the location manager in onResume and removed in onPause; fragments can
     * observe its lastLocation.
     */
    val locationTracker = LocationTracker()
    /**
     * Day-first date pattern and 24-hour time pattern.
     */
    val dateFormat = "dd/MM/yyyy"
    val hourFormat = "HH:mm"

    /** The app configuration as stored by the last download. */
    val appConfig: ConfigModel get() = realmManager.configDao.queryConfigs().findFirst() ?: ConfigModel()
    /**
     * appInfo and session are the same config under other names; each read runs the query again.
     */
    val appInfo get() = appConfig
    val session get() = appConfig
    val favorites get() = settings.favorites
    /**
     * Read from resources on every access.
     */
    val tagColorIds: Array<String> get() = resources.getStringArray(R.array.tag_colors)

    fun themeColor() = ContextCompat.getColor(this, R.color.flavor_main_color)

    /**
     * When no preferences row is stored, a fresh CategoryStyle is returned, so the result is never
     * null.
     */
    fun appPreferences(): CategoryStyle = PreferencesDao.query(realmManager.realm).findFirst() ?: CategoryStyle()

    /**
     * The view with id toolbar must be a TitleToolbar in the layout, or this cast throws.
     */
    fun toolbar(): TitleToolbar = findViewById(R.id.toolbar)

    private fun navigation() = findViewById<NavigationView>(R.id.navigation_view)

    fun languageMenuItem(): MenuItem = navigation().menu.findItem(R.id.menu_language)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app)
        // An empty client id is stored as null, so ClientConfig.current is either a non-empty id
        // or null.
        ClientConfig.current = appConfig.clientId.takeIf { it.isNotEmpty() }
        navigation().setNavigationItemSelectedListener { onDrawerItem(it.itemId); true }
        // The stored title, menu entries and header colour are applied only while the preferences
        // row is still valid; otherwise the layout defaults stay.
        appPreferences().takeIf { it.isValid }?.let { prefs ->
            applyAppPreferences(prefs)
            applyHeaderStyle(prefs)
        }
        // After each back-stack change, the toolbar shows the top fragment's own title, or the app
        // title if the fragment is not titled. With no fragment, the title is left as is. A titled
        // fragment that asks for a reload is detached and attached again, so its view is rebuilt.
        supportFragmentManager.addOnBackStackChangedListener {
            val top = top()
            if (top is TitledScreen) {
                toolbar().title = top.getTitle()
                if (top.needsReloadState()) supportFragmentManager.beginTransaction().detach(top).attach(top).commit()
            } else if (top != null) {
                toolbar().title = appPreferences().title
            }
        }
        updateLifecycle = App360UpdateLifecycle(this).also { lifecycle.addObserver(it) }
        // Home is added only on a fresh start; after recreation, the fragment manager restores the
        // existing stack.
        if (savedInstanceState == null) NavigationManager.showHomeFragment(this)
    }

    private fun top() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The drawer's entries; each screen opens once, never on top of itself. */
    private fun onDrawerItem(id: Int) {
        // The drawer closes first, whatever entry was tapped.
        findViewById<DrawerLayout>(AppResourceIds.DRAWER_LAYOUT).closeDrawer(GravityCompat.START)
        when (id) {
            R.id.menu_home -> NavigationManager.showHomeFragment(this)
            R.id.menu_search -> NavigationManager.openSearch(this)
            // Of all the entries, only map and contact check the top fragment here before opening.
            R.id.menu_map -> if (top() !is MapFragment) NavigationManager.showMapFragment(this)
            R.id.menu_navigation -> NavigationManager.openNavigation(this)
            R.id.menu_inbox -> NavigationManager.openInbox(this)
            R.id.menu_history -> NavigationManager.openHistory(this)
            R.id.menu_settings -> NavigationManager.openSettings(this)
            R.id.menu_profile -> NavigationManager.openProfile(this, false)
            R.id.menu_contact -> if (top() !is ContactFragment) NavigationManager.openContact(this)
            R.id.menu_current_sheet -> NavigationManager.openCurrentSheet(this)
            R.id.menu_welcome -> NavigationManager.openWelcome(this)
            R.id.menu_share_app -> NavigationManager.shareApp(this)
            R.id.menu_report_bug -> NavigationManager.reportBug(this)
            R.id.menu_reload -> NavigationManager.checkNetworkAndOpenHome(this)
            R.id.menu_language -> chooseLanguage()
        }
    }

    /** Lets the user pick the content language among the app's languages (drawer and settings); a new one reloads the app. */
    fun chooseLanguage() {
        // Each dialog item is a language code's display name in that language itself, e.g. "fr"
        // shows as "français".
        val prefs = appPreferences()
        val languages = prefs.languages.toList()
        MaterialDialog.Builder(this)
            .title(R.string.menu_language)
            .items(languages.map { Locale(it).getDisplayLanguage(Locale(it)) })
            .itemsCallbackSingleChoice(languages.indexOf(settings.language(prefs.appId))) { _, _, index, _ ->
                if (languages[index] != settings.language(prefs.appId)) {
                    settings.setLanguage(prefs.appId, languages[index])
                    // The reload finishes this activity and starts the splash screen.
                    reloadApp(null, appConfig.phoneId, true, true, appConfig.appVersion, appConfig.appKey)
                }
                true
            }
            .show()
    }

    fun applyAppPreferences(prefs: CategoryStyle) {
        toolbar().title = prefs.title
        // The language entry is shown only when there is more than one language to choose from.
        languageMenuItem().isVisible = prefs.languages.size > 1
        // The profile and welcome entries are shown or hidden together, following the config's
        // account flag.
        for (id in listOf(R.id.menu_profile, R.id.menu_welcome)) navigation().menu.findItem(id).isVisible = appConfig.isAccountEnabled
    }

    fun applyHeaderStyle(prefs: CategoryStyle) {
        // Any header style that Color.parseColor cannot read falls back to the theme colour; a
        // value such as "#1A2B3C" is used as is.
        val color = runCatching { Color.parseColor(prefs.headerStyle) }.getOrDefault(themeColor())
        toolbar().setBackgroundColor(color)
    }

    /**
     * Compares with the fragment currently in the container.
     */
    fun isFragmentActive(fragment: Fragment) = top() == fragment

    /**
     * The pop happens asynchronously; the back-stack listener then updates the title.
     */
    fun popFragment() = supportFragmentManager.popBackStack()

    /** Back on home leaves the app; on any other screen it returns to the one under it. */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() = if (top() is HomeFragment) finish() else super.onBackPressed()

    /**
     * Fetches the app again: the stored app row is marked not updated, takes the content language
     * of the settings, and the splash screen downloads it anew in that language.
     */
    fun reloadApp(attachmentId: Any?, phoneId: Any?, clear: Boolean, force: Boolean, appVersion: Any?, appKey: Any?) {
        val appId = appPreferences().appId
        realmManager.realm.executeTransaction {
            // If no row matches the app id, the transaction changes nothing, but the splash screen
            // still starts.
            AppQueries.findById(it, appId).findFirst()?.apply { lastUpdate = 0L; language = settings.language(appId) }
        }
        // Finishing after starting the splash leaves no main screen under it, so going back from
        // the splash does not return here.
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    /**
     * A task counts as current until its status is FINISHED, so a pending or running task blocks a
     * new download.
     */
    fun currentUpdate(): AsyncTask<*, *, *>? =
        updateTaskHolder().currentTask()?.takeIf { it.status != AsyncTask.Status.FINISHED }

    /** Downloads the app JSON again and stores it with the download task ([onDone]: the caller's block, always empty, not kept). */
    @Suppress("UNUSED_PARAMETER")
    fun downloadUpdate(
        appId: Long, updateTimeInSeconds: Long, lang: String, downloadNow: Boolean, title: String, onDone: () -> Unit
    ): Request? {
        // While a download task is still running, no request is made and null is returned.
        if (currentUpdate() != null) return null
        // The stored file version goes with the request; when no config exists for this app id, it
        // is null.
        val version = realmManager.configDao.getByAppId(appId).findFirst()?.fileVersion?.toString()
        // Whole seconds since the epoch, minus one; e.g. 10500 ms gives 9.
        val timeStamp = System.currentTimeMillis() / 1000 - 1
        // The screen width in pixels and this app's device id are sent with the request.
        return RequestBuilder.getAppRequest(
            appId.toString(), "0", lang, resources.displayMetrics.widthPixels.toString(), version, true,
            AppConstants.APP_VERSION, settings.getDeviceId(appId).toString()
        ).responseString { _, _, result ->
            val body = result.component1() ?: return@responseString
            // The task is built on the UI thread and skipped if the activity is closing when the
            // response arrives.
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Once registered, the task is seen by currentUpdate, so further calls return null
                // until it finishes.
                updateTaskHolder().registerUpdateTask(
                    AppDownloadTask(this, this, appId, settings, null, body, updateTimeInSeconds, lang, timeStamp, downloadNow, null)
                        .apply { execute() }
                )
            }
        }
    }

    override fun onAppUpdateState(appUpdateState: AppUpdateState, appId: Long) {
        // Only a successful download refreshes the screen; a failure leaves it as it is.
        if (appUpdateState == AppUpdateState.SUCCESS_DOWNLOAD) {
            // The refresh makes this thread's Realm see the rows the task wrote before the view is
            // rebuilt.
            realmManager.realm.refresh()
            top()?.let {
                // Detach then attach rebuilds the top fragment's view. commitAllowingStateLoss
                // lets this run after the state is saved, but the change is lost if the activity
                // is then recreated.
                supportFragmentManager.beginTransaction().detach(it).attach(it).commitAllowingStateLoss()
            }
        }
    }

    /**
     * Download progress is not shown here.
     */
    override fun onDownloadProgress(totalSize: Long, progress: Long) {}

    private fun locationManager() = getSystemService(LOCATION_SERVICE) as LocationManager

    /** The tracker follows the device's location while the screen is shown and location permission is granted. */
    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // Without location permission, nothing is requested. With it, GPS fixes are requested with
        // no minimum time or distance, so every fix reaches the tracker on the main thread.
        if (hasLocationPermission(this)) locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationTracker)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the request made in onResume; it runs whether or not permission was granted.
        locationManager().removeUpdates(locationTracker)
    }

    /** The last known location of the device. */
    class LocationTracker : LocationListener {
        /**
         * Null until the first fix arrives; observers then get each new fix.
         */
        val lastLocation = MutableLiveData<Location?>()

        override fun onLocationChanged(location: Location) {
            // Setting value directly needs the main thread, which is where onResume's request
            // delivers fixes.
            lastLocation.value = location
        }
    }
}
