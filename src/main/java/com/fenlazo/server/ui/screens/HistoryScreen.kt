/*
 * Draws the history tab from flows in MainViewModel: collected state drives a sender dropdown,
 * date fields, action buttons, a horizontally scrollable table and a status dialog. The sender
 * filter changes when a sender is picked, and the date filter only when Apply or Clear is pressed;
 * the view model then updates filteredLocations, which redraws the table. Import and export go
 * through system document pickers, whose chosen URI is passed to the view model.
 */
package com.fenlazo.server.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenlazo.server.R
import com.fenlazo.server.data.entities.LocationRecord
import com.fenlazo.server.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/** The stored locations as a table, with the sender and date filters, CSV import and export, and delete all. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // Each collectAsState recomposes the screen when its flow emits; selectedSender null means no
    // sender filter.
    val locations = viewModel.filteredLocations.collectAsState().value
    val senderNumbers by viewModel.senderNumbers.collectAsState()
    val selectedSender by viewModel.selectedSender.collectAsState()
    val senders by viewModel.allSenders.collectAsState()
    val status by viewModel.importStatus.collectAsState()
    // remember keeps one formatter across recompositions for all rows; it uses the device locale
    // and default zone.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // This label is both the text shown when no sender is chosen and the first menu option;
    // picking that option passes the same text to setSenderFilter.
    val all = stringResource(R.string.filter_all)
    var choosing by remember { mutableStateOf(false) }
    // Raw text of the date fields, kept across recreation; it reaches the filter only when Apply
    // is pressed.
    var from by rememberSaveable { mutableStateOf("") }
    var to by rememberSaveable { mutableStateOf("") }
    var choosingImportSender by remember { mutableStateOf(false) }
    var importSender by rememberSaveable { mutableStateOf("") }
    // uri is null when the picker is cancelled, and then nothing is imported; the sender is read
    // and trimmed when the result arrives.
    val openCsv = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.importCsv(uri, importSender.trim())
    }
    val createCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) viewModel.exportCsv(uri)
    }
    Column(Modifier.padding(8.dp)) {
        ExposedDropdownMenuBox(expanded = choosing, onExpandedChange = { choosing = it }) {
            // Read-only with a no-op change handler: the shown value changes only through the
            // menu.
            OutlinedTextField(
                selectedSender ?: all, {}, Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable), readOnly = true,
                label = { Text(stringResource(R.string.filter_sender)) }
            )
            ExposedDropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                (listOf(all) + senderNumbers).forEach { option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = { viewModel.setSenderFilter(option); choosing = false })
                }
            }
        }
        Row {
            OutlinedTextField(from, { from = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(stringResource(R.string.date_from)) })
            OutlinedTextField(to, { to = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(stringResource(R.string.date_to)) })
        }
        // A blank or malformed field makes epochSeconds return null. ?.minus then skips the
        // subtraction, and that side of the range is left open.
        Row {
            // The end day counts whole: the filter ends one second before the next day starts.
            Button(onClick = { viewModel.setDateFilter(epochSeconds(from), epochSeconds(to, 1)?.minus(1)) }) {
                Text(stringResource(R.string.btn_apply))
            }
            // Clear empties both text fields and removes the date bounds; the sender filter stays
            // as it is.
            TextButton(onClick = { from = ""; to = ""; viewModel.setDateFilter(null, null) }) {
                Text(stringResource(R.string.btn_clear))
            }
            TextButton(onClick = { viewModel.deleteAllLocations() }) { Text(stringResource(R.string.btn_delete_all)) }
        }
        Row {
            // Imported rows belong to the sender typed here or chosen among the authorized senders.
            ExposedDropdownMenuBox(choosingImportSender, { choosingImportSender = it }, Modifier.weight(1f)) {
                // Editable anchor: typing and choosing from the menu both write the same
                // importSender state.
                OutlinedTextField(
                    importSender, { importSender = it }, Modifier.menuAnchor(MenuAnchorType.PrimaryEditable),
                    singleLine = true, label = { Text(stringResource(R.string.import_sender)) }
                )
                // The menu stays closed while there are no authorized senders, so focusing the
                // field opens no empty popup.
                ExposedDropdownMenu(expanded = choosingImportSender && senders.isNotEmpty(), onDismissRequest = { choosingImportSender = false }) {
                    senders.forEach {
                        DropdownMenuItem(text = { Text("${it.phoneNumber} ${it.label}") },
                            onClick = { importSender = it.phoneNumber; choosingImportSender = false })
                    }
                }
            }
            // Any file type can be picked. The button stays disabled until a sender is given, so
            // every import has one.
            TextButton(onClick = { openCsv.launch(arrayOf("*/*")) }, enabled = importSender.isNotBlank()) {
                Text(stringResource(R.string.btn_import))
            }
            // The name is only a suggestion offered to the save dialog.
            TextButton(onClick = { createCsv.launch("locations.csv") }) { Text(stringResource(R.string.btn_export)) }
        }
        // Header and rows sit in one horizontally scrolled column so they move together; the six
        // header widths add up to 620 dp.
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            Row(Modifier.padding(vertical = 8.dp)) {
                listOf(R.string.col_id to 50, R.string.col_sender to 120, R.string.col_time to 150,
                    R.string.col_position to 180, R.string.col_battery to 60, R.string.btn_map to 60
                ).forEach { (title, width) -> TableCell(stringResource(title), width.dp, FontWeight.Bold) }
            }
            // row is invoked for each index into locations, with the lazy item scope as receiver.
            val row = LocationRecordItem(locations, dateFormat, context)
            LazyColumn { items(locations.size) { row(this, it) } }
        }
    }
    // Shown while importStatus holds a message; both dismissing and OK call clearImportStatus,
    // which hides it.
    status?.let {
        AlertDialog(
            onDismissRequest = viewModel::clearImportStatus,
            text = { Text(it) },
            confirmButton = { TextButton(onClick = viewModel::clearImportStatus) { Text(stringResource(R.string.btn_ok)) } }
        )
    }
}

/** Seconds at the start of the yyyy-MM-dd [date] plus [days] days, in the device's zone; null if unreadable. */
private fun epochSeconds(date: String, days: Long = 0): Long? = runCatching {
    // LocalDate.parse accepts only ISO yyyy-MM-dd. For example, "2024-01-02" with days = 1 gives
    // the start of 2024-01-03 in the device zone. Empty or other text throws, and runCatching
    // turns that into null.
    LocalDate.parse(date.trim()).plusDays(days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
}.getOrNull()

/** One cell of the history table, of a fixed width. */
@Composable
internal fun TableCell(text: String, width: Dp, fontWeight: FontWeight? = null) {
    // The padding sits inside the fixed width, so the text gets 8 dp less than the column.
    Text(text = text, modifier = Modifier.width(width).padding(horizontal = 4.dp), fontWeight = fontWeight)
}

/** Opens the record's position in a maps app. */
internal fun locationClickAction(record: LocationRecord, context: Context): () -> Unit = {
    val position = "${record.latitude},${record.longitude}"
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$position?q=$position")))
}
