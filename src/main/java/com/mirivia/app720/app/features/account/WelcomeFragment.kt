/*
 * Shows the sign-in prompt string; the layout's root must be a TextView, since the view is cast to
 * one.
 */
package com.mirivia.app720.app.features.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.larocheenardenne.R

/** A sign-in prompt. */
class WelcomeFragment : Fragment(R.layout.fragment_text) {
    companion object {
        const val TAG = "WelcomeFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as TextView).setText(R.string.sign_in_prompt)
    }
}
