/*
 * Robolectric UI tests that drive MainActivity through its Compose tree. They check results both
 * on screen and in the app's own Room database, which they fill and read directly. Every test
 * starts from empty tables. Screen changes arrive asynchronously through flows, so steps wait on
 * rendered text or row counts instead of asserting at once. File pickers are answered by handing a
 * cache file back as the activity result.
 */
package com.fenlazo.server

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenlazo.server.data.database.AppDatabase
import com.fenlazo.server.data.entities.LocationRecord
import com.fenlazo.server.permissions.PermissionsHelper
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The same singleton the activity reads from, so rows stored here show up on screen.
     */
    private val database = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())

    @Before
    fun emptyDatabase() = runBlocking(Dispatchers.IO) { database.clearAllTables() }

    @Test
    fun asksForMissingPermissionsOnlyWhileSomeAreMissing() {
        val required = PermissionsHelper.getRequiredPermissions()
        // No permission is granted by default, so the first launch asks for the full required
        // list.
        assertEquals(required, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(rule.activity.application).grantPermissions(*required.toTypedArray())
        // A second launch after granting everything must make no request at all.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }

    @Test
    fun addsEditsAndDeletesSenders() {
        rule.onNodeWithText("Senders").performClick()
        for ((number, label) in listOf("+34600000001" to "Van", "+34600000002" to "Boat")) {
            field("Phone number").performTextInput(number)
            field("Label").performTextInput(label)
            rule.onNodeWithText("Add").performClick()
            waitUntilShown(label)
        }
        // Senders are listed by id, so index 0 is the first one added, Van, and index 1 after the
        // edit is Boat.
        rule.onAllNodesWithContentDescription("Edit")[0].performClick()
        field("Label").performTextReplacement("Truck")
        rule.onNodeWithText("Save").performClick()
        waitUntilShown("Truck")
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        rule.waitUntil { rule.onAllNodesWithText("Boat").fetchSemanticsNodes().isEmpty() }
        // Only the first sender remains, with its edited label.
        val senders = runBlocking { database.authorizedSenderDao().getAllSenders().first() }
        assertEquals(listOf("+34600000001" to "Truck"), senders.map { it.phoneNumber to it.label })
    }

    @Test
    fun filtersHistoryBySenderAndDateRange() {
        store(record("+34600000001", "2024-01-01T10:00"), record("+34600000001", "2024-01-02T23:59"),
            record("+34600000002", "2024-01-03T08:00"))
        // waitForRows counts the Map buttons, one per shown record.
        waitForRows(3)
        chooseSender("+34600000002")
        waitForRows(1)
        chooseSender("All")
        waitForRows(3)
        // Using the same day for both bounds keeps only the 23:59 record of 2024-01-02, because
        // the end bound is one second before 2024-01-03 starts.
        field("From (yyyy-MM-dd)").performTextInput("2024-01-02")
        field("To (yyyy-MM-dd)").performTextInput("2024-01-02")
        rule.onNodeWithText("Apply").performClick()
        waitForRows(1)
        rule.onNodeWithText("Clear").performClick()
        waitForRows(3)
    }

    @Test
    fun mapButtonViewsTheRowsPosition() {
        store(record("+34600000001", "2024-01-01T10:00"))
        waitForRows(1)
        // The table is swiped left to reach the Map column at its right end.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("ID"))).performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("Map").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Latitude and longitude appear both as the geo path and as the query.
        assertEquals("geo:40.4168,-3.7038?q=40.4168,-3.7038", intent.dataString)
    }

    @Test
    fun deleteAllEmptiesTheTable() {
        store(record("+34600000001", "2024-01-01T10:00"), record("+34600000002", "2024-01-02T10:00"))
        waitForRows(2)
        rule.onNodeWithText("Delete all").performClick()
        waitForRows(0)
        assertEquals(0, runBlocking { database.locationRecordDao().getAllLocations().first() }.size)
    }

    @Test
    fun importsCsvRowsForTheNamedSender() {
        // The header names the column time. The second row's battery and the third row's latitude
        // are unreadable, so only two rows are expected.
        importCsv("track.csv", "time,latitude,longitude,battery\n1700000000000,40.1,-3.2,77\n" +
            "1700000100000,40.2,-3.3,low\n1700000200000,north,-3.4,50\n")
        waitUntilShown("Successfully imported 2 locations for +34600000009")
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil { rule.onAllNodesWithText("Successfully", substring = true).fetchSemanticsNodes().isEmpty() }
        val stored = runBlocking { database.locationRecordDao().getAllLocations().first() }
        // Rows are stored newest first, with millisecond times cut to seconds and the unreadable
        // battery as -1.
        assertEquals(listOf(Triple("+34600000009", 1_700_000_100L, -1), Triple("+34600000009", 1_700_000_000L, 77)),
            stored.map { Triple(it.senderNumber, it.timestamp, it.batteryPercentage) })
    }

    @Test
    fun refusesFilesThatAreNotCsvOrLackColumns() {
        // Refused because of its .txt name, although the content is valid CSV.
        importCsv("track.txt", "time,latitude,longitude\n1700000000,40.1,-3.2\n")
        waitUntilShown("Error: Please select a valid .csv file")
        rule.onNodeWithText("OK").performClick()
        // A .csv with only latitude and longitude gets the missing-columns message.
        importCsv("track.csv", "latitude,longitude\n40.1,-3.2\n")
        waitUntilShown("Error: CSV must contain at least 'latitude', 'longitude', and 'timestamp' columns.")
        // Neither refused file may store anything.
        assertEquals(0, runBlocking { database.locationRecordDao().getAllLocations().first() }.size)
    }

    @Test
    fun exportsTheFilteredList() {
        val exported = record("+34600000002", "2024-01-02T10:00")
        store(record("+34600000001", "2024-01-01T10:00"), exported)
        chooseSender("+34600000002")
        waitForRows(1)
        rule.onNodeWithText("Export CSV").performClick()
        val file = File(rule.activity.cacheDir, "export.csv")
        answerPicker(file)
        waitUntilShown("Data exported successfully")
        val lines = file.readLines()
        assertEquals("latitude,longitude,batteryPercentage,timestamp,receivedAt", lines[0])
        // receivedAt changes with each run, so the last field is cut off before comparing; only
        // the filtered sender's row may appear.
        assertEquals(listOf("40.4168,-3.7038,80,${exported.timestamp}"), lines.drop(1).map { it.substringBeforeLast(',') })
    }

    private fun importCsv(name: String, content: String) {
        val file = File(rule.activity.cacheDir, name).apply { writeText(content) }
        // The sender must be entered first, because the Import button is disabled while it is
        // blank.
        field("Import for sender").performTextReplacement("+34600000009")
        rule.onNodeWithText("Import CSV").performClick()
        answerPicker(file)
    }

    /** Answers the file picker that the screen started with the given file. */
    private fun answerPicker(file: File) {
        // Robolectric records the picker intent instead of showing it; receiveResult delivers the
        // file URI to the launcher that started it.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Finds a text field through its label, restricted to nodes that accept text input.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun waitUntilShown(text: String) =
        rule.waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each shown row carries one Map button, so their count is the number of rows.
     */
    private fun waitForRows(count: Int) =
        rule.waitUntil { rule.onAllNodesWithContentDescription("Map").fetchSemanticsNodes().size == count }

    private fun chooseSender(option: String) {
        rule.onNodeWithText("Filter by sender").performClick()
        // The popup restriction picks the menu item rather than the field, which may show the same
        // text, such as All.
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    /**
     * The time is local time in the device zone, the same zone the screen's date filter uses.
     */
    private fun record(sender: String, time: String) = LocationRecord(
        senderNumber = sender, latitude = 40.4168, longitude = -3.7038, batteryPercentage = 80,
        timestamp = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toEpochSecond()
    )

    /**
     * Inserts all given records in one call and blocks until done.
     */
    private fun store(vararg records: LocationRecord) =
        runBlocking { database.locationRecordDao().insertLocations(records.toList()) }
}
