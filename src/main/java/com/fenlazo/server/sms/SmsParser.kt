package com.fenlazo.server.sms

import android.util.Log
import com.fenlazo.server.data.entities.LocationRecord

object SmsParser {
    private const val TAG = "SmsParser"

    /**
     * Parses an SMS message body into a LocationRecord.
     * Expected format: latitude,longitude,battery_percentage,timestamp
     * Timestamp handles both seconds and milliseconds.
     *
     * @param senderNumber The phone number that sent the message.
     * @param messageBody The raw SMS body.
     * @return LocationRecord object or null if parsing fails.
     */
    fun parse(senderNumber: String, messageBody: String): LocationRecord? {
        try {
            val parts = messageBody.split(",")

            // Fields after the fourth are ignored; fewer than four means no record.
            if (parts.size >= 4) {
                // A bad latitude or longitude throws, and the catch below turns that into null.
                val latitude = parts[0].trim().toDouble()
                val longitude = parts[1].trim().toDouble()
                // An unreadable battery percentage becomes -1 instead of rejecting the message.
                val batteryPercentage = parts[2].trim().toIntOrNull() ?: -1
                // Parsing as Double first accepts values like "1700000000.5"; an unreadable
                // timestamp becomes 0.
                val rawTimestamp = parts[3].trim().toDoubleOrNull()?.toLong() ?: 0L

                // Normalise: values above 10^10 are treated as milliseconds
                val timestamp = if (rawTimestamp > 10_000_000_000L) rawTimestamp / 1000L else rawTimestamp

                return LocationRecord(
                    senderNumber = senderNumber,
                    latitude = latitude,
                    longitude = longitude,
                    batteryPercentage = batteryPercentage,
                    timestamp = timestamp
                )
            } else {
                Log.w(TAG, "Invalid SMS format: $messageBody")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing SMS: $messageBody", e)
        }
        return null
    }
}
