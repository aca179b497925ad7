/*
 * Shows a full-screen map for picking a geofence's centre. The centre lives in Compose state,
 * starts at the constant coordinates and is replaced whenever the map reports a new point, which
 * recomposes the map at that point.
 */
package com.bralenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bralenix.app.ui.components.GeofenceMapView

/**
 * The app's start: the map picker for a geofence's centre.
 */
class MainActivity : ComponentActivity() {

    companion object {
        const val START_LATITUDE = 51.5007
        const val START_LONGITUDE = -0.1246
        const val RADIUS_METERS = 200f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Because this uses remember rather than rememberSaveable, the pair survives
            // recomposition but goes back to the start point when the activity is recreated.
            var center by remember { mutableStateOf(START_LATITUDE to START_LONGITUDE) }
            GeofenceMapView(
                centerLat = center.first,
                centerLon = center.second,
                shape = "circle",
                radiusMeters = RADIUS_METERS,
                onCenterChanged = { lat, lon -> center = lat to lon },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
