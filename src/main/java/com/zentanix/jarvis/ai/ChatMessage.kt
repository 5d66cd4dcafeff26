/*
 * Serializable pair of role and content; the companion factories fix the role to "system", "user"
 * or "assistant".
 */
package com.zentanix.jarvis.ai

import kotlinx.serialization.Serializable

/**
 * A single message in a chat request.
 */
@Serializable
data class ChatMessage(val role: String, val content: String) {
    companion object {
        fun system(content: String) = ChatMessage("system", content)
        fun user(content: String) = ChatMessage("user", content)
        fun assistant(content: String) = ChatMessage("assistant", content)
    }
}
