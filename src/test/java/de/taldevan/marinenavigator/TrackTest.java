/*
 * Tests track logging. One test drives GpsLogger through the main screen's menu, fixes and track
 * control, checking drawn pixels and the saved GPX file. The other feeds fixes straight into a
 * bare GpsLogger to check which ones it stores in max_distance_time mode.
 */
package de.taldevan.marinenavigator;

import static de.taldevan.marinenavigator.RouteTest.answer;
import static de.taldevan.marinenavigator.RouteTest.fix;
import static de.taldevan.marinenavigator.RouteTest.menu;
import static de.taldevan.marinenavigator.RouteTest.item;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TrackTest {

    /** Whether the view draws any pixel in the track's green. */
    static boolean green(View view) {
        // Draws the view into a bitmap of its own size and compares each pixel with exact opaque
        // pure green, so blended edge pixels do not count.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p : pixels) {
            if (p == 0xff00ff00) {
                return true;
            }
        }
        return false;
    }

    static void drag(View v, float y0, float y1) {
        // All three events sit at x = 5 with time 0, and the move jumps from y0 to y1 in a single
        // step.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y1, 0));
    }

    static void saved() throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds of real time, running the
        // looper each time; on timeout it returns quietly and the file checks that follow fail.
        // The reset keeps later calls from seeing this toast.
        for (int i = 0; i < 500 && !"Track data saved".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowToast.reset();
    }

    @Test
    public void loggingRecordsDrawsRangesSavesAndClearsTheTrack() throws Exception {
        MarineNavigator nav = Start.launch();
        TrackView track = (TrackView) nav.findViewById(R.id.track_view);
        GpsLogger logger = track.getGpsLogger();
        assertFalse(item(nav, R.id.save_as_track).isVisible());
        menu(nav, R.id.start_logging);
        assertTrue(track.isLogging());
        Notification n = shadowOf(logger).getLastForegroundNotification();
        assertEquals("Marine Navigator: GPS-Tracker", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        long t = System.currentTimeMillis();
        // With fixes 0 to 10 skipped, fixes 11 to 19 give 9 points, the first at 5.0 + 11 × 0.5 =
        // 10.5, which the GPX check below expects.
        for (int i = 0; i < 20; i++) {
            fix(54.0, 5.0 + i * 0.5, 3f, t + i * 1000);
        }
        // the first fix and the ten after it are skipped
        assertEquals(9, logger.pointCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(green(track));
        TrackViewControl control = (TrackViewControl) nav.findViewById(R.id.track_control);
        // Dragging half the control's height gives an offset of about 5000 and hides the green
        // track; dragging back shows it again.
        drag(control, 5, 5 + control.getHeight() / 2f);
        assertEquals(5000, control.getOffset(), 50);
        assertFalse(green(track));
        drag(control, 5 + control.getHeight() / 2f, 5);
        assertTrue(green(track));

        assertFalse(item(nav, R.id.save_track).isVisible());
        menu(nav, R.id.save_as_track);
        answer("trip", DialogInterface.BUTTON_POSITIVE);
        File file = new File(Environment.getExternalStorageDirectory(), "bsb_root/tracks/trip.gpx");
        saved();
        ArrayList<GpsLocation> points = new ArrayList<GpsLocation>();
        GpxReader reader = new GpxReader(file);
        reader.read(null, null, points);
        reader.close();
        assertEquals(9, points.size());
        assertEquals(10.5, points.get(0).getLongitude(), 1e-6);
        assertTrue(file.delete());
        // Once a name has been given, save_track writes trip.gpx again, as the deleted file
        // reappearing shows.
        menu(nav, R.id.save_track);
        saved();
        assertTrue(file.exists());

        menu(nav, R.id.clear_track);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(track.isEmpty());
        menu(nav, R.id.clear_track);
        assertTrue(answer(null, DialogInterface.BUTTON_POSITIVE).startsWith("This will delete all track data."));
        assertTrue(track.isEmpty());
        assertFalse(item(nav, R.id.save_as_track).isVisible());

        // The same menu item toggles: picked again, it stops logging, ends the foreground state
        // and hides the track view.
        menu(nav, R.id.start_logging);
        assertFalse(track.isLogging());
        assertTrue(shadowOf(logger).isForegroundStopped());
        assertEquals(View.GONE, track.getVisibility());
    }

    static void at(GpsLogger logger, double lat, long time) {
        // Fixes differ only in latitude, have no accuracy set, and go straight to
        // onLocationChanged without the location manager.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(10.0);
        l.setTime(time);
        logger.onLocationChanged(l);
    }

    @Test
    public void distanceTimeModeStoresAfterMaxDistanceOrMaxTimeAndRestartsSkippingAfterAGap() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("logging_mode", "max_distance_time").putString("max_time", "60")
                .putString("max_distance", "100").commit();
        GpsLogger logger = Robolectric.buildService(GpsLogger.class).create().get();
        long t = 0;
        for (int i = 0; i < 12; i++) {
            at(logger, 54.0, t += 1000);
        }
        assertEquals(1, logger.pointCount);
        // 1e-3 degrees of latitude are about 111 m
        at(logger, 54.0005, t += 1000);
        at(logger, 54.0, t += 1000);
        assertEquals(1, logger.pointCount);
        at(logger, 54.001, t += 1000);
        assertEquals(2, logger.pointCount);
        for (int i = 0; i < 13; i++) {
            at(logger, 54.001, t += 5000);
        }
        // identical coordinates are never stored, even after max_time
        assertEquals(2, logger.pointCount);
        // This point is only about 55 m from the last stored one but 70 s of fix time later, past
        // max_time 60, so it is stored.
        at(logger, 54.0015, t += 5000);
        assertEquals(3, logger.pointCount);
        // a gap of more than 5 s skips the next ten fixes again
        t += 6000;
        // Steps of about 1.1 km do not help: all eleven fixes fall in the skip after the gap, and
        // 54.2 is the first one stored.
        for (int i = 0; i < 11; i++) {
            at(logger, 54.01 + i * 0.01, t += 1000);
        }
        assertEquals(3, logger.pointCount);
        at(logger, 54.2, t += 1000);
        assertEquals(4, logger.pointCount);
    }
}
