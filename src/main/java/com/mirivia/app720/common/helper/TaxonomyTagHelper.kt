/*
 * Fills a tag view with a sheet's tags, ordered by their taxonomy's order and then by their own,
 * and colored by each tag's color number. Taxonomies are fetched from Realm once per distinct id
 * into a map. The tags are then regrouped by walking the sorted taxonomies, and each tag is added
 * after the container's colors are set for it. An empty tag list just clears the view and hides
 * it.
 */
package com.mirivia.app720.common.helper

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.util.ColorUtil
import com.mirivia.larocheenardenne.R
import lib.core.data.models.SheetContent
import lib.core.data.models.SheetTag
import lib.core.data.models.TaxonomyTag

object TaxonomyTagHelper {
    fun applyTags(activity: AppActivity, tagContainer: TagContainerLayout, sheet: SheetContent) {
        // Clearing first removes tags from a previous call, even when the new list is empty.
        tagContainer.removeAllTags()

        val tags = sheet.tags

        if (tags.isNotEmpty()) {
            val taxonomies = HashMap<Int, TaxonomyTag>()
            for (sheetTag in tags) {
                // The containsKey check queries each taxonomy only once, even when several tags
                // share it. A taxonomy not found in Realm is not stored, so its tags are not
                // shown.
                if (!taxonomies.containsKey(sheetTag.taxonomyId)) {
                    val taxonomyTag = activity.realmManager.realm.where(TaxonomyTag::class.java).equalTo("id", sheetTag.taxonomyId).findFirst()
                    if (taxonomyTag != null) {
                        taxonomies[sheetTag.taxonomyId] = taxonomyTag
                    }
                }
            }

            // Example: taxonomies with order 2 and 1 and tags with order 5 and 3 give the order-1
            // tags first, each group sorted by tag order.
            // Tags grouped by taxonomy order, then by their own order
            val sortedTags = ArrayList<SheetTag>()
            for (taxonomy in taxonomies.values.sortedBy { it.order }) {
                for (sheetTag in tags.sortedBy { it.order }) {
                    if (sheetTag.taxonomyId == taxonomy.id) {
                        sortedTags.add(sheetTag)
                    }
                }
            }

            val colors = ColorUtil.resolveColors(activity.tagColorIds)

            for (sheetTag in sortedTags) {
                val color: Int
                // backgroundColor starts as white for each tag, so only colors 1 to 5 replace it.
                var backgroundColor = Color.WHITE
                val textColor: Int
                // Colors 1 to 5 pick colors[0] to colors[4] as border and fill, with white text.
                if (sheetTag.color in 1..5) {
                    // This indexing needs colors to hold at least five entries.
                    color = colors[sheetTag.color - 1]
                    backgroundColor = color
                    textColor = Color.WHITE
                } else {
                    color = ContextCompat.getColor(activity, R.color.colorGreyLight)
                    textColor = ContextCompat.getColor(activity, R.color.colorGreyDark)
                }
                // The container colors are set again before every addTag, so each tag gets its own
                // colors rather than those of the tag before it.
                tagContainer.setTagBorderColor(color)
                tagContainer.setTagBackgroundColor(backgroundColor)
                tagContainer.setTagTextColor(textColor)
                tagContainer.addTag(sheetTag.label)
            }
            tagContainer.visibility = View.VISIBLE
        } else {
            tagContainer.visibility = View.GONE
        }
    }
}
