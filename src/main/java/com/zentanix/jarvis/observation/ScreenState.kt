package com.zentanix.jarvis.observation

import kotlinx.serialization.Serializable

/**
 * A structured representation of "what is on screen right now": the package,
 * the optional activity name and the captured [ScreenElement]s.
 */
@Serializable
data class ScreenState(
    val packageName: String,
    val activity: String? = null,
    val elements: List<ScreenElement>,
    val capturedAt: Long = System.currentTimeMillis(),
    /** True if the tree was truncated. */
    val truncated: Boolean = false,
)
