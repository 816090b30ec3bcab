/*
 * Room access to stored tracker locations. The queries return Flows that emit again whenever the
 * table changes, which keeps the history screen current.
 */
package com.fenlazo.server.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.fenlazo.server.data.entities.LocationRecord
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationRecordDao {
    @Query("SELECT * FROM location_records ORDER BY timestamp DESC")
    fun getAllLocations(): Flow<List<LocationRecord>>

    /**
     * Numbers come from the stored records, not from the authorized senders table, so a number
     * still appears here after its sender is removed, as long as its records remain.
     */
    @Query("SELECT DISTINCT senderNumber FROM location_records ORDER BY senderNumber")
    fun getAllSenderNumbers(): Flow<List<String>>

    /** A null argument sets no filter on its field; start and end bound timestamp, inclusive. */
    @Query(
        "SELECT * FROM location_records WHERE (:senderNumber IS NULL OR senderNumber = :senderNumber) " +
            "AND (:startDate IS NULL OR timestamp >= :startDate) AND (:endDate IS NULL OR timestamp <= :endDate) " +
            "ORDER BY timestamp DESC"
    )
    fun getFilteredLocations(senderNumber: String?, startDate: Long?, endDate: Long?): Flow<List<LocationRecord>>

    @Insert
    suspend fun insertLocation(record: LocationRecord)

    @Insert
    suspend fun insertLocations(records: List<LocationRecord>)

    @Query("DELETE FROM location_records")
    suspend fun deleteAllLocations()
}
