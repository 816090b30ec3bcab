/*
 * Tests SmsParser.parse on comma-separated latitude, longitude, battery and time fields, including
 * bad input.
 */
package com.fenlazo.server.sms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsParserTest {
    @Test
    fun readsFieldsAndTurnsMillisecondsIntoSeconds() {
        // Spaces around fields are accepted, and the 13-digit millisecond time 1700000000123
        // becomes 1700000000 seconds, dropping the 123 ms.
        val record = SmsParser.parse("+34600000000", " 40.5 , -3.25 , 80 , 1700000000123 ")!!
        assertEquals(40.5, record.latitude, 0.0)
        assertEquals(-3.25, record.longitude, 0.0)
        assertEquals(80, record.batteryPercentage)
        assertEquals(1_700_000_000L, record.timestamp)
        // A time already in seconds stays unchanged.
        assertEquals(1_700_000_000L, SmsParser.parse("+34600000000", "1,2,3,1700000000")!!.timestamp)
    }

    @Test
    fun unreadableBatteryPercentageBecomesMinusOne() {
        assertEquals(-1, SmsParser.parse("+34600000000", "1.0,2.0,old,1700000000")!!.batteryPercentage)
    }

    @Test
    fun tooFewFieldsOrBadLatitudeGiveNull() {
        // Three fields are too few, and a non-numeric latitude rejects the whole message instead
        // of giving -1.
        assertNull(SmsParser.parse("+34600000000", "40.5,-3.25,80"))
        assertNull(SmsParser.parse("+34600000000", "north,-3.25,80,1700000000"))
    }
}
