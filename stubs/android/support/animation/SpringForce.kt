// Stand-in for SpringForce of support-dynamic-animation (not served): a spring's rest position,
// damping ratio and stiffness (defaults as the library's: medium bouncy, medium stiffness).
package android.support.animation

class SpringForce(var finalPosition: Float) {
    var dampingRatio = 0.5f
    var stiffness = 1500f
}
