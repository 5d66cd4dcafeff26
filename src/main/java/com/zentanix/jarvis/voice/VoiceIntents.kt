/*
 * Word rules on recognized speech: the "jarvis" wake word, stop and unlock requests, and yes/no
 * answers, in English and the Hinglish forms the local parser also speaks. Every rule works on
 * lowercase words with punctuation removed, so raw recognizer text and normalized text agree.
 */
package com.zentanix.jarvis.voice

object VoiceIntents {

    private const val WAKE = "jarvis"

    fun hasWake(text: String): Boolean = WAKE in words(text)

    /** What follows the wake word: "OK Jarvis, open maps" leaves "open maps". */
    fun stripWakeWord(text: String): String {
        val match = Regex("\\b$WAKE\\b", RegexOption.IGNORE_CASE).find(text) ?: return text.trim()
        return text.substring(match.range.last + 1).trim().trimStart(',', '.', '!', '?', ':', ';', '-').trim()
    }

    /** "stop", "cancel", "ruko", "bas karo", "Jarvis, stop it": a stop word with only fillers. */
    fun isStop(text: String): Boolean = only(words(text), STOP_WORDS, STOP_FILLERS)

    /** "unlock", "unlock my phone", "phone unlock karo". */
    fun isUnlock(text: String): Boolean = only(words(text), UNLOCK_WORDS, UNLOCK_FILLERS)

    /** A yes → true, a no → false (a no wins over a yes), anything else → null. */
    fun parseYesNo(text: String): Boolean? {
        val w = words(text)
        val joined = w.joinToString(" ")
        return when {
            w.any { it in NO_WORDS } || NO_PHRASES.any { joined.contains(it) } -> false
            w.any { it in YES_WORDS } || YES_PHRASES.any { joined.contains(it) } -> true
            else -> null
        }
    }

    private fun only(words: List<String>, keys: Set<String>, fillers: Set<String>): Boolean =
        words.any { it in keys } && words.all { it in keys || it in fillers }

    private fun words(text: String): List<String> =
        text.lowercase().replace(Regex("[^a-z0-9\\s]"), " ").split(Regex("\\s+")).filter { it.isNotBlank() }

    private val STOP_WORDS = setOf("stop", "cancel", "abort", "ruko", "ruk", "bas", "band", "chhodo", "rehne")
    private val STOP_FILLERS = setOf(
        "jarvis", "it", "that", "this", "now", "please", "ok", "okay", "hey",
        "karo", "kardo", "kar", "do", "jao", "abhi", "bhai", "yaar", "de", "dena",
    )
    private val UNLOCK_WORDS = setOf("unlock")
    private val UNLOCK_FILLERS = setOf(
        "jarvis", "the", "my", "phone", "screen", "please", "mera", "karo", "kardo", "kar", "do",
    )
    private val YES_WORDS = setOf(
        "yes", "yeah", "yep", "yup", "sure", "ok", "okay", "confirm", "proceed",
        "haan", "han", "haa", "ha", "ji", "jee", "theek", "thik", "bilkul",
    )
    private val YES_PHRASES = listOf("go ahead", "do it", "kar do", "kardo")
    private val NO_WORDS = setOf("no", "nope", "nah", "nahi", "nahin", "mat", "cancel", "dont", "stop", "ruko")
    private val NO_PHRASES = listOf("don t", "do not", "rehne do")
}
