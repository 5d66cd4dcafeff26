/*
 * The main screen, built from MainUiState: the status with its indicator, the master switch, a
 * row per permission with a grant action, the last command and status, the History and Settings
 * buttons, and in developer mode a command field for the service's debug bus. Permission states
 * are read again whenever the screen resumes, as when the user returns from Settings.
 */
package com.zentanix.jarvis.ui.main

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.zentanix.jarvis.background.DebugBus
import com.zentanix.jarvis.background.JarvisForegroundService
import com.zentanix.jarvis.background.JarvisServiceState
import com.zentanix.jarvis.core.ServiceLocator
import com.zentanix.jarvis.permissions.JarvisPermission
import com.zentanix.jarvis.ui.components.StatusIndicator
import kotlinx.coroutines.launch

@Composable
fun MainScreen(onOpenHistory: () -> Unit, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val settings = ServiceLocator.settings
    val permissions = ServiceLocator.permissions
    val scope = rememberCoroutineScope()

    val enabled by settings.enabled.collectAsState(initial = false)
    val debugMode by settings.debugMode.collectAsState(initial = false)
    val service by JarvisServiceState.state.collectAsState()
    fun readPermissions() = permissions.allStatuses() to permissions.requiredGranted()
    var granted by remember { mutableStateOf(readPermissions()) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = readPermissions() }
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = readPermissions()
    }

    val state = MainUiState(
        enabled = enabled,
        permissionStatus = granted.first,
        requiredGranted = granted.second,
        serviceRunning = service.running,
        servicePhase = service.phase,
        lastCommand = service.lastCommand,
        lastStatus = service.lastStatus,
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Jarvis", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            IconButton(
                onClick = onOpenHistory,
                modifier = Modifier.semantics { contentDescription = "History" },
                content = MainScreenIcons.history,
            )
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.semantics { contentDescription = "Settings" },
                content = MainScreenIcons.settings,
            )
        }

        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusIndicatorFor(state.status)
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(statusText(state.status), style = MaterialTheme.typography.titleMedium)
                    if (state.status == JarvisStatus.Active) {
                        Text(state.servicePhase.name.lowercase().replaceFirstChar { it.uppercase() })
                    }
                }
                Switch(
                    checked = state.enabled,
                    onCheckedChange = { on ->
                        scope.launch { settings.setEnabled(on) }
                        if (on) JarvisForegroundService.start(context) else JarvisForegroundService.disable(context)
                    },
                )
            }
        }

        state.lastCommand?.let { Text("Last command: $it") }
        state.lastStatus?.let { Text("Last status: $it") }

        if (debugMode) {
            var command by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = command,
                    onValueChange = { command = it },
                    label = { Text("Command") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.size(8.dp))
                Button(
                    onClick = {
                        DebugBus.commands.tryEmit(command.trim())
                        command = ""
                    },
                    enabled = command.isNotBlank(),
                ) { Text("Send") }
            }
        }

        Text("Permissions", style = MaterialTheme.typography.titleMedium)
        JarvisPermission.entries.forEach { permission ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(permission.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        if (state.permissionStatus[permission] == true) {
                            Text("Granted", color = MaterialTheme.colorScheme.primary)
                        } else {
                            Button(onClick = {
                                val intent = permissions.settingsIntentFor(permission)
                                when {
                                    intent != null -> context.startActivity(intent)
                                    permission == JarvisPermission.Microphone ->
                                        requestPermission.launch(Manifest.permission.RECORD_AUDIO)
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                                        requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    else -> context.startActivity(permissions.appDetailsIntent())
                                }
                            }) { Text("Grant") }
                        }
                    }
                    Text(permission.rationale, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun StatusIndicatorFor(status: JarvisStatus) {
    val color = when (status) {
        JarvisStatus.Active -> Color(0xFF2E7D32)
        JarvisStatus.Ready -> Color(0xFF1565C0)
        JarvisStatus.SetupIncomplete -> Color(0xFFE65100)
        JarvisStatus.Disabled -> Color(0xFF757575)
    }
    StatusIndicator(
        pulsing = status == JarvisStatus.Active,
        color = color,
        modifier = Modifier.size(40.dp),
    )
}

private fun statusText(status: JarvisStatus): String = when (status) {
    JarvisStatus.Active -> "Active"
    JarvisStatus.Ready -> "Ready"
    JarvisStatus.SetupIncomplete -> "Setup incomplete"
    JarvisStatus.Disabled -> "Disabled"
}
