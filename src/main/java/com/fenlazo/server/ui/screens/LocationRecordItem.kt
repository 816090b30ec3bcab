/*
 * Draws one row of a location-history table in a lazy list. The invoke operator picks the
 * LocationRecord at the given index and lays out fixed-width TableCell columns for id, sender,
 * time, coordinates and battery, then a map button and a divider. The button's click handler comes
 * from locationClickAction and is kept per record and context.
 */
package com.fenlazo.server.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenlazo.server.R
import com.fenlazo.server.data.entities.LocationRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lazy location-history row. */
internal class LocationRecordItem(
    private val items: List<LocationRecord>,
    private val dateFormat: SimpleDateFormat,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val row = items[index]
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed widths give each column the same width in every row.
            TableCell(text = row.id.toString(), width = 50.dp)
            TableCell(text = row.senderNumber, width = 120.dp)
            // Timestamps are stored in seconds
            val timeStr = dateFormat.format(Date(row.timestamp * 1000L))
            TableCell(text = timeStr, width = 150.dp)
            // Four decimals with the default locale, so 52.520008 prints as 52.5200, and some
            // locales use a comma as the decimal separator.
            val latLon = String.format(Locale.getDefault(), "%.4f, %.4f", row.latitude, row.longitude)
            TableCell(text = latLon, width = 180.dp)
            // A battery value of -1 shows as "-", and any other value gets a percent sign, so 85
            // becomes "85%".
            TableCell(text = if (row.batteryPercentage == -1) "-" else "${row.batteryPercentage}%", width = 60.dp)
            
            Box(modifier = Modifier.width(60.dp), contentAlignment = Alignment.Center) {
                // Keyed on row and context, so the same handler is reused across recompositions
                // until either one changes.
                val handleMapClick = remember(row, context) {
                    locationClickAction(row, context)
                }

                IconButton(
                    onClick = handleMapClick
                ) {
                    Icon(Icons.Default.LocationOn, stringResource(R.string.btn_map), tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // Drawn after the Row, so every item, including the last, ends with a divider.
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
    
}
