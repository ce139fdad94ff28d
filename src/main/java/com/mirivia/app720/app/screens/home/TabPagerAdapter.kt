/*
 * Feeds a ViewPager with plain views rather than fragments. instantiateItem creates each page and
 * tags it with its Tab, and isViewFromObject, getItemPosition and destroyItem find the page again
 * through that tag. setupTabs rebuilds the tab list from the preferences, and AGENDA or CART
 * appears only after it runs. HOME and AGENDA pages are PageController lists, reachable through
 * homeTabController and agendaController for later refreshes. The CART page is a ListView that
 * follows the cart query through a Realm change listener.
 */
package com.mirivia.app720.app.screens.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.categories.OnCategoryClickListener
import com.mirivia.app720.app.category.CategoryAdapter
import com.mirivia.app720.common.util.ThemeHelper
import com.mirivia.larocheenardenne.R
import io.realm.RealmResults
import lib.core.data.models.CartItem
import lib.core.data.models.Category
import lib.core.data.models.SheetInstance

/** The home screen's pages: HOME (root categories and favourite sheets), AGENDA (dated sheets), CART. */
class TabPagerAdapter(fm: FragmentManager, private val activity: AppActivity) : PagerAdapter() {
    enum class Tab(val label: Int) { HOME(R.string.tab_home), AGENDA(R.string.tab_agenda), CART(R.string.tab_cart) }

    var tabs: List<Tab> = listOf(Tab.HOME)
        private set
    /**
     * Set to the newest controller whenever the pager creates that page; destroyItem does not
     * clear them.
     */
    var homeTabController: PageController? = null
        private set
    var agendaController: PageController? = null
        private set
    /**
     * The one cart query whose listener is live: cartPage replaces it and destroyItem releases it.
     */
    private var cartResults: RealmResults<CartItem>? = null

    /** HOME always, AGENDA and CART when the preferences row turns them on; [current] stays selected when shown. */
    fun setupTabs(tabLayout: TabLayout?, current: Tab) {
        val prefs = activity.appPreferences()
        // listOfNotNull drops tabs whose preference is off and keeps the order HOME, AGENDA, CART.
        tabs = listOfNotNull(Tab.HOME, Tab.AGENDA.takeIf { prefs.widgetAgendaActive }, Tab.CART.takeIf { prefs.widgetBasketActive })
        // This makes the pager ask getItemPosition for each page, so pages whose tab disappeared
        // are removed.
        notifyDataSetChanged()
        tabLayout ?: return
        // A current tab that isn't shown gives -1, which becomes 0. Example: with tabs HOME and
        // CART and current AGENDA, index 0 (HOME) is selected.
        val selected = tabs.indexOf(current).coerceAtLeast(0)
        val tint = ThemeHelper.getTintColor(activity.themeColor())
        // Each tab gets a new custom view, tinted with the theme colour when selected and grey
        // otherwise; the tint is set only here, so it reflects the selection at this call.
        for (i in tabs.indices) tabLayout.getTabAt(i)?.setCustomView(
            LayoutInflater.from(activity).inflate(R.layout.view_home_tab, tabLayout, false).apply {
                findViewById<ImageView>(R.id.background_tab).setColorFilter(if (i == selected) tint else Color.GRAY)
            })
        tabLayout.getTabAt(selected)?.select()
    }

    override fun getCount() = tabs.size

    override fun getPageTitle(position: Int): CharSequence = activity.getString(tabs[position].label)

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * A page whose tab is still listed reports its new index. Otherwise indexOf gives -1 and the
     * page gets POSITION_NONE, so the pager destroys it, as with a CART page after the basket
     * preference is turned off.
     */
    override fun getItemPosition(obj: Any) = tabs.indexOf((obj as View).tag as Tab).takeIf { it >= 0 } ?: POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val tab = tabs[position]
        // Creating a PageController runs refresh, so a new page starts with current data.
        val page = if (tab == Tab.CART) cartPage() else PageController(tab).also {
            if (tab == Tab.HOME) homeTabController = it else agendaController = it
        }.list
        page.tag = tab
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Only the CART page holds a Realm listener, which would otherwise keep rebuilding a
        // removed list.
        if ((obj as View).tag == Tab.CART) cartResults?.removeAllChangeListeners()
        container.removeView(obj)
    }

    /** The cart items with their quantities, kept up to date. */
    private fun cartPage() = ListView(activity).apply {
        val results = activity.realmManager.cartDao.queryCartItems().findAll()
        // show rebuilds the whole adapter from the live results, so any change redraws every row.
        fun show() {
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, results.map { "${it.title} × ${it.quantity}" })
        }
        show()
        // Only one cart listener is kept: the previous cart page's listener is removed before the
        // new results are registered.
        cartResults?.removeAllChangeListeners()
        cartResults = results.apply { addChangeListener { _, _ -> show() } }
    }

    /** A HOME or AGENDA page: a CategoryAdapter list whose category taps open the category. */
    inner class PageController(private val tab: Tab) : OnCategoryClickListener {
        /**
         * The controller is the adapter's click listener, so category taps come back to
         * openCategory.
         */
        private val adapter = CategoryAdapter(activity, ViewGroup.LayoutParams.MATCH_PARENT, this)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@PageController.adapter
        }

        /**
         * refresh runs in the constructor so the list has items as soon as the page is added.
         */
        init {
            refresh()
        }

        fun refresh() {
            val realm = activity.realmManager.realm
            val sheets = realm.where(SheetInstance::class.java).findAll()
            // AGENDA keeps only sheets whose details carry a date, earliest first. HOME lists the
            // enabled children of a blank Category, followed by every SheetInstance when
            // favourites are enabled in settings.
            val items: List<Any> = if (tab == Tab.HOME) {
                activity.realmManager.categoryDao.queryChildren(Category()).filter { it.isEnabled } + // the root: id ""
                    if (activity.settings.favoritesEnabled) sheets else emptyList()
            } else sheets.filter { it.details?.date != null }.sortedBy { it.details?.date }
            // updateItems receives a mixed list of categories and sheets, with the categories
            // style from settings.
            adapter.updateItems(items, activity.settings.categoriesStyle)
        }

        override fun openCategory(categoryId: String) = NavigationManager.openCategoryById(activity, categoryId)
    }
}
