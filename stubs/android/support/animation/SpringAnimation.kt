// Stand-in for SpringAnimation of support-dynamic-animation (not served): a damped spring, stepped
// on each frame, that moves a view property to the spring's final position and stops there.
package android.support.animation

import android.view.Choreographer
import android.view.View

class SpringAnimation(private val view: View, private val property: DynamicAnimation.ViewProperty, finalPosition: Float) {

    val spring = SpringForce(finalPosition)

    private var running = false
    private var velocity = 0f
    private var lastFrame = 0L

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val millis = if (lastFrame == 0L) 16 else ((frameTimeNanos - lastFrame) / 1000000).toInt().coerceIn(1, 64)
            lastFrame = frameTimeNanos

            // Unit mass: acceleration = -stiffness * displacement - 2 * dampingRatio * sqrt(stiffness) * velocity,
            // integrated in 1 ms steps.
            val damping = 2f * spring.dampingRatio * Math.sqrt(spring.stiffness.toDouble()).toFloat()
            var value = property.getValue(view)
            repeat(millis) {
                velocity += (-spring.stiffness * (value - spring.finalPosition) - damping * velocity) * 0.001f
                value += velocity * 0.001f
            }

            if (Math.abs(value - spring.finalPosition) < 0.5f && Math.abs(velocity) < 1f) {
                property.setValue(view, spring.finalPosition)
                running = false
                return
            }
            property.setValue(view, value)
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun start() {
        if (running) return
        running = true
        lastFrame = 0L
        Choreographer.getInstance().postFrameCallback(frame)
    }
}
