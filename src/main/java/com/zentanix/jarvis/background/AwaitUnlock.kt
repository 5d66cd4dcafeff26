package com.zentanix.jarvis.background

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the unlock request behind [deferred] reports its result. */
internal suspend fun awaitUnlock(deferred: CompletableDeferred<Boolean>): Boolean =
    deferred.await()
