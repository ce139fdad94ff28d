package com.mirivia.app720

import android.app.Application
import android.os.AsyncTask
import timber.log.Timber

/** The one Application class: sets up the Realm store and logging, and holds the current update task. */
class MyApplication : Application() {
    /** Spacing in px between the items of the category lists. */
    val spacing: Int by lazy { (resources.displayMetrics.density * 8).toInt() }

    private var updateTask: AsyncTask<*, *, *>? = null

    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
    }

    fun registerUpdateTask(task: AsyncTask<*, *, *>) {
        updateTask = task
    }

    fun currentTask(): AsyncTask<*, *, *>? = updateTask
}
