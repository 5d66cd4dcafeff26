/*
 * Holds one serializable agent decision; every field has a default, so a payload missing any key
 * still decodes, and an absent status means continue.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.automation.AgentAction
import kotlinx.serialization.Serializable

/**
 * A single agent decision: an optional [action], a [say] reply, and a
 * [status] (continue / complete / failed / ask_user).
 */
@Serializable
data class AgentDecision(
    val thought: String? = null,
    val say: String? = null,
    val status: String = STATUS_CONTINUE,
    val action: AgentAction? = null,
    val question: String? = null,
    val reason: String? = null,
) {
    /**
     * Status is a plain String, so values other than these four constants are also accepted.
     */
    companion object {
        const val STATUS_CONTINUE = "continue"
        const val STATUS_COMPLETE = "complete"
        const val STATUS_FAILED = "failed"
        const val STATUS_ASK_USER = "ask_user"
    }
}
