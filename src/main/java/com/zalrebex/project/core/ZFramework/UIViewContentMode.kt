/*
 * Content-mode enum with a single value, center.
 */
package com.zalrebex.project.core.ZFramework

enum class UIViewContentMode {
    center
}
