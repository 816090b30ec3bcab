/*
 * Forwards reads and writes for authorized senders and location records to two DAOs, so callers
 * work with one object instead of both. Each method hands its arguments to a single DAO call
 * unchanged and returns that call's result. The Flow properties are fetched once, when the
 * repository is built, and the same Flow objects are handed to every later reader.
 */
package com.fenlazo.server.data.repository

import com.fenlazo.server.data.dao.AuthorizedSenderDao
import com.fenlazo.server.data.dao.LocationRecordDao
import com.fenlazo.server.data.entities.AuthorizedSender
import com.fenlazo.server.data.entities.LocationRecord
import kotlinx.coroutines.flow.Flow

class AppRepository(
    private val authorizedSenderDao: AuthorizedSenderDao,
    private val locationRecordDao: LocationRecordDao
) {
    // Authorized Senders
    val allSenders: Flow<List<AuthorizedSender>> = authorizedSenderDao.getAllSenders()
    
    suspend fun insertSender(sender: AuthorizedSender) { authorizedSenderDao.insertSender(sender) }
    suspend fun updateSender(sender: AuthorizedSender) { authorizedSenderDao.updateSender(sender) }
    suspend fun deleteSender(sender: AuthorizedSender) { authorizedSenderDao.deleteSender(sender) }
    /**
     * SmsReceiver calls this up to twice per message: first with the raw address, then with a
     * digits-and-plus copy.
     */
    suspend fun isSenderAuthorized(phoneNumber: String): Boolean = authorizedSenderDao.isSenderAuthorized(phoneNumber)

    // Location Records
    val allLocations: Flow<List<LocationRecord>> = locationRecordDao.getAllLocations()
    /**
     * Read from the location-record DAO, not the authorized-sender DAO.
     */
    val senderNumbers: Flow<List<String>> = locationRecordDao.getAllSenderNumbers()

    /**
     * Null arguments reach the DAO as null; how a null filter narrows the query is decided there.
     */
    fun getFilteredLocations(
        senderNumber: String?,
        startDate: Long?,
        endDate: Long?
    ): Flow<List<LocationRecord>> = 
        locationRecordDao.getFilteredLocations(senderNumber, startDate, endDate)

    suspend fun insertLocation(record: LocationRecord) { locationRecordDao.insertLocation(record) }
    suspend fun insertLocations(records: List<LocationRecord>) { locationRecordDao.insertLocations(records) }
    suspend fun deleteAllLocations() { locationRecordDao.deleteAllLocations() }
}
