/*
 * Holds one immutable snapshot of everything the dashboard screen displays for the parent and the
 * selected child, so a screen can redraw from a single value.
 */
package com.bralenix.app.ui.screens.dashboard

import com.bralenix.app.domain.model.AppUsage
import com.bralenix.app.domain.model.ChildLocation
import com.bralenix.app.domain.model.DeviceLock
import com.bralenix.app.domain.model.RemoteCommand
import com.bralenix.app.domain.model.Report
import com.bralenix.app.domain.model.TimeExtensionRequest
import com.bralenix.app.domain.model.User

/**
 * Every field has a default, so DashboardUiState() stands for a loading placeholder: isLoading
 * starts true, lists and maps start empty, and the single-value fields start as null or empty
 * strings. Changed states can be derived with the data class copy.
 */
data class DashboardUiState(
    val selectedChildId: String = "",
    val children: List<User> = emptyList(),
    val perChildScreenTime: Map<String, Long> = emptyMap(),
    val topApps: List<AppUsage> = emptyList(),
    val currentLocation: ChildLocation? = null,
    val deviceLockStatus: DeviceLock? = null,
    val dailyReport: Report? = null,
    val sosAlerts: List<RemoteCommand> = emptyList(),
    val geofenceEvents: List<RemoteCommand> = emptyList(),
    val timeExtensionRequests: List<TimeExtensionRequest> = emptyList(),
    val parentRole: String = "",
    val parentId: String = "",
    val isLoading: Boolean = true
)
