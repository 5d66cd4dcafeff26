/*
 * Each check becomes one Boolean, which requireAny turns into Valid or an Invalid with that type's
 * message. The when is an expression over every ActionType constant, so a new constant without a
 * branch fails to compile.
 */
package com.zentanix.jarvis.automation

/**
 * Checks that an agent action is of a known type and carries the fields
 * that type needs.
 */
object ActionValidator {

    /**
     * Matching against this set is exact, so "Up" is rejected.
     */
    private val VALID_SCROLL_DIRECTIONS = setOf("forward", "backward", "up", "down")

    fun validate(action: AgentAction): ValidationResult {
        // A null actionType stops here, before any field check, and the message quotes the raw
        // type string.
        val type = action.actionType
            ?: return ValidationResult.Invalid("Unknown action type: '${action.type}'")

        return when (type) {
            ActionType.LAUNCH_APP ->
                requireAny(action.appName != null || action.packageName != null,
                    "launch_app needs app_name or package")

            // Both click kinds share one check, and the message uses the wire name, for example
            // "long_click needs a target".
            ActionType.CLICK, ActionType.LONG_CLICK ->
                requireAny(hasTarget(action), "${type.wire} needs a target")

            // Only null fails, so an empty string is accepted.
            ActionType.INPUT_TEXT ->
                requireAny(action.text != null, "input_text needs text")

            // A missing direction passes; only a present value outside the set fails.
            ActionType.SCROLL ->
                requireAny(action.direction in VALID_SCROLL_DIRECTIONS || action.direction == null,
                    "scroll direction must be one of $VALID_SCROLL_DIRECTIONS")

            // Only the coordinates are required, and the direction is not checked, unlike scroll.
            ActionType.SWIPE ->
                requireAny(action.x != null && action.y != null,
                    "swipe needs x and y (and optionally direction)")

            ActionType.TAP ->
                requireAny(action.x != null && action.y != null, "tap needs x and y")

            // Blank counts as missing, so a question of only spaces fails.
            ActionType.ASK_USER ->
                requireAny(!action.question.isNullOrBlank(), "ask_user needs a question")

            // These actions need no further fields.
            ActionType.CLEAR_TEXT, ActionType.BACK, ActionType.HOME,
            ActionType.RECENT_APPS, ActionType.OPEN_NOTIFICATION, ActionType.WAIT,
            ActionType.OBSERVE, ActionType.READ_SCREEN, ActionType.SCREENSHOT,
            ActionType.FINISH -> ValidationResult.Valid
        }
    }

    /**
     * Any non-null index counts, even a negative one, while string locators must be non-blank.
     */
    private fun hasTarget(action: AgentAction): Boolean {
        val t = action.target ?: return false
        return t.index != null ||
            !t.text.isNullOrBlank() ||
            !t.contentDescription.isNullOrBlank() ||
            !t.viewId.isNullOrBlank()
    }

    private fun requireAny(condition: Boolean, reason: String): ValidationResult =
        if (condition) ValidationResult.Valid else ValidationResult.Invalid(reason)
}
