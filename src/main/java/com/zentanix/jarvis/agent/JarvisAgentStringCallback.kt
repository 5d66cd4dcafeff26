package com.zentanix.jarvis.agent

/** Status / spoken-response hook. */
typealias JarvisAgentStringCallback = suspend (String) -> Unit
