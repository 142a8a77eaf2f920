/*
 * Gesture phases; the Int is a constructor parameter only, not stored.
 */
package com.zalrebex.project.core.ZFramework

enum class ZGestureRecognizerState(value: Int) {
    possible(0), began(1), changed(2), ended(3), cancelled(4), failed(5)

}
