/*
 * Records one spoken command from the microphone and has the cloud speech endpoint transcribe it.
 * The endpoint and key are the speech endpoint build settings; without them it is disabled and
 * the device recognizer is used instead. Recording is mono 16-bit PCM at 16 kHz and stops after
 * a stretch of silence that follows speech, or at a time cap; silence alone gives no request.
 */
package com.zentanix.jarvis.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.zentanix.jarvis.BuildConfig
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class GroqTranscriber(
    private val context: Context,
    private val baseUrl: String = BuildConfig.SPEECH_URL,
    private val apiKey: String = BuildConfig.SPEECH_KEY,
) {
    val enabled: Boolean get() = baseUrl.isNotBlank() && apiKey.isNotBlank()

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The trimmed transcript, or null on silence, no permission, or any failure. */
    suspend fun recordAndTranscribe(): String? = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext null
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return@withContext null
        }
        runCatching { record()?.let { transcribe(wav(it)) } }
            .onFailure { Log.w("Jarvis", "transcription failed: ${it.message}") }
            .getOrNull()
    }

    /** PCM bytes of one utterance, or null when nothing louder than silence was heard. */
    private fun record(): ByteArray? {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, CHUNK_SAMPLES * 4),
        )
        val out = ByteArrayOutputStream()
        val chunk = ShortArray(CHUNK_SAMPLES)
        var heardSpeech = false
        var silentMs = 0
        var elapsedMs = 0
        try {
            recorder.startRecording()
            while (elapsedMs < MAX_RECORD_MS) {
                val n = recorder.read(chunk, 0, chunk.size)
                if (n <= 0) break
                val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                var sum = 0.0
                for (i in 0 until n) {
                    bytes.putShort(chunk[i])
                    sum += chunk[i].toDouble() * chunk[i]
                }
                out.write(bytes.array())
                val chunkMs = n * 1000 / SAMPLE_RATE
                elapsedMs += chunkMs
                if (sqrt(sum / n) >= SPEECH_RMS) {
                    heardSpeech = true
                    silentMs = 0
                } else {
                    silentMs += chunkMs
                    if (heardSpeech && silentMs >= END_SILENCE_MS) break
                    if (!heardSpeech && elapsedMs >= NO_SPEECH_MS) break
                }
            }
        } finally {
            runCatching { recorder.stop() }
            recorder.release()
        }
        return if (heardSpeech) out.toByteArray() else null
    }

    private fun transcribe(wav: ByteArray): String? {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", MODEL)
            .addFormDataPart("response_format", "json")
            .addFormDataPart("file", "command.wav", wav.toRequestBody("audio/wav".toMediaType()))
            .build()
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/audio/transcriptions")
            .addHeader("Authorization", "Bearer $apiKey")
            .post(body)
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("transcription HTTP ${resp.code}")
            val text = JSONObject(resp.body?.string().orEmpty()).optString("text").trim()
            return text.ifBlank { null }
        }
    }

    /** A 44-byte RIFF header for mono 16-bit PCM, then the samples. */
    private fun wav(pcm: ByteArray): ByteArray =
        ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHUNK_SAMPLES = 1_600 // 100 ms
        const val SPEECH_RMS = 500.0
        const val END_SILENCE_MS = 1_200
        const val NO_SPEECH_MS = 5_000
        const val MAX_RECORD_MS = 12_000
        const val MODEL = "whisper-large-v3-turbo"
    }
}
