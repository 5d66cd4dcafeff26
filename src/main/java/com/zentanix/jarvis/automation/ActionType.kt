/*
 * Maps each agent action kind to its string in serialized actions, and turns an incoming string
 * back into a constant.
 */
package com.zentanix.jarvis.automation

/** Action types an agent can request, each with the name it has on the wire. */
enum class ActionType(val wire: String) {
    LAUNCH_APP("launch_app"),
    CLICK("click"),
    LONG_CLICK("long_click"),
    INPUT_TEXT("input_text"),
    CLEAR_TEXT("clear_text"),
    SCROLL("scroll"),
    SWIPE("swipe"),
    TAP("tap"),
    BACK("back"),
    HOME("home"),
    RECENT_APPS("recent_apps"),
    OPEN_NOTIFICATION("open_notification"),
    WAIT("wait"),
    OBSERVE("observe"),
    READ_SCREEN("read_screen"),
    SCREENSHOT("screenshot"),
    FINISH("finish"),
    ASK_USER("ask_user");

    companion object {
        /**
         * Exact, case-sensitive match by linear scan; an unknown string gives null rather than
         * throwing.
         */
        fun fromWire(value: String): ActionType? = entries.firstOrNull { it.wire == value }
    }
}
