package com.zentanix.jarvis.background

import com.zentanix.jarvis.agent.ConfirmationRequest

/** Asks the user to confirm [request] by voice and returns the answer. */
internal suspend fun JarvisForegroundService.confirmByVoice(
    request: ConfirmationRequest,
): Boolean = voiceConfirm(request)
