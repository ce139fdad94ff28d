/*
 * Process-wide holder of the app id, endpoint and brand. They start as zero or empty and change
 * only through saveAppInfo, which sets all three together.
 */
package com.mirivia.app720.common.helper

/** The running app's identity, taken from the app preferences row each time it is applied. */
object AppPreferencesHelper {
    var appId = 0L
        private set
    var endpoint = ""
        private set
    var brand = ""
        private set

    fun saveAppInfo(appId: Long, endpoint: String, brand: String) {
        this.appId = appId
        this.endpoint = endpoint
        this.brand = brand
    }
}
