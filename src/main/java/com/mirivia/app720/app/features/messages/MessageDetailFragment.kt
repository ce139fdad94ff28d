/*
 * Fills the message detail layout from the stored message named by the messageId argument that
 * newInstance sets, looked up through the activity's realm manager. When the message has an image,
 * Picasso loads it and a tap hands the URL and the image view to
 * NavigationManager.showSharedImage.
 */
package com.mirivia.app720.app.features.messages

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.larocheenardenne.R
import com.squareup.picasso.Picasso

/** A message's title, text and image; the image opens full size over it. */
class MessageDetailFragment : Fragment(R.layout.fragment_message_detail) {
    companion object {
        const val TAG = "MessageDetailFragment"

        fun newInstance(messageId: String) = MessageDetailFragment().apply {
            arguments = Bundle().apply {
                putString("messageId", messageId)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        // A missing argument is read as an empty id; when no message is found the method returns
        // and the layout keeps its own contents.
        val message = activity.realmManager.messageDao.findMessage(requireArguments().getString("messageId", "")).findFirst() ?: return
        view.findViewById<TextView>(R.id.message_title).text = message.title
        view.findViewById<TextView>(R.id.message_text).text = message.text
        val image = view.findViewById<ImageView>(R.id.message_image)
        // A blank URL hides the image, so neither an empty area nor a click target remains.
        if (message.imageUrl.isBlank()) image.visibility = View.GONE else {
            Picasso.get().load(message.imageUrl).into(image)
            image.setOnClickListener { NavigationManager.showSharedImage(activity, message.imageUrl, image, this) }
        }
    }
}
