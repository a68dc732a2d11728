// Stand-in for DynamicAnimation of support-dynamic-animation (not served): the view properties a
// SpringAnimation moves.
package android.support.animation

import android.view.View

/**
 * Only two view properties, and no start or cancel, unlike the library's DynamicAnimation.
 */
abstract class DynamicAnimation {

    abstract class ViewProperty {
        abstract fun getValue(view: View): Float
        abstract fun setValue(view: View, value: Float)
    }

    companion object {
        @JvmField
        val TRANSLATION_X: ViewProperty = object : ViewProperty() {
            override fun getValue(view: View) = view.translationX
            override fun setValue(view: View, value: Float) { view.translationX = value }
        }

        @JvmField
        val SCROLL_Y: ViewProperty = object : ViewProperty() {
            override fun getValue(view: View) = view.scrollY.toFloat()
            override fun setValue(view: View, value: Float) { view.scrollY = value.toInt() }
        }
    }
}
