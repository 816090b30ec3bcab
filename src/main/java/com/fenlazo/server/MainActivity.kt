/*
 * Sets up the activity's window. On start it asks for any permissions that PermissionsHelper
 * reports missing, then shows a tab row that swaps between the history table and the senders list.
 * Both tabs get the same MainViewModel, so they read and change the same state.
 */
package com.fenlazo.server

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.fenlazo.server.permissions.PermissionsHelper
import com.fenlazo.server.ui.screens.HistoryScreen
import com.fenlazo.server.ui.screens.SendersScreen
import com.fenlazo.server.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes this to the activity, so it outlives recreation such as rotation, and
     * both tabs receive this one instance.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result callback is empty, so the UI is shown whether or not the user grants
        // anything. Registering here in onCreate puts the launcher in place before the activity
        // starts.
        if (!PermissionsHelper.checkAllPermissions(this)) {
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
                .launch(PermissionsHelper.getMissingPermissions(this).toTypedArray())
        }
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Selected tab index, 0 for history and 1 for senders; rememberSaveable keeps
                    // it across recreation.
                    var tab by rememberSaveable { mutableIntStateOf(0) }
                    Column {
                        TabRow(selectedTabIndex = tab) {
                            listOf(R.string.tab_history, R.string.tab_senders).forEachIndexed { index, title ->
                                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(title)) })
                            }
                        }
                        if (tab == 0) HistoryScreen(viewModel) else SendersScreen(viewModel)
                    }
                }
            }
        }
    }
}
