/*
 * Confirmation policy levels, each keyed by a stable integer so that a stored number maps back to
 * a mode.
 */
package com.zentanix.jarvis.agent

/**
 * Confirmation policy mode. Unknown values fall back to ALWAYS_SENSITIVE.
 */
enum class ConfirmationMode(val value: Int) {
    ALWAYS_SENSITIVE(0),
    HIGH_ONLY(1),
    ADVANCED(2),
    ;

    companion object {
        /**
         * Matches on the value field rather than the ordinal, so reordering entries keeps stored
         * numbers valid; 1 gives HIGH_ONLY.
         */
        fun fromValue(v: Int): ConfirmationMode =
            values().firstOrNull { it.value == v } ?: ALWAYS_SENSITIVE
    }
}
