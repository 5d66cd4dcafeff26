/*
 * Provides a shared flow for injecting test commands.
 */
package com.zentanix.jarvis.background

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Test bus that injects a command straight into the running service, without going
 * through speech recognition.
 */
object DebugBus {
    /**
     * With replay = 1, each new collector first receives the latest command.
     */
    val commands = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 8)
}
