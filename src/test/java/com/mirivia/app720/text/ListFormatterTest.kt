/*
 * Checks the format extension on string lists. An empty list gives "" and a single item comes back
 * unchanged. Several items are joined with commas and the localised "and" before the last one. The
 * boolean true lowercases the items when there are several: "One" alone stays "One", while A, B, C
 * become "a, b and c".
 */
package com.mirivia.app720.text

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListFormatterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun joinsWithCommasAndTheLocalisedAnd() {
        val and = context.getString(com.mirivia.larocheenardenne.R.string.and)
        assertEquals("", emptyList<String>().format(context, true) { it })
        assertEquals("One", listOf("One").format(context, true) { it })
        assertEquals("A, B $and C", listOf("A", "B", "C").format(context, false) { it })
        assertEquals("a, b $and c", listOf("A", "B", "C").format(context, true) { it })
    }
}
