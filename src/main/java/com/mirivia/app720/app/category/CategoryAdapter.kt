/*
 * Shows a mixed list of categories and favourite sheet instances in a RecyclerView, with every
 * cell forced to the same width. `updateItems` swaps in the list and the category style, then
 * redraws everything. `getItemViewType` picks one of three layouts from the item's class and, for
 * a category, whether its image URL is blank. `onCreateViewHolder` inflates the matching holder
 * and sets its width, and `onBindViewHolder` picks the cast from the holder's class. Favourite
 * cells show an image or a placeholder, then the title with smaller date and address lines, and
 * open the sheet when tapped.
 */
package com.mirivia.app720.app.category

import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.categories.CategoryViewHolder
import com.mirivia.app720.app.categories.CategoryWithImageViewHolder
import com.mirivia.app720.app.categories.OnCategoryClickListener
import com.mirivia.app720.common.helper.ImageHelper
import com.mirivia.app720.common.helper.SheetTextFormatter
import com.mirivia.app720.utils.helpers.dpToPx
import com.mirivia.larocheenardenne.R
import com.facebook.drawee.view.SimpleDraweeView
import lib.core.data.models.Category
import lib.core.data.models.CategoryStyle
import lib.core.data.models.SheetInstance

class CategoryAdapter(
    private val activity: AppActivity,
    private val itemWidth: Int,
    private val onCategoryClickListener: OnCategoryClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_WITHOUT_IMAGE = 0
        private const val VIEW_TYPE_WITH_IMAGE = 1
        private const val VIEW_TYPE_FAVORITE = 2
    }

    /**
     * While this is null, `getItemCount` returns 0. Any element that is neither a Category nor a
     * SheetInstance makes `getItemViewType` throw.
     */
    private var items: List<Any>? = null
    /**
     * Only the holder for categories without an image receives this style when bound.
     */
    private var categoriesStyle: String = CategoryStyle.defaultStyle()

    fun getItemWidth() = itemWidth

    /**
     * The list reference is replaced rather than diffed, so every visible row is rebound even if
     * only one item changed.
     */
    fun updateItems(newItems: List<Any>?, newCategoriesStyle: String) {
        items = newItems
        categoriesStyle = newCategoriesStyle
        notifyDataSetChanged()
    }

    override fun getItemCount() = items?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // RecyclerView only asks for positions below `getItemCount`, which is 0 while `items` is
        // null, so this `!!` is reached only with a list present.
        val item = items!![position]
        return when (item) {
            is Category -> if (item.imageUrl.isBlank()) VIEW_TYPE_WITHOUT_IMAGE else VIEW_TYPE_WITH_IMAGE
            is SheetInstance -> VIEW_TYPE_FAVORITE
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast follows the holder's class, so the item at this position must still be the type
        // that `getItemViewType` reported for it. A holder matching none of these branches is left
        // unbound.
        when (holder) {
            is CategoryWithImageViewHolder -> holder.bind(items!![position] as Category)
            is CategoryViewHolder -> holder.bind(items!![position] as Category, categoriesStyle)
            is FavoriteSheetViewHolder -> holder.bind(items!![position] as SheetInstance)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder = when (viewType) {
            VIEW_TYPE_WITHOUT_IMAGE -> CategoryViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_wall_category_without_image, parent, false),
                activity, onCategoryClickListener
            )
            VIEW_TYPE_WITH_IMAGE -> CategoryWithImageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_wall_category_with_image, parent, false),
                activity, onCategoryClickListener
            )
            VIEW_TYPE_FAVORITE -> FavoriteSheetViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.holder_sheet_favorite_home, parent, false), activity
            )
            else -> throw IllegalStateException()
        }
        // This replaces whatever width the layout XML declares. For example, with `itemWidth` 300,
        // every cell is 300 px wide. The params are non-null because `inflate` was given the
        // parent while `attachToRoot` was false.
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            width = getItemWidth()
        }
        return holder
    }

    class FavoriteSheetViewHolder(v: View, val activity: AppActivity) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = itemView.findViewById(R.id.textViewSheetFavoriteHomeTitle)
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.simpleDraweeViewSheetFavoriteHome)

        fun bind(sheetInstance: SheetInstance) {
            val sheet = sheetInstance.sheet
            // Holders are reused, so visibility is reset on each bind.
            itemView.visibility = View.VISIBLE

            // Check if the sheet has a displayed image
            val firstDisplayedImage = sheet.images.firstOrNull { it.isDisplayed }
            // A white title sits over the photo on its legend background, and a black title goes
            // over the placeholder.
            val titleColor = if (firstDisplayedImage != null) Color.WHITE else Color.BLACK

            // Handle the sheet's image
            if (firstDisplayedImage != null) {
                ImageHelper.loadImage(
                    activity.session.mediaUrl,
                    activity.appInfo,
                    firstDisplayedImage,
                    imageView
                )
                titleView.background = ContextCompat.getDrawable(activity, R.drawable.background_legend_photo_category)
            } else {
                // Fresco "res" URI pointing to a local placeholder resource
                imageView.setImageURI(Uri.Builder().scheme("res").path(R.drawable.placeholder.toString()).build())
                // This clears the legend background a recycled holder may still carry from an
                // earlier sheet that had an image.
                titleView.background = null
            }
            titleView.setTextColor(titleColor)

            val title = SpannableStringBuilder()
            title.append(sheet.title)

            // Without details, the cell shows only the sheet title.
            sheetInstance.details?.let { sheetDetails ->
                val timezoneId = activity.appInfo.timeZoneId
                title.append("\n")
                val dateFormat = activity.dateFormat
                val hourFormat = activity.hourFormat
                val formattedTime = SheetTextFormatter.formatDate(timezoneId, sheetDetails, hourFormat, dateFormat)
                title.append(formattedTime)
                // The span covers just the appended time. For example, title "Concert" (7
                // characters) plus the newline gives length 8, and a 5-character time brings it to
                // 13, so the 12 dp size applies to 8..13.
                title.setSpan(AbsoluteSizeSpan(dpToPx(itemView.context, 12f)), title.length - formattedTime.length, title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                val address = SheetTextFormatter.formatAddress(sheetDetails)
                if (address != null) {
                    title.append("\n")
                    title.append(address)
                    // This is the same pattern as the time line, but the address gets 11 dp,
                    // making it the smallest text in the cell.
                    title.setSpan(AbsoluteSizeSpan(dpToPx(itemView.context, 11f)), title.length - address.length, title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }

            titleView.text = title

            val sheetId = sheet.id
            // The id is read once at bind time, so the listener opens the sheet that was bound
            // here even if the holder is later rebound.
            itemView.setOnClickListener { onSheetClicked(this, sheetId, sheetInstance, it) }
        }

        private fun onSheetClicked(holder: FavoriteSheetViewHolder, sheetId: String, sheetInstance: SheetInstance, view: View) {
            val activity = holder.activity
            // Only the holder's activity and the sheet id are used here. The sheet instance and
            // the clicked view are passed in but not read.
            NavigationManager.openSheetWithCode(activity, sheetId, null)
        }
    }

}
