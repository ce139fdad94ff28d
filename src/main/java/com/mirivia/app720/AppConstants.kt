/*
 * Holds the app version string that the app download request sends.
 */
package com.mirivia.app720

object AppConstants {
    /** Version of the app sent to the platform with the app request. */
    const val APP_VERSION = "7.2.0"
}
