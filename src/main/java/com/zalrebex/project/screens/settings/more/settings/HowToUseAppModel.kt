/*
 * Mutable row data read by HowToUseAppAdapter; the defaults make an image entry with imageId -1.
 */
package com.zalrebex.project.screens.settings.more.settings

class HowToUseAppModel(
    var text: String? = "",
    var isBold: Boolean = false,
    var textSize: Float = 16f,
    var imageId: Int = -1,
    var type: HowToUseAppEnum = HowToUseAppEnum.IMAGE_TYPE,

)
