/*
 * Lists each permission or special access the app checks, pairing the title and rationale text
 * shown to the user with a flag saying whether it is needed. PermissionManager switches over these
 * entries with exhaustive when expressions, so a new entry must gain a branch in both its status
 * check and its settings intent, while requiredGranted reads the flag to decide readiness.
 */
package com.zentanix.jarvis.permissions

/**
 * Every Android permission/special-access Jarvis may need. [required] distinguishes
 * permissions Jarvis needs from optional ones.
 */
enum class JarvisPermission(
    val title: String,
    val rationale: String,
    val required: Boolean,
) {
    Microphone(
        title = "Microphone",
        rationale = "Lets Jarvis hear your voice commands. Audio is only captured while you are giving a command and is never recorded in the background.",
        required = true,
    ),
    Accessibility(
        title = "Accessibility",
        rationale = "The core of Jarvis. It reads the current screen and performs taps, typing and navigation to carry out your commands. Jarvis only acts when you ask it to.",
        required = true,
    ),
    Notifications(
        title = "Notifications",
        rationale = "Lets Jarvis show a live status while it works and lets you stop it at any time.",
        required = true,
    ),
    /**
     * The first entry with required set to false, so from here on a missing grant never makes
     * requiredGranted return false.
     */
    NotificationAccess(
        title = "Notification access",
        rationale = "Optional. Lets Jarvis read notifications so you can ask things like \"read my latest message\". You can leave this off.",
        required = false,
    ),
    Overlay(
        title = "Display over other apps",
        rationale = "Optional. Lets Jarvis show a floating status indicator over other apps while it operates your phone.",
        required = false,
    ),
    BatteryOptimization(
        title = "Battery optimization",
        rationale = "Optional but recommended. Exempting Jarvis helps the voice service keep running reliably instead of being stopped by the system.",
        required = false,
    ),
}
