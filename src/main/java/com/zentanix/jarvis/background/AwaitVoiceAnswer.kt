package com.zentanix.jarvis.background

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the spoken yes/no answer behind [deferred] is available. */
internal suspend fun awaitVoiceAnswer(deferred: CompletableDeferred<Boolean>): Boolean =
    deferred.await()
