/*
 * Delegates a command to the service's overlay runner, adding no steps.
 */
package com.zentanix.jarvis.background

/** Runs [command] through [JarvisForegroundService.runCommandWithOverlay]. */
internal suspend fun JarvisForegroundService.runCommandOverlay(command: String) {
    runCommandWithOverlay(command)
}
