/*
 * Exposes app settings as Flows read from the Context's preference store, and writes them through
 * suspending setters. Each Flow maps every preferences snapshot to one value and substitutes a
 * fixed default when its key has never been written, so readers see the default until the matching
 * setter runs. Each setter passes editValue the same store and key that its Flow reads, so
 * collectors of that Flow see the write. TTS speed is the only setting converted between a Float
 * and a stored integer.
 */
package com.zentanix.jarvis.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "jarvis_settings",
)

private suspend fun <T> editValue(
    store: DataStore<Preferences>,
    key: Preferences.Key<T>,
    value: T,
) {
    // Each call runs one separate atomic edit transaction.
    store.edit { it[key] = value }
}

/**
 * App settings backed by DataStore.
 */
class SettingsRepository(private val context: Context) {

    /**
     * Stored values are filed under these key name strings, so renaming one leaves earlier saved
     * values unreachable and its Flow falls back to its default.
     */
    private companion object {
        // Preference keys
        val KEY_ENABLED = booleanPreferencesKey("enabled")
        val KEY_AI_PROVIDER = stringPreferencesKey("ai_provider")
        val KEY_AI_BASE_URL = stringPreferencesKey("ai_base_url")
        val KEY_AI_MODEL = stringPreferencesKey("ai_model")
        val KEY_CONFIRM_MODE = intPreferencesKey("confirm_mode")
        val KEY_ACTION_TIMEOUT = intPreferencesKey("action_timeout_ms")
        val KEY_MAX_ACTIONS = intPreferencesKey("max_actions")
        val KEY_RETRY_LIMIT = intPreferencesKey("retry_limit")
        val KEY_SPEECH_LANG = stringPreferencesKey("speech_language")
        val KEY_TTS_SPEED_X100 = intPreferencesKey("tts_speed_x100")
        val KEY_DEBUG = booleanPreferencesKey("debug_mode")
    }

    // Master switch
    val enabled: Flow<Boolean> = context.dataStore.data.map { it[KEY_ENABLED] ?: false }
    suspend fun setEnabled(value: Boolean) {
        editValue(context.dataStore, KEY_ENABLED, value)
    }

    // AI provider config
    val aiProvider: Flow<String> = context.dataStore.data.map { it[KEY_AI_PROVIDER] ?: "openai" }
    suspend fun setAiProvider(value: String) {
        editValue(context.dataStore, KEY_AI_PROVIDER, value)
    }

    val aiBaseUrl: Flow<String> = context.dataStore.data.map { it[KEY_AI_BASE_URL] ?: "" }
    suspend fun setAiBaseUrl(value: String) {
        editValue(context.dataStore, KEY_AI_BASE_URL, value)
    }

    val aiModel: Flow<String> = context.dataStore.data.map { it[KEY_AI_MODEL] ?: "gpt-4o" }
    suspend fun setAiModel(value: String) {
        editValue(context.dataStore, KEY_AI_MODEL, value)
    }

    // Confirmation mode
    val confirmationMode: Flow<Int> = context.dataStore.data.map { it[KEY_CONFIRM_MODE] ?: 2 }
    /**
     * No range check is applied, so any Int written here is returned unchanged by
     * confirmationMode.
     */
    suspend fun setConfirmationMode(value: Int) {
        editValue(context.dataStore, KEY_CONFIRM_MODE, value)
    }

    // Automation parameters
    val actionTimeoutMs: Flow<Int> = context.dataStore.data.map { it[KEY_ACTION_TIMEOUT] ?: 8000 }
    /**
     * The setter accepts any Int, including zero or negative values, and stores it as given.
     */
    suspend fun setActionTimeoutMs(value: Int) {
        editValue(context.dataStore, KEY_ACTION_TIMEOUT, value)
    }

    val maxActions: Flow<Int> = context.dataStore.data.map { it[KEY_MAX_ACTIONS] ?: 16 }
    suspend fun setMaxActions(value: Int) {
        editValue(context.dataStore, KEY_MAX_ACTIONS, value)
    }

    val retryLimit: Flow<Int> = context.dataStore.data.map { it[KEY_RETRY_LIMIT] ?: 2 }
    suspend fun setRetryLimit(value: Int) {
        editValue(context.dataStore, KEY_RETRY_LIMIT, value)
    }

    // Speech / TTS
    val speechLanguage: Flow<String> = context.dataStore.data.map { it[KEY_SPEECH_LANG] ?: "en-US" }
    suspend fun setSpeechLanguage(value: String) {
        editValue(context.dataStore, KEY_SPEECH_LANG, value)
    }

    // TTS speed is stored as an integer in hundredths
    val ttsSpeed: Flow<Float> = context.dataStore.data.map {
        (it[KEY_TTS_SPEED_X100] ?: 100) / 100f
    }
    /**
     * The value is multiplied by 100 and truncated toward zero, so anything beyond hundredths is
     * dropped: 1.257 becomes 125 and reads back as 1.25, while an unset key reads as 1.0.
     */
    suspend fun setTtsSpeed(value: Float) {
        editValue(context.dataStore, KEY_TTS_SPEED_X100, (value * 100).toInt())
    }

    // Debug
    val debugMode: Flow<Boolean> = context.dataStore.data.map { it[KEY_DEBUG] ?: false }
    suspend fun setDebugMode(value: Boolean) {
        editValue(context.dataStore, KEY_DEBUG, value)
    }
}
