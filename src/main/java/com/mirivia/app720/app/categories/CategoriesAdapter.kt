/*
 * Shows a list of categories in a RecyclerView, picking one of two row layouts by whether each
 * category's image URL is blank. setCategories replaces the list and style and redraws every row.
 * Until it is first called, the adapter reports zero items. RecyclerView then asks getItemViewType
 * for the layout, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills
 * enabled rows and collapses disabled ones.
 */
package com.mirivia.app720.app.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R

import lib.core.data.models.Category
import lib.core.data.models.CategoryStyle

class CategoriesAdapter(
    private var onCategoryClickListener: OnCategoryClickListener,
    private val activity: AppActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_NO_IMAGE = 1
        private const val VIEW_TYPE_WITH_IMAGE = 2
    }

    /**
     * Stays null until setCategories is first called, and getItemCount then reports 0, so no
     * position is ever looked up.
     */
    private var categories: List<Category>? = null
    private var categoriesStyle: String = CategoryStyle.defaultStyle()

    fun setCategories(categories: List<Category>?, categoriesStyle: String) {
        this.categories = categories
        this.categoriesStyle = categoriesStyle
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return categories?.size ?: 0
    }

    /**
     * RecyclerView only asks for positions below getItemCount, so the list is non-null here. A
     * blank URL such as "" or "  " selects the no-image layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (categories!![position].imageUrl.isBlank()) {
            VIEW_TYPE_NO_IMAGE
        } else {
            VIEW_TYPE_WITH_IMAGE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        categories?.apply {
            val category = get(position)
            if (category.isEnabled) {
                when (holder) {
                    is CategoryViewHolder -> {
                        // Only the no-image holder receives the style string.
                        holder.bind(category, categoriesStyle)
                    }
                    is CategoryWithImageViewHolder -> {
                        holder.bind(category)
                    }
                }
            } else {
                // A disabled category keeps its slot but takes no space, so positions still match
                // the list.
                holder.itemView.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than VIEW_TYPE_NO_IMAGE gets the with-image layout. Both holders
        // receive the same activity and click listener.
        return if (viewType == VIEW_TYPE_NO_IMAGE) {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.viewholder_wall_category_without_image, parent, false)
            CategoryViewHolder(v, activity, onCategoryClickListener)
        } else {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.viewholder_wall_category_with_image, parent, false)
            CategoryWithImageViewHolder(v, activity, onCategoryClickListener)
        }
    }
}
