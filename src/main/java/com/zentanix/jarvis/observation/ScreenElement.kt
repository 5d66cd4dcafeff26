/*
 * Serializable snapshot of one meaningful on-screen node, as the agent's prompt lists it.
 */
package com.zentanix.jarvis.observation

import kotlinx.serialization.Serializable

@Serializable
data class ScreenElement(
    val index: Int,
    val className: String? = null,
    val text: String? = null,
    val contentDescription: String? = null,
    val viewId: String? = null,
    val bounds: Bounds,
    val clickable: Boolean = false,
    val editable: Boolean = false,
    val scrollable: Boolean = false,
) {
    /** The text, else the content description, else the view id's name, else empty. */
    val label: String
        get() = text ?: contentDescription ?: viewId?.substringAfterLast('/') ?: ""

    /** The class's simple name, for example "Button" for android.widget.Button. */
    val simpleType: String
        get() = className?.substringAfterLast('.') ?: "View"
}
