/*
 * Passes one boolean unlock outcome from the code that reports it to the code that started the
 * request and awaits the deferred.
 */
package com.zentanix.jarvis.background

import kotlinx.coroutines.CompletableDeferred

/**
 * Holds a single pending unlock request. [begin] resolves any earlier pending
 * request with false and starts a new one; [complete] resolves the current
 * request with the given result and clears it.
 */
object UnlockCoordinator {

    /**
     * Null when no request is pending, so complete then has nothing to resolve and does nothing.
     */
    @Volatile
    private var deferred: CompletableDeferred<Boolean>? = null

    fun begin(): CompletableDeferred<Boolean> {
        // A deferred that is already finished keeps its first value, so this false only reaches a
        // waiter that is still pending.
        deferred?.complete(false)
        return CompletableDeferred<Boolean>().also { deferred = it }
    }

    fun complete(result: Boolean) {
        deferred?.complete(result)
        deferred = null
    }
}
