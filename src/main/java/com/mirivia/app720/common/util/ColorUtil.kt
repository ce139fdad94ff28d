/*
 * Parses colour strings with Color.parseColor, which throws IllegalArgumentException on a value it
 * does not know.
 */
package com.mirivia.app720.common.util

import android.graphics.Color

object ColorUtil {
    /** The colours of the tag colour numbers 1..5, at indices 0..4. */
    fun resolveColors(colors: Array<String>): List<Int> = colors.map { Color.parseColor(it) }
}
