/*
 * Immutable marker position with an icon id that defaults to -1 and a draggable flag.
 */
package com.zalrebex.project.huawei.map

class ZMarkerOptions(
    val latitude: Double,
    val longitude: Double,
    val drawableId: Int = -1,
    val draggable: Boolean = false
)
