/*
 * Voice output contract shared by the cloud and on-device speakers; speakFast defaults to a plain
 * speak, and language and speed default to no-ops.
 */
package com.zentanix.jarvis.voice

/**
 * Interface for Jarvis voice output.
 * Implementations: [GroqVoiceEngine] (Groq cloud Orpheus TTS + Android fallback),
 * [VoiceEngine] (Android TextToSpeech fallback).
 */
interface JarvisVoice {
    suspend fun speak(text: String, timeoutMs: Long = 20_000L)
    suspend fun speakFast(text: String) {
        speak(text)
    }
    fun stop()
    fun shutdown()
    fun setLanguage(tag: String) {}
    fun setSpeed(rate: Float) {}
}
