/*
 * Sends SMS broadcasts built from hand-made 3GPP PDUs and checks what lands in the app's shared
 * database. Of three messages, only the one from the authorized number with a readable body may be
 * stored.
 */
package com.fenlazo.server.sms

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.fenlazo.server.data.database.AppDatabase
import com.fenlazo.server.data.entities.AuthorizedSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val database = AppDatabase.getDatabase(context)

    @Test
    fun storesLocationsFromAuthorizedSendersOnly() = runBlocking {
        withContext(Dispatchers.IO) { database.clearAllTables() }
        database.authorizedSenderDao().insertSender(AuthorizedSender(phoneNumber = "+15550100199", label = "Van"))

        receive("+15550100777", "1.0,2.0,50,1700000000")
        receive("+15550100199", "no position here")
        // This is the same number as the stored sender but formatted differently. The test expects
        // it to be accepted and stored in this formatted form, with the millisecond time cut to
        // seconds.
        receive("+1 (555) 010-0199", "40.4168,-3.7038,87,1700000000000")

        val dao = database.locationRecordDao()
        // Storing happens asynchronously, so this polls up to 50 times at 100 ms for a row. It
        // then waits a little longer, so that a second stored row would also show before single().
        repeat(50) { if (dao.getAllLocations().first().isEmpty()) Thread.sleep(100) }
        Thread.sleep(300)
        val stored = dao.getAllLocations().first().single()
        assertEquals("+1 (555) 010-0199", stored.senderNumber)
        assertEquals(40.4168, stored.latitude, 0.0)
        assertEquals(-3.7038, stored.longitude, 0.0)
        assertEquals(87, stored.batteryPercentage)
        assertEquals(1_700_000_000L, stored.timestamp)
    }

    private fun receive(sender: String, body: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu(sender, body)))
            .putExtra("format", "3gpp")
        context.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast to registered receivers.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A 3GPP SMS-DELIVER: alphanumeric (GSM 7-bit) originator, UCS-2 body. */
    private fun deliverPdu(sender: String, body: String): ByteArray {
        val text = body.toByteArray(Charsets.UTF_16BE)
        // The third byte is ceil(7 × length / 4). The 17-character "+1 (555) 010-0199" packs into
        // 119 bits, giving (119 + 3) / 4 = 30.
        return byteArrayOf(0, 0x04, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + pack7(sender) +
            byteArrayOf(0, 0x08, 0x62, 0x21, 0x21, 0x21, 0, 0, 0, text.size.toByte()) + text
    }

    private fun pack7(text: String): ByteArray {
        val out = mutableListOf<Byte>()
        var bits = 0
        var pending = 0
        for (c in text) {
            // Each character's 7 bits go in above the bits still pending, and every full low byte
            // is emitted. Two characters give 14 bits, so one byte goes out after the second and 6
            // bits wait.
            pending = pending or (c.code shl bits)
            bits += 7
            while (bits >= 8) {
                out += pending.toByte()
                pending = pending ushr 8
                bits -= 8
            }
        }
        // Leftover bits fill a last, partly used byte.
        if (bits > 0) out += pending.toByte()
        return out.toByteArray()
    }
}
