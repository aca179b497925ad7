/*
 * Bundles everything the monitor screen draws into one immutable value, with usage and location
 * data tied to a selected date.
 */
package com.bralenix.app.ui.screens.monitor

import com.bralenix.app.domain.model.AppUsage
import com.bralenix.app.domain.model.BlockedApp
import com.bralenix.app.domain.model.ChildLocation
import com.bralenix.app.domain.model.InstalledApp
import com.bralenix.app.util.DateUtils

/**
 * A fresh state has empty lists, today's date and loading set to true until data arrives.
 */
data class MonitorUiState(
    val appUsageList: List<AppUsage> = emptyList(),
    val installedApps: List<InstalledApp> = emptyList(),
    val locationHistory: List<ChildLocation> = emptyList(),
    val selectedDate: String = DateUtils.today(),
    val isLoading: Boolean = true,
    val blockedApps: List<BlockedApp> = emptyList()
)
