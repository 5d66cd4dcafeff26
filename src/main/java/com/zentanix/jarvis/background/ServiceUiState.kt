/*
 * Immutable service snapshot; the defaults describe a stopped service with no command or status
 * recorded yet.
 */
package com.zentanix.jarvis.background

data class ServiceUiState(
    val running: Boolean = false,
    val phase: ServicePhase = ServicePhase.STOPPED,
    val lastCommand: String? = null,
    val lastStatus: String? = null
)
