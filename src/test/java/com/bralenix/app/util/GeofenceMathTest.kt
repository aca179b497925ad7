/*
 * Checks GeofenceMath.shapeLatLon on a 500 m fence at 60°N, 10°E, measuring with osmdroid's
 * distance and allowing 2 m of tolerance.
 */
package com.bralenix.app.util

import com.bralenix.app.domain.model.Geofence
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.util.GeoPoint

class GeofenceMathTest {
    private val center = GeoPoint(60.0, 10.0)

    private fun fence(shape: String) = Geofence(center.latitude, center.longitude, 500f, shape)

    private fun metres(lat: Double, lon: Double) = GeoPoint(lat, lon).distanceToAsDouble(center)

    @Test
    fun outlinesLieAtTheRadiusFromTheCentre() {
        val circle = GeofenceMath.shapeLatLon(fence("circle"))
        // Index 64 wraps to angle 0, so the ring is closed. At 60° the cosine is 0.5, so dLon
        // (about 0.00899°) is twice dLat (about 0.0045°).
        assertEquals(circle.first(), circle.last())
        for ((lat, lon) in circle) assertEquals(500.0, metres(lat, lon), 2.0)

        val square = GeofenceMath.shapeLatLon(fence("square"))
        assertEquals(4, square.size)
        // Two distinct latitudes and two distinct longitudes mean the corners are axis-aligned.
        assertEquals(2, square.map { it.first }.distinct().size)
        assertEquals(2, square.map { it.second }.distinct().size)
        for ((lat, lon) in square) {
            // Each corner's latitude, taken alone and then its longitude taken alone, lies 500 m
            // from the centre.
            assertEquals(500.0, metres(lat, center.longitude), 2.0)
            assertEquals(500.0, metres(center.latitude, lon), 2.0)
        }

        // Any shape other than "square" falls back to the circle.
        assertEquals(circle, GeofenceMath.shapeLatLon(fence("hexagon")))
    }
}
