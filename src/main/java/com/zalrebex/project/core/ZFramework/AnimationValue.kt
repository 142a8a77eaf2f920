/*
 * Holds one animation's settings as plain mutable fields: untyped start value, end value and
 * target view, plus timing, spring parameters and an optional visibility.
 */
package com.zalrebex.project.core.ZFramework

class AnimationValue {
    var value: Any? = null
    var fromValue: Any? = null
    var duration: Long = 0
    var delay: Long = 0
    var viewForAnimation: Any? = null
    var animationTarget = AnimationTarget.none
    var visibility: Int? = null // GONE , INVISIBLE or VISIBLE
    var springWithDamping: Float = 0f
    var initialSpringVelocity: Float = 0f

}
