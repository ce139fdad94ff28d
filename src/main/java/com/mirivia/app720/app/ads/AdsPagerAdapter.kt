/*
 * Pages a list of ads as images in a ViewPager and, when asked, rotates them on a timer posted to
 * the pager. updateAds replaces the list, redraws every page and restarts the timer; clearAds
 * empties the list and stops the rotation.
 */
package com.mirivia.app720.app.ads

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.NavigationManager
import lib.core.data.models.Ad

/** The ads banner: one image page per ad; a tapped ad opens through showPubDialog. */
class AdsPagerAdapter(private val activity: AppActivity, private val pager: ViewPager) : PagerAdapter() {
    var items: List<Ad> = emptyList()
        private set

    /** Moves to the next ad every few seconds while [updateAds] asked for it. */
    private val rotation: Runnable = Runnable {
        // Wraps from the last ad to the first, e.g. with 3 ads page 2 moves to 0. With one ad or
        // none, it only posts itself again.
        if (count > 1) pager.setCurrentItem((pager.currentItem + 1) % count, true)
        pager.postDelayed(rotation, ROTATION_MS)
    }

    fun updateAds(ads: List<Ad>, autoScroll: Boolean) {
        // A new list, so later changes to the caller's list do not reach the pager.
        items = ads.toList()
        notifyDataSetChanged()
        // The old timer is removed first, so repeated calls never run two rotations at once.
        pager.removeCallbacks(rotation)
        if (autoScroll) pager.postDelayed(rotation, ROTATION_MS)
    }

    fun clearAds() = updateAds(emptyList(), false)

    override fun getCount() = items.size

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged.
     */
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val ad = items[position]
        return SimpleDraweeView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageURI(ad.imageUrl)
            setOnClickListener { NavigationManager.showPubDialog(activity, ad.id) }
            container.addView(this)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    private companion object {
        const val ROTATION_MS = 5000L
    }
}
