package com.zentanix.jarvis.background

/** Phases the foreground service moves through during an interaction. */
enum class ServicePhase { STOPPED, LISTENING, WORKING, SPEAKING, CONFIRMING }
