/*
 * Drives the real activity under Robolectric and checks that the map's one marker and one outline
 * polygon follow the geofence centre, first after a tap and then after a long-press drag of the
 * marker. Touches go straight to the MapView, and the main looper is advanced by fixed durations
 * so that gestures and recomposition can complete. Helpers find the map in the view tree and check
 * the marker's position and the outline's radius.
 */
package com.bralenix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes the draw into a bitmap below produce real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Test
    fun mapPicksTheGeofenceCentreByTapAndByDrag() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets composition and the map's layout settle before the map is searched for and its
        // overlays are read.
        idle(Duration.ofSeconds(1))
        val map = activity.window.decorView.findMap()!!
        val marker = map.overlays.filterIsInstance<Marker>().single()
        val outline = map.overlays.filterIsInstance<Polygon>().single()
        assertFenceAt(GeoPoint(MainActivity.START_LATITUDE, MainActivity.START_LONGITUDE), marker, outline)

        // A tap outside the outline moves the fence there.
        val tapped = map.projection.fromPixels(map.width / 5, map.height / 5)
        // A tap is a down and an up at the same pixel. The expected point was converted from that
        // pixel before the touch.
        touch(map, MotionEvent.ACTION_DOWN, map.width / 5f, map.height / 5f)
        touch(map, MotionEvent.ACTION_UP, map.width / 5f, map.height / 5f)
        // Gives the map's tap handling and the resulting recomposition time to run before the
        // marker is checked.
        idle(Duration.ofSeconds(2))
        assertFenceAt(tapped, marker, outline)

        // Drawing the screen sets the marker's touch area; the picture is the app's screen.
        val screen = Bitmap.createBitmap(map.rootView.width, map.rootView.height, Bitmap.Config.ARGB_8888)
        map.rootView.draw(Canvas(screen))
        // The path is relative to the test's working directory.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // A long press on the marker's icon, a move and a release drop the fence where released.
        val at = map.projection.toPixels(marker.position, null)
        // The press lands 10 pixels above the pixel that the marker's position projects to.
        touch(map, MotionEvent.ACTION_DOWN, at.x.toFloat(), at.y - 10f)
        // Holding for a second lets the long-press delay pass, so the move that follows drags the
        // marker instead of panning the map.
        idle(Duration.ofSeconds(1))
        touch(map, MotionEvent.ACTION_MOVE, at.x + 150f, at.y + 200f)
        // The release pixel, 150 px right of and 200 px below the press, converted with the
        // current projection.
        val dropped = map.projection.fromPixels(at.x + 150, at.y + 200)
        touch(map, MotionEvent.ACTION_UP, at.x + 150f, at.y + 200f)
        idle(Duration.ofSeconds(2))
        // Shows that the drag moved the fence away from the tapped point: the latitudes must
        // differ by more than 1e-4 degrees.
        assertNotEquals(tapped.latitude, dropped.latitude, 1e-4)
        assertFenceAt(dropped, marker, outline)
    }

    /**
     * The marker must sit within 1e-6 degrees of the centre, and every outline vertex (there must
     * be more than two) must lie within 2 m of the 200 m radius.
     */
    private fun assertFenceAt(center: IGeoPoint, marker: Marker, outline: Polygon) {
        assertEquals(center.latitude, marker.position.latitude, 1e-6)
        assertEquals(center.longitude, marker.position.longitude, 1e-6)
        assertTrue(outline.actualPoints.size > 2)
        for (point in outline.actualPoints) {
            assertEquals(MainActivity.RADIUS_METERS.toDouble(), point.distanceToAsDouble(center), 2.0)
        }
    }

    private fun touch(map: MapView, action: Int, x: Float, y: Float) {
        // The down time and event time are both now, and the meta state is 0.
        val now = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Runs the main looper's queued tasks while moving its paused clock forward by the given time.
     */
    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Returns this view if it is a MapView. Otherwise it searches the children depth-first in
     * order and returns the first match, or null when no map is found.
     */
    private fun View.findMap(): MapView? = this as? MapView
        ?: (0 until ((this as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { (this as ViewGroup).getChildAt(it).findMap() }
}
