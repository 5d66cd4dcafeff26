/*
 * Defines fixed error codes as compile-time string constants, each value equal to its own name, so
 * a code can be compared or carried as plain text.
 */
package com.zentanix.jarvis.automation

/**
 * Stable error codes, kept as plain strings rather than an enum.
 */
object ErrorCodes {
    const val ACCESSIBILITY_REQUIRED = "ACCESSIBILITY_REQUIRED"

    const val TARGET_NOT_FOUND = "TARGET_NOT_FOUND"

    const val NOT_SUPPORTED = "NOT_SUPPORTED"

    const val USER_CANCELLED = "USER_CANCELLED"

    const val ACTION_TIMEOUT = "ACTION_TIMEOUT"

    const val APP_NOT_INSTALLED = "APP_NOT_INSTALLED"

    const val CONFIRMATION_REQUIRED = "CONFIRMATION_REQUIRED"

    const val INVALID_ACTION = "INVALID_ACTION"
}
