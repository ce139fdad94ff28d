/*
 * A PdfFragment whose newInstance stores the local path and the heading under the path and title
 * argument keys.
 */
package com.mirivia.app720.app.features.documents

import android.os.Bundle
import com.mirivia.app720.app.features.pdf.PdfFragment

/** A sheet's document: its heading and its pages, shown as PdfFragment shows a PDF. */
class DocumentFragment : PdfFragment() {
    companion object {
        const val TAG = "DocumentFragment"

        @Suppress("UNUSED_PARAMETER")
        fun newInstance(localPath: String, heading: String, edit: Boolean, fill: String, documentMode: String) =
            DocumentFragment().apply {
                // Only the path and the heading are stored.
                arguments = Bundle().apply {
                    putString("path", localPath)
                    putString("title", heading)
                }
            }
    }
}
