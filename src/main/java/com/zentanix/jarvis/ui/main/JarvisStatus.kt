/*
 * Overall states that MainUiState.status derives from its flags.
 */
package com.zentanix.jarvis.ui.main

enum class JarvisStatus {
    Disabled,
    SetupIncomplete,
    Ready,
    Active
}
