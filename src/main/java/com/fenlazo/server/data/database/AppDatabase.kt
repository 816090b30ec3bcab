/*
 * Declares the Room database over both entity tables and hands out a single process-wide instance
 * from which the DAOs are taken.
 */
package com.fenlazo.server.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.fenlazo.server.data.dao.AuthorizedSenderDao
import com.fenlazo.server.data.dao.LocationRecordDao
import com.fenlazo.server.data.entities.AuthorizedSender
import com.fenlazo.server.data.entities.LocationRecord

@Database(entities = [AuthorizedSender::class, LocationRecord::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun authorizedSenderDao(): AuthorizedSenderDao
    abstract fun locationRecordDao(): LocationRecordDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** The one database of the app, opened on first use. */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "fenlazo.db")
                .build().also { instance = it }
        }
    }
}
