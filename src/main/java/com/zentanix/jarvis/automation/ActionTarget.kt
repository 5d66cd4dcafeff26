/*
 * Serializable locator for the UI element an action targets, by index, text, content description
 * or view id.
 */
package com.zentanix.jarvis.automation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActionTarget(
    val index: Int? = null,
    val text: String? = null,
    @SerialName("content_description") val contentDescription: String? = null,
    @SerialName("view_id") val viewId: String? = null,
) {
    /**
     * The first non-null field wins, checked in the order written; index 3 alone gives "#3", and
     * nothing set gives "?".
     */
    val describe: String
        get() = text
            ?: contentDescription
            ?: viewId
            ?: index?.let { "#$it" }
            ?: "?"
}
