/*
 * Models recognizer callbacks as events: session milestones, interim and final transcript text,
 * and errors carrying a numeric code.
 */
package com.zentanix.jarvis.voice

sealed interface SpeechEvent {
    data object ReadyForSpeech : SpeechEvent
    data object BeginningOfSpeech : SpeechEvent
    data object EndOfSpeech : SpeechEvent
    data class PartialResult(val text: String) : SpeechEvent
    data class FinalResult(val text: String) : SpeechEvent
    data class Error(val code: Int, val message: String) : SpeechEvent
}
