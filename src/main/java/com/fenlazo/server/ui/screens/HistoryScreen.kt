package com.fenlazo.server.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenlazo.server.data.entities.LocationRecord

/** One cell of the history table, of a fixed width. */
@Composable
internal fun TableCell(text: String, weight: Dp) {
    Text(text = text, modifier = Modifier.width(weight).padding(horizontal = 4.dp))
}

/** Opens the record's position in a maps app. */
internal fun locationClickAction(record: LocationRecord, context: Context): () -> Unit = {
    val position = "${record.latitude},${record.longitude}"
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$position?q=$position")))
}
