/*
 * Shows the current user's name from the realm manager's account session, or the sign-in prompt
 * when there is no current user.
 */
package com.mirivia.app720.app.features.profile

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R

/** The signed-in user, or a sign-in prompt when nobody is signed in. */
class ProfileFragment : Fragment(R.layout.fragment_text) {
    companion object {
        const val TAG = "ProfileFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once when the view is created, so a later sign-in shows only once the view is
        // rebuilt.
        val user = (requireActivity() as AppActivity).realmManager.accounts().session().currentUser()
        (view as TextView).text = user?.name ?: getString(R.string.sign_in_prompt)
    }
}
