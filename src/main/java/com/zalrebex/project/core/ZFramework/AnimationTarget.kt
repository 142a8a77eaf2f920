/*
 * Enumerates four animation targets as plain constants that carry no data.
 */
package com.zalrebex.project.core.ZFramework

enum class AnimationTarget {
    none,
    frame,
    alpha,
    backgroundColor
}
