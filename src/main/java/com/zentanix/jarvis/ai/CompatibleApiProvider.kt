/*
 * Subclasses OpenAICompatibleProvider, supplying the fixed first argument "Compatible" and
 * forwarding every constructor argument unchanged, in the same order.
 */
package com.zentanix.jarvis.ai

class CompatibleApiProvider(
    baseUrl: String,
    apiKeyProvider: () -> String?,
    model: String,
    reasoningEffort: String? = null,
    extraKeys: List<String> = emptyList(),
    fallbackModels: List<String> = emptyList(),
) : OpenAICompatibleProvider(
    "Compatible",
    baseUrl,
    apiKeyProvider,
    model,
    reasoningEffort,
    extraKeys,
    fallbackModels,
)
