/*
 * Holds the screen state for managing authorized senders and browsing stored location records,
 * with every read and write going through a repository built over the app database's two DAOs.
 * Sender data and the location list are exposed as StateFlows that stay live while collected and
 * for five seconds after. The location list is re-queried whenever the sender or date filter
 * changes, and the earlier query is cancelled. CSV import turns a picked file into records tagged
 * with a chosen sender, and export writes whatever the filtered list currently holds. Both report
 * their outcome through one shared status flow, which the UI resets with clearImportStatus.
 */
package com.fenlazo.server.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenlazo.server.data.database.AppDatabase
import com.fenlazo.server.data.entities.AuthorizedSender
import com.fenlazo.server.data.entities.LocationRecord
import com.fenlazo.server.data.repository.AppRepository
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in is needed because flatMapLatest is marked experimental in kotlinx.coroutines.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned once in init, because it needs the Application to open the database.
     */
    private val repository: AppRepository
    
    // Flows to be observed by the UI
    val allSenders: StateFlow<List<AuthorizedSender>>
    val senderNumbers: StateFlow<List<String>>

    // Filtering states
    private val _selectedSender = MutableStateFlow<String?>(null)
    /**
     * Null means no sender filter; setSenderFilter turns the UI's "All" choice into null.
     */
    val selectedSender: StateFlow<String?> = _selectedSender.asStateFlow()

    /**
     * The start and end bounds are passed as they are to repository.getFilteredLocations, with
     * null when a bound is not set.
     */
    private val _startDate = MutableStateFlow<Long?>(null)
    val startDate: StateFlow<Long?> = _startDate.asStateFlow()

    private val _endDate = MutableStateFlow<Long?>(null)
    val endDate: StateFlow<Long?> = _endDate.asStateFlow()

    /**
     * exportCsv reads this flow's current value, so an export contains the latest emitted list,
     * which starts as empty.
     */
    val filteredLocations: StateFlow<List<LocationRecord>>

    /**
     * One message slot is shared by import and export results; null means there is nothing to
     * show.
     */
    private val _importStatus = MutableStateFlow<String?>(null)
    val importStatus: StateFlow<String?> = _importStatus.asStateFlow()

    init {
        val db = AppDatabase.getDatabase(application)
        repository = AppRepository(db.authorizedSenderDao(), db.locationRecordDao())

        // WhileSubscribed(5000) keeps the upstream query running for five seconds after the last
        // collector leaves, so a quick resubscribe does not restart it.
        allSenders = repository.allSenders
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        senderNumbers = repository.senderNumbers
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Combine filter parameters to derive filtered locations list
        filteredLocations = combine(
            _selectedSender,
            _startDate,
            _endDate
        ) { sender, start, end ->
            Triple(sender, start, end)
        }.flatMapLatest { (sender, start, end) ->
            repository.getFilteredLocations(sender, start, end)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    }

    // --- Authorized Senders Operations ---

    fun addSender(phoneNumber: String, label: String) {
        viewModelScope.launch {
            repository.insertSender(AuthorizedSender(phoneNumber = phoneNumber, label = label))
        }
    }

    fun updateSender(sender: AuthorizedSender) {
        viewModelScope.launch {
            repository.updateSender(sender)
        }
    }

    fun deleteSender(sender: AuthorizedSender) {
        viewModelScope.launch {
            repository.deleteSender(sender)
        }
    }

    // --- Location Filters Operations ---

    fun setSenderFilter(phoneNumber: String?) {
        // For example, setSenderFilter("All") stores null, and setSenderFilter("+123") stores
        // "+123".
        _selectedSender.value = if (phoneNumber == "All") null else phoneNumber
    }

    /**
     * The two assignments can each trigger an emission; the intermediate query with the new start
     * and the old end is cancelled by flatMapLatest.
     */
    fun setDateFilter(start: Long?, end: Long?) {
        _startDate.value = start
        _endDate.value = end
    }

    fun deleteAllLocations() {
        viewModelScope.launch {
            repository.deleteAllLocations()
        }
    }

    fun clearImportStatus() {
        _importStatus.value = null
    }

    // --- CSV Import Support ---

    fun importCsv(uri: Uri, senderNumber: String) {
        // The coroutine starts on the main dispatcher so the early status write happens there, and
        // file reading is moved to IO below.
        viewModelScope.launch {
            val context = getApplication<Application>().applicationContext
            // Check file extension
            val fileName = getFileName(context, uri)
            // The check ignores case, so "trip.CSV" passes, while a URI with no resolvable name is
            // rejected.
            if (fileName == null || !fileName.lowercase(Locale.ROOT).endsWith(".csv")) {
                _importStatus.value = "Error: Please select a valid .csv file"
                return@launch
            }

            withContext(Dispatchers.IO) {
                try {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    BufferedReader(InputStreamReader(inputStream)).use { reader ->
                        val list = mutableListOf<LocationRecord>()
                        
                        // A completely empty file returns here without setting any status.
                        var line = reader.readLine() ?: return@withContext
                        // Columns are found by substring on the lowercased header, and the first
                        // match wins; for example, "Latitude,Longitude,Timestamp,Battery" gives
                        // indexes 0, 1, 2 and 3.
                        val headers = line.split(",").map { it.trim().lowercase(Locale.ROOT) }
                        
                        // Index of specific columns
                        val latIndex = headers.indexOfFirst { it.contains("lat") }
                        val lonIndex = headers.indexOfFirst { it.contains("lon") }
                        val timeIndex = headers.indexOfFirst { it.contains("time") || it.contains("date") }
                        val batteryIndex = headers.indexOfFirst { it.contains("bat") }

                        // Battery is optional; only latitude, longitude and time are required.
                        if (latIndex == -1 || lonIndex == -1 || timeIndex == -1) {
                            withContext(Dispatchers.Main) {
                                _importStatus.value = "Error: CSV must contain at least 'latitude', 'longitude', and 'timestamp' columns."
                            }
                            return@withContext
                        }

                        line = reader.readLine()
                        while (line != null) {
                            val parts = line.split(",")
                            // Short rows are skipped; required indexes 0, 1 and 3 need at least
                            // four fields.
                            if (parts.size > maxOf(latIndex, lonIndex, timeIndex)) {
                                try {
                                    val lat = parts[latIndex].trim().toDouble()
                                    val lon = parts[lonIndex].trim().toDouble()
                                    // Time is parsed as a double and then truncated, so
                                    // "1700000000.5" is accepted; an unparseable time becomes 0
                                    // instead of skipping the row, while bad coordinates throw and
                                    // skip it.
                                    var time = parts[timeIndex].trim().toDoubleOrNull()?.toLong() ?: 0L
                                    
                                    // Convert millis to seconds if needed
                                    if (time > 10000000000L) {
                                        time /= 1000L
                                    }
                                    
                                    // A missing column, a short row or a non-integer value all
                                    // give -1.
                                    val batt = if (batteryIndex != -1 && parts.size > batteryIndex) {
                                        parts[batteryIndex].trim().toIntOrNull() ?: -1
                                    } else -1

                                    // receivedAt records the import moment in milliseconds, while
                                    // timestamp is in seconds.
                                    list.add(
                                        LocationRecord(
                                            senderNumber = senderNumber,
                                            latitude = lat,
                                            longitude = lon,
                                            batteryPercentage = batt,
                                            timestamp = time,
                                            receivedAt = System.currentTimeMillis()
                                        )
                                    )
                                } catch (e: Exception) {
                                    // Skip invalid numeric lines
                                }
                            }
                            line = reader.readLine()
                        }

                        // All rows go to the repository in one insert after the whole file is
                        // read, so nothing is inserted when no row is valid.
                        if (list.isNotEmpty()) {
                            repository.insertLocations(list)
                            withContext(Dispatchers.Main) {
                                _importStatus.value = "Successfully imported ${list.size} locations for $senderNumber"
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                _importStatus.value = "No valid data rows found in the file."
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures from opening, reading or inserting, and puts the exception
                    // message into the status.
                    withContext(Dispatchers.Main) {
                        _importStatus.value = "Failed to import CSV: ${e.message}"
                    }
                }
            }
        }
    }

    // --- CSV Export Support ---

    fun exportCsv(uri: Uri) {
        // The whole export runs on IO, and only the status update switches back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val context = getApplication<Application>().applicationContext
                val outputStream = context.contentResolver.openOutputStream(uri)
                // use closes the writer and the underlying stream even when a write throws; text
                // is written in the platform default charset.
                OutputStreamWriter(outputStream).use { writer ->
                    // CSV headers
                    writer.write("latitude,longitude,batteryPercentage,timestamp,receivedAt\n")
                    
                    // Write current filtered locations
                    val locations = filteredLocations.value
                    for (loc in locations) {
                        // Values are written unquoted in the same order as the header; the sender
                        // number is not included.
                        writer.write("${loc.latitude},${loc.longitude},${loc.batteryPercentage},${loc.timestamp},${loc.receivedAt}\n")
                    }
                }
                withContext(Dispatchers.Main) {
                    _importStatus.value = "Data exported successfully"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    _importStatus.value = "Failed to export CSV: ${e.message}"
                }
            }
        }
    }

    /**
     * Prefers the provider's display name for content URIs and otherwise falls back to the last
     * path segment, so "/docs/trips.csv" gives "trips.csv".
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            // use closes the cursor afterwards and also accepts a null cursor when the query
            // returns none.
            cursor.use {
                if (it != null && it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        result = it.getString(nameIndex)
                    }
                }
            }
        }
        // Also reached when a content query has no display name column, in which case the URI path
        // is used instead.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }
}
