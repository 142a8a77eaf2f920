/*
 * Mutable holder that pairs a country name with its ISO code, both empty by default.
 */
package com.zalrebex.project.items

class CountryNameItem {
    var country: String = ""
    var ISO_code = ""
}
