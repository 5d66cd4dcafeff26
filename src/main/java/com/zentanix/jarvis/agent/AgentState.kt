/*
 * Phases the agent loop moves through, ending in DONE, FAILED or CANCELLED.
 */
package com.zentanix.jarvis.agent

/** State of the agent loop. */
enum class AgentState {
    IDLE,
    LISTENING,
    THINKING,
    SPEAKING,
    ACTING,
    CONFIRMING,
    DONE,
    FAILED,
    CANCELLED,
}
