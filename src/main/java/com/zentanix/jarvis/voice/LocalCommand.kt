/*
 * Defines the closed set of outcomes the local parser can return; only Launch and Greeting carry
 * data.
 */
package com.zentanix.jarvis.voice

sealed interface LocalCommand {
    data class Launch(val appName: String) : LocalCommand
    data object Back : LocalCommand
    data object Home : LocalCommand
    data object Recents : LocalCommand
    data object Stop : LocalCommand
    data object Unlock : LocalCommand
    data class Greeting(val reply: String) : LocalCommand
}
