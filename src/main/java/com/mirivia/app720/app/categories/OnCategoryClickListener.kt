/*
 * Callback through which category rows ask their host to open a category by id.
 */
package com.mirivia.app720.app.categories

interface OnCategoryClickListener {
    fun openCategory(categoryId: String)
}
