/*
 * Passes command history to and from the DAO: readers collect the newest-first flow, and writers
 * record each finished command with its start time and duration.
 */
package com.zentanix.jarvis.data.history

import kotlinx.coroutines.flow.Flow

/**
 * Thin wrapper for command history persistence.
 */
class HistoryRepository(private val dao: CommandDao) {

    /**
     * Created once per repository, and each collector gets a fresh list after the table changes.
     */
    val history: Flow<List<CommandEntity>> = dao.observeAll()

    suspend fun record(
        command: String,
        status: String,
        detail: String?,
        startedAt: Long,
        durationMs: Long
    ) {
        // id stays at its default of 0, so Room generates it; the returned row id is discarded.
        dao.insert(
            CommandEntity(
                command = command,
                status = status,
                detail = detail,
                startedAt = startedAt,
                durationMs = durationMs
            )
        )
    }

    suspend fun clear() = dao.clear()

    suspend fun delete(id: Long) = dao.delete(id)
}
