/*
 * Shows one image, loaded with Picasso from the messageImageUrl argument that newInstance sets.
 */
package com.mirivia.app720.app.features.messages

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.mirivia.larocheenardenne.R
import com.squareup.picasso.Picasso

/** A message's image alone. */
class MessageImageFragment : Fragment(R.layout.fragment_message_image) {
    companion object {
        const val TAG = "MessageImageFragment"

        fun newInstance(messageImageUrl: String) = MessageImageFragment().apply {
            arguments = Bundle().apply {
                putString("messageImageUrl", messageImageUrl)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root view must itself be an ImageView, or this cast throws.
        Picasso.get().load(requireArguments().getString("messageImageUrl")).into(view as ImageView)
    }
}
