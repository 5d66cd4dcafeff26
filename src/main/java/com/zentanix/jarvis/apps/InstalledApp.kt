/*
 * Holds the display label and package name of one launchable app.
 */
package com.zentanix.jarvis.apps

data class InstalledApp(
    val label: String,
    val packageName: String,
)
