/*
 * Room access to the authorized senders table: a live id-ordered list for the UI, plus insert,
 * update, delete and a membership check.
 */
package com.fenlazo.server.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.fenlazo.server.data.entities.AuthorizedSender
import kotlinx.coroutines.flow.Flow

@Dao
interface AuthorizedSenderDao {
    @Query("SELECT * FROM authorized_senders ORDER BY id")
    fun getAllSenders(): Flow<List<AuthorizedSender>>

    @Insert
    suspend fun insertSender(sender: AuthorizedSender)

    @Update
    suspend fun updateSender(sender: AuthorizedSender)

    @Delete
    suspend fun deleteSender(sender: AuthorizedSender)

    /**
     * Compares the stored number as an exact string, so differently formatted numbers do not match
     * in this query.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM authorized_senders WHERE phoneNumber = :phoneNumber)")
    suspend fun isSenderAuthorized(phoneNumber: String): Boolean
}
