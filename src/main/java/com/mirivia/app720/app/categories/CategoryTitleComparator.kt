/*
 * Orders categories by the case-sensitive natural string order of their titles.
 */
package com.mirivia.app720.app.categories

import lib.core.data.models.Category

import java.util.Comparator

class CategoryTitleComparator : Comparator<Category> {
    override fun compare(category1: Category, category2: Category): Int {
        return compareValues(category1.title, category2.title)
    }
}
