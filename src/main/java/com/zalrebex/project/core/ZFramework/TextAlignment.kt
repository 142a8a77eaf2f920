/*
 * Horizontal text alignment choices: left, center and right.
 */
package com.zalrebex.project.core.ZFramework

enum class TextAlignment {
    left,center,right
}
