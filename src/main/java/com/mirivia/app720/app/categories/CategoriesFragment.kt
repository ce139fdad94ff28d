/*
 * Shows the child categories of one category id, and on a top-level screen also a wall ad pager,
 * delayed favorite ads and a favorite button. onCreate reads the id and nested flag, and
 * onViewCreated builds the list, button and pager. Each onResume starts a chain of async Realm
 * queries: a config change calls reloadCategory, the loaded category goes to onCategorySelected,
 * and showCategory listens to that category's children and feeds them to the adapter. onPause
 * removes every listener and pending delayed ad, so data flows only while the fragment is resumed,
 * and the views are used only between onCreateView and onDestroyView.
 */
package com.mirivia.app720.app.categories

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.mirivia.app720.AppResourceIds
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.ads.AdsPagerAdapter
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.databinding.FragmentCategoriesBinding
import com.mirivia.app720.common.helper.AdHelper
import com.mirivia.app720.common.helper.FavoriteButtonHelper
import com.mirivia.app720.common.helper.ScreenHelper

import lib.core.data.models.Ad
import lib.core.data.models.ButtonStyle
import lib.core.data.models.Category
import lib.core.data.models.ConfigModel
import core.data.realm.util.CategoryUtils
import core.data.realm.util.toPlainList
import core.ui.recycler.decoration.ItemSpacingDecoration

import io.realm.RealmResults

class CategoriesFragment : Fragment(), OnCategoryClickListener, TitledScreen {

    private lateinit var activity: AppActivity
    /**
     * Read in onCreate from saved state or arguments; a missing id throws there.
     */
    private lateinit var categoryId: String
    /**
     * When true, onResume skips both ad observers.
     */
    private var isNested = false
    /**
     * Live query results are kept so their listeners can be removed before a re-query and on
     * pause.
     */
    private var configResult: RealmResults<ConfigModel>? = null
    private var categoryObject: Category? = null
    private var wallAdsResult: RealmResults<Ad>? = null
    private var favoriteAdsResult: RealmResults<Ad>? = null
    private var categoriesResult: RealmResults<Category>? = null
    private var favoritesEnabled: Boolean = false
    /**
     * These two flags remember the last FAB call, so show and hide each run once per change of
     * state.
     */
    private var fabHidden: Boolean = false
    private var fabShown: Boolean = false

    /**
     * Set when the category can't be opened while the fragment isn't active, and reported through
     * needsReloadState.
     */
    private var needsReload = false

    private var _binding: FragmentCategoriesBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Created on the first favorite ad and reused, so one call can cancel any earlier pending ad.
     */
    var handler: Handler? = null

    /**
     * Stays empty until showCategory runs on a top-level fragment.
     */
    private var title: String = ""

    companion object {
        val TAG = "CategoriesFragment"
        private const val SHORT_TAG = "CategoriesFrag"
        private const val KEY_CATEGORY_ID = "categoryId"
        private const val KEY_NESTED = "isCategoryInsideOrOutside"

        /**
         * The bundle is read back in onCreate; isNested defaults to false.
         */
        fun newInstance(categoryId: String, isNested: Boolean = false):
                CategoriesFragment {
            val fragment = CategoriesFragment()
            val b = Bundle()
            b.putString(KEY_CATEGORY_ID, categoryId)
            b.putBoolean(KEY_NESTED, isNested)
            fragment.arguments = b
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity

        // Saved state takes precedence, and onSaveInstanceState writes the same two keys, so both
        // sources read alike.
        val b = savedInstanceState ?: arguments
        categoryId = b!!.getString(KEY_CATEGORY_ID)!!
        isNested = b.getBoolean(KEY_NESTED)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentCategoriesBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        (binding.viewPagerAds.adapter as? AdsPagerAdapter)?.clearAds()
        super.onDestroyView()
        // Cleared after super, so any later use of binding throws.
        _binding = null
    }

    override fun getTitle(): String {
        return title
    }

    override fun needsReloadState(): Boolean {
        return needsReload
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CATEGORY_ID, categoryId)
        outState.putBoolean(KEY_NESTED, isNested)
    }


    override fun onResume() {
        super.onResume()

        observeConfig()
        // Nested fragments show no ads.
        if (!isNested) {
            observeAds()
            observeFavoriteAds()
        }
    }

    override fun onPause() {
        super.onPause()

        wallAdsResult?.removeAllChangeListeners()
        favoriteAdsResult?.removeAllChangeListeners()
        configResult?.removeAllChangeListeners()
        categoryObject?.removeAllChangeListeners()
        categoriesResult?.removeAllChangeListeners()
        (binding.viewPagerAds.adapter as? AdsPagerAdapter)?.clearAds()
        // A pending favorite ad is dropped; onResume's observer schedules it again.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = binding.recyclerView
        val adapter = CategoriesAdapter(this, activity)
        recyclerView.adapter = adapter

        // create a decorator for spacing
        val decor = ItemSpacingDecoration((requireContext().applicationContext as MyApplication).spacing)
        recyclerView.addItemDecoration(decor)

        // Favorites apply only when the setting is on and this fragment is not hosted inside
        // another fragment.
        favoritesEnabled = activity.settings.favoritesEnabled && parentFragment == null
        FavoriteButtonHelper.bind(
            binding.floatingActionButtonFavorite,
            activity,
            favoritesEnabled,
            ButtonStyle.defaultStyle(),
            categoryId,
            null
        )

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Dragging hides the button, and any other state shows it. For DRAGGING, SETTLING,
                // IDLE, the button hides once and shows once at SETTLING, because IDLE finds
                // fabShown already true.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideFab()
                } else {
                    showFab()
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // The pager height comes from ScreenHelper and is applied through the constraint params
        // before the adapter is attached.
        val height = ScreenHelper.getAdHeight(activity)
        val pagerParams = binding.viewPagerAds.layoutParams as ConstraintLayout.LayoutParams
        pagerParams.height = height
        binding.viewPagerAds.layoutParams = pagerParams

        binding.viewPagerAds.setScrollDurationFactor(3.0)
        binding.viewPagerAds.adapter = AdHelper.createAdapter(activity, binding.viewPagerAds)
    }

    /**
     * Drops all three config and category listeners first, so a new chain replaces the old one.
     * The config listener fires when the async query first loads and on each later change, and
     * each time it restarts the category query.
     */
    fun observeConfig() {
        configResult?.removeAllChangeListeners()
        categoryObject?.removeAllChangeListeners()
        categoriesResult?.removeAllChangeListeners()

        val configRepository = activity.realmManager.configDao

        configResult = configRepository.queryConfigs().findAllAsync().apply {
            addChangeListener { _, _ -> reloadCategory() }
        }
    }

    private fun observeAds() {
        wallAdsResult?.removeAllChangeListeners()

        val repository = activity.realmManager.adDao
        wallAdsResult = repository.getWallAdsByCategory(categoryId)
            .findAllAsync().apply {
                // The pager shows only when at least one wall ad exists; the full result is passed
                // on either way.
                addChangeListener { result, _ ->
                    if (!result.isEmpty()) {
                        binding.viewPagerAds.visibility = View.VISIBLE
                    } else {
                        binding.viewPagerAds.visibility = View.GONE
                    }
                    (binding.viewPagerAds.adapter as? AdsPagerAdapter)?.updateAds(
                        result,
                        true
                    )
                }
            }
    }

    private fun observeFavoriteAds() {
        favoriteAdsResult?.removeAllChangeListeners()

        val repository = activity.realmManager.adDao
        favoriteAdsResult = repository.getFavoriteAdsByCategory(categoryId)
            .findAllAsync().apply {
                addChangeListener { result, _ ->
                    // first ad whose id is not in the activity's favorites
                    val favorite = result.firstOrNull {
                        !activity.favorites.contains(it.id.toString())
                    }
                    if (favorite != null) {
                        // Only the latest qualifying ad stays scheduled, and it is shown 2000 ms
                        // after the last change.
                        if (handler == null) {
                            handler = Handler()
                        } else {
                            handler?.removeCallbacksAndMessages(null)
                        }
                        handler?.postDelayed({ AdHelper.showAd(activity, favorite.id) }, 2000)
                    }
                }
            }
    }

    /**
     * Replaces the category and children listeners with a fresh async lookup by categoryId. Each
     * load or change of that category goes through onCategorySelected.
     */
    fun reloadCategory() {
        categoryObject?.removeAllChangeListeners()
        categoriesResult?.removeAllChangeListeners()

        val categoryRepository = activity.realmManager.categoryDao
        categoryObject = categoryRepository.queryById(categoryId).findFirstAsync().apply {
            addChangeListener<Category> { category, _ ->
                onCategorySelected(category)
            }
        }
    }

    /**
     * Only a parent of the sorted type gets its children ordered by title; other parents keep the
     * query order.
     */
    private fun sortCategories(categories: List<Category>, parent: Category): List<Category> {
        return if (parent.type == Category.sortedType()) {
            categories.sortedWith(CategoryTitleComparator())
        } else {
            categories
        }
    }

    /**
     * The title is tracked only when this fragment has no parent fragment, and the shared title
     * view is written only while the fragment is active. Each change to the children is copied to
     * a plain list, sorted, and handed to the adapter with the current style setting.
     */
    fun showCategory(category: Category) {
        if (parentFragment == null) {
            if (activity.isFragmentActive(this)) {
                activity.findViewById<TextView>(AppResourceIds.textViewTitle).text = category.title
            }
            title = category.title
        }

        categoriesResult?.removeAllChangeListeners()

        val categoryRepository = activity.realmManager.categoryDao
        categoriesResult = categoryRepository.queryChildren(category)
            .apply {
                addChangeListener { results, _ ->
                    (binding.recyclerView.adapter as? CategoriesAdapter)?.apply {
                        val categories = sortCategories(results.toPlainList(), category)
                        setCategories(categories, activity.settings.categoriesStyle)
                    }
                }
            }
    }

    /**
     * An enabled category that can be opened directly is shown and clears needsReload. Otherwise
     * the list is emptied and no longer watched. A top-level fragment then pops the back stack if
     * active, or sets needsReload if not.
     */
    private fun onCategorySelected(category: Category) {
        if (category.isEnabled && CategoryUtils.canOpenDirectly(category)) {
            needsReload = false
            showCategory(category)
        } else {
            // Empty categories list
            (binding.recyclerView.adapter as? CategoriesAdapter)?.setCategories(
                emptyList(),
                activity.settings.categoriesStyle
            )
            categoriesResult?.removeAllChangeListeners()
            if (parentFragment == null) {
                if (activity.isFragmentActive(this)) {
                    activity.supportFragmentManager.popBackStack()
                } else {
                    needsReload = true
                }
            }
        }
    }

    /**
     * Row clicks are handed to NavigationManager with the same activity.
     */
    override fun openCategory(categoryId: String) {
        NavigationManager.openCategoryById(activity, categoryId)
    }

    /**
     * This has no effect when favorites are off.
     */
    private fun showFab() {
        if (favoritesEnabled) {
            if (!fabShown) {
                binding.floatingActionButtonFavorite.show()
                fabShown = true
                fabHidden = false
            }
        }
    }

    /**
     * Mirrors showFab, using fabHidden so repeated drags hide only once.
     */
    private fun hideFab() {
        if (favoritesEnabled) {
            if (!fabHidden) {
                binding.floatingActionButtonFavorite.hide()
                fabHidden = true
                fabShown = false
            }
        }
    }
}
