/*
 * Keeps one process-wide state flow that the service rewrites through update and reset while
 * readers observe it.
 */
package com.zentanix.jarvis.background

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the service's UI state. The service writes it; the UI reads
 * [state].
 */
object JarvisServiceState {
    private val _state = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = _state.asStateFlow()

    /**
     * Applies transform to the current value and publishes the result; an equal result emits
     * nothing new.
     */
    fun update(transform: (ServiceUiState) -> ServiceUiState) {
        _state.value = transform(_state.value)
    }

    fun reset() { _state.value = ServiceUiState() }
}
