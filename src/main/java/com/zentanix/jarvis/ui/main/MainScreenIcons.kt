/*
 * Holds two composable lambdas, one drawing the History icon and one the Settings icon, both with
 * a null content description, created once when the object initializes and then reused.
 */
package com.zentanix.jarvis.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MainScreenIcons {
  internal val history: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.History,
        null
    )
  }

  internal val settings: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Settings,
        null
    )
  }
}
