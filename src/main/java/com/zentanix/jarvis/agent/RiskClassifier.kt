/*
 * Maps each agent action to a risk level from its type and, for touch gestures, the target's
 * visible text. It then decides per confirmation mode whether the action needs approval first,
 * with classify as the only input to requiresConfirmation.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.automation.ActionType
import com.zentanix.jarvis.automation.AgentAction

/** Pure, dependency-free risk classification. Deterministic - never asks the AI. */
object RiskClassifier {

    /**
     * Matched as lowercase substrings, so "repost" hits "post" and "reorder" hits "order".
     */
    private val HIGH_RISK_WORDS = listOf(
        "send", "pay", "buy", "purchase", "order", "confirm", "delete", "remove",
        "transfer", "post", "publish", "share", "submit", "accept",
        "unfollow", "block", "logout", "log out", "sign out", "deactivate", "uninstall"
    )

    fun classify(action: AgentAction): RiskLevel = when (action.actionType) {
        ActionType.OBSERVE, ActionType.READ_SCREEN, ActionType.SCREENSHOT, ActionType.WAIT, ActionType.SCROLL,
        ActionType.BACK, ActionType.HOME, ActionType.RECENT_APPS,
        ActionType.LAUNCH_APP, ActionType.OPEN_NOTIFICATION, ActionType.INPUT_TEXT,
        ActionType.CLEAR_TEXT, ActionType.FINISH, ActionType.ASK_USER -> RiskLevel.LOW

        ActionType.CLICK, ActionType.LONG_CLICK, ActionType.TAP, ActionType.SWIPE -> {
            // Falls back to contentDescription only when text is null, not when it is empty; e.g.
            // "Send Message" lowercases to "send message", contains "send", and so is HIGH.
            val text = (action.target?.text ?: action.target?.contentDescription ?: "").lowercase()
            if (HIGH_RISK_WORDS.any { text.contains(it) }) RiskLevel.HIGH else RiskLevel.LOW
        }
        // A missing action type is treated as LOW.
        null -> RiskLevel.LOW
    }

    /** True when [action] must be explicitly approved before it is executed. */
    fun requiresConfirmation(action: AgentAction, mode: ConfirmationMode): Boolean {
        val risk = classify(action)
        return when (mode) {
            ConfirmationMode.ALWAYS_SENSITIVE -> risk == RiskLevel.HIGH || risk == RiskLevel.MEDIUM
            ConfirmationMode.HIGH_ONLY -> risk == RiskLevel.HIGH
            // ADVANCED never asks, whatever the risk.
            ConfirmationMode.ADVANCED -> false
        }
    }
}
