/*
 * Plain data for one settings row, matching configureItem's arguments.
 */
package com.zalrebex.project.screens.settings.more.settings

class ScreenTabItemModel(var text: String, var textDesc: String, var resId: Int, var descVisiblity: Int, var lineVisiblity: Int) {
    var changeColor: Boolean = false
}
