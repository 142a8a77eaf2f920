/*
 * Web page kinds; GetUrlWorker matches them by ordinal.
 */
package com.zalrebex.project.screens.settings

enum class UrlType {
    PAY,
    PROTECT,
    MOBILE
}
