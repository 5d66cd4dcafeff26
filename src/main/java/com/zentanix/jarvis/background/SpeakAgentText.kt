/*
 * Forwards agent text unchanged to the service's fast speech path.
 */
package com.zentanix.jarvis.background

/** Speaks text produced by the agent through [JarvisForegroundService.sayFast]. */
internal suspend fun JarvisForegroundService.speakAgentText(text: String) {
    sayFast(text)
}
