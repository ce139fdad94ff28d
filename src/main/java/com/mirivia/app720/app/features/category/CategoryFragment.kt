/*
 * Builds a category screen from the category id in its arguments. A nested CategoriesFragment
 * shows the child categories and is hidden when there are none. Below it, a list of the category's
 * sheets is hidden when there are none. The category is looked up on every access, so a missing
 * one gives an empty title and hides both sections. Tapping a sheet opens it through
 * NavigationManager with this category id.
 */
package com.mirivia.app720.app.features.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.categories.CategoriesFragment
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.larocheenardenne.R

/** A category: its children (a nested CategoriesFragment) above its sheets; a sheet opens with the category as onRelatedTo. */
class CategoryFragment : Fragment(), TitledScreen {
    companion object {
        const val TAG = "CategoryFragment"
        const val ALTERNATE_TAG = "CategoryFragmentAlternate"

        fun newInstance(categoryId: String) = CategoryFragment().apply {
            arguments = Bundle().apply { putString("categoryId", categoryId) }
        }
    }

    private val appActivity get() = requireActivity() as AppActivity
    /**
     * Throws when no id was passed, so the fragment must be created through newInstance.
     */
    private val categoryId get() = requireArguments().getString("categoryId")!!
    /**
     * Fetched again on every read; null when no such category is stored.
     */
    private val category get() = appActivity.realmManager.categoryDao.findCategory(categoryId)

    override fun getTitle() = category?.title.orEmpty()

    /**
     * The back-stack listener never rebuilds this screen.
     */
    override fun needsReloadState() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val hasChildren = category?.let { appActivity.realmManager.categoryDao.queryChildren(it).isNotEmpty() } == true
        view.findViewById<View>(R.id.categoryChildren).visibility = if (hasChildren) View.VISIBLE else View.GONE
        // The child fragment is added only on a fresh view; after recreation, the child fragment
        // manager restores it.
        if (hasChildren && savedInstanceState == null) childFragmentManager.beginTransaction()
            .replace(R.id.categoryChildren, CategoriesFragment.newInstance(categoryId, true)).commit()
        val list = view.findViewById<LinearLayout>(R.id.categorySheets)
        // A missing category gives an empty list, which hides the sheet section.
        val sheets = category?.let { appActivity.realmManager.sheetDao.findCategorySheet(it, null, true, true).findAll() }.orEmpty()
        view.findViewById<View>(R.id.categorySheetsScroll).visibility = if (sheets.isEmpty()) View.GONE else View.VISIBLE
        for (sheet in sheets) {
            // The id is read out before the listener captures it, so the listener holds a plain
            // value rather than the sheet.
            val id = sheet.id
            list.addView((layoutInflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView).apply {
                text = sheet.title
                setOnClickListener { NavigationManager.openSheetWithCode(appActivity, id, categoryId) }
            })
        }
    }
}
