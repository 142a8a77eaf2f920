/*
 * Plain data holder for one language entry: names, active flag and code.
 */
package com.zalrebex.project.items

class MultiLanguageListItem {
    var languageName = ""
    var languageDefaultName = ""
    var isActiveLanguage = false
    var languageCod = ""
}
