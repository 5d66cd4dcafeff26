package com.zentanix.jarvis.data.history

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persists a single command execution.
 */
@Entity(tableName = "commands")
data class CommandEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val command: String,
    val status: String,
    val detail: String? = null,
    val startedAt: Long,
    val durationMs: Long
)
