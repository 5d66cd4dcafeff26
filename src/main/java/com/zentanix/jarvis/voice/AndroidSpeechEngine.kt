/*
 * SpeechEngine over Android's SpeechRecognizer, which must be driven from the main thread: every
 * call is posted there, and each recognizer callback becomes a SpeechEvent on events.
 */
package com.zentanix.jarvis.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Holds at most one SpeechRecognizer, created on the first startListening and reused across
 * listens until destroy clears it. Every read and write of recognizer goes through onMain, so all
 * of them happen on the main thread.
 */
class AndroidSpeechEngine(private val context: Context) : SpeechEngine {

    private val main = Handler(Looper.getMainLooper())
    /**
     * The 64 spare slots let tryEmit succeed without suspending while a collector lags behind.
     * Past that, further events are dropped. With no collector subscribed, an emitted event is not
     * kept for later ones, since there is no replay.
     */
    private val _events = MutableSharedFlow<SpeechEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<SpeechEvent> = _events.asSharedFlow()
    private var recognizer: SpeechRecognizer? = null

    override fun startListening() = onMain {
        // On the first call, or the first call after destroy, a new recognizer gets the listener
        // attached before it is stored. Later calls reuse it.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        // A session still open from an earlier listen would make the recognizer busy.
        r.cancel()
        // Partial results are requested, so onPartialResults can report text while the user is
        // still speaking, ahead of the single onResults.
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    /**
     * Ends audio capture but leaves the session open, so the final result can still arrive. It
     * does nothing before the first startListening or after destroy.
     */
    override fun stopListening() = onMain { recognizer?.stopListening() }

    /**
     * Clearing the field makes the next startListening build a fresh recognizer instead of
     * touching a destroyed one.
     */
    override fun destroy() = onMain {
        recognizer?.destroy()
        recognizer = null
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = emit(SpeechEvent.ReadyForSpeech)
        override fun onBeginningOfSpeech() = emit(SpeechEvent.BeginningOfSpeech)
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = emit(SpeechEvent.EndOfSpeech)
        override fun onError(error: Int) = emit(SpeechEvent.Error(error, errorMessage(error)))
        // Unlike partials, the final result is emitted even when its text is empty, so a collector
        // always learns that the session ended.
        override fun onResults(results: Bundle?) = emit(SpeechEvent.FinalResult(firstText(results)))
        override fun onPartialResults(partialResults: Bundle?) {
            // Blank partial hypotheses are dropped, so a PartialResult always carries visible
            // text.
            firstText(partialResults).takeIf { it.isNotBlank() }?.let { emit(SpeechEvent.PartialResult(it)) }
        }
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * The result of tryEmit is ignored, because listener callbacks cannot suspend. An event that
     * finds the buffer full is lost.
     */
    private fun emit(event: SpeechEvent) {
        _events.tryEmit(event)
    }

    /**
     * Takes the first hypothesis in the recognizer's list. It gives an empty string when the
     * bundle or the list is missing or the list is empty.
     */
    private fun firstText(bundle: Bundle?): String =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    /**
     * Both network codes share one message. Any other unmapped code n keeps its number, as
     * "Recognizer error n".
     */
    private fun errorMessage(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_NO_MATCH -> "No match"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech"
        SpeechRecognizer.ERROR_AUDIO -> "Audio error"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network error"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "No microphone permission"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Recognizer busy"
        else -> "Recognizer error $code"
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs before the call returns. From any other thread it is
        // queued and the call returns at once, so its effect comes later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
