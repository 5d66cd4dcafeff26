/*
 * Deserialized chat reply; missing choices default to an empty list.
 */
package com.zentanix.jarvis.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(
    val choices: List<Choice> = emptyList(),
) {
    /**
     * Null when there are no choices or the first one lacks a message.
     */
    val content: String? get() = choices.firstOrNull()?.message?.content

    @Serializable
    data class Choice(
        val message: ChatMessage? = null,
        @SerialName("finish_reason") val finishReason: String? = null,
    )
}
