/*
 * Shows one section of a sheet, chosen by the sheetId and sectionPos arguments from newInstance,
 * as a title and an HTML body in the page layout. Where the section is missing, the sheet's title
 * is used; where its content is missing or blank, the sheet's description is used.
 */
package com.mirivia.app720.app.features.sheet.sections

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R

/** One section of a sheet: its title and its (HTML) content. */
class SheetSectionFragment : Fragment(R.layout.fragment_page) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val sheet = (requireActivity() as AppActivity).realmManager.sheetDao.findSheet(args.getString("sheetId").orEmpty())
        // A missing sectionPos reads as 0, and getOrNull turns any out-of-range position into null
        // instead of throwing.
        val section = sheet?.sections?.getOrNull(args.getInt("sectionPos"))
        // A detailed sheet without filled sections opens here at position 0: its title and description.
        view.findViewById<TextView>(R.id.page_title).text = section?.title ?: sheet?.title
        view.findViewById<LinearLayout>(R.id.page).addView(TextView(view.context).apply {
            text = HtmlCompat.fromHtml(section?.content?.takeIf { it.isNotBlank() } ?: sheet?.description.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
    }

    companion object {
        const val TAG = "SheetSectionFragment"

        fun newInstance(sheetId: String, sectionPos: Int) = SheetSectionFragment().apply {
            arguments = Bundle().apply {
                putString("sheetId", sheetId)
                putInt("sectionPos", sectionPos)
            }
        }
    }
}
