/*
 * Binds one category to a text row and passes the category id to the listener on tap.
 */
package com.mirivia.app720.app.categories

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.text.format
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Category
import lib.core.data.models.CategoryStyle

/** A category row without image: its title and, in the list style, its children's titles ("A, B and C"). */
class CategoryViewHolder(itemView: View, private val activity: AppActivity, private val listener: OnCategoryClickListener) :
    RecyclerView.ViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.textViewCategoryTitle)
    private val subtitle: TextView = itemView.findViewById(R.id.textViewCategorySubtitle)

    fun bind(category: Category, categoriesStyle: String) {
        // A recycled row is made visible again on every bind.
        itemView.visibility = View.VISIBLE
        title.text = category.title
        // Only the list style builds a subtitle, from the titles of the enabled children joined by
        // format. For any other style the text is empty, which hides the subtitle below.
        val text = if (categoriesStyle != CategoryStyle.LIST) "" else activity.realmManager.categoryDao.queryChildren(category)
            .filter { it.isEnabled }.format(activity, false) { it.title }
        subtitle.text = text
        subtitle.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        itemView.setOnClickListener { listener.openCategory(category.id) }
    }
}
