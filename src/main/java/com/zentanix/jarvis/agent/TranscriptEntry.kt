package com.zentanix.jarvis.agent

import com.zentanix.jarvis.automation.ActionResult
import com.zentanix.jarvis.automation.AgentAction

/** One step the agent took, with its result. */
data class TranscriptEntry(val action: AgentAction, val result: ActionResult)
