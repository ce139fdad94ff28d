/*
 * Wires the language row to AppActivity's language dialog and ties the favourites switch both ways
 * to the settings flag.
 */
package com.mirivia.app720.app.features.account

import android.os.Bundle
import android.view.View
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R

/** The content language (the app's language picker; choosing another reloads the app) and the favourites switch. */
class SettingsFragment : Fragment(R.layout.fragment_settings) {
    companion object {
        const val TAG = "SettingsFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        val settings = activity.settings
        view.findViewById<View>(R.id.language).setOnClickListener { activity.chooseLanguage() }
        view.findViewById<Switch>(R.id.favorites).apply {
            // The saved value is set before the listener is attached, so it is not written back
            // when the screen opens.
            isChecked = settings.favoritesEnabled
            // Each toggle is saved at once.
            setOnCheckedChangeListener { _, on -> settings.favoritesEnabled = on }
        }
    }
}
