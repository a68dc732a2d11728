/*
 * Shows either a title text or a logo image in the same vertically centred spot. setTitle(null)
 * hides the text and shows the logo; any other value, even an empty one, does the reverse. init
 * calls setTitle(null), so the logo shows first.
 */
package com.bratavan.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * The toolbar's title: its text, or the logo (ID_LOGO) while there is no title.
 */
class ToolbarTitleView(context: Context) : FrameLayout(context) {

    private val titleView = TextView(context)
    private val logoView = ImageView(context).also { it.id = ID_LOGO }

    init {
        titleView.textSize = 18f
        addView(titleView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        addView(logoView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        setTitle(null)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = if (title == null) View.GONE else View.VISIBLE
        logoView.visibility = if (title == null) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Generated once per process, so the logo of every instance has the same id.
         */
        val ID_LOGO = View.generateViewId()
    }
}
