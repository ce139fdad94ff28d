/*
 * Thin entry points for ads: one builds the ads pager adapter for a pager, and the other opens an
 * ad by id through NavigationManager's dialog.
 */
package com.mirivia.app720.common.helper

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import com.mirivia.app720.app.ads.AdsPagerAdapter
import com.mirivia.app720.common.util.ViewPagerCustomDuration

object AdHelper {
    fun createAdapter(activity: AppActivity, pager: ViewPagerCustomDuration) = AdsPagerAdapter(activity, pager)

    fun showAd(activity: AppActivity, adId: Long) = NavigationManager.showPubDialog(activity, adId)
}
