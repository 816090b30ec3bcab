/*
 * Handles incoming SMS broadcasts. For each message part with a sender and a body, it checks the
 * sender against the stored whitelist and, on a match, parses the body into a location record and
 * stores it. onReceive calls goAsync and starts one IO coroutine per part. A final coroutine waits
 * for all of them before finishing the pending result, so the broadcast stays open until every
 * lookup and insert ends.
 */
package com.fenlazo.server.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.fenlazo.server.data.database.AppDatabase
import com.fenlazo.server.data.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "SmsReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            // The pending result is finished only after every job completes, including jobs that
            // return early for unauthorized senders.
            val pendingResult = goAsync()
            val jobs = mutableListOf<Job>()
            for (message in smsMessages) {
                // Parts with a null address or body get no job.
                val sender = message.displayOriginatingAddress ?: continue
                val body = message.displayMessageBody ?: continue
                jobs += processSms(context, sender, body)
            }
            // With no jobs, joinAll returns at once and the pending result finishes immediately.
            CoroutineScope(Dispatchers.IO).launch {
                jobs.joinAll()
                pendingResult.finish()
            }
        }
    }

    /**
     * A new repository is built on each call, and the Job is returned so onReceive can wait on it.
     */
    private fun processSms(context: Context, sender: String, body: String): Job {
        val database = AppDatabase.getDatabase(context)
        val repository = AppRepository(database.authorizedSenderDao(), database.locationRecordDao())

        // The lookup and insert run after onReceive returns; its pending result waits for this Job.
        return CoroutineScope(Dispatchers.IO).launch {
            // 1. Check whitelist — try the raw sender address first
            var isAuthorized = repository.isSenderAuthorized(sender)

            // 2. If not found, try with a normalized number (keep only digits and '+')
            if (!isAuthorized) {
                // Example: "+1 (555) 010-0000" becomes "+15550100000".
                val normalizedSender = normalizePhoneNumber(sender)
                isAuthorized = repository.isSenderAuthorized(normalizedSender)
            }

            if (!isAuthorized) {
                Log.d(TAG, "Ignored message from unauthorized sender: $sender")
                return@launch
            }

            // 3. Parse and store the location
            val record = SmsParser.parse(sender, body)
            // A null record, from a body with fewer than four fields or unreadable coordinates, is
            // dropped here; SmsParser has already logged it.
            if (record != null) {
                repository.insertLocation(record)
                Log.d(TAG, "Stored location from $sender")
            }
        }
    }

    /** Strips everything except digits and '+'. */
    private fun normalizePhoneNumber(phone: String): String =
        phone.replace(Regex("[^0-9+]"), "")
}
