/*
 * Request code that identifies the location permission result in onRequestPermissionsResult.
 */
package com.mirivia.app720.config

object RequestCodes {
    const val LOCATION_PERMISSION = 1
}
