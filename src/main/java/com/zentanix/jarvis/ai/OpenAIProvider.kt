package com.zentanix.jarvis.ai

/** Provider for OpenAI's Chat Completions endpoint. All traffic goes out over HTTPS. */
class OpenAIProvider(
    apiKeyProvider: () -> String?,
    model: String,
) : OpenAICompatibleProvider(
    name = "OpenAI",
    baseUrl = "https://api.openai.com/v1",
    apiKeyProvider = apiKeyProvider,
    model = model,
)
