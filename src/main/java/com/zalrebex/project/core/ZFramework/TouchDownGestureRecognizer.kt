/*
 * Adds nothing to ZGestureRecognizer; it only forwards the event block to that constructor.
 */
package com.zalrebex.project.core.ZFramework

class TouchDownGestureRecognizer(eventBlock: (gestureRecognizer: ZGestureRecognizer) -> Unit) :
    ZGestureRecognizer(eventBlock) {
}
