/*
 * Hand-written view binding for the splash screen: loading and error panels, progress views,
 * messages and a retry button, all found once when the binding is built.
 */
package com.mirivia.app720.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.mirivia.larocheenardenne.R

/** View binding of res/layout/splash.xml (written by hand; only the views SplashActivity uses). */
class SplashBinding private constructor(val root: View) {
    val layoutLoading: View = root.findViewById(R.id.layout_loading)
    val progressLoading: View = root.findViewById(R.id.progress_loading)
    val progressDownload: ProgressBar = root.findViewById(R.id.progress_download)
    val textLoadingMessage: TextView = root.findViewById(R.id.text_loading_message)
    val layoutError: View = root.findViewById(R.id.layout_error)
    val textErrorTitle: TextView = root.findViewById(R.id.text_error_title)
    val textErrorMessage: TextView = root.findViewById(R.id.text_error_message)
    val buttonRetryFetch: Button = root.findViewById(R.id.button_retry_fetch)

    companion object {
        // Inflated with no parent, so the layout's root gets no layout params from its XML
        // attributes.
        fun inflate(inflater: LayoutInflater) = SplashBinding(inflater.inflate(R.layout.splash, null, false))
    }
}
