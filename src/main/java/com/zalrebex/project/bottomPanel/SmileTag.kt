/*
 * The states the smile button can show, each mapped to a drawable.
 */
package com.zalrebex.project.bottomPanel

enum class SmileTag {
    NONE, SMILE, KEYBOARD, CLEAR
}
