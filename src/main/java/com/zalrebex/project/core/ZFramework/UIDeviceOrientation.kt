/*
 * Named device orientations, covering flat, upright and sideways positions.
 */
package com.zalrebex.project.core.ZFramework

enum class UIDeviceOrientation {
    faceUp,
    faceDown,
    portrait,
    portraitUpsideDown,
    landscapeRight,
    landscapeLeft,
}
