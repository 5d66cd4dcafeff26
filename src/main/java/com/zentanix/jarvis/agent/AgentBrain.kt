/*
 * Turns one agent step into a decision by asking the AI provider and converting its reply into an
 * AgentDecision. decide renders the context through JarvisSystemPrompt, sends a system and a user
 * message, and hands the raw reply to parse. parse cuts the first braced JSON block out of the
 * reply, rewrites its action object into a single canonical shape and decodes it. Any failure
 * along that path yields a failed decision rather than an exception.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.ai.AIProvider
import com.zentanix.jarvis.ai.ChatMessage
import com.zentanix.jarvis.apps.InstalledApp
import com.zentanix.jarvis.automation.ActionType
import com.zentanix.jarvis.observation.ScreenState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Thin orchestrator: renders the prompt, queries the AI provider, parses the
 * strict-JSON decision, normalises the action object, and decodes it. Returns a
 * `failed` decision on parse errors so the loop never crashes.
 */
class AgentBrain(private val provider: AIProvider) {
    /**
     * ignoreUnknownKeys lets extra keys invented by the model pass decoding instead of failing it.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Null command, transcript and app hint are passed to renderContext as empty values; a null
     * screen is forwarded unchanged and handled there.
     */
    suspend fun decide(
        userCommand: String?,
        screen: ScreenState?,
        transcript: List<TranscriptEntry>?,
        installedAppsHint: List<InstalledApp>?,
        stepNumber: Int,
        maxSteps: Int,
    ): AgentDecision {
        val context = JarvisSystemPrompt.renderContext(
            userCommand = userCommand.orEmpty(),
            screen = screen,
            transcript = transcript.orEmpty(),
            installedAppsHint = installedAppsHint.orEmpty(),
            stepNumber = stepNumber,
            maxSteps = maxSteps,
        )

        val messages = listOf(
            ChatMessage.system(JarvisSystemPrompt.SYSTEM),
            ChatMessage.user(context),
        )

        // Requests JSON mode at temperature 0.2, and the reply goes straight to parse.
        val raw = provider.chat(messages, temperature = 0.2, jsonMode = true)
        return parse(raw)
    }

    /** Parses the raw model reply into a decision, falling back to a `failed` one. */
    internal fun parse(raw: String): AgentDecision {
        val cleaned = extractJsonObject(raw)

        // Normalising the action is tried first; if that throws, the cleaned text is decoded as
        // is, and only if both attempts fail is the fixed failed decision returned.
        return runCatching {
            val obj = json.parseToJsonElement(cleaned).jsonObject
            val normalized = buildJsonObject {
                // All other keys are copied untouched, and action is always written, as JsonNull
                // when it is missing or not an object.
                obj.forEach { (k, v) -> if (k != "action") put(k, v) }
                put("action", normalizeAction(obj["action"]))
            }
            json.decodeFromJsonElement(AgentDecision.serializer(), normalized)
        }.getOrElse {
            runCatching {
                json.decodeFromString(AgentDecision.serializer(), cleaned)
            }.getOrElse {
                AgentDecision(
                    status = AgentDecision.STATUS_FAILED,
                    say = "Let me try that again.",
                    reason = "Could not understand the AI response.",
                )
            }
        }
    }

    /**
     * Coerces the model's free-form `action` into a JsonObject matching the
     * ActionRequest schema. Non-object actions become null. Handles:
     *   - `"action": {"type": "click", ...}` (canonical)
     *   - `"action": {"wait": {}}` (inverted)
     *   - target as string or as object
     *   - root-level text moved into the target on clicks
     *   - index/content_description/view_id/description at root instead of inside target
     */
    private fun normalizeAction(el: JsonElement?): JsonElement {
        if (el == null || el is JsonNull) return JsonNull

        // A bare string action such as "wait" is not an object, so it becomes null.
        val original: JsonObject = when (el) {
            is JsonObject -> el
            else -> return JsonNull
        }

        // Inverted form: { "click": {...} } -> { "type": "click", ... }
        val action: JsonObject = if (original.containsKey("type")) {
            original
        } else {
            // The first key that names a known wire action type and holds an object wins, so
            // {"wait": {}} becomes {"type": "wait"}.
            val inverted = original.entries.firstOrNull {
                ActionType.fromWire(it.key) != null && it.value is JsonObject
            }
            if (inverted != null) {
                buildJsonObject {
                    put("type", JsonPrimitive(inverted.key))
                    inverted.value.jsonObject.forEach { (k, v) -> put(k, v) }
                }
            } else original
        }

        // Need a "type" to be a valid action.
        val actionType = action["type"]?.jsonPrimitive?.contentOrNull
            ?: return action

        // Keys from a target object are added first and therefore take priority, and root-level
        // fields only fill gaps. For example, {"type":"click","target":"OK","index":2} produces
        // the target {"text":"OK","index":2}.
        val normalizedTarget = buildMap<String, JsonElement> {
            (action["target"] as? JsonObject)?.forEach { (k, v) -> put(k, v) }

            (action["target"] as? JsonPrimitive)?.let { tp ->
                if (tp.isString && tp.content.lowercase() !in classNames) put("text", tp)
            }

            listOf("index", "content_description", "view_id").forEach { k ->
                action[k]?.let { if (!containsKey(k)) put(k, it) }
            }
            // A root description is used only when no content_description is already set.
            action["description"]?.let {
                if (!containsKey("content_description")) put("content_description", it)
            }

            // Only clicks and long clicks treat root text as the element to find; for other types
            // text stays at the root.
            if (actionType == "click" || actionType == "long_click") {
                (action["text"] as? JsonPrimitive)?.let { tp ->
                    if (tp.isString && !containsKey("text")) put("text", tp)
                }
            }
        }

        // The rebuilt object puts type first and drops every key that was folded into target, so
        // nothing is duplicated.
        return buildJsonObject {
            // The type key is present here because actionType was read from it.
            put("type", action["type"]!!)
            action.entries.forEach { (k, v) ->
                if (k !in setOf("type", "target", "index", "content_description", "view_id", "description") &&
                    !((actionType == "click" || actionType == "long_click") && k == "text")
                ) {
                    put(k, v)
                }
            }
            // When nothing was collected, target is left out entirely rather than written as an
            // empty object.
            if (normalizedTarget.isNotEmpty()) {
                put("target", JsonObject(normalizedTarget))
            }
        }
    }

    /** Strips ```json fences and extracts the first balanced {…} block. */
    private fun extractJsonObject(raw: String): String {
        // Fences are stripped only at the very start and end of the reply.
        val cleaned = raw.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        val start = cleaned.indexOf('{')
        if (start < 0) return cleaned

        // Each opening brace raises the depth and each closing brace lowers it, so "ok {"a":{}}
        // done" yields {"a":{}}.
        var depth = 0
        for (i in start until cleaned.length) {
            when (cleaned[i]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return cleaned.substring(start, i + 1)
                }
            }
        }
        // When the braces never balance, everything from the first brace onward is returned, and
        // any resulting parse error falls through to the failed decision.
        return cleaned.substring(start)
    }

    /**
     * These names are lowercase because a string target is lowercased before it is checked against
     * them.
     */
    private val classNames = setOf(
        "imagebutton", "textview", "button", "edittext", "view",
        "imageview", "framelayout", "linearlayout", "relativelayout", "viewgroup",
    )
}
