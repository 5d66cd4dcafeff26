/*
 * Serializable record of one action's outcome, timestamped at construction, with factories for
 * success and failure.
 */
package com.zentanix.jarvis.automation

import kotlinx.serialization.Serializable

/**
 * Structured result for every tool/action execution.
 */
@Serializable
data class ActionResult(
    val success: Boolean,
    val action: String,
    val target: String? = null,
    val error: String? = null,
    val recoverable: Boolean = true,
    val detail: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Success result: error stays null and recoverable keeps its default true.
         */
        fun ok(action: String, target: String? = null, detail: String? = null) =
            ActionResult(success = true, action = action, target = target, detail = detail)

        /**
         * Failure result with detail always null; recoverable is true unless the caller passes
         * false.
         */
        fun fail(action: String, error: String, recoverable: Boolean = true, target: String? = null) =
            ActionResult(success = false, action = action, target = target, error = error, recoverable = recoverable)
    }
}
