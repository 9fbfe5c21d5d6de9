/*
 * Robolectric tests of the main chart screen, run with native graphics so drawn pixels can be
 * inspected, and at a fixed 800x480 landscape mdpi size so gesture coordinates land on known
 * places. setUp resets app singletons and grants location and storage permissions; start builds
 * MarineNavigator through its lifecycle, lets the main looper run and caches the activity, chart
 * view and navigation overlay. Fixes are fed through the shadow LocationManager by fix, gestures
 * are built by touch and swipe, and results are read from view text, view state, private fields or
 * a bitmap drawn from the overlay. Tests write preferences with pref and add sensors before
 * calling start.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import de.taldevan.marinenavigator2oem.R;

/** Main screen: chart gestures and buttons, own ship, dashboard, GPS page, marker, MOB, compass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainScreenTest {

    private Application app;
    private LocationManager locationManager;
    /**
     * Set by each call to start, so after a restart these point to the new activity and its views.
     */
    private MarineNavigator activity;
    private ChartView chartView;
    private NavigationView navigationView;

    @Before
    public void setUp() {
        // app singletons outlive a test in Robolectric's class loader
        ReflectionHelpers.setStaticField(LocationHub.class, "instance", null);
        // Without this reset a singleton from an earlier test would keep the earlier test's
        // listeners and state.
        ReflectionHelpers.setStaticField(GpsStatusDispatcher.class, "instance", null);
        System.setProperty("robolectric.bindRealServices", "true");
        // Chart sets are written under getExternalFilesDir, which needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // animations off: the chart turns and moves at once
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        // Granting both permissions up front lets the activity register for GPS and read chart
        // files without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        locationManager = app.getSystemService(LocationManager.class);
        // Enabled so fixes are delivered; the dashboard test turns it off later to see the OFF
        // state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private ActivityController<MarineNavigator> start() {
        // setup drives create, start, resume and visible; the 500 ms idle then runs work the
        // activity posted during startup.
        ActivityController<MarineNavigator> controller = Robolectric.buildActivity(MarineNavigator.class).setup();
        idle(500);
        activity = controller.get();
        chartView = MarineNavigator.getChartView();
        navigationView = (NavigationView) activity.findViewById(R.id.navigation_view);
        return controller;
    }

    private void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each fix is stamped with the current wall-clock and elapsed time; accuracy 5 is what the GPS
     * page later shows as "5 m".
     */
    private Location fix(double lat, double lon, float bearing, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Gives the listeners time to run before the caller reads the screen.
        idle(100);
        return fix;
    }

    private GpsLocation centre() {
        // The chart position under the screen centre turned into latitude and longitude.
        return chartView.getChart().pixelToGeo(chartView.getMidScreenPosition());
    }

    private String text(int id) {
        // Trimmed because the values are compared without padding.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /**
     * Kept between calls so every event of one gesture shares the down time and gets event times
     * 20 ms apart.
     */
    private long downTime;
    private int events;

    /** One pointer event on the chart's top overlay at the points x0, y0, x1, y1... */
    private void touch(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
            events = 0;
        }
        // Coordinates come in x, y pairs: four values give two pointers with ids 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Event time is downTime plus 20 ms per earlier event, e.g. the third event of a gesture
        // is at +40 ms; the zeros and ones are meta state, buttons, x and y precision, device,
        // edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + 20L * events++, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Sent to the navigation overlay, which sits above the chart and handles gestures.
        navigationView.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragPansPinchAndLupesZoomCompassCyclesOrientation() {
        start();
        float x = chartView.getMidScreenPosition().x;
        float zoom = chartView.getZoom();
        touch(MotionEvent.ACTION_DOWN, 400, 240);
        touch(MotionEvent.ACTION_MOVE, 380, 240);
        touch(MotionEvent.ACTION_MOVE, 340, 240);
        touch(MotionEvent.ACTION_MOVE, 300, 240);
        touch(MotionEvent.ACTION_UP, 300, 240);
        // The finger moved 100 px left, so the chart position at the screen centre moves 100 /
        // zoom chart pixels right, within 2 / zoom.
        assertEquals(x + 100 / zoom, chartView.getMidScreenPosition().x, 2 / zoom);
        // panning by hand ends following
        assertEquals(OverlayManager.ScrollMode.Manual, activity.getOverlayManager().getScrollMode());
        assertFalse(activity.getOverlayManager().isUserInteracting());

        // two fingers spread from 350 to 700 px apart
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // ACTION_POINTER_DOWN and UP carry the pointer index in their upper bits; shifting 1 there
        // marks the second finger.
        touch(MotionEvent.ACTION_DOWN, 250, 240);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 250, 240, 550, 240);
        touch(MotionEvent.ACTION_MOVE, 225, 240, 575, 240);
        // The fingers are 350, 500 and then 700 px apart, so the spread doubles.
        touch(MotionEvent.ACTION_MOVE, 150, 240, 650, 240);
        touch(MotionEvent.ACTION_MOVE, 50, 240, 750, 240);
        touch(MotionEvent.ACTION_POINTER_UP | second, 50, 240, 750, 240);
        touch(MotionEvent.ACTION_UP, 50, 240);
        // A doubling spread must double the zoom, within 5%.
        assertEquals(zoom * 2, chartView.getZoom(), 0.05f * zoom);

        zoom = chartView.getZoom();
        activity.findViewById(R.id.lupe_plus).performClick();
        // Each plus click doubles the zoom and each minus halves it: from z, plus gives 2z and two
        // minus clicks give z / 2.
        assertEquals(2 * zoom, chartView.getZoom(), 1e-4f);
        activity.findViewById(R.id.lupe_minus).performClick();
        activity.findViewById(R.id.lupe_minus).performClick();
        assertEquals(zoom / 2, chartView.getZoom(), 1e-4f);

        ChartView.ChartOrientation[] cycle = {ChartView.ChartOrientation.CHART_UP, ChartView.ChartOrientation.TRUE_COURSE,
                ChartView.ChartOrientation.COMPASS_HEADING, ChartView.ChartOrientation.TRUE_NORTH};
        // Starts in TRUE_NORTH; four clicks step through the cycle and end back at TRUE_NORTH.
        assertEquals(ChartView.ChartOrientation.TRUE_NORTH, chartView.getChartOrientation());
        for (ChartView.ChartOrientation next : cycle) {
            activity.findViewById(R.id.compass).performClick();
            assertEquals(next, chartView.getChartOrientation());
        }
    }

    private int chartCount(int lupe) {
        // The lupe's private count of charts that zooming that way would reach at the place shown.
        return ReflectionHelpers.getField(activity.findViewById(lupe), "numberOfCharts");
    }

    /** Distance in pixels from the point to the first green pixel that way (or the edge), beyond the ship symbol. */
    private static int toGreen(Bitmap bitmap, ScreenPoint from, int dx, int dy) {
        // Starting 40 px out skips the ship symbol drawn at the point.
        int i = 40;
        // y is only computed when x is in range; when no green pixel is met the loop stops at the
        // first offset off the bitmap and that offset is returned.
        for (int x, y; (x = (int) from.x + i * dx) >= 0 && x < bitmap.getWidth() && (y = (int) from.y + i * dy) >= 0 && y < bitmap.getHeight(); i++) {
            int c = bitmap.getPixel(x, y);
            // In the packed ARGB int, green is bits 8 to 15, red 16 to 23, blue 0 to 7: strong
            // green with little red and blue counts as green.
            if ((c >> 8 & 0xff) > 0x80 && (c >> 16 & 0xff) < 0x60 && (c & 0xff) < 0x60)
                return i;
        }
        return i;
    }

    @Test
    public void lupeStepsAndDragChooseTheChartOfThePlaceShownAndRangeCirclesAreRound() throws Exception {
        // 1:200000 over 54-55N 9.5-11E (19.5 px a nautical mile at 54.5N) and a 1:25000 harbour chart inside it
        File set = new File(app.getExternalFilesDir(null), "charts/Default");
        ChartTest.write(new File(set, "big.mnx"), ChartTest.kap("Big", 1020, 1183, 55, 9.5, 11, 0));
        ChartTest.write(new File(set, "harbour.mnx"), ChartTest.kap("Harbour", 544, 600, 54.36, 10.1, 10.2, 0));
        // Turns on the range circles measured later in this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nav_circles", true).commit();
        start();
        // Charts are loaded off the main flow, so the test waits until the harbour chart is
        // registered.
        ChartTest.waitFor(() -> MarineNavigator.getChartsByName().containsKey("harbour.mnx"));
        GpsLocation ship = new GpsLocation(fix(54.33, 10.15, 0, 0));
        // Before zooming, the world chart is shown and two charts lie under the ship's area in the
        // zoom-in direction.
        assertEquals("world", chartView.getChart().name);
        assertEquals(2, chartCount(R.id.lupe_plus));
        // world zoom x256 matches the 1:200000 chart
        for (int i = 0; i < 8; i++) {
            // Eight doublings make 2^8 = 256.
            activity.findViewById(R.id.lupe_plus).performClick();
        }
        assertEquals("big", chartView.getChart().name);
        // At that zoom the world chart is swapped for the big chart at its own scale, zoom 1.
        assertEquals(1, chartView.getZoom(), 0.01);
        // One chart each way now: the world chart out, the harbour chart in.
        assertEquals(1, chartCount(R.id.lupe_minus));
        assertEquals(1, chartCount(R.id.lupe_plus));

        // the 10 nm range circle is round
        ScreenPoint s = chartView.positionToScreen(chartView.getChart().geoToPixel(ship));
        Bitmap bitmap = Bitmap.createBitmap(navigationView.getWidth(), navigationView.getHeight(), Bitmap.Config.ARGB_8888);
        navigationView.draw(new Canvas(bitmap));
        int radius = toGreen(bitmap, s, 1, 0);
        // At zoom 1, scaleAt gives chart pixels per nautical mile, so the 10 nm circle has radius
        // 10 times that, about 195 px at 19.5 px a mile, within 3 px.
        assertEquals(10 * chartView.getChart().scaleAt(ship), radius, 3);
        // Equal radii right, up and down show the circle is not stretched vertically.
        assertEquals(radius, toGreen(bitmap, s, 0, -1), 3);
        assertEquals(radius, toGreen(bitmap, s, 0, 1), 3);

        // drag 54.672N 10.786E, where only the 1:200000 chart lies, to the centre
        ScreenPoint c = chartView.positionToScreen(chartView.getMidScreenPosition());
        // c is the screen centre and t the target's screen point; dragging by (dx, dy) brings the
        // target under the centre.
        ScreenPoint t = chartView.positionToScreen(chartView.getChart().geoToPixel(new GpsLocation(10.786, 54.672)));
        float dx = c.x - t.x, dy = c.y - t.y;
        // The drag runs from half a step before the centre to half a step past it, keeping its
        // whole path near the middle of the screen; four moves each cover a quarter.
        touch(MotionEvent.ACTION_DOWN, c.x - dx / 2, c.y - dy / 2);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, c.x - dx / 2 + dx * i / 4, c.y - dy / 2 + dy * i / 4);
        }
        touch(MotionEvent.ACTION_UP, c.x + dx / 2, c.y + dy / 2);
        assertEquals(54.672, centre().getLatitude(), 0.01);
        assertEquals(1, chartCount(R.id.lupe_minus));
        // Nothing zooms in here, since the harbour chart does not lie under the new centre.
        assertEquals(0, chartCount(R.id.lupe_plus));

        // zoomed in 8 times, centring on the ship (as a route table row does) switches to the harbour chart there
        for (int i = 0; i < 3; i++) {
            // Three more doublings give zoom 8 on the big chart.
            activity.findViewById(R.id.lupe_plus).performClick();
        }
        chartView.centerAt(chartView.getChart().geoToPixel(ship));
        assertEquals("harbour", chartView.getChart().name);
        // The centre lands on the ship to 1e-4 degrees even though the chart changed.
        assertEquals(54.33, centre().getLatitude(), 0.0001);
        assertEquals(10.15, centre().getLongitude(), 0.0001);
    }

    @Test
    public void compassScaleClickSwitchesMagneticAndTrueCoursesRead0To359() {
        start();
        fix(54.3, 10.2, 2, 5);
        // Declination from the platform's model at the fix's place and the current time.
        float declination = new GeomagneticField(54.3f, 10.2f, 0, System.currentTimeMillis()).getDeclination();
        // magnetic at first: 2 - 4.6 reads 357, not -3
        String magnetic = String.valueOf(Math.round(2 - declination) + 360);
        // The course is shown magnetic before any click.
        assertEquals(magnetic, text(R.id.cogValue));
        CompassScaleView scale = (CompassScaleView) activity.findViewById(R.id.compass_scale);
        // One click switches to true course, a second back to magnetic.
        scale.performClick();
        assertEquals(CompassScaleView.HeadingMode.TRUE, scale.getHeadingMode());
        assertEquals("2", text(R.id.cogValue));
        scale.performClick();
        assertEquals(magnetic, text(R.id.cogValue));
        ((DashBoard) activity.findViewById(R.id.dashboard)).setViewMode(DashBoard.ViewMode.GPS);
        // The GPS page shows the same magnetic course with a degree sign.
        assertEquals(magnetic + "°", text(R.id.gpsCog));
    }

    @Test
    public void chartFollowsShipUntilScrollModeButtonSwitchesToManual() {
        start();
        fix(54.3, 10.2, 0, 0);
        // The first fix centres the chart on the ship within 0.05 degrees.
        assertEquals(54.3, centre().getLatitude(), 0.05);
        assertEquals(10.2, centre().getLongitude(), 0.05);
        // The ship icon marks the following mode.
        assertEquals(R.drawable.ship, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.scroll_mode)).getDrawable()).getCreatedFromResId());

        // without a marker the button goes from FollowShip straight to Manual
        activity.findViewById(R.id.scroll_mode).performClick();
        // Once in Manual, the far-away fix below must not move the chart.
        assertEquals(OverlayManager.ScrollMode.Manual, activity.getOverlayManager().getScrollMode());
        fix(40.0, -20.0, 0, 0);
        assertEquals(54.3, centre().getLatitude(), 0.05);
        // Clicking again leaves Manual and centres on the latest fix at 40N.
        activity.findViewById(R.id.scroll_mode).performClick();
        assertEquals(40.0, centre().getLatitude(), 0.05);
    }

    @Test
    public void ownShipIsDrawnWithItsCourseLine() {
        pref("nav_true_course_line_length", "-1");
        start();
        // Bearing 0 with speed 3 gives a course line pointing north.
        fix(54.3, 10.2, 0, 3);
        assertTrue(navigationView.ownShip.isVisible());
        ScreenPoint ship = chartView.positionToScreen(navigationView.ownShip.getChartPosition());
        Bitmap bitmap = Bitmap.createBitmap(navigationView.getWidth(), navigationView.getHeight(), Bitmap.Config.ARGB_8888);
        navigationView.draw(new Canvas(bitmap));
        int red = 0;
        // Counts opaque pure red pixels in the 100 px of the column from 150 to 50 px above the
        // ship.
        for (int y = (int) ship.y - 150; y < ship.y - 50; y++) {
            if (bitmap.getPixel((int) ship.x, y) == 0xFFFF0000) {
                red++;
            }
        }
        // a dashed red line straight up (north) from the ship
        assertTrue(red > 30 && red < 100);
    }

    @Test
    public void dashboardShowsCogSogTimeAndGpsPageSatellites() throws Exception {
        // Set before start so courses are shown true, not magnetic.
        pref("HeadingMode", "TRUE");
        start();
        Location fix = fix(54.3, 10.2, 90, 5);
        assertEquals("90", text(R.id.cogValue));
        // 5 m/s times 3600 / 1852 is 9.72 knots, shown as "9.7".
        assertEquals("9.7", text(R.id.sogValue));
        assertEquals("kn", text(R.id.sogUnit));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()), text(R.id.timeValue));

        // swipe left: the GPS page
        View dashboard = activity.findViewById(R.id.dashboard);
        // A 150 px swipe to the left moves to the GPS page.
        swipe(dashboard, -150);
        assertEquals(DashBoard.ViewMode.GPS, ((DashBoard) dashboard).getViewMode());
        assertEquals("90°", text(R.id.gpsCog));
        assertEquals("5 m", text(R.id.gpsAccuracy));
        assertEquals(new GpsLocation(fix).formatLatitude(Location.FORMAT_MINUTES).trim(), text(R.id.gpsLatitude));

        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 4; svid++) {
            // Four GPS satellites with ids 1 to 4; the eighth argument, used in fix, is false only
            // for id 4, so three of four are used.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90 * svid, true, true, svid != 4, false, 0, false, 0);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
        idle(100);
        assertEquals("3/4", text(R.id.gpsSatellites));

        // provider off: the state string of LocationHub
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Runs the provider-change callbacks before the status text is read.
        idle(100);
        assertEquals("OFF", text(R.id.gpsStatus));
    }

    /** A horizontal swipe across the dashboard; to the left (dx < 0) it shows the next view. */
    static void swipe(View dashboard, float dx) {
        // Three events sharing one down time, 50 ms apart, starting at (600, 20) with only 2 px of
        // vertical drift so the gesture reads as horizontal.
        long t = SystemClock.uptimeMillis();
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 20, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 600 + dx, 22, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 600 + dx, 22, 0));
    }

    @Test
    public void markerSetAtPressedPointShowsBearingDistanceEtaAndClears() {
        pref("HeadingMode", "TRUE");
        start();
        GpsLocation ship = new GpsLocation(fix(54.3, 10.2, 90, 5));
        ScreenPoint s = chartView.positionToScreen(chartView.getChart().geoToPixel(ship));
        // long press east of the ship opens the context menu there
        long t = SystemClock.uptimeMillis();
        // Down 200 px east of the ship, one second of idle for the long press to fire, then up.
        navigationView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.x + 200, s.y, 0));
        idle(1000);
        navigationView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, s.x + 200, s.y, 0));
        // The menu item is chosen directly, then the menu is closed as the UI would do.
        activity.onContextItemSelected(new RoboMenuItem(R.id.set_marker));
        activity.onContextMenuClosed(null);

        GpsLocation marker = navigationView.marker.getLocation();
        // Where the marker should be: the pressed screen point turned back into latitude and
        // longitude.
        GpsLocation expected = chartView.getChart().pixelToGeo(chartView.screenToPosition(new ScreenPoint(s.x + 200, s.y)));
        assertTrue(navigationView.marker.isVisible());
        assertEquals(expected.getLongitude(), marker.getLongitude(), 1e-6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bearing).getVisibility());
        float distance = ship.distanceTo(marker);
        // Rounded then taken mod 360, so a bearing of 359.6 reads 0.
        assertEquals(Math.round(ship.bearingTo(marker)) % 360, Integer.parseInt(text(R.id.brgValue)));
        // Metres over 1852 give nautical miles, checked within 1%.
        assertEquals(distance / 1852f, Float.parseFloat(text(R.id.disValue)), distance / 1852f / 100);
        // ETA is now plus distance / 5 seconds for 5 m/s, truncated to whole seconds and shown as
        // HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + (long) (distance / 5) * 1000)),
                text(R.id.markerEtaValue));

        activity.onContextItemSelected(new RoboMenuItem(R.id.clear_marker));
        assertFalse(navigationView.marker.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.bearing).getVisibility());
        // to the GPS page and back: the cleared marker stays cleared
        swipe(activity.findViewById(R.id.dashboard), -150);
        // Swiping back to the first page.
        swipe(activity.findViewById(R.id.dashboard), 150);
        assertEquals(View.GONE, activity.findViewById(R.id.bearing).getVisibility());
    }

    @Test
    public void manOverboardPutsWaypointAndMarkerAtNextFix() {
        start();
        fix(54.3, 10.2, 0, 2);
        // Nothing is placed at the time of the MOB command; the marker appears only with the next
        // fix.
        activity.onContextItemSelected(new RoboMenuItem(R.id.mob));
        assertFalse(navigationView.marker.isVisible());
        fix(54.31, 10.21, 0, 2);
        assertTrue(navigationView.marker.isVisible());
        assertEquals(54.31, navigationView.marker.getLocation().getLatitude(), 1e-9);
        // The MOB point is the last entry in the waypoint list.
        GpsLocation mob = MarineNavigator.getWayPointsView().getWayPoints().get(MarineNavigator.getWayPointsView().getWayPoints().size() - 1);
        assertEquals("MOB", mob.getExtras().getString("Name"));
        assertEquals(10.21, mob.getLongitude(), 1e-9);
    }

    @Test
    public void markerAndScrollModeSurviveRestart() {
        ActivityController<MarineNavigator> controller = start();
        // Longitude first, then latitude: the marker is at 54.5N 10.5E.
        navigationView.marker.setLocation(new GpsLocation(10.5, 54.5));
        // With a marker set, the button passes one more mode before Manual, so two clicks are
        // needed here; without a marker one click reaches Manual.
        activity.findViewById(R.id.scroll_mode).performClick();
        activity.findViewById(R.id.scroll_mode).performClick();
        assertEquals(OverlayManager.ScrollMode.Manual, activity.getOverlayManager().getScrollMode());
        // The first activity is torn down fully before start builds a new one.
        controller.pause().stop().destroy();

        start();
        assertTrue(navigationView.marker.isVisible());
        assertEquals(54.5, navigationView.marker.getLocation().getLatitude(), 1e-4);
        assertEquals(OverlayManager.ScrollMode.Manual, activity.getOverlayManager().getScrollMode());
        // The scroll_mode icon marks Manual.
        assertEquals(R.drawable.scroll_mode, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.scroll_mode)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void compassSensorValuesTurnTheCompassScale() {
        // Chooses the accelerometer and magnetometer pair as the compass source.
        pref("compass_sensor_type", "acc_mag_sensor");
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Sensors are added before start so they exist when the activity looks for them.
        shadowOf(sensorManager).addSensor(accel);
        shadowOf(sensorManager).addSensor(magnet);
        start();
        View scale = activity.findViewById(R.id.compass_scale);
        Bitmap before = Bitmap.createBitmap(scale.getWidth(), scale.getHeight(), Bitmap.Config.ARGB_8888);
        scale.draw(new Canvas(before));
        // Ten pairs of readings, accelerometer then magnetometer, with gravity along z and a field
        // that has horizontal parts.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).build());
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {30, 30, -40}).build());
        }
        Bitmap after = Bitmap.createBitmap(scale.getWidth(), scale.getHeight(), Bitmap.Config.ARGB_8888);
        scale.draw(new Canvas(after));
        // Only a change in the drawing is checked, not the angle shown.
        assertFalse(before.sameAs(after));
    }
}
