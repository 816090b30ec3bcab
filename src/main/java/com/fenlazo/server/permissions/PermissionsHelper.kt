package com.fenlazo.server.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionsHelper {

    /**
     * Returns the list of permissions that must be granted for the app to function.
     * POST_NOTIFICATIONS is only included on API 33+.
     */
    fun getRequiredPermissions(): List<String> {
        val permissions = mutableListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so it is required
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        return permissions
    }

    /**
     * Returns true when both SMS permissions, at least one location permission
     * and (on API 33+) the notification permission are granted.
     */
    fun checkAllPermissions(context: Context): Boolean {
        val smsGranted = isGranted(context, Manifest.permission.RECEIVE_SMS) &&
            isGranted(context, Manifest.permission.READ_SMS)
        // Either location grant is enough here, whereas getRequiredPermissions lists both, so this
        // can return true while getMissingPermissions is not empty.
        val locationGranted = isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val notificationsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isGranted(context, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below API 33 there is no runtime notification permission to request, so it counts as
            // granted.
            true
        }
        return smsGranted && locationGranted && notificationsGranted
    }

    /**
     * Returns the subset of required permissions that have NOT been granted.
     */
    fun getMissingPermissions(context: Context): List<String> =
        getRequiredPermissions().filter { permission ->
            !isGranted(context, permission)
        }

    /**
     * ContextCompat keeps the check working across API levels; anything other than
     * PERMISSION_GRANTED counts as missing.
     */
    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
