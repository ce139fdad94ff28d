/*
 * Sends the toolbar title to the child view with id title, never to the built-in title. If there
 * is no such child, setting the title does nothing and reading it gives null.
 */
package com.mirivia.app720.app

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.mirivia.larocheenardenne.R

/** The app's toolbar: its title is shown in the title view it holds (R.id.title). */
class TitleToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {
    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.title)?.text = title
    }

    override fun getTitle(): CharSequence? = findViewById<TextView>(R.id.title)?.text
}
