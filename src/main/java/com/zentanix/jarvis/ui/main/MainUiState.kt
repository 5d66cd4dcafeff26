/*
 * Immutable snapshot of main-screen state; status is recomputed on every read by checking the
 * flags in order, so a running service shows Active even when the feature is disabled or
 * permissions are missing.
 */
package com.zentanix.jarvis.ui.main

import com.zentanix.jarvis.background.ServicePhase
import com.zentanix.jarvis.permissions.JarvisPermission

data class MainUiState(
    val enabled: Boolean = false,
    val permissionStatus: Map<JarvisPermission, Boolean> = emptyMap(),
    val requiredGranted: Boolean = false,
    val serviceRunning: Boolean = false,
    val servicePhase: ServicePhase = ServicePhase.STOPPED,
    val lastCommand: String? = null,
    val lastStatus: String? = null
) {
    val status: JarvisStatus
        get() = when {
            serviceRunning -> JarvisStatus.Active
            enabled && requiredGranted -> JarvisStatus.Ready
            // Since the line above failed, enabled here already means required permissions are
            // missing.
            enabled && !requiredGranted -> JarvisStatus.SetupIncomplete
            else -> JarvisStatus.Disabled
        }
}
