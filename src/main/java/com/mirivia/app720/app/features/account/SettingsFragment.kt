package com.mirivia.app720.app.features.account

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R
import java.util.Locale

/** The content language (choosing another reloads the app) and the favourites switch. */
class SettingsFragment : Fragment(R.layout.fragment_settings) {
    companion object {
        const val TAG = "SettingsFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        val settings = activity.settings
        val appId = activity.appPreferences().appId
        val group = view.findViewById<RadioGroup>(R.id.languages)
        activity.appPreferences().languages.forEach { lang ->
            group.addView(RadioButton(activity).apply {
                text = Locale(lang).getDisplayLanguage(Locale(lang))
                isChecked = lang == settings.language(appId)
                setOnClickListener {
                    if (lang != settings.language(appId)) {
                        settings.setLanguage(appId, lang)
                        val config = activity.appConfig
                        activity.reloadApp(null, config.phoneId, true, true, config.appVersion, config.appKey)
                    }
                }
            })
        }
        view.findViewById<Switch>(R.id.favorites).apply {
            isChecked = settings.favoritesEnabled
            setOnCheckedChangeListener { _, on -> settings.favoritesEnabled = on }
        }
    }
}
