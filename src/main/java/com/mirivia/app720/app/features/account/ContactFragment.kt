/*
 * Shows the marker title and address from the stored config, read through AppActivity. The
 * fragment must be hosted there, or the cast throws.
 */
package com.mirivia.app720.app.features.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R

/** The app's address (as on the map's address marker) and its marker title, from the app config. */
class ContactFragment : Fragment(R.layout.fragment_contact) {
    companion object {
        const val TAG = "ContactFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val config = (requireActivity() as AppActivity).appConfig
        view.findViewById<TextView>(R.id.contact_title).text = config.markerTitle
        view.findViewById<TextView>(R.id.contact_address).text = config.address
    }
}
