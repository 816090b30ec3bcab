/*
 * Checks getFilteredLocations on a fresh in-memory database holding three rows: sender A at 100
 * and 200, and sender B at 300.
 */
package com.fenlazo.server.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fenlazo.server.data.database.AppDatabase
import com.fenlazo.server.data.entities.LocationRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationRecordDaoTest {
    @Test
    fun filtersBySenderAndInclusiveDateBounds() = runBlocking {
        val dao = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
            .build().locationRecordDao()
        listOf("A" to 100L, "A" to 200L, "B" to 300L).forEach { (sender, time) ->
            dao.insertLocation(LocationRecord(senderNumber = sender, latitude = 1.0, longitude = 2.0, timestamp = time))
        }
        suspend fun times(sender: String?, start: Long?, end: Long?) =
            dao.getFilteredLocations(sender, start, end).first().map { it.timestamp }

        // Null arguments set no filter, so all rows come back newest first.
        assertEquals(listOf(300L, 200L, 100L), times(null, null, null))
        assertEquals(listOf(200L, 100L), times("A", null, null))
        // Both bounds are inclusive: 200 to 300 keeps the rows at 200 and 300 and drops the one at
        // 100.
        assertEquals(listOf(300L, 200L), times(null, 200, 300))
        // Sender and start bound combine: only A's row at 200 passes both.
        assertEquals(listOf(200L), times("A", 200, null))
    }
}
