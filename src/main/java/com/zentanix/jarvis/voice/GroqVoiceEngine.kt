/*
 * Speaks text by posting it to a cloud speech endpoint that returns WAV, finding the fmt and data
 * chunks itself and playing the PCM through a static AudioTrack. A blank endpoint or key, or any
 * failure on that path, falls back to the on-device engine in osTts. speak runs synthesize, then
 * playPcm, which releases the track once the clip has played. Only one AudioTrack is held at a
 * time, in the shared track field. Language and speed settings reach only osTts.
 */
package com.zentanix.jarvis.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.zentanix.jarvis.BuildConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cloud TTS (Orpheus via an OpenAI-style speech endpoint, WAV → PCM) with
 * Android OS TextToSpeech as the fallback when the cloud path is disabled
 * or fails.
 */
class GroqVoiceEngine(context: Context) : JarvisVoice {

    private val osTts = VoiceEngine(context)

    // Groq cloud config: the speech endpoint build settings
    private val baseUrl = BuildConfig.SPEECH_URL.trimEnd('/')
    private val apiKey = BuildConfig.SPEECH_KEY
    /**
     * Fixed at construction; when false, every speak goes straight to osTts and no request is
     * made.
     */
    private val groqEnabled = baseUrl.isNotBlank() && apiKey.isNotBlank()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so a track written by playPcm on the IO dispatcher is seen by threads calling stop
     * or shutdown.
     */
    @Volatile private var track: AudioTrack? = null

    override suspend fun speak(text: String, timeoutMs: Long) {
        if (text.isBlank()) return
        Log.d(TAG, "TTS speak (groqEnabled=$groqEnabled): \"${text.take(60)}\"")

        if (!groqEnabled) {
            osTts.speak(text, timeoutMs)
            return
        }

        // HTTP errors, empty bodies and unparseable WAV all throw inside this block, so the same
        // text is then spoken by osTts; a cancelled caller is rethrown instead.
        try {
            val pcmBytes = synthesize(text)
            Log.d(TAG, "TTS synthesized ${pcmBytes.size} bytes, playing")
            playPcm(pcmBytes)
            Log.d(TAG, "TTS playback done")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Groq TTS failed, using fallback: ${e.message}")
            osTts.speak(text, timeoutMs)
        }
    }

    override suspend fun speakFast(text: String) {
        osTts.speak(text)
    }

    override fun stop() {
        stopTrack()
        osTts.stop()
    }

    override fun shutdown() {
        stopTrack()
        osTts.shutdown()
    }

    override fun setLanguage(tag: String) {
        osTts.setLanguage(tag)
    }

    override fun setSpeed(rate: Float) {
        osTts.setSpeed(rate)
    }

    // ── Groq Cloud TTS ─────────────────────────────────────────────────────

    private suspend fun synthesize(text: String): ByteArray = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("model", MODEL)
            .put("voice", VOICE)
            .put("input", text)
            .put("response_format", "wav")
            .toString()

        val request = Request.Builder()
            .url("$baseUrl/audio/speech")
            .addHeader("Authorization", "Bearer $apiKey")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // execute blocks, hence Dispatchers.IO; use closes the response whether the bytes are read
        // or an error is thrown.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("TTS HTTP ${resp.code}")
            resp.body?.bytes() ?: error("empty TTS body")
        }
    }

    private suspend fun playPcm(wav: ByteArray) = withContext(Dispatchers.IO) {
        val header = parseWav(wav) ?: error("could not parse WAV header")
        if (header.dataLength <= 0) error("empty WAV data")
        val sampleRate = header.sampleRate
        val channels = header.channels

        // Any channel count above one is played as stereo.
        val channelMask = if (channels <= 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val newTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(header.dataLength)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        // Releases a track left from an earlier call before publishing the new one.
        stopTrack()
        track = newTrack
        // finally releases the track also when write or play throws or the caller is cancelled.
        try {
            newTrack.write(wav, header.dataOffset, header.dataLength)
            newTrack.play()

            // Wait for actual playback duration
            val bytesPerSecond = sampleRate * channels * 2 // 16-bit = 2 bytes per sample
            // At 24000 Hz mono, bytesPerSecond is 48000, so 96000 data bytes wait 2000 ms plus the
            // 250 ms margin.
            val audioMs = if (bytesPerSecond > 0) {
                (header.dataLength.toLong() * 1000L) / bytesPerSecond
            } else 0L
            Log.d(TAG, "TTS playing ${audioMs}ms @ ${sampleRate}Hz ch=$channels")
            delay(audioMs + 250) // audio duration + margin for last buffer
        } finally {
            stopTrack()
        }
    }

    /**
     * Each step is wrapped so that a failure, for example on a track already released, does not
     * skip the rest; track is cleared last.
     */
    private fun stopTrack() {
        runCatching { track?.pause() }
        runCatching { track?.flush() }
        runCatching { track?.stop() }
        runCatching { track?.release() }
        track = null
    }

    private data class WavHeader(
        val sampleRate: Int,
        val channels: Int,
        val dataOffset: Int,
        val dataLength: Int,
    )

    /**
     * Searches for chunk markers from byte 8 instead of assuming a fixed 44-byte layout; without a
     * fmt chunk the defaults of 24000 Hz mono stay.
     */
    private fun parseWav(b: ByteArray): WavHeader? {
        if (b.size < 44) return null
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var idx = b.indexOf("fmt ", 8)
        var sampleRate = 24000
        var channels = 1
        /**
         * Channels sit 10 bytes and the sample rate 12 bytes after the fmt marker, read
         * little-endian.
         */
        if (idx >= 0 && idx + 16 <= b.size) {
            channels = bb.getShort(idx + 10).toInt()
            sampleRate = bb.getInt(idx + 12)
        }
        idx = b.indexOf("data", 8)
        if (idx < 0 || idx + 8 > b.size) return null
        val dataOffset = idx + 8
        var dataLength = bb.getInt(idx + 4)
        val maxLen = b.size - dataOffset
        /**
         * A declared length below 1 or past the end becomes the bytes present: a 1000-byte array
         * with data at offset 44 plays 956 bytes.
         */
        if (dataLength < 1 || dataLength > maxLen) dataLength = maxLen
        if (dataLength <= 0) return null
        /**
         * Channels is raised to at least 1 so that the channel mask and the byte rate in playPcm
         * never see zero.
         */
        return WavHeader(sampleRate, channels.coerceAtLeast(1), dataOffset, dataLength)
    }

    /**
     * Returns the first index at or after from where the marker's ASCII bytes match, or -1.
     */
    private fun ByteArray.indexOf(marker: String, from: Int): Int {
        val m = marker.toByteArray(Charsets.US_ASCII)
        val last = size - m.size
        var i = from
        while (i <= last) {
            var ok = true
            for (j in m.indices) {
                if (this[i + j] != m[j]) { ok = false; break }
            }
            if (ok) return i
            i++
        }
        return -1
    }

    private companion object {
        const val TAG = "Jarvis"
        const val MODEL = "canopylabs/orpheus-v1-english"
        const val VOICE = "hannah"
    }
}
