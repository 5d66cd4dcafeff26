package com.zentanix.jarvis.agent

/**
 * Confirmation prompt hook: return true to approve, false to cancel.
 */
typealias JarvisAgentConfirmationCallback = suspend (ConfirmationRequest) -> Boolean
