/*
 * Sets up the process once: the Realm store, a single Picasso instance, Fuel callbacks on the main
 * thread and debug logging. It also keeps the last registered update task, so an activity created
 * later can ask whether a download is still running.
 */
package com.mirivia.app720

import android.app.Application
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.github.kittinunf.fuel.core.FuelManager
import com.squareup.picasso.Picasso
import io.realm.Realm
import timber.log.Timber

/** The one Application class: sets up the Realm store, Picasso and logging, and holds the current update task. */
class MyApplication : Application() {
    /** Spacing in px between the items of the category lists. */
    val spacing: Int by lazy { (resources.displayMetrics.density * 8).toInt() }

    /**
     * Only the last registered task is kept; registering another replaces it without cancelling
     * it.
     */
    private var updateTask: AsyncTask<*, *, *>? = null

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // Set once per process: a second set throws, and the first one serves.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
        // Request callbacks run on the main thread, as Fuel does on a device.
        FuelManager.instance.callbackExecutor = java.util.concurrent.Executor { Handler(Looper.getMainLooper()).post(it) }
        // A debug tree is planted only when none exists, so log lines are not printed twice.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
    }

    fun registerUpdateTask(task: AsyncTask<*, *, *>) {
        updateTask = task
    }

    fun currentTask(): AsyncTask<*, *, *>? = updateTask
}
