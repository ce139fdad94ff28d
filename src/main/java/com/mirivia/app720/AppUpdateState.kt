package com.mirivia.app720

/** Outcome of an app download ([com.mirivia.app720.task.AppDownloadTask]). */
enum class AppUpdateState { SUCCESS_DOWNLOAD, FAILED_DATA, FAILED_DOWNLOAD }
