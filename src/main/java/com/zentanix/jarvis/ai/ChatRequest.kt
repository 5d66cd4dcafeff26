/*
 * Serializable body of one chat completions request; null response format and reasoning effort
 * are left out of the JSON by the provider's explicitNulls setting.
 */
package com.zentanix.jarvis.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val temperature: Double,
    @SerialName("response_format") val responseFormat: ResponseFormat? = null,
    @SerialName("reasoning_effort") val reasoningEffort: String? = null,
)
