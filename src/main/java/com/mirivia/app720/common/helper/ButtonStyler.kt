/*
 * Builds button backgrounds in code: roundedCorners produces the radius array that styleButton
 * gives to a new GradientDrawable.
 */
package com.mirivia.app720.common.helper

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

object ButtonStyler {
    /** Gives [view] a rounded background in [color]: filled (white text) or outlined with a [stroke] px border. */
    fun styleButton(view: View, color: Int, filled: Boolean, corners: FloatArray, stroke: Int) {
        view.background = GradientDrawable().apply {
            cornerRadii = corners
            setColor(if (filled) color else Color.TRANSPARENT)
            if (!filled) setStroke(stroke, color)
        }
        (view as? TextView)?.setTextColor(if (filled) Color.WHITE else color)
    }

    /** Corner radii (top-left, top-right, bottom-right, bottom-left) with [radius] px on the chosen sides. */
    fun roundedCorners(top: Boolean, bottom: Boolean, radius: Int): FloatArray {
        val t = if (top) radius.toFloat() else 0f
        val b = if (bottom) radius.toFloat() else 0f
        // GradientDrawable takes an x and a y radius per corner, so each flag fills four values:
        // top=true, bottom=false and radius 12 give 12,12,12,12,0,0,0,0.
        return floatArrayOf(t, t, t, t, b, b, b, b)
    }
}
