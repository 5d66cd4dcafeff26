/*
 * Chooses and builds the AI backend client. Without a built-in relay URL, saved settings pick
 * between a compatible endpoint and the native OpenAI client. With one, a compatible client is
 * built from a fixed URL, key and model plus derived options.
 */
package com.zentanix.jarvis.ai

import com.zentanix.jarvis.BuildConfig
import com.zentanix.jarvis.data.settings.SettingsRepository
import com.zentanix.jarvis.security.SecureStorage
import kotlinx.coroutines.flow.first

/**
 * Builds the active [AIProvider].
 */
object AIProviderFactory {

    /** True when a relay backend URL is built into this build. */
    val hasBakedBackend: Boolean get() = BuildConfig.RELAY_URL.isNotBlank()

    /**
     * Build the active provider. With a built-in backend, its URL, key and model are
     * used; the saved model applies only when no built-in model is set.
     */
    suspend fun create(settings: SettingsRepository, secure: SecureStorage): AIProvider {
        if (!hasBakedBackend) {
            // Fully user-driven: the user configures everything on the setup screen.
            val userProvider = settings.aiProvider.first()
            val userBaseUrl = settings.aiBaseUrl.first()
            val userModel = settings.aiModel.first().ifBlank { "gpt-4o" }
            // The compatible client needs both the "compatible" provider choice and a non-blank
            // base URL; otherwise the native client is used.
            return if (userProvider.equals("compatible", ignoreCase = true) && userBaseUrl.isNotBlank()) {
                CompatibleApiProvider(userBaseUrl, { secure.apiKey }, userModel)
            } else {
                // Anything else uses the native OpenAI client.
                OpenAIProvider({ secure.apiKey }, userModel)
            }
        }

        val baseUrl = BuildConfig.RELAY_URL
        val key = BuildConfig.RELAY_KEY
        // The built-in model literal is non-blank, so the saved model is not read here.
        val modelName = "openai/gpt-4o-mini".ifBlank { settings.aiModel.first().ifBlank { "gpt-4o" } }
        val acceptsReasoningEffort = modelName.contains("gpt-oss") || modelName.contains("qwen")
        val effort = if (acceptsReasoningEffort) "low" else null
        val fallbackModel = "openai/gpt-oss-20b"
        val fallbacksList = listOf("")
        // Blank entries are dropped, so [""] yields no fallbacks.
        val fallbacks = fallbacksList.filter { it.isNotBlank() }
        // With "openai/gpt-4o-mini", neither model check matches, so effort stays null and
        // retryModels is empty.
        val retryModels = if (modelName.contains("gpt-oss-120b")) {
            listOf(fallbackModel)
        } else {
            emptyList()
        }

        // The key lambda runs at call time and uses the stored API key only when the built-in key
        // is blank.
        return CompatibleApiProvider(
            baseUrl,
            { if (key.isBlank()) secure.apiKey else key },
            modelName,
            effort,
            fallbacks,
            retryModels
        )
    }
}
