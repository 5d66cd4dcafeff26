package com.zentanix.jarvis.automation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single agentic action.
 *
 * The raw [type] is kept as a String (so unknown actions are
 * representable) and mapped to [ActionType] via [actionType].
 */
@Serializable
data class AgentAction(
    val type: String,
    val target: ActionTarget? = null,
    val text: String? = null,
    @SerialName("app_name") val appName: String? = null,
    @SerialName("package") val packageName: String? = null,
    val direction: String? = null,
    val x: Int? = null,
    val y: Int? = null,
    val ms: Long? = null,
    val reason: String? = null,
    val question: String? = null,
) {
    /** The typed action resolved from the wire [type]. */
    val actionType: ActionType?
        get() = ActionType.fromWire(type)
}
