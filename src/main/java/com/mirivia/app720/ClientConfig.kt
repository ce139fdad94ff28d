/*
 * A process-wide slot for the configured client id, set by AppActivity when it is created.
 */
package com.mirivia.app720

/** The client the app is configured for, when the app config names one (it opens sheets per client). */
object ClientConfig {
    var current: String? = null
}
