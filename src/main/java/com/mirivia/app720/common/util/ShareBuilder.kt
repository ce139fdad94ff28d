/*
 * Fluent share builder. The setters only collect the text and the URIs. start turns them into one
 * SEND or SEND_MULTIPLE intent and shows it through a chooser.
 */
package com.mirivia.app720.common.util

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Builds and starts a share intent: text, and optionally images and attachments. */
class ShareBuilder(private val activity: Activity) {
    private var chooserTitle = ""
    private var subject = ""
    private var text = ""
    private val streams = ArrayList<Uri>()
    private var hasImages = false

    fun chooserTitle(title: String) = apply { chooserTitle = title }
    fun subject(subject: String) = apply { this.subject = subject }
    fun text(text: String) = apply { this.text = text }
    fun images(images: ArrayList<Uri>) = apply { streams.addAll(images); hasImages = images.isNotEmpty() }
    fun attachments(attachments: ArrayList<Uri>) = apply { streams.addAll(attachments) }

    fun start() {
        val intent = Intent(if (streams.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        intent.type = when {
            streams.isEmpty() -> "text/plain"
            streams.size == 1 && hasImages -> "image/*"
            else -> "*/*"
        }
        if (streams.size == 1) intent.putExtra(Intent.EXTRA_STREAM, streams[0])
        if (streams.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        // Lets the receiving app read the shared content URIs.
        if (streams.isNotEmpty()) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        openIntent(activity, intent, true, chooserTitle)
    }

    companion object {
        /** Starts [intent], through a chooser titled [title] when [chooser] is set. */
        fun openIntent(activity: Activity, intent: Intent, chooser: Boolean, title: String?) {
            // Without a chooser, startActivity throws ActivityNotFoundException when no app
            // handles the intent.
            activity.startActivity(if (chooser) Intent.createChooser(intent, title) else intent)
        }
    }
}
