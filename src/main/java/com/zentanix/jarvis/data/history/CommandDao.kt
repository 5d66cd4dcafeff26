/*
 * Room queries for the commands table: a live, newest-first stream of all rows, an insert that
 * returns the new row id, and deletes of all rows or one row.
 */
package com.zentanix.jarvis.data.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CommandDao {

    @Query("SELECT * FROM commands ORDER BY startedAt DESC")
    fun observeAll(): Flow<List<CommandEntity>>

    @Insert
    suspend fun insert(entity: CommandEntity): Long

    @Query("DELETE FROM commands")
    suspend fun clear()

    /**
     * An id with no matching row deletes nothing and does not fail.
     */
    @Query("DELETE FROM commands WHERE id = :id")
    suspend fun delete(id: Long)
}
