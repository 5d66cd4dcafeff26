/*
 * Closed set of ways a run ends: finished with an optional message, failed with a code, paused on
 * a question, or cancelled.
 */
package com.zentanix.jarvis.agent

/**
 * Terminal result of a run.
 */
sealed interface AgentOutcome {
    data class Completed(val message: String?) : AgentOutcome
    data class Failed(val code: String, val message: String) : AgentOutcome
    data class NeedsClarification(val question: String) : AgentOutcome
    data object Cancelled : AgentOutcome
}
