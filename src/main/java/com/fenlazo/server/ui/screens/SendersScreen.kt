/*
 * Edits the authorized senders list. Two text fields either create a new sender or, once a row's
 * edit button has loaded it, overwrite that row; the list itself comes live from allSenders. The
 * editing state decides which of the two the button does and which caption it shows.
 */
package com.fenlazo.server.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenlazo.server.R
import com.fenlazo.server.data.entities.AuthorizedSender
import com.fenlazo.server.viewmodel.MainViewModel

/** The authorized senders, each with edit and delete; the fields add a sender or save the one in edit. */
@Composable
fun SendersScreen(viewModel: MainViewModel) {
    val senders by viewModel.allSenders.collectAsState()
    // Held with remember, unlike the saveable text fields, so it is lost on recreation while the
    // typed text stays.
    var editing by remember { mutableStateOf<AuthorizedSender?>(null) }
    var number by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    Column(Modifier.padding(8.dp)) {
        OutlinedTextField(number, { number = it }, label = { Text(stringResource(R.string.label_number)) }, singleLine = true)
        OutlinedTextField(label, { label = it }, label = { Text(stringResource(R.string.label_label)) }, singleLine = true)
        // The label may be empty; only the number is required. An update copies the edited sender
        // and keeps its id, so the same row is changed even when the number is new. Afterwards the
        // form returns to add mode with empty fields.
        Button(enabled = number.isNotBlank(), onClick = {
            editing?.let { viewModel.updateSender(it.copy(phoneNumber = number.trim(), label = label)) }
                ?: viewModel.addSender(number.trim(), label)
            editing = null
            number = ""
            label = ""
        }) { Text(stringResource(if (editing == null) R.string.btn_add else R.string.btn_save)) }
        LazyColumn {
            // Keyed by id so rows keep their identity when the list reorders or changes.
            items(senders, key = { it.id }) { sender ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(sender.phoneNumber)
                        Text(sender.label, style = MaterialTheme.typography.bodySmall)
                    }
                    // Loads the row into the fields; nothing is saved until the main button is
                    // pressed.
                    IconButton(onClick = { editing = sender; number = sender.phoneNumber; label = sender.label }) {
                        Icon(Icons.Default.Edit, stringResource(R.string.btn_edit))
                    }
                    IconButton(onClick = { viewModel.deleteSender(sender) }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.btn_delete))
                    }
                }
            }
        }
    }
}
