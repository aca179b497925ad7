package com.bralenix.app.ui.components

import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.bralenix.app.domain.model.Geofence
import com.bralenix.app.util.GeofenceMath
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * A map view using OpenStreetMap for picking a geofence center.
 *
 * - Tapping or long-pressing on the map sets the center point.
 * - The geofence boundary is drawn as a polygon overlay.
 * - A draggable marker indicates the center.
 *
 * @param centerLat    Current center latitude.
 * @param centerLon    Current center longitude.
 * @param shape        Shape of the geofence.
 * @param radiusMeters Current radius in meters.
 * @param onCenterChanged Callback when the user picks a new center.
 */
@Composable
fun GeofenceMapView(
    centerLat: Double,
    centerLon: Double,
    shape: String,
    radiusMeters: Float,
    onCenterChanged: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // These wrappers let the listeners below, which are created only once, call the latest
    // callback instead of the one from the first composition.
    val currentShape by rememberUpdatedState(shape)
    val currentRadius by rememberUpdatedState(radiusMeters)
    val currentOnCenter by rememberUpdatedState(onCenterChanged)

    // The MapView is built once, so centerLat and centerLon set only the starting view here. Later
    // center changes go through the LaunchedEffect below.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            minZoomLevel = 3.0
            maxZoomLevel = 19.0
            controller.setZoom(15.0)
            controller.setCenter(GeoPoint(centerLat, centerLon))
            setBackgroundColor(Color.parseColor("#1B5E20"))
        }
    }

    val polygonOverlay = remember {
        Polygon(mapView)
    }

    val marker = remember {
        Marker(mapView).apply {
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            setDraggable(true)
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDragEnd(m: Marker?) {
                    // Dropping the marker only reports the new center. The marker's stored
                    // position is set again when the parent passes that center back in.
                    m?.position?.let { currentOnCenter(it.latitude, it.longitude) }
                }
                override fun onMarkerDragStart(m: Marker?) {}
                override fun onMarkerDrag(m: Marker?) {}
            })
        }
    }

    DisposableEffect(Unit) {
        val mapEventsOverlay = MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                currentOnCenter(p.latitude, p.longitude)
                return true
            }
            override fun longPressHelper(p: GeoPoint): Boolean {
                currentOnCenter(p.latitude, p.longitude)
                return true
            }
        })
        // Overlays draw in list order, so the polygon sits beneath the marker.
        mapView.overlays.add(polygonOverlay)
        mapView.overlays.add(marker)
        mapView.overlays.add(0, mapEventsOverlay)
        // Keyed on Unit, so overlays are added once and the map is detached only when this
        // composable leaves.
        onDispose { mapView.onDetach() }
    }

    // Animate to new center when it changes from outside
    LaunchedEffect(centerLat, centerLon) {
        // Each center change also resets the zoom to 15.
        mapView.controller.animateTo(GeoPoint(centerLat, centerLon), 15.0, 300L)
        marker.position = GeoPoint(centerLat, centerLon)
    }

    // Draw the geofence boundary polygon
    LaunchedEffect(shape, radiusMeters, centerLat, centerLon) {
        val fence = Geofence(
            centerLatitude = centerLat,
            centerLongitude = centerLon,
            radiusMeters = radiusMeters,
            shape = shape
        )
        val latLonPoints = GeofenceMath.shapeLatLon(fence).map { (lat, lon) ->
            GeoPoint(lat, lon)
        }
        polygonOverlay.points = latLonPoints
        polygonOverlay.strokeColor = Color.parseColor("#2E7D32")
        polygonOverlay.strokeWidth = 3f
        // An alpha of 60 out of 255 gives roughly 24% opacity.
        polygonOverlay.fillColor = Color.argb(60, 76, 175, 80)
        // Changing overlay fields does not trigger a redraw by itself.
        mapView.invalidate()
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier
    )
}
