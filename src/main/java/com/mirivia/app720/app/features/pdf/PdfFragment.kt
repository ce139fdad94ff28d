/*
 * Renders every page of a local PDF into a bitmap and stacks them as ImageViews below the title.
 * The path and title come from the arguments that newInstance sets. Any failure while opening or
 * rendering ends the loop, which leaves only the pages already added.
 */
package com.mirivia.app720.app.features.pdf

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.larocheenardenne.R
import java.io.File

/** The title and the pages of a PDF file, rendered by PdfRenderer (none when it can't be read). */
open class PdfFragment : Fragment(R.layout.fragment_page) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.page_title).text = arguments?.getString("title")
        val pages = view.findViewById<LinearLayout>(R.id.page)
        runCatching {
            // use closes each page before the next is opened, because PdfRenderer allows only one
            // open page at a time; it also closes the renderer, which owns the file descriptor.
            PdfRenderer(ParcelFileDescriptor.open(File(arguments?.getString("path")!!), ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
                for (i in 0 until pdf.pageCount) pdf.openPage(i).use { pdfPage ->
                    val bitmap = Bitmap.createBitmap(pdfPage.width, pdfPage.height, Bitmap.Config.ARGB_8888)
                    // Each bitmap has the page's own width and height; a null clip and transform
                    // draw the whole page into it.
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(view.context).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                }
            }
        }
    }

    companion object {
        const val TAG = "PdfFragment"

        @Suppress("UNUSED_PARAMETER")
        fun newInstance(path: String, isFinance: Boolean, title: String) = PdfFragment().apply {
            arguments = Bundle().apply {
                putString("path", path)
                putString("title", title)
            }
        }
    }
}
