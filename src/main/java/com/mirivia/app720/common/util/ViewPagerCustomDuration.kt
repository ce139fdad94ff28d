/*
 * ViewPager that uses reflection to replace its private mScroller with a Scroller that multiplies
 * every requested scroll duration by a settable factor.
 */
package com.mirivia.app720.common.util

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/** A ViewPager whose programmatic page changes scroll [setScrollDurationFactor] times slower. */
class ViewPagerCustomDuration @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private val scroller = object : Scroller(context, DecelerateInterpolator()) {
        var factor = 1.0
        // Factor 1.0 keeps the pager's own duration; factor 5 turns a 200 ms scroll into 1000 ms,
        // truncated to whole milliseconds.
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) =
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
    }

    init {
        // Relies on the private field name in ViewPager; the lookup throws NoSuchFieldException if
        // the field is not there.
        ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.set(this, scroller)
    }

    fun setScrollDurationFactor(factor: Double) {
        scroller.factor = factor
    }
}
