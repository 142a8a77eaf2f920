/*
 * Three avatar sizes, each mapped to pixels and file names by AvatarManager.
 */
package com.zalrebex.project.core.managers

enum class AvatarSizeType {
    SMALL, MIDDLE, BIG
}
