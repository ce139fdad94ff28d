/*
 * Builds the platform's three GET requests with Fuel. Each is a path under baseUrl with its
 * arguments as query parameters, and nothing is sent until the caller runs the request.
 */
package com.mirivia.app720.network.api

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request

/** The app platform's requests. All go to [baseUrl]: the system property `platform.url`, else the local server. */
object RequestBuilder {
    /**
     * Read once, when the object is first used; setting the property after that has no effect.
     */
    val baseUrl: String = System.getProperty("platform.url") ?: "http://127.0.0.1:8720/"

    /** The app's entry with its language codes. */
    fun getAppsRequest(appId: String): Request = Fuel.get(baseUrl + "apps", listOf("app_id" to appId))

    /** The app's whole JSON configuration in [language]. */
    fun getAppRequest(
        appId: String, screenFlags: String, language: String, screenWidth: String,
        packageVersion: String?, full: Boolean, version: String, deviceId: String
    ): Request = Fuel.get(
        baseUrl + "app", listOf(
            "app_id" to appId, "screen" to screenFlags, "lang" to language, "width" to screenWidth,
            "package_version" to packageVersion, "full" to full, "version" to version, "device_id" to deviceId
        )
    )

    /** Whether the app changed since [time] (seconds), with the latest Android version code. */
    fun buildUpdateRequest(appId: String, time: String, brand: String): Request =
        Fuel.get(baseUrl + "update", listOf("app_id" to appId, "time" to time, "brand" to brand))
}
