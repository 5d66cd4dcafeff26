/*
 * On-device voice over Android's TextToSpeech. speak waits for the utterance to finish, bounded
 * by its timeout, so a voice that never starts or never reports back cannot hang the caller.
 */
package com.zentanix.jarvis.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class VoiceEngine(context: Context) : JarvisVoice {

    private val ready = CompletableDeferred<Boolean>()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /** Language and speed asked for before the engine is up are applied once it is. */
    @Volatile private var locale: Locale? = null
    @Volatile private var rate: Float? = null

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            locale?.let { tts.language = it }
            rate?.let { tts.setSpeechRate(it) }
        }
        ready.complete(status == TextToSpeech.SUCCESS)
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = finished(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = finished(utteranceId)
        })
    }

    override suspend fun speak(text: String, timeoutMs: Long) {
        if (text.isBlank()) return
        withTimeoutOrNull(timeoutMs) {
            if (!ready.await()) return@withTimeoutOrNull
            ensureActive() // a cancelled caller (Stop, a newer command) starts no utterance
            val id = UUID.randomUUID().toString()
            val done = CompletableDeferred<Unit>().also { pending[id] = it }
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) done.await()
        }
    }

    override fun stop() {
        tts.stop()
        pending.keys.toList().forEach { finished(it) }
    }

    override fun shutdown() {
        stop()
        tts.shutdown()
    }

    override fun setLanguage(tag: String) {
        locale = Locale.forLanguageTag(tag)
        if (ready.isCompleted) tts.language = locale
    }

    override fun setSpeed(rate: Float) {
        this.rate = rate
        if (ready.isCompleted) tts.setSpeechRate(rate)
    }

    private fun finished(utteranceId: String?) {
        utteranceId?.let { pending.remove(it)?.complete(Unit) }
    }
}
