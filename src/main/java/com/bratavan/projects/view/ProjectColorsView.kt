/*
 * Draws a horizontal strip of equal-width colour blocks. setColors and setEmptyColor store their
 * value and invalidate, and onDraw repaints from that stored state; an empty list is drawn as one
 * full-width block of the empty colour.
 */
package com.bratavan.projects.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of equal colour swatches; with no colours the whole row shows the empty colour.
 */
class ProjectColorsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint()
    private var colors: List<Int> = listOf()
    private var emptyColor = 0

    fun setColors(colors: List<Int>) {
        this.colors = colors
        invalidate()
    }

    fun setEmptyColor(color: Int) {
        emptyColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val shown = colors.ifEmpty { listOf(emptyColor) }
        // Float division lets the blocks tile with no rounding gaps: a width of 300 with 3 colours
        // gives blocks of 100 each.
        val w = width.toFloat() / shown.size
        shown.forEachIndexed { i, color ->
            paint.color = color
            canvas.drawRect(i * w, 0f, (i + 1) * w, height.toFloat(), paint)
        }
    }
}
