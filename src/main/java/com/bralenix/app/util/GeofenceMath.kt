package com.bralenix.app.util

import com.bralenix.app.domain.model.Geofence
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometry of a geofence's outline on the map, on a spherical Earth.
 */
object GeofenceMath {
    private const val EARTH_RADIUS_METERS = 6_371_000.0
    private const val CIRCLE_POINTS = 64

    /**
     * The (latitude, longitude) vertices of the fence's outline: the four corners of a "square"
     * whose sides lie the radius north, south, east and west of the centre, or else a closed ring
     * of evenly spaced points at the radius, as for "circle".
     */
    fun shapeLatLon(fence: Geofence): List<Pair<Double, Double>> {
        val lat = fence.centerLatitude
        val lon = fence.centerLongitude
        // Metres to degrees at the centre's latitude: a degree of longitude shrinks by cos(latitude).
        val dLat = fence.radiusMeters / EARTH_RADIUS_METERS * 180.0 / PI
        val dLon = dLat / cos(lat * PI / 180.0)
        if (fence.shape == "square") {
            return listOf(
                lat + dLat to lon + dLon,
                lat - dLat to lon + dLon,
                lat - dLat to lon - dLon,
                lat + dLat to lon - dLon
            )
        }
        return (0..CIRCLE_POINTS).map { i ->
            val angle = 2 * PI * (i % CIRCLE_POINTS) / CIRCLE_POINTS
            lat + dLat * cos(angle) to lon + dLon * sin(angle)
        }
    }
}
