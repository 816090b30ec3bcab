package com.fenlazo.server.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One location from a tracker: timestamp in seconds, batteryPercentage -1 when unknown. */
@Entity(tableName = "location_records")
data class LocationRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val senderNumber: String,
    val latitude: Double,
    val longitude: Double,
    val batteryPercentage: Int = -1,
    val timestamp: Long,
    val receivedAt: Long = System.currentTimeMillis()
)
