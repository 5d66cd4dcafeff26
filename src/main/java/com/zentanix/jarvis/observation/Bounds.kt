/*
 * Serializable integer rectangle with derived center and size.
 */
package com.zentanix.jarvis.observation

import kotlinx.serialization.Serializable

@Serializable
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Integer division truncates: left 0 and right 5 give centerX 2.
     */
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
