/*
 * Validation yields either the single Valid object or Invalid with a reason.
 */
package com.zentanix.jarvis.automation

/** Outcome of validating an action. */
sealed interface ValidationResult {
    data object Valid : ValidationResult
    data class Invalid(val reason: String) : ValidationResult
}
