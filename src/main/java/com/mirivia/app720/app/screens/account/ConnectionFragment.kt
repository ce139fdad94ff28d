/*
 * Shows the sign-in prompt in the text layout, whose root must be a TextView; it reads no
 * arguments and no account state.
 */
package com.mirivia.app720.app.screens.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.larocheenardenne.R

/** The connection screen: a sign-in prompt. */
class ConnectionFragment : Fragment(R.layout.fragment_text) {
    companion object {
        const val TAG = "ConnectionFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as TextView).setText(R.string.sign_in_prompt)
    }
}
