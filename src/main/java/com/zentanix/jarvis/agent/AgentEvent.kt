/*
 * Defines the closed set of agent progress events, each a data class wrapping one value; being
 * sealed, a when over them can be exhaustive without an else branch.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.automation.ActionResult
import com.zentanix.jarvis.automation.AgentAction

/** Events describing the agent's progress. */
sealed interface AgentEvent {
    data class StateChanged(val state: AgentState) : AgentEvent
    data class Thought(val text: String) : AgentEvent
    data class Speaking(val text: String) : AgentEvent
    data class Question(val text: String) : AgentEvent
    data class ActionStarted(val action: AgentAction) : AgentEvent
    data class ActionFinished(val result: ActionResult) : AgentEvent
    /**
     * Carries only a text summary, not the action itself.
     */
    data class ConfirmationRequested(val summary: String) : AgentEvent
    data class Finished(val outcome: AgentOutcome) : AgentEvent
}
