/*
 * Produces the text a language model sees on each turn. A fixed instruction block describes the
 * JSON decision format and the accepted action shapes. A per-turn context is built from the user's
 * request, the step counter, recent transcript entries and a ranked slice of on-screen elements.
 * renderContext only assembles a string and holds no state, so it can be called once per turn. The
 * click, edit and scroll flags printed per element are the same words the instructions tell the
 * model to look for.
 */
package com.zentanix.jarvis.agent

import com.zentanix.jarvis.apps.InstalledApp
import com.zentanix.jarvis.observation.ScreenState

/** Builds the per-turn context block handed to a brain. */
object JarvisSystemPrompt {

    /** Maximum screen elements listed in the prompt. */
    private const val MAX_ELEMENTS_IN_PROMPT = 28

    /**
     * Constant instruction text; trimIndent strips the shared leading indentation so the model
     * sees flush-left lines. Any change to an action shape here changes what the model is told to
     * emit.
     */
    val SYSTEM = """
        You are Jarvis, an Android control agent. Complete the user's task one action per turn, using
        the given screen elements. Reply ONLY with one JSON object:
        {"thought":"<short,opt>","say":"<short spoken line,opt>","status":"continue|complete|ask_user|failed","action":{...}|null,"question":"<if ask_user>","reason":"<if failed>"}

        Every action MUST have a "type" field. Examples (copy this exact shape):
        {"type":"launch_app","app_name":"WhatsApp"}
        {"type":"click","target":{"text":"Send"}}          (target: {"text":..} or {"index":N} or {"content_description":..})
        {"type":"long_click","target":{"index":4}}
        {"type":"input_text","text":"hi","target":{"text":"Message"}}
        {"type":"clear_text","target":{"index":2}}
        {"type":"scroll","direction":"forward"}             (forward|backward|up|down)
        {"type":"tap","x":500,"y":1500}   {"type":"swipe","x":500,"y":1500,"direction":"up"}
        {"type":"back"}  {"type":"home"}  {"type":"recent_apps"}  {"type":"open_notification"}
        {"type":"wait","ms":800}  {"type":"observe"}
        Use index values exactly as shown. Prefer text over coordinates. NEVER use the action name as a
        JSON key — always {"type":"click",...}, never {"click":{...}}.

        Rules:
        - To open/switch an app ALWAYS use launch_app with its name — never hunt its icon.
        - Act on the CURRENT screen only; after each action, verify on the next turn.
        - ALWAYS type in ROMAN/ENGLISH (Latin) script — never Hindi/Devanagari. This applies to the
          app_name, contact names, search terms AND the message text. Transliterate: write
          "main aa raha hoon" or "I'm coming" (NEVER "मैं आ रहा हूँ"); contact "Abdullah" (NEVER
          "अब्दुल्ला"); app_name "WhatsApp Business". वाट्सऐप = WhatsApp.
        - If a search shows no results, clear it and try the English spelling / shorter form.
        - OPENING A CHAT: to open someone's chat, tap the element that is their NAME / the chat-list
          row (e.g. text "Abdullah Khan"). NEVER tap the round profile photo or any element whose label
          is "View <name> profile" / "<name>'s profile photo" — those open the PROFILE page, not the
          chat. If a profile page opens by mistake, press back and tap the name text instead.
        - SENDING A MESSAGE (WhatsApp etc.), do EXACTLY this order: (1) open the chat with the contact
          (tap their NAME, see above), (2) type the text into the message field — the element with the (edit) flag, label
          often "Message"/"Type a message" (use input_text with target that edit element, by index),
          (3) click the Send button (icon, content_description "Send"). Then verify it appears in the
          chat. Do NOT set "complete" until the message is actually sent.
          NEVER tap "Call", "Voice call", "Video call", "Voice" or attach/camera/emoji buttons when the
          task is to send a message — those do NOT send text. If you don't see the message field, it's
          because the chat isn't open yet — open the contact's chat first.
        - If an action does nothing (the screen is unchanged / you're told NO_EFFECT), do NOT repeat it.
          Pick a different element (prefer one with the (edit) or (click) flag, by its index) or go back.
        - Be decisive: DO the task fully including the final send/submit. NEVER ask for permission.
          Use ask_user only if truly blocked (e.g. two different contacts with the same name).
        - STOP the MOMENT the requested task is achieved — return status "complete" immediately with a
          short "say". Do NOT take any extra actions, do NOT scroll around, re-open things, go back,
          or repeat steps once the goal is met. Finishing exactly what was asked = complete = stop.
          (e.g. right after the message appears sent, return "complete" — do nothing else.) Keep "say" short.
    """.trimIndent()

    /**
     * Assembles the current turn's prompt context: user command, step, recent
     * actions, and the ranked current-screen element list.
     */
    @Suppress("LongParameterList")
    fun renderContext(
        userCommand: String,
        screen: ScreenState?,
        transcript: List<TranscriptEntry>,
        installedAppsHint: List<InstalledApp>,
        stepNumber: Int,
        maxSteps: Int,
    ): String = buildString {
        // Sections always come in this order: request, step counter, recent actions, screen,
        // first-turn app hint, then the closing instruction.
        appendLine("USER REQUEST: $userCommand")
        appendLine()
        appendLine("STEP $stepNumber of $maxSteps.")
        appendLine()

        if (transcript.isNotEmpty()) {
            appendLine("ACTIONS SO FAR:")
            // Only the last six entries are listed, which keeps the prompt bounded on long runs.
            // Each entry is destructured into action and result, so TranscriptEntry must supply
            // component1 and component2.
            transcript.takeLast(6).forEach { (a, r) ->
                val res = if (r.success) "OK" else "FAIL(${r.error ?: "?"})"
                // The target's description is preferred, then the app name, then an empty string;
                // a failure whose error is null prints as FAIL(?).
                appendLine("- ${a.type} ${a.target?.describe ?: a.appName.orEmpty()} -> $res")
            }
            appendLine()
        }

        // A null screen still yields a complete prompt, so the model can act, for example with
        // launch_app, without any element list.
        if (screen == null) {
            appendLine("CURRENT SCREEN: unavailable (accessibility service not active).")
        } else {
            // Ranks elements so interactive ones come first: clickable or editable adds 2, and
            // non-null text adds 1. An editable field with text scores 3, a plain label scores 1
            // and an empty container scores 0. The sort is stable, so ties keep their original
            // order before the cut to 28.
            val elements = screen.elements
                .sortedByDescending { (if (it.clickable || it.editable) 2 else 0) + (if (it.text != null) 1 else 0) }
                .take(MAX_ELEMENTS_IN_PROMPT)
            // The activity is shortened to its simple class name, so a.b.ChatActivity becomes
            // ChatActivity; with no activity, only the package is printed.
            appendLine("CURRENT APP: ${screen.packageName}${screen.activity?.let { " / ${it.substringAfterLast('.')}" } ?: ""}")
            // Prints both counts so the model can tell when elements were dropped, for example
            // "showing 28 of 75".
            appendLine("SCREEN ELEMENTS (showing ${elements.size} of ${screen.elements.size}):")
            elements.forEach { e ->
                val flags = buildList {
                    if (e.clickable) add("click")
                    if (e.editable) add("edit")
                    if (e.scrollable) add("scroll")
                }.joinToString(",")
                // Emit index + simpleType + trimmed label for compact grounding.
                appendLine("[${e.index}] ${e.simpleType} \"${e.label.take(40)}\"${if (flags.isNotEmpty()) " ($flags)" else ""}")
            }
        }

        // The app hint appears only on the first turn, before any action has run, and lists at
        // most 30 labels.
        if (transcript.isEmpty() && installedAppsHint.isNotEmpty()) {
            appendLine()
            appendLine(
                "SOME INSTALLED APPS: " +
                    installedAppsHint.take(30).joinToString(", ") { it.label },
            )
        }
        // The prompt ends by restating the single-JSON reply rule, so this rule is the last thing
        // the model reads.
        appendLine()
        appendLine("Return your single JSON decision now.")
    }
}
