// Stand-in for AndroidTagView's TagContainerLayout: a row of TextView tag labels (no wrapping).
package co.lujun.androidtagview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class TagContainerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var borderColor = Color.parseColor("#88F44336")
    private var backgroundColor = Color.parseColor("#33F44336")
    private var textColor = Color.parseColor("#FF666666")

    // The colours apply to tags added afterwards.
    fun setTagBorderColor(color: Int) { borderColor = color }
    fun setTagBackgroundColor(color: Int) { backgroundColor = color }
    fun setTagTextColor(color: Int) { textColor = color }

    fun addTag(text: String) {
        // Each tag is a plain TextView with a GradientDrawable background, while the library draws
        // its own tag views.
        addView(TextView(context).apply {
            this.text = text
            setTextColor(textColor)
            background = GradientDrawable().apply { setColor(backgroundColor); setStroke(2, borderColor) }
        })
    }

    fun removeAllTags() = removeAllViews()
}
