/*
 * Abstracts a recognizer whose start and stop calls drive the events flow.
 */
package com.zentanix.jarvis.voice

import kotlinx.coroutines.flow.Flow

interface SpeechEngine {
    val events: Flow<SpeechEvent>
    fun startListening()
    fun stopListening()
    fun destroy()
}
