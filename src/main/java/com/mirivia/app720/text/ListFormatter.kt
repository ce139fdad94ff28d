package com.mirivia.app720.text

import android.content.Context
import com.mirivia.larocheenardenne.R

/** Joins the values of the list with ", " and puts the localized "and" before the last one. */
fun <E> List<E>.format(context: Context, lowerCase: Boolean, valueOf: (E) -> String): String {
    // Empty list gives an empty string.
    if (isEmpty()) return ""
    // A single value is returned as is, without lowercasing even when lowerCase is set.
    if (size == 1) return valueOf(this[0])

    val andText = context.getString(R.string.and)
    var subtitle = ""
    for (i in indices) {
        if (i > 0) {
            // Only the last separator uses "and": A, B, C gives "A, B and C".
            subtitle += if (i < size - 1) {
                ", "
            } else {
                " $andText "
            }
        }

        subtitle += if (lowerCase) valueOf(this[i]).toLowerCase() else valueOf(this[i])
    }

    return subtitle
}
