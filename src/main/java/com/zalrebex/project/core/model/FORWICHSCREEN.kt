/*
 * Enumerates the two values held by the forWichScreen field of ModelForContactInfoFragment.
 */
package com.zalrebex.project.core.model

enum class FORWICHSCREEN {
    BUBLE_CLICK,
    ADD_CONTACt
}
