/*
 * The launcher activity: the main screen, with the history and settings screens opened from its
 * buttons; back from either returns to the main screen.
 */
package com.zentanix.jarvis.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zentanix.jarvis.ui.history.HistoryScreen
import com.zentanix.jarvis.ui.main.MainScreen
import com.zentanix.jarvis.ui.settings.SettingsScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    var screen by rememberSaveable { mutableStateOf(MAIN) }
                    BackHandler(enabled = screen != MAIN) { screen = MAIN }
                    when (screen) {
                        HISTORY -> HistoryScreen(onBack = { screen = MAIN })
                        SETTINGS -> SettingsScreen(onBack = { screen = MAIN })
                        else -> MainScreen(onOpenHistory = { screen = HISTORY }, onOpenSettings = { screen = SETTINGS })
                    }
                }
            }
        }
    }

    private companion object {
        const val MAIN = "main"
        const val HISTORY = "history"
        const val SETTINGS = "settings"
    }
}
