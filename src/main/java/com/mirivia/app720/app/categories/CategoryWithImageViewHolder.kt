/*
 * Binds a category to an image row: its title, its image loaded from its URL by the drawee view,
 * and a tap that passes the category id to the listener.
 */
package com.mirivia.app720.app.categories

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Category

/** A category row with its image and the title over it. */
class CategoryWithImageViewHolder(itemView: View, activity: AppActivity, private val listener: OnCategoryClickListener) :
    RecyclerView.ViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.textViewCategoryTitle)
    private val image: SimpleDraweeView = itemView.findViewById(R.id.simpleDraweeViewCategory)

    fun bind(category: Category) {
        // A recycled row is made visible again on every bind.
        itemView.visibility = View.VISIBLE
        title.text = category.title
        image.setImageURI(category.imageUrl)
        itemView.setOnClickListener { listener.openCategory(category.id) }
    }
}
