/*
 * Sets up the app's Preferences DataStore and a helper that writes a single typed key.
 */
package com.zentanix.jarvis.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "jarvis_settings",
)

private suspend fun <T> DataStore<Preferences>.editValue(
    key: Preferences.Key<T>,
    value: T,
) {
    // Each call runs one separate atomic edit transaction.
    edit { it[key] = value }
}
