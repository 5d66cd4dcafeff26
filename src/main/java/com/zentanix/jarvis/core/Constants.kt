/*
 * Shared keys for the app: the foreground notification id, the secure preferences file name, the
 * notification channel ids, and fully qualified service class names built from the application id.
 */
package com.zentanix.jarvis.core

object Constants {

    /** Foreground-service notification id. */
    const val FOREGROUND_NOTIFICATION_ID = 1001

    /** Secure preferences file. */
    const val SECURE_PREFS_FILE = "jarvis_secure_prefs"

    /** Notification channels. */
    const val CHANNEL_AGENT_STATUS = "jarvis_agent_status"

    /**
     * Second channel id, kept separate from the agent status channel.
     */
    const val CHANNEL_SETUP = "jarvis_setup"

    /** This package's id. */
    const val APPLICATION_ID: String = "com.zentanix.jarvis"

    /** Accessibility service component name. */
    const val ACCESSIBILITY_SERVICE_CLASS: String =
        "$APPLICATION_ID.accessibility.JarvisAccessibilityService"

    /** Notification listener service component name. */
    const val NOTIFICATION_LISTENER_SERVICE_CLASS: String =
        "$APPLICATION_ID.notifications.JarvisNotificationService"
}
