/*
 * Keeps the user's AI API key in the app's private preferences file named by Constants; a null or
 * blank key removes the stored one.
 */
package com.zentanix.jarvis.security

import android.content.Context
import com.zentanix.jarvis.core.Constants

class SecureStorage(context: Context) {

    private val prefs = context.getSharedPreferences(Constants.SECURE_PREFS_FILE, Context.MODE_PRIVATE)

    val apiKey: String? get() = prefs.getString(KEY_API_KEY, null)

    fun hasApiKey(): Boolean = !apiKey.isNullOrBlank()

    fun setApiKey(value: String?) {
        val edit = prefs.edit()
        if (value.isNullOrBlank()) edit.remove(KEY_API_KEY) else edit.putString(KEY_API_KEY, value)
        edit.apply()
    }

    private companion object {
        const val KEY_API_KEY = "api_key"
    }
}
