/*
 * Stacks a project title above a thin colour strip in a vertical layout. setProject fills both
 * from a project, or from defaults when it is null, and setSelectionMode dims the whole header to
 * half opacity, either at once or over 200 ms.
 */
package com.bratavan.projects.view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.bratavan.core.colors.ColorPalette
import com.bratavan.projects.model.Project

/**
 * Header of a project page: the project's title over its colours. It is dimmed in selection mode.
 */
class ProjectView(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context)
    private val colorsView = ProjectColorsView(context)

    init {
        orientation = VERTICAL
        titleView.gravity = Gravity.CENTER_VERTICAL
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleView.setTextColor(Color.BLACK)
        // Ten dp in pixels, used both as the title's side padding and as the strip's height.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt()
        titleView.setPadding(pad, 0, pad, 0)
        // Zero height with weight 1 lets the title take whatever height the strip leaves.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(colorsView, LayoutParams(LayoutParams.MATCH_PARENT, pad))
    }

    fun setProject(project: Project?) {
        titleView.text = project?.title ?: ""
        colorsView.setColors(project?.colors ?: listOf())
        // With no project, the palette's default colour fills the whole strip.
        colorsView.setEmptyColor(project?.emptyColor ?: ColorPalette.instance.defaultColor())
    }

    fun setSelectionMode(selecting: Boolean, animate: Boolean) {
        val target = if (selecting) 0.5f else 1f
        if (animate) animate().alpha(target).setDuration(200L) else alpha = target
    }
}
