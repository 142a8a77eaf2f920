/*
 * Row kinds for the guide list; their ordinals are the RecyclerView view types.
 */
package com.zalrebex.project.screens.settings.more.settings

enum class HowToUseAppEnum {
    IMAGE_TYPE,
    TEXT_TYPE
}
