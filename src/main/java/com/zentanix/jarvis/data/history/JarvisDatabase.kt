/*
 * Room database with only the commands table, created through build and reached through its DAO.
 */
package com.zentanix.jarvis.data.history

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * With exportSchema off, no schema file is written at build time.
 */
@Database(entities = [CommandEntity::class], version = 1, exportSchema = false)
abstract class JarvisDatabase : RoomDatabase() {

    abstract fun commandDao(): CommandDao

    companion object {
        fun build(context: Context): JarvisDatabase {
            val appContext = context.applicationContext
            // If the version changes without a migration, the destructive fallback recreates the
            // tables and erases the stored history.
            return Room.databaseBuilder(appContext, JarvisDatabase::class.java, "jarvis.db")
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
