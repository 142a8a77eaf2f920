/*
 * Describes a button image by imageID, plus either a tint color or a dark-variant image ID
 * depending on the constructor used; the field that constructor does not set stays null.
 */
package com.zalrebex.project.core.color.models

import com.zalrebex.project.core.ZFramework.UIColor

class ZButtonImageModel {

    var imageID: String = ""
    var tintColor: UIColor? = null
    var darkImageID: String? = null

    constructor(imageID: String, tintColor: UIColor) {
        this.imageID = imageID
        this.tintColor = tintColor
    }

    constructor(imageID: String, darkImageID: String) {
        this.imageID = imageID
        this.darkImageID = darkImageID
    }

    constructor(imageID: String) {
        this.imageID = imageID
    }

}
