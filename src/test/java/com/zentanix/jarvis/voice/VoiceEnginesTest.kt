/*
 * Tests the voice layer on Robolectric shadows. GroqVoiceEngine with no endpoint speaks through
 * the device's TextToSpeech and returns in bounded time, and VoiceEngine starts no utterance for a
 * cancelled caller. GroqTranscriber records from a shadow AudioRecord source, posts WAV audio to
 * the transcription path and trims the reply, while silence sends nothing. AndroidSpeechEngine
 * turns recognizer callbacks into SpeechEvent values on its events flow, in callback order.
 */
package com.zentanix.jarvis.voice

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.zentanix.jarvis.host.FakePhone
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceEnginesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun voiceWithoutAnEndpointSpeaksOnTheDeviceAndNeverHangs() {
        // This engine's TextToSpeech is never initialised, so speak must give up on its own; the
        // test allows at most 5 s.
        val silent = GroqVoiceEngine(app)
        val started = System.currentTimeMillis()
        runBlocking { silent.speak("nobody hears this", 300) }
        assertTrue(System.currentTimeMillis() - started < 5_000)

        val voice = GroqVoiceEngine(app)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.forLanguageTag("hi-IN"))
        // The language is set before onInit, so the engine must apply it once the engine reports
        // ready, as the assertion after onInit checks.
        voice.setLanguage("hi-IN") // before the engine is up, as the service does at start
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hi-IN", shadowOf(tts).currentLanguage.toLanguageTag())
        // speak runs on Dispatchers.Default so the test thread can keep idling the main looper,
        // where the TextToSpeech completion arrives.
        val speaking = GlobalScope.async(Dispatchers.Default) { voice.speak("Online and ready.", 20_000) }
        assertTrue(FakePhone.runMainUntil { speaking.isCompleted })
        assertEquals("Online and ready.", shadowOf(tts).lastSpokenText)
    }

    @Test fun aCancelledCallerStartsNoUtterance() {
        val voice = VoiceEngine(app)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The coroutine cancels itself before calling speak, so speak runs with an already
        // cancelled caller and must leave lastSpokenText null.
        runBlocking { launch { cancel(); voice.speak("Stopped, so never said.", 1_000) }.join() }
        assertNull(shadowOf(tts).lastSpokenText)
    }

    @Test fun transcriberPostsTheRecordedSpeechAndIgnoresSilence() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("""{"text":"  open maps "}""")) }
        val transcriber = GroqTranscriber(app, server.url("/v1").toString(), "key")
        // sample counts across every read, so the source gives the first 16,000 samples as a sine
        // of amplitude 8000 and zeros after that.
        var sample = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) data[offset + i] = if (sample++ < 16_000) (8000 * sin(sample / 5.0)).toInt().toShort() else 0
                return size
            }
        })
        // The server's text "  open maps " comes back trimmed.
        assertEquals("open maps", runBlocking { transcriber.recordAndTranscribe() })
        val request = server.takeRequest()
        assertEquals("/v1/audio/transcriptions", request.path)
        // "RIFF" is the tag a WAV file starts with, so the posted body contains WAV audio.
        assertTrue(request.body.readUtf8().contains("RIFF"))

        // An empty source supplies no speech, so recordAndTranscribe returns null and requestCount
        // stays 1: silence never reaches the server.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {})
        assertNull(runBlocking { transcriber.recordAndTranscribe() })
        assertEquals(1, server.requestCount)
        server.shutdown()
    }

    @Test fun recognizerCallbacksBecomeEvents() = runBlocking {
        val engine = AndroidSpeechEngine(app)
        val events = mutableListOf<SpeechEvent>()
        // Unconfined and UNDISPATCHED make the collector subscribe before startListening, so
        // callbacks triggered on this thread are collected at once.
        val collecting = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { engine.events.toList(events) }
        engine.startListening()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        recognizer.triggerOnPartialResults(results("ok jar"))
        recognizer.triggerOnResults(results("ok jarvis"))
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // toList never ends on its own, so the collector is cancelled before the list is compared.
        collecting.cancel()
        assertEquals(
            listOf(SpeechEvent.PartialResult("ok jar"), SpeechEvent.FinalResult("ok jarvis"), SpeechEvent.Error(SpeechRecognizer.ERROR_NO_MATCH, "No match")),
            events,
        )
    }
}
