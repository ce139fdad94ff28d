/*
 * Chooses the tab-bar tint. White (luminance 1.0) and yellow (about 0.93) are above 0.8 and give
 * dark grey, while red (about 0.21) keeps its colour.
 */
package com.mirivia.app720.common.util

import android.graphics.Color
import androidx.core.graphics.ColorUtils

object ThemeHelper {
    /** The colour of selected icons on the white tab bar: the theme colour, or dark grey when it is too light to see. */
    fun getTintColor(color: Int): Int = if (ColorUtils.calculateLuminance(color) > 0.8) Color.DKGRAY else color
}
