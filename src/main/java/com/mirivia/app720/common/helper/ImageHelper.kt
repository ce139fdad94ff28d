/*
 * Resolves a sheet image's URL against the media server and loads it into a Fresco view.
 */
package com.mirivia.app720.common.helper

import com.facebook.drawee.view.SimpleDraweeView
import lib.core.data.models.ConfigModel
import lib.core.data.models.SheetImage

object ImageHelper {
    /** Shows [image] in [view]; a relative image URL is taken from the app's media server [mediaUrl]. */
    fun loadImage(mediaUrl: String?, appInfo: ConfigModel, image: SheetImage, view: SimpleDraweeView) {
        val url = image.url
        // Absolute URLs, and any URL when no server is set, pass through unchanged; otherwise
        // exactly one slash joins the two, so "media/" and "/x.jpg" give "media/x.jpg".
        view.setImageURI(if ("://" in url || mediaUrl.isNullOrBlank()) url else mediaUrl.trimEnd('/') + "/" + url.trimStart('/'))
    }
}
