/*
 * Records each injected command in the shared UI state, then restarts the service's task job so
 * only the newest command keeps running.
 */
package com.zentanix.jarvis.background

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects debug-injected commands on the service scope and runs each one, cancelling
 * any task still in progress.
 */
internal class StartCommandCollector(
    private val service: JarvisForegroundService,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.d("Jarvis", "DEBUG cmd: \"$value\"")
        JarvisServiceState.update { it.copy(lastCommand = value) }
        // Cancelling first stops the previous command from running alongside the new one.
        service.taskJob?.cancel()
        service.taskJob = service.lifecycleScope.launch(Dispatchers.Default) {
            service.runCommandWithOverlay(value)
        }
    }
}
