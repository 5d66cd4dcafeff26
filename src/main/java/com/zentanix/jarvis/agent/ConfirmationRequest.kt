package com.zentanix.jarvis.agent

import com.zentanix.jarvis.automation.AgentAction

/** Payload describing an action that awaits confirmation. */
data class ConfirmationRequest(
    val action: AgentAction,
    val summary: String,
)
