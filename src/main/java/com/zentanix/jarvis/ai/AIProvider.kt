/*
 * Common interface every AI backend implements: callers pass messages and get back the reply text.
 */
package com.zentanix.jarvis.ai

/**
 * The single abstraction over any AI backend. [chat] returns the assistant's
 * reply to [messages].
 */
interface AIProvider {
    val name: String
    suspend fun chat(
        messages: List<ChatMessage>,
        temperature: Double = 0.2,
        jsonMode: Boolean = true,
    ): String
}
