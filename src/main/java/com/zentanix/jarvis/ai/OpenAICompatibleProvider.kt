/*
 * Sends chat requests to an OpenAI-style chat completions endpoint, rotating API keys and falling
 * back across models when the service is busy or out of quota. chat builds one JSON body per
 * model, then loops over attempts, cycling keys and backing off after each full pass through the
 * key list. A successful reply returns at once. Auth errors, other error statuses, unparsable
 * replies and network failures throw AiException immediately. 429 and 5xx responses retry, and
 * daily-quota messages skip to the next model; only when every model is spent does it throw a busy
 * error.
 */
package com.zentanix.jarvis.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Generic provider for any OpenAI Chat-Completions-compatible endpoint.
 * Switching providers is just a matter of pointing [baseUrl] at a different host
 * and using its key/model.
 */
open class OpenAICompatibleProvider(
    override val name: String,
    private val baseUrl: String,
    private val apiKeyProvider: () -> String?,
    private val model: String,
    /** Optional `reasoning_effort`, sent only for models that accept it (gpt-oss and qwen models). */
    private val reasoningEffort: String? = null,
    /** Extra pool keys; requests rotate across the primary key + these. */
    private val extraKeys: List<String> = emptyList(),
    /** Models tried in order if [model] is rate-limited/unavailable. */
    private val fallbackModels: List<String> = emptyList(),
    private val client: OkHttpClient = defaultClient,
) : AIProvider {

    /**
     * Unknown response fields are ignored, and with explicitNulls off, null fields such as an
     * absent reasoning effort or response format are left out of the request body.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    private fun endpoint(): String =
        baseUrl.trimEnd('/').let { if (it.endsWith("/chat/completions")) it else "$it/chat/completions" }

    override suspend fun chat(
        messages: List<ChatMessage>,
        temperature: Double,
        jsonMode: Boolean,
    ): String = withContext(Dispatchers.IO) {
        // A null or blank primary key fails before any request is made, even if extra keys exist.
        val primary = apiKeyProvider()?.takeIf { it.isNotBlank() }
            ?: throw AiException(AiException.NO_API_KEY, "No API key configured. Add one in Settings.")
        // Primary key first, then the extra pool keys; requests cycle through them.
        val keys = (listOf(primary) + extraKeys.filter { it.isNotBlank() }).distinct()
        // Primary model first, then the fallbacks.
        val models = (listOf(model) + fallbackModels).filter { it.isNotBlank() }.distinct()

        var lastFailure: String? = null
        for (activeModel in models) {
            // Effort is sent only when the model name contains one of these substrings; otherwise
            // it stays null and is dropped from the body.
            val effort = reasoningEffort?.takeIf { activeModel.contains("gpt-oss") || activeModel.contains("qwen") }
            val body = json.encodeToString(
                ChatRequest.serializer(),
                ChatRequest(
                    model = activeModel,
                    messages = messages,
                    temperature = temperature,
                    responseFormat = if (jsonMode) ResponseFormat.JSON_OBJECT else null,
                    reasoningEffort = effort,
                )
            )
            // A short "please try again" 429 is transient: cycle keys + back off.
            // A daily/per-day quota means this model is spent: give up on it fast
            // and move to the next fallback model.
            var dailyExhausted = false
            // With 2 keys this gives 6 attempts using keys 0,1,0,1,0,1; with 8 keys, 8 attempts
            // cover each key once.
            val attempts = maxOf(MAX_ATTEMPTS, keys.size)
            for (attempt in 0 until attempts) {
                val key = keys[attempt % keys.size]
                val request = Request.Builder()
                    .url(endpoint())
                    .addHeader("Authorization", "Bearer $key")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()

                // Network errors abort the whole call without trying other keys or models.
                val response = try {
                    client.newCall(request).execute()
                } catch (e: IOException) {
                    throw AiException(AiException.NETWORK_ERROR, "Could not reach the AI service: ${e.message}", e)
                }
                // A non-numeric Retry-After such as an HTTP date gives null, so the default wait
                // is used.
                val retryAfter = response.header("retry-after")?.toFloatOrNull()
                val content = response.use {
                    // A missing body becomes an empty string, so the marker checks below still
                    // run.
                    val raw = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        val parsed = try {
                            json.decodeFromString(ChatResponse.serializer(), raw)
                        } catch (e: Exception) {
                            throw AiException(AiException.BAD_RESPONSE, "Could not parse AI response: ${e.message}", e)
                        }
                        return@use parsed.content
                            ?: throw AiException(AiException.BAD_RESPONSE, "AI response had no content")
                    }
                    if (response.code == 401 || response.code == 403) {
                        throw AiException(AiException.AI_UNAVAILABLE, "Auth failed (${response.code}). Check the API key.")
                    }
                    if (response.code == 429 || response.code >= 500) {
                        lastFailure = "HTTP ${response.code}: ${raw.take(200)}"
                        // These markers mean more retries on this model cannot help, so the key
                        // loop stops early.
                        if (raw.contains("per day", true) || raw.contains("TPD", true) || raw.contains("too large", true)) {
                            dailyExhausted = true
                        }
                        return@use null
                    }
                    // Statuses such as 400 or 404 throw at once, with no fallback model tried.
                    throw AiException(AiException.AI_UNAVAILABLE, "AI service returned ${response.code}: ${raw.take(300)}")
                }
                if (content != null) return@withContext content
                // This model is out of quota — try the next fallback model.
                if (dailyExhausted) break
                // Waits only after a full pass over the keys and never after the final attempt;
                // with 2 keys and 6 attempts it waits after attempts 1 and 3.
                if (attempt < attempts - 1 && (attempt + 1) % keys.size == 0) {
                    // Seconds become milliseconds clamped to 600–6000: the default 2.5 gives 2500
                    // ms, and a Retry-After of 10 gives 6000 ms.
                    delay(((retryAfter ?: DEFAULT_RETRY_SECONDS) * 1000).toLong().coerceIn(600L, 6000L))
                }
            }
        }
        // lastFailure carries the most recent 429 or 5xx status and body excerpt.
        throw AiException(AiException.AI_UNAVAILABLE, "AI service is busy. $lastFailure")
    }

    companion object {
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        private const val MAX_ATTEMPTS = 6
        private const val DEFAULT_RETRY_SECONDS = 2.5f
    }
}
