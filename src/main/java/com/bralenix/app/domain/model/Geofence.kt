package com.bralenix.app.domain.model

/**
 * A geofence: its centre, its radius in metres and its shape ("circle" or "square").
 */
data class Geofence(
    val centerLatitude: Double,
    val centerLongitude: Double,
    val radiusMeters: Float,
    val shape: String
)
