/*
 * Screen sizes in pixels from the display metrics; a screen 1080 px wide gives a banner 360 px
 * high.
 */
package com.mirivia.app720.common.helper

import android.app.Activity

object ScreenHelper {
    /** Height of a category's wall ads banner: a third of the screen width. */
    fun getAdHeight(activity: Activity): Int = activity.resources.displayMetrics.widthPixels / 3

    fun getScreenHeight(activity: Activity): Int = activity.resources.displayMetrics.heightPixels
}
