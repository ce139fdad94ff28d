/*
 * Hosts a WebView built in code that loads the url argument with JavaScript on. The title argument
 * is both the TitledScreen title and what onViewCreated writes to the activity's toolbar.
 */
package com.mirivia.app720.app.features.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.screen.TitledScreen

/** A WebView loading the URL, its title in the toolbar. */
class WebFragment : Fragment(), TitledScreen {
    companion object {
        const val TAG = "WebFragment"

        @Suppress("UNUSED_PARAMETER")
        fun newInstance(url: String, title: String, reloadExisting: Boolean) = WebFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("title", title)
            }
        }
    }

    override fun getTitle() = requireArguments().getString("title", "")
    override fun needsReloadState() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            // Without a client, link taps would leave the view for another app; the plain client
            // keeps them loading here.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            loadUrl(requireArguments().getString("url", ""))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as AppActivity).toolbar().title = getTitle()
    }
}
