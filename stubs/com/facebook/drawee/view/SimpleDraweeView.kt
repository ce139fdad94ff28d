// Stand-in for Fresco's SimpleDraweeView (its native code does not run under Robolectric): an ImageView showing
// res: and file: URIs itself and http(s) URIs through Picasso.
package com.facebook.drawee.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import com.squareup.picasso.Picasso

class SimpleDraweeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    /** `res:<id>` shows that resource, `file:` that image file, `http(s):` the downloaded image; any other URI (or none) shows nothing. */
    override fun setImageURI(uri: Uri?) {
        // content: and asset: URIs show nothing here, while Fresco loads both.
        when (uri?.scheme) {
            "res" -> uri.schemeSpecificPart.trimStart('/').toIntOrNull()?.let { setImageResource(it) } ?: setImageDrawable(null)
            "file" -> setImageDrawable(BitmapFactory.decodeFile(uri.path)?.let { BitmapDrawable(resources, it) })
            "http", "https" -> Picasso.get().load(uri).into(this)
            else -> setImageDrawable(null)
        }
    }

    fun setImageURI(uri: String?) = setImageURI(uri?.let { Uri.parse(it) })
}
