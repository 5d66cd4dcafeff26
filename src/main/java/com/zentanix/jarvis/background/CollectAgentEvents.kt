/*
 * Pipes agent events into the service, tagging each with its command.
 */
package com.zentanix.jarvis.background

import com.zentanix.jarvis.agent.JarvisAgent

/**
 * Forwards every event of [agent] to [JarvisForegroundService.onAgentEvent]. The event
 * flow is a shared flow, so this only ends when its coroutine is cancelled.
 */
internal suspend fun JarvisForegroundService.collectAgentEvents(
    agent: JarvisAgent,
    command: String,
) {
    // Events are handled in order, so a slow handler delays later ones.
    agent.events.collect { onAgentEvent(it, command) }
}
