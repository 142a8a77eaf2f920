/*
 * Holds the four display strings for one premium plan row, each starting empty.
 */
package com.zalrebex.project.screens.settings.premium

class MyPremiumAdapterDataSource {
    var title = ""
    var description = ""
    var priceText = ""
    var priceTime = ""
}
