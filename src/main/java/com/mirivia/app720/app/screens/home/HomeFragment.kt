/*
 * Hosts the home screen's tab bar and page pager, plus an ad banner pager, and keeps them in step
 * with four asynchronous Realm queries. The queries and their listeners are registered in onResume
 * and the listeners are removed in onPause. A change to the config results re-runs the cart query,
 * whose results fill the cart tab's badge. A change to the category style rebuilds the tabs. The
 * ad results update the banner's adapter and its visibility. The selected tab is kept in
 * currentTab and saved as its ordinal when the fragment is recreated.
 */
package com.mirivia.app720.app.screens.home

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.ads.AdsPagerAdapter
import com.mirivia.app720.common.fix.ViewPagerFixed
import com.mirivia.app720.common.helper.AdHelper
import com.mirivia.app720.common.helper.ScreenHelper
import com.mirivia.app720.common.util.ThemeHelper
import com.mirivia.app720.common.util.ViewPagerCustomDuration
import com.mirivia.app720.ui.text.TextHelper
import com.mirivia.larocheenardenne.R
import com.google.android.material.tabs.TabLayout
import core.data.store.helper.CategoryListHelper
import core.data.store.helper.RealmHelper
import lib.core.data.models.Ad
import lib.core.data.models.CartItem
import data.realm.app.model.CategoryStyle
import lib.core.data.models.ConfigModel
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

class HomeFragment : Fragment() {
    companion object {
        val TAG = "HomeFragment"
        private const val CURRENT_WIDGET_ARG = "current_widget"
    }

    var currentTab: TabPagerAdapter.Tab = TabPagerAdapter.Tab.HOME

    /**
     * Created on first access. appActivity must already be set by onCreate, or the lateinit read
     * throws.
     */
    val pagerAdapter: TabPagerAdapter by lazy {
        TabPagerAdapter(childFragmentManager, appActivity)
    }

    /**
     * Each of these holds a live async query, so its listeners must be dropped before the field is
     * replaced or the fragment pauses.
     */
    private var basketResults: RealmResults<ConfigModel>? = null
    private var widgetsSubscription: CategoryStyle? = null
    var cartResults: RealmResults<CartItem>? = null
        private set
    private var adsResults: RealmResults<Ad>? = null
    var tintColor: Int = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appActivity = activity as AppActivity
        tintColor = ThemeHelper.getTintColor(appActivity.themeColor())
        // The tab is restored by position in TabPagerAdapter.Tab.values(), so it only matches if
        // the saved ordinal indexes that same enum order.
        currentTab = if (savedInstanceState == null)
            TabPagerAdapter.Tab.HOME
        else
            TabPagerAdapter.Tab.values()[savedInstanceState.getInt(CURRENT_WIDGET_ARG)]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT_WIDGET_ARG, currentTab.ordinal)
    }

    override fun onResume() {
        super.onResume()

        observeBasket()
        observeWidgets()
        observeAds()
    }

    override fun onPause() {
        // Only the listeners are removed; the results stay assigned until onResume replaces them
        // with fresh queries.
        basketResults?.removeAllChangeListeners()
        widgetsSubscription?.removeAllChangeListeners()
        cartResults?.removeAllChangeListeners()
        adsResults?.removeAllChangeListeners()

        super.onPause()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setBackgroundColor(Color.WHITE)
        tabLayout.setupWithViewPager(view.findViewById(R.id.viewPager))

        view.findViewById<ViewPagerFixed>(R.id.viewPager).apply {
            // Keeps up to five pages on each side of the current one alive, so switching tabs does
            // not rebuild them.
            offscreenPageLimit = 5
            pageMargin = 1
            setPageMarginDrawable(ColorDrawable(ContextCompat.getColor(appActivity, R.color.beauty_dark_gray)))
            adapter = pagerAdapter
            setPagingEnabled(false)
        }

        // The selection is shown by tinting each tab's background image instead of with an
        // indicator line.
        tabLayout.setSelectedTabIndicatorHeight(0)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val drawable = tab.customView?.findViewById<ImageView?>(R.id.background_tab)?.drawable
                drawable?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_ATOP))

                val viewPager = view.findViewById<ViewPagerCustomDuration>(R.id.viewPagerAds)

                // The ad banner is shown only on the first tab and only when its adapter holds at
                // least one ad.
                if (tab.position == 0) {
                    val adapter = viewPager.adapter as? AdsPagerAdapter
                    val count = adapter?.items?.size ?: 0

                    if (count == 0) {
                        viewPager.visibility = View.GONE
                    } else {
                        viewPager.visibility = View.VISIBLE
                    }
                } else {
                    viewPager.visibility = View.GONE
                }

                // Falls back to HOME when the adapter has no tab list yet.
                currentTab = pagerAdapter.tabs?.get(tab.position) ?: TabPagerAdapter.Tab.HOME
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting a tab refreshes it. indexOf returns -1 when there is no AGENDA tab,
                // and -1 never equals a tab position, so nothing is refreshed then.
                if (tab.position == 0) {
                    pagerAdapter.homeTabController?.refresh()
                } else {
                    val idx = pagerAdapter.tabs?.indexOf(TabPagerAdapter.Tab.AGENDA) ?: -1

                    if (tab.position == idx) {
                        pagerAdapter.agendaController?.refresh()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val drawable = tab.customView?.findViewById<ImageView?>(R.id.background_tab)?.drawable
                drawable?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.GRAY, BlendModeCompat.SRC_ATOP))
            }
        })

        // The banner is sized to the full screen height.
        val adsViewPager = view.findViewById<ViewPagerCustomDuration>(R.id.viewPagerAds)
        (adsViewPager.layoutParams as ConstraintLayout.LayoutParams).apply {
            height = ScreenHelper.getScreenHeight(appActivity)
            adsViewPager.layoutParams = this
        }
        adsViewPager.setScrollDurationFactor(3.0)

        view.findViewById<ViewPagerCustomDuration>(R.id.viewPagerAds).apply {
            // updateAdsBanner only pushes ads when this adapter is an AdsPagerAdapter; for any
            // other type the safe cast yields null and the update is skipped.
            adapter = AdHelper.createAdapter(appActivity, this)
        }
    }

    /**
     * Old listeners are removed first, so repeated calls do not stack listeners. The cart listener
     * goes too, because it is registered again whenever this config query reports a change.
     */
    fun observeBasket() {
        basketResults?.removeAllChangeListeners()
        cartResults?.removeAllChangeListeners()
        basketResults = appActivity.realmManager.configDao
                .queryConfigs().findAllAsync()
                .apply {
                    addChangeListener(::onBasketChanged)
                }
    }

    /**
     * Any change at all, including the first delivery of the async results, re-creates the cart
     * query.
     */
    private fun onBasketChanged(basket: RealmResults<ConfigModel>, change: OrderedCollectionChangeSet) {
        observeCartItems()
    }

    fun observeCartItems() {
        cartResults?.removeAllChangeListeners()
        cartResults = appActivity.realmManager
                .cartDao.queryCartItems().findAllAsync()
                .apply {
                    addChangeListener { items, _ ->
                        updateCartBadge(items)
                    }
                }
    }

    private fun observeAds() {
        adsResults?.removeAllChangeListeners()
        adsResults = appActivity.realmManager
                .adDao.queryAds().findAllAsync()
                .apply {
                    addChangeListener { items, _ ->
                        updateAdsBanner(items)
                    }
                }
    }

    fun observeWidgets() {
        widgetsSubscription?.removeAllChangeListeners()
        // findFirstAsync yields a single object whose listener receives an ObjectChangeSet, which
        // onWidgetsChanged filters by field name.
        widgetsSubscription = RealmHelper.prepare(appActivity.realmManager.queryCategoryStyle()).findFirstAsync()
                .apply {
                    addChangeListener(::onWidgetsChanged)
                }
    }


    /**
     * Gives null when there is no tab list or no CART tab. For example, with tabs HOME, AGENDA,
     * CART it gives 2.
     */
    private fun cartTabIndex() = (pagerAdapter.tabs?.indexOf(TabPagerAdapter.Tab.CART) ?: -1)
            .takeIf { it > -1 }

    private fun updateCartBadge(items: RealmResults<CartItem>) {
        val tab = cartTabIndex()
        if (tab == null) {
            return
        }
        view?.findViewById<TabLayout>(R.id.tabs)
                ?.getTabAt(tab)
                ?.customView
                ?.findViewById<TextView?>(R.id.notif_count)?.run {
                    // The badge shows the summed quantities, not the number of rows; items with
                    // quantities 1 and 3 show 4.
                    val count = CategoryListHelper.toItemList(items).sumBy { it.quantity }
                    TextHelper.setCount(this, count)
                }
    }

    private fun onWidgetsChanged(widgets: CategoryStyle, changes: ObjectChangeSet?) {
        // initial sync, or basket or agenda changed.
        if (changes == null
                || changes.isFieldChanged("widgetBasketActive")
                || changes.isFieldChanged("widgetAgendaActive")
        ) {
            // Rebuilding the tabs keeps currentTab selected. Changes to other fields of the style
            // do not rebuild anything.
            pagerAdapter.setupTabs(view?.findViewById<TabLayout>(R.id.tabs), currentTab)

            val tab = cartTabIndex()
            if (tab == null) {
                return
            }
            view?.findViewById<TabLayout>(R.id.tabs)
                    ?.getTabAt(tab)
                    ?.customView
                    ?.findViewById<TextView?>(R.id.notif_count)?.run {
                        // Uses the cart results cached by observeCartItems, and shows 0 if the
                        // cart has not been queried yet.
                        val count = cartResults?.sumBy { it.quantity } ?: 0
                        TextHelper.setCount(this, count)
                    }
        }
    }

    private fun updateAdsBanner(results: RealmResults<Ad>) {
        // Throws if the view is gone when an ads change arrives.
        view!!.apply {
            val adsViewPager = findViewById<ViewPagerCustomDuration>(R.id.viewPagerAds)
            // The banner is hidden when there are no ads or the main pager is not on its first
            // page. The adapter is still given the new ads either way.
            if (results.isEmpty() || findViewById<ViewPagerFixed>(R.id.viewPager).currentItem != 0) {
                adsViewPager.visibility = View.GONE
            } else {
                adsViewPager.visibility = View.VISIBLE
            }
            (adsViewPager.adapter as? AdsPagerAdapter)?.updateAds(results, true)
        }
    }

    /**
     * Set in onCreate. Every Realm query and view setup in this class reads it.
     */
    lateinit var appActivity: AppActivity
}
