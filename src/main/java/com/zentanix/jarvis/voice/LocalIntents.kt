/*
 * Turns a raw transcript into a LocalCommand by normalizing it, then testing stop, unlock, exact
 * navigation phrases, compound phrasing and open verbs, in that order. Any branch that cannot
 * produce a launch falls back to greetingOrNull. The private word sets and reply list are shared
 * by parse and greetingOrNull.
 */
package com.zentanix.jarvis.voice

/**
 * Local intent fast-path. Handles common commands:
 * open an app, global nav actions, stop, unlock, and simple greetings.
 * Anything else yields null.
 */
object LocalIntents {

    fun parse(raw: String): LocalCommand? {
        val t = normalize(raw)
        if (t.isBlank()) return null

        // These are checked before navigation and launches, so a phrase they accept wins over
        // every later branch.
        if (VoiceIntents.isStop(t)) return LocalCommand.Stop
        if (VoiceIntents.isUnlock(t)) return LocalCommand.Unlock

        // Global nav
        when (t) {
            "recents", "recent", "recent apps" -> return LocalCommand.Recents
            "home", "home screen", "go home", "ghar", "home jao" -> return LocalCommand.Home
            "back", "go back", "peeche", "wapas", "wapas jao" -> return LocalCommand.Back
        }

        // Compound requests are not handled as launches.
        val compound = listOf(" and ", " then ", " & ", " aur ", " phir ", " uske baad ")
        // The separators are padded with spaces, so words like "android" do not count as compound.
        // For example, "open camera and home" never becomes Launch("camera and home").
        if (compound.any { t.contains(it) }) return greetingOrNull(t)

        val tokens = t.split(" ").filter { it.isNotBlank() }

        val hasOpenVerb = tokens.any { it in OPEN_TOKENS }
        val suffixForm = t.contains("open karo") || t.contains("khol do")

        // Without an open verb or a suffix form, only a greeting can match.
        if (!hasOpenVerb && !suffixForm) return greetingOrNull(t)

        // Example: "Please open the YouTube app!" normalizes to "please open the youtube app", and
        // dropping please, open, the and app leaves Launch("youtube").
        val name = tokens.filter { it !in OPEN_TOKENS && it !in OPEN_MODIFIERS && it !in FILLER }
            .joinToString(" ").trim()
        // A one-character leftover such as "x" is rejected and falls back to the greeting check.
        if (name.isBlank() || name.length < 2) return greetingOrNull(t)
        return LocalCommand.Launch(name)
    }

    private fun greetingOrNull(t: String): LocalCommand? =
        if (GREETING_TRIGGERS.any { t == it || t.startsWith("$it ") || "$t ".contains(" $it ") }) {
            LocalCommand.Greeting(randomGreetingReply())
        } else null

    fun randomGreetingReply(): String = GREETINGS.random()

    /**
     * Example: "  Open   WhatsApp! " becomes "open whatsapp". Any character outside a to z, digits
     * and whitespace is removed, including accented letters.
     */
    private fun normalize(s: String): String =
        s.lowercase()
            .trim()
            .replace(Regex("[^a-z0-9\\s]"), "")
            .replace(Regex("\\s+"), " ")

    private val OPEN_TOKENS = setOf(
        "open", "launch", "start",
        "kholo", "kholdo", "khol", "chalao", "chala", "run",
    )
    private val OPEN_MODIFIERS = setOf(
        "karo", "kardo", "kar", "do", "do.", "kr", "kro",
    )
    private val FILLER = setOf(
        "the", "app", "ko", "ye", "yeh", "mera", "meri", "mujhe", "zara",
        "zra", "please", "please.", "jaldi", "abhi", "zara", "bhai", "yaar",
        "yar", "na", "to", "ab",
    )

    private val GREETING_TRIGGERS = listOf(
        "hello", "hi", "hey", "salam", "salaam", "assalam",
        "how are you", "kaise ho", "kese ho", "kya haal",
        "good morning", "good evening", "whats up",
    )

    private val GREETINGS = listOf(
        "Hello! How can I help?",
        "Hey! What can I do for you?",
        "Jee, main sun raha hoon.",
        "I'm here. What do you need?",
    )
}
