/*
 * Renders a scrolling settings form whose fields are local Compose state. The fields start with
 * defaults and are overwritten once from the stored settings flows when the screen enters
 * composition. Each edit updates the local state at once, so the UI reacts, and launches a
 * coroutine on the composition's scope to save the value, so typing never waits on storage. The
 * API key is written straight to secure storage and is never read back; only whether a key exists
 * decides how the field starts. SectionTitle, RadioRow and ToggleRow give headings and rows a
 * shared look.
 */
package com.zentanix.jarvis.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.zentanix.jarvis.ai.AIProviderFactory
import com.zentanix.jarvis.core.ServiceLocator

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Text the key field shows when a key is already stored. The screen compares entries against it to
 * tell an untouched field from a new entry, so an entry exactly equal to this string is never
 * saved.
 */
private const val MASKED = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"

/**
 * Settings: confirmation level, speech language, history clearing, and developer overrides
 * for the AI provider, endpoint, model and API key. A stored API key is shown only as a mask.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // These come from the service locator; the screen reads and writes them but never creates or
    // closes them.
    val settings = ServiceLocator.settings
    val secureStorage = ServiceLocator.secureStorage
    val history = ServiceLocator.history
    // The scope is tied to this composition, so save coroutines launched from callbacks are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Index into the three Safety labels below, so 0, 1 or 2; the default 0 shows until the stored
    // value arrives.
    var confirmMode by remember { mutableStateOf(0) }
    var speechLang by remember { mutableStateOf("en-US") }
    var debug by remember { mutableStateOf(false) }
    var provider by remember { mutableStateOf("openai") }
    var baseUrl by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("gpt-4o") }
    // remember keeps the result, so hasApiKey is checked only on the first composition, and the
    // real key never enters UI state.
    var apiKey by remember {
        mutableStateOf(if (secureStorage.hasApiKey()) MASKED else "")
    }

    // Keyed on Unit, this runs once each time the screen enters composition. Each first() suspends
    // until its flow emits, and the calls run in order, so the fields fill one after another.
    LaunchedEffect(Unit) {
        confirmMode = settings.confirmationMode.first()
        speechLang = settings.speechLanguage.first()
        debug = settings.debugMode.first()
        provider = settings.aiProvider.first()
        baseUrl = settings.aiBaseUrl.first()
        model = settings.aiModel.first()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The text depends only on hasBakedBackend; nothing on this screen changes it.
            SectionTitle("AI brain")
            Text(
                if (AIProviderFactory.hasBakedBackend) {
                    "Connected to the Jarvis service. No setup needed."
                } else {
                    "The AI connection is managed for you. Developer mode below lets you point it at a custom endpoint."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(24.dp))
            SectionTitle("Safety")
            // The list position is the stored value: picking the second label saves 1. Reordering
            // these labels would change what existing stored numbers mean.
            listOf("Always confirm sensitive", "Confirm only high-risk", "Advanced (minimal)").forEachIndexed { i, label ->
                RadioRow(
                    label = label,
                    selected = confirmMode == i,
                    onClick = {
                        confirmMode = i
                        scope.launch { settings.setConfirmationMode(i) }
                    },
                )
            }

            Spacer(Modifier.height(24.dp))
            SectionTitle("Voice")
            // Every keystroke is saved as typed, with no check that the text is a valid language
            // tag.
            OutlinedTextField(
                value = speechLang,
                onValueChange = {
                    speechLang = it
                    scope.launch { settings.setSpeechLanguage(it) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = {},
                singleLine = true,
            )

            Spacer(Modifier.height(24.dp))
            SectionTitle("Privacy")
            // Each tap launches a clear at once, with no confirmation step.
            OutlinedButton(
                onClick = { scope.launch { history.clear() } },
                modifier = Modifier.fillMaxWidth(),
            ) {}

            Spacer(Modifier.height(24.dp))
            SectionTitle("Developer")
            // Switching this off only saves the flag and hides the fields below; their stored
            // values are kept.
            ToggleRow("Developer mode", debug) {
                debug = it
                scope.launch { settings.setDebugMode(it) }
            }
            if (debug) {
                Spacer(Modifier.height(12.dp))
                // Provider text is saved on every keystroke, so partial names are written too;
                // typing "abc" saves "a", then "ab", then "abc".
                OutlinedTextField(
                    value = provider,
                    onValueChange = {
                        provider = it
                        scope.launch { settings.setAiProvider(it) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // Saved verbatim, and it may be empty, because the state starts as the empty
                // string.
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = {
                        baseUrl = it
                        scope.launch { settings.setAiBaseUrl(it) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    placeholder = {},
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = model,
                    onValueChange = {
                        model = it
                        scope.launch { settings.setAiModel(it) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // The key is masked on screen and uses a password keyboard, but the state still
                // holds the plain text once the user types.
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = {
                        // An edit of the mask keeps only what was typed: its bullets are never
                        // part of the key, so deleting from the mask leaves a blank entry.
                        apiKey = if (it == MASKED) it else it.replace(MASKED.take(1), "")
                        // The untouched mask stands for the stored key; a blank entry clears it.
                        if (apiKey != MASKED) {
                            // setApiKey is called directly in the callback, not through scope. A
                            // blank or whitespace-only entry such as "  " becomes null.
                            secureStorage.setApiKey(apiKey.ifBlank { null })
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    placeholder = {},
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Headings use the primary color and vertical padding to set groups apart.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Only the radio button handles taps; the label Text has no click handler, so tapping the words
 * does nothing.
 */
@Composable
private fun RadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The label has weight 1f, so it fills the free width and pushes the switch to the end of the row.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
