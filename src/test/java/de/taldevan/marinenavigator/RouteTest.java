/*
 * Robolectric tests for the route editor. Each test drives the launched activity through its menu
 * items, touches on the navigation view, results from the waypoint picker, dialog answers and
 * simulated GPS fixes. It then checks the RouteView's mode and legs, the GPX files under
 * bsb_root/routes and the dashboard's route texts. Every helper idles the main looper after
 * acting, so work the app posts has run before the next assertion. The tests rely on the order of
 * calls: a route must be created or opened, and the editor exited, before following it.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import de.taldevan.marinenavigator2oem.R;

/**
 * At mdpi one dp is one pixel, so the screen is 800 by 480 px; y 240 is mid-height and x 100 to
 * 600 lie inside the navigation view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RouteTest {
    /**
     * Directory where routes are saved and listed; tests read the GPX back from here to check what
     * was written.
     */
    File routes;
    MarineNavigator nav;
    RouteView route;

    @Before
    public void start() {
        // Runs before each test, so every test starts from a freshly launched activity with no
        // route.
        nav = Start.launch();
        route = (RouteView) nav.findViewById(R.id.route_view);
        routes = new File(Environment.getExternalStorageDirectory(), "bsb_root/routes");
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as dialog callbacks and location updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a menu item as the menu button's popup offers it; it must be shown. */
    static void menu(MarineNavigator nav, int id) {
        // Fails with the item's title when the item is hidden, so a test cannot select an option
        // the current state would not offer.
        MenuItem item = item(nav, id);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        nav.onOptionsItemSelected(item);
        idle();
    }

    static MenuItem item(MarineNavigator nav, int id) {
        // Builds a fresh menu on each call and runs both create and prepare, so visibility
        // reflects the route state at this moment; findItem gives null for an absent id.
        Menu menu = new PopupMenu(nav, nav.findViewById(R.id.menu)).getMenu();
        nav.onCreateOptionsMenu(menu);
        nav.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Answers the dialog on top, typing text into its field first unless null. */
    static String answer(String text, int button) {
        // Takes the most recently created dialog and reads its message before the click, because
        // the click can dismiss it; callers compare the returned prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = String.valueOf(shadowOf(dialog).getMessage());
        if (text != null) {
            ((EditText) dialog.findViewById(0)).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    /**
     * A negative speed leaves the fix without a speed, which the ETA test uses; accuracy is 5 m
     * and the fix carries the current elapsed realtime.
     */
    static void fix(double lat, double lon, float speed, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(time);
        if (speed >= 0) {
            l.setSpeed(speed);
        }
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event goes straight to
        // the navigation view.
        nav.findViewById(R.id.navigation_view).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    /** Long press at (x, y), then the context item, then a drag by dx and lift: the edit ends there. */
    void contextEdit(int item, float x, float y, float dx) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Waits past the long-press timeout while the finger is down so the view's long-press
        // handling fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, x, y);
        // The context menu is not shown in the test, so the chosen item is delivered directly to
        // the activity.
        nav.onContextItemSelected(new RoboMenuItem(item));
        idle();
        touch(MotionEvent.ACTION_DOWN, x, y);
        if (dx != 0) {
            // Two moves, to half and then the full offset, so the view sees a drag in steps rather
            // than a jump.
            touch(MotionEvent.ACTION_MOVE, x + dx / 2, y);
            touch(MotionEvent.ACTION_MOVE, x + dx, y);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y);
    }

    void pickWaypoint(int menuId, int request, double lat, double lon, String name) {
        menu(nav, menuId);
        // The menu item must have started the waypoint list for a result with the expected request
        // code; the test then answers OK with Longitude, Latitude and Name extras.
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(WayPointsList.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("Longitude", lon).putExtra("Latitude", lat).putExtra("Name", name));
        idle();
    }

    static ArrayList<GpsLocation> read(File file) {
        ArrayList<GpsLocation> points = new ArrayList<GpsLocation>();
        GpxReader reader = new GpxReader(file);
        // Only the point list is collected; the other two arguments are passed as null.
        reader.read(null, points, null);
        reader.close();
        return points;
    }

    static String names(ArrayList<GpsLocation> points) {
        StringBuilder s = new StringBuilder();
        for (GpsLocation p : points) {
            // A point without extras or without a Name shows as "-"; trim drops the trailing
            // space, giving for instance "Last - - First".
            s.append(p.getExtras() != null ? p.getExtras().getString("Name", "-") : "-").append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void newRouteByTouchAndFromWaypointListReversedAndSavedAsNamedGpx() {
        menu(nav, R.id.new_rte);
        assertEquals(RouteView.Mode.Edit, route.getOpMode());

        // The points at x 300 and 500 are appended and 100 is put in front, giving 100, 300, 500
        // and three legs.
        contextEdit(R.id.append_routepoint, 300, 240, 0);
        contextEdit(R.id.append_routepoint, 500, 240, 0);
        contextEdit(R.id.prepend_routepoint, 100, 240, 0);
        assertEquals(3, route.legs.size());
        // insert on the leg 300..500 and drag the new point 40 px right: half the drag moves it
        contextEdit(R.id.insert_routepoint, 400, 240, 40);
        assertEquals(4, route.legs.size());
        // A drag of 100 px moves the point by half, so 500 ends at 550, as the final check
        // confirms.
        contextEdit(R.id.move_routepoint, 500, 240, 100);
        // After the delete the route runs 300, 420, 550.
        contextEdit(R.id.delete_routepoint, 100, 240, 0);
        assertEquals(3, route.legs.size());

        pickWaypoint(R.id.append_wpt, 8, 54.5, 11.0, "Last");
        pickWaypoint(R.id.prepend_wpt, 9, 54.4, 9.0, "First");
        // a plain touch selects the point at 300, delete_rpt removes it
        touch(MotionEvent.ACTION_DOWN, 300, 240);
        touch(MotionEvent.ACTION_UP, 300, 240);
        menu(nav, R.id.delete_rpt);
        assertTrue(route.isModified());
        // Before the reverse the route is First, 420, 550, Last; after it the route is Last, 550,
        // 420, First, which the name and x checks below confirm.
        menu(nav, R.id.reverse_rte);
        menu(nav, R.id.save_as_rte);
        answer("harbour", DialogInterface.BUTTON_POSITIVE);

        File file = new File(routes, "harbour.gpx");
        ArrayList<GpsLocation> saved = read(file);
        assertEquals("Last - - First", names(saved));
        assertFalse(route.isModified());
        assertEquals("harbour", route.getFileName());
        // the dragged insert point went 20 px right of 400, the moved point 50 px right of 500
        ChartView chart = MarineNavigator.getChartView();
        // The tolerance of 2 px allows for rounding between screen and geo coordinates.
        assertEquals(550, chart.positionToScreen(chart.getChart().geoToPixel(saved.get(1))).x, 2);
        assertEquals(420, chart.positionToScreen(chart.getChart().geoToPixel(saved.get(2))).x, 2);
    }

    @Test
    public void closeAsksToSaveChangesAndRouteFileListReopensTheFile() throws Exception {
        menu(nav, R.id.new_rte);
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.0, "A");
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.1, "B");
        menu(nav, R.id.save_as_rte);
        answer("trip", DialogInterface.BUTTON_POSITIVE);
        // The dialog is shown a second time, so the field shows the name saved a moment ago.
        menu(nav, R.id.save_as_rte); // prepared again at this show: the field holds the current name
        assertEquals("trip", ((EditText) ShadowDialog.getLatestDialog().findViewById(0)).getText().toString());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        pickWaypoint(R.id.append_wpt, 8, 54.1, 10.1, "C");
        menu(nav, R.id.close_rte);
        // Yes saves to the route's current file, so trip.gpx now holds A, B and C.
        assertEquals("Do you want to save changes to route", answer(null, DialogInterface.BUTTON_POSITIVE));
        assertEquals(RouteView.Mode.Off, route.getOpMode());
        assertEquals(View.GONE, route.getVisibility());
        assertEquals("A B C", names(read(new File(routes, "trip.gpx"))));
        // The copy is a second entry, so the list has two files and one can be deleted.
        Files.copy(new File(routes, "trip.gpx").toPath(), new File(routes, "zulu.gpx").toPath());

        menu(nav, R.id.open_rte);
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        RouteFileList list = Robolectric.buildActivity(RouteFileList.class, started.intent).setup().get();
        ListView lv = list.getListView();
        assertEquals(2, lv.getCount());
        assertEquals(new File(routes, "trip.gpx"), lv.getItemAtPosition(0));
        // The context menu info is built by hand: position 1, the copied file, with no target
        // view.
        list.onContextItemSelected(new RoboMenuItem(R.id.delete_route_file) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        });
        assertFalse(new File(routes, "zulu.gpx").exists());
        assertEquals(1, lv.getCount());
        lv.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list's result intent is handed back to the navigator under the original request, as
        // a real return would.
        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();

        assertEquals(RouteView.Mode.Display, route.getOpMode());
        assertEquals("trip", route.getFileName());
        assertEquals(3, route.legs.size());
        assertFalse(route.isModified());
    }

    @Test
    public void newAndOpenedRouteWaitForTheSavePromptOfTheModifiedRoute() {
        menu(nav, R.id.new_rte);
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.0, "A");
        menu(nav, R.id.save_as_rte);
        answer("old", DialogInterface.BUTTON_POSITIVE);
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.1, "B");
        menu(nav, R.id.exit_editor);

        // Yes saves and closes the modified route, then the new one starts
        menu(nav, R.id.new_rte);
        // While the save prompt is open the old route is still displayed; the new route waits for
        // the answer.
        assertEquals(RouteView.Mode.Display, route.getOpMode());
        assertEquals("Do you want to save changes to route", answer(null, DialogInterface.BUTTON_POSITIVE));
        assertEquals("A B", names(read(new File(routes, "old.gpx"))));
        assertEquals(RouteView.Mode.Edit, route.getOpMode());
        // One leg remains even with no points picked yet.
        assertEquals(1, route.legs.size()); // the start's placeholder alone

        // the route file list opens once No has closed the modified route
        pickWaypoint(R.id.append_wpt, 8, 54.1, 10.1, "C");
        menu(nav, R.id.exit_editor);
        menu(nav, R.id.open_rte);
        // No activity is started until the prompt has been answered.
        assertNull(shadowOf(nav).getNextStartedActivityForResult());
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RouteView.Mode.Off, route.getOpMode());
        // Request code 7 is the route file list, as in the previous test.
        assertEquals(7, shadowOf(nav).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void followingUpdatesRouteTableAndDashboardWithEachFixUntilStopped() {
        menu(nav, R.id.new_rte);
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.0, "A");
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.1, "B");
        pickWaypoint(R.id.append_wpt, 8, 54.1, 10.1, "C");
        menu(nav, R.id.exit_editor);
        menu(nav, R.id.follow_rte);
        assertEquals(RouteView.Mode.Follow, route.getOpMode());

        long now = System.currentTimeMillis();
        fix(54.0, 10.02, 5f, now);
        // Leg 0 runs from the ship to the next point; moving from 10.02 to 10.05 toward B at 10.1
        // must shorten it.
        float first = route.legs.get(0).legDistance;
        String dash = texts();
        String table = row(1);
        fix(54.0, 10.05, 5f, now + 1000);
        assertTrue(route.legs.get(0).legDistance < first);
        assertTrue(nav.findViewById(R.id.route).isShown());
        assertNotEquals(dash, texts());
        assertNotEquals(table, row(1));
        // a click on the row of leg 1 centres the chart on B, the point it runs to
        ChartView chart = MarineNavigator.getChartView();
        // The chart is first centred far away so that centring on B is a visible change;
        // GpsLocation takes longitude first.
        chart.centerAt(chart.getChart().geoToPixel(new GpsLocation(0, 0)));
        ((DashBoard) nav.findViewById(R.id.dashboard)).getDashBoardRoute().routeList.performItemClick(null, 1, 0);
        assertEquals(chart.getWidth() / 2f, chart.positionToScreen(chart.getChart().geoToPixel(new GpsLocation(10.1, 54.0))).x, 2);

        menu(nav, R.id.stop_follow);
        assertEquals(RouteView.Mode.Display, route.getOpMode());
        // Stopping resets the first leg's index to 0.
        assertEquals(0, route.legs.get(0).index);

        // following an empty route clears the dashboard's route, also after a swipe to the GPS page and back
        menu(nav, R.id.close_rte);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        menu(nav, R.id.new_rte);
        menu(nav, R.id.exit_editor);
        menu(nav, R.id.follow_rte);
        fix(54.0, 10.06, 5f, now + 2000);
        assertFalse(nav.findViewById(R.id.route).isShown());
        MainScreenTest.swipe(nav.findViewById(R.id.dashboard), -150);
        MainScreenTest.swipe(nav.findViewById(R.id.dashboard), 150);
        assertFalse(nav.findViewById(R.id.route).isShown());
    }

    @Test
    public void legsEtaFromCruisingSpeedOrFixSpeedAndEmptyNameSavesAsDotGpx() {
        // The cruising speed preference is stored as a string, in knots.
        android.preference.PreferenceManager.getDefaultSharedPreferences(nav).edit().putString("assumed_cruising_speed", "6").commit();
        menu(nav, R.id.new_rte);
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.0, "A");
        pickWaypoint(R.id.append_wpt, 8, 54.0, 10.1, "B");
        pickWaypoint(R.id.append_wpt, 8, 54.1, 10.1, "C");
        long now = System.currentTimeMillis() / 1000;
        RouteView.Leg start = route.legs.get(0), leg = route.legs.get(1);
        // ETAs are in seconds since the epoch; the start's ETA is now.
        assertEquals(now, start.eta, 2);
        // 6 kn = 6 * 1852 m per hour
        assertEquals(now + leg.totalDistance / (6 * 1852.0) * 3600, leg.eta, 2);

        // an empty name is a name: the file is ".gpx" and save is offered
        menu(nav, R.id.save_as_rte);
        answer("", DialogInterface.BUTTON_POSITIVE);
        // An empty name still yields a file, named only by its extension.
        assertTrue(new File(routes, ".gpx").exists());
        assertEquals("", route.getFileName());
        assertTrue(item(nav, R.id.save_rte).isVisible());

        menu(nav, R.id.exit_editor);
        menu(nav, R.id.follow_rte);
        // A fix without speed gives the ship's leg an ETA of -1, shown as "--:--" in the table.
        fix(54.0, 10.04, -1, System.currentTimeMillis());
        assertEquals(-1, route.legs.get(0).eta);
        assertEquals("--:--", row(1).split("\\|")[1]);
        // A fix speed of 4 m/s replaces the cruising speed.
        fix(54.0, 10.05, 4f, System.currentTimeMillis() + 1000);
        // on leg A-B: leg 1 runs to B, leg 2 is B-C and its total covers both
        GpsLocation ship = new GpsLocation(10.05, 54.0), b = new GpsLocation(10.1, 54.0), c = new GpsLocation(10.1, 54.1);
        // Following has dropped the passed point A, so the ship's leg to B is leg 0 and B to C is
        // leg 1, with index 2.
        assertEquals(2, route.legs.size());
        assertEquals(ship.distanceTo(b), route.legs.get(0).legDistance, 1f);
        leg = route.legs.get(1);
        assertEquals(2, leg.index);
        assertEquals(ship.distanceTo(b) + b.distanceTo(c), leg.totalDistance, 1f);
        // The ETA is now plus the remaining distance divided by 4 m/s; now was taken earlier, and
        // the tolerance covers the gap.
        assertEquals(now + leg.totalDistance / 4.0, leg.eta, 2);
    }

    String texts() {
        StringBuilder s = new StringBuilder();
        // Bearing, total distance and ETA on the dashboard, joined by '|', so one comparison
        // detects any change.
        for (int id : new int[] {R.id.brgRteValue, R.id.totalValue, R.id.etaValue}) {
            s.append(((TextView) nav.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    String row(int position) {
        ListView lv = ((DashBoard) nav.findViewById(R.id.dashboard)).getDashBoardRoute().routeList;
        // Builds a fresh row view from the adapter without reusing a view; the result
        // "distance|eta" is split on '|' by the ETA test.
        View v = lv.getAdapter().getView(position, null, lv);
        return ((TextView) v.findViewById(R.id.route_point_distance)).getText() + "|"
                + ((TextView) v.findViewById(R.id.route_point_eta)).getText();
    }
}
