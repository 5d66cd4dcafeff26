package com.zentanix.jarvis.background

import com.zentanix.jarvis.voice.SpeechEvent

/**
 * Whether [event] ends a single listen: a final result, an error, or a partial result
 * that already contains [earlyTrigger] (case-insensitive).
 */
internal fun isSpeechEnd(event: SpeechEvent, earlyTrigger: String?): Boolean =
    event is SpeechEvent.Error ||
        event is SpeechEvent.FinalResult ||
        (event is SpeechEvent.PartialResult &&
            earlyTrigger != null &&
            event.text.contains(earlyTrigger, ignoreCase = true))
