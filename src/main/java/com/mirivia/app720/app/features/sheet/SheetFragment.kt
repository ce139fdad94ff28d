/*
 * Builds a sheet's page from the sheet found by the sheetId argument. The page has the title, the
 * description parsed as HTML, taxonomy tags, a share button bound with the sheet id and the
 * clientId argument, one tappable row per section, and the address. A section row opens the sheet
 * detail at its index. The address opens the address map, with coordinates when the sheet has
 * both. newInstance stores only the sheet id and clientId in the arguments.
 */
package com.mirivia.app720.app.features.sheet

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import co.lujun.androidtagview.TagContainerLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.common.helper.ShareHelper
import com.mirivia.app720.common.helper.TaxonomyTagHelper
import com.mirivia.larocheenardenne.R
import lib.core.data.models.SheetContent

/** A sheet: title, HTML description, tags, share button, its sections' titles (tap: the section) and its address (tap: its map). */
class SheetFragment : Fragment(R.layout.fragment_sheet) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as AppActivity
        val args = requireArguments()
        // An unknown sheet returns early and leaves the layout's defaults.
        val sheet = activity.realmManager.sheetDao.findSheet(args.getString("sheetId").orEmpty()) ?: return
        view.findViewById<TextView>(R.id.sheet_title).text = sheet.title
        view.findViewById<TextView>(R.id.sheet_description).text = HtmlCompat.fromHtml(sheet.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
        TaxonomyTagHelper.applyTags(activity, view.findViewById<TagContainerLayout>(R.id.sheet_tags), sheet)
        ShareHelper.bindShareButton(view.findViewById<FloatingActionButton>(R.id.sheet_share), activity, true, sheet.id, args.getString("clientId"))
        val sections = view.findViewById<LinearLayout>(R.id.sheet_sections)
        // The index i is passed to openSheetDetail as the section position, so rows must be added
        // in sheet.sections order.
        sheet.sections.forEachIndexed { i, section ->
            sections.addView(TextView(activity).apply {
                text = section.title
                // These padding values are raw pixels, not dp.
                setPadding(0, 16, 0, 16)
                setOnClickListener { NavigationManager.openSheetDetail(activity, sheet.id, i) }
            })
        }
        view.findViewById<TextView>(R.id.sheet_address).apply {
            text = sheet.address
            // A blank address hides the row, so its click handler can't be reached.
            visibility = if (sheet.address.isBlank()) View.GONE else View.VISIBLE
            // The coordinates are copied to locals so the null checks in the handler smart-cast
            // them to Double, which a property of another class does not allow.
            val lat = sheet.latitude
            val lng = sheet.longitude
            setOnClickListener {
                NavigationManager.openSheetAddress(activity, sheet.id, sheet.address, if (lat != null && lng != null) LatLng(lat, lng) else null)
            }
        }
    }

    companion object {
        const val TAG = "SheetFragment"

        @Suppress("UNUSED_PARAMETER")
        fun newInstance(sheet: SheetContent, onRelatedTo: String?, clientId: String? = null, financeUrl: String?, keepStack: Boolean) =
            SheetFragment().apply {
                arguments = Bundle().apply {
                    putString("sheetId", sheet.id)
                    putString("clientId", clientId)
                }
            }
    }
}
