/*
 * Robolectric tests that drive the way-point features of MarineNavigator through its options menu,
 * dialogs and child activities, then check the overlay's list, drawing, saved GPX files and
 * preferences. Each test gets a fresh activity from start(), which also records the geographic
 * point at mid-screen in lon and lat. Most tests go through the same helper path. menu() clicks an
 * item and checks which activity was started for a result. editWayPoint() fills EditWayPoint and
 * passes its result back to nav. add() chains the two and returns the new point. drawn() and
 * names() read back what the overlay paints and holds.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.graphics.*;
import android.location.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
public class WayPointsTest {
    /**
     * Kept so stop() can shut down the same activity; start() replaces it, together with nav.
     */
    private ActivityController<MarineNavigator> controller;
    private MarineNavigator nav;
    /**
     * The point shown at mid-screen right after setup; tests place way points here so they are on
     * screen and drawable.
     */
    private double lon, lat; // chart centre at start

    @Before
    public void start() {
        // Set before buildActivity below, so it is already in force when the activity binds its
        // services.
        System.setProperty("robolectric.bindRealServices", "true");
        // Clears the singleton so that each start(), including the one inside restart(), builds a
        // new LocationHub instead of reusing the previous activity's.
        ReflectionHelpers.setStaticField(LocationHub.class, "instance", null);
        // The GPX files in gpxFile() live under external storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so setup() meets no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The man-overboard test feeds its fix through GPS_PROVIDER, which must be enabled for the
        // simulated location to be delivered.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() runs the activity through create, start and resume, so the chart and overlay
        // views exist when the next lines read them.
        controller = Robolectric.buildActivity(MarineNavigator.class).setup();
        nav = controller.get();
        ChartView chartView = MarineNavigator.getChartView();
        Location centre = chartView.getChart().pixelToGeo(chartView.getMidScreenPosition());
        lon = centre.getLongitude();
        lat = centre.getLatitude();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, because dialog clicks and location fixes take
        // effect through posted work rather than at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // restart() uses this full pause, stop and destroy, so restartKeepsTheWayPoints checks
        // that way points survive a real shutdown.
        controller.pause().stop().destroy();
    }

    private void restart() {
        // Stop comes first: start() overwrites controller and nav, so stopping afterwards would
        // hit the new activity.
        stop();
        start();
    }

    private static WayPointsView view() {
        return MarineNavigator.getWayPointsView();
    }

    /**
     * Clicks an options item, takes the activity it started and checks its class and request code
     * (4 add/edit, 5 list, 6 open file). The request is returned so the caller can build that
     * activity from request.intent and send its result back.
     */
    private IntentForResult menu(int id, Class<?> expected, int requestCode) {
        shadowOf(nav).clickMenuItem(id);
        IntentForResult request = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(expected.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** Fills EditWayPoint (decimal degrees), presses OK and hands the result back. */
    private void editWayPoint(IntentForResult request, String name, String symbol, double lon, double lat) {
        // Built from the intent nav sent, so fields that nav filled in, such as Name when editing,
        // appear in the form.
        EditWayPoint edit = Robolectric.buildActivity(EditWayPoint.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        Spinner symbols = (Spinner) edit.findViewById(R.id.symbol);
        // The symbol is chosen by its name's position in the spinner's adapter, so it must be one
        // of the adapter's entries.
        symbols.setSelection(((ArrayAdapter<Object>) symbols.getAdapter()).getPosition(symbol));
        ((EditText) edit.findViewById(R.id.lon_degrees)).setText(String.format(Locale.US, "%.5f", Math.abs(lon)));
        ((EditText) edit.findViewById(R.id.lat_degrees)).setText(String.format(Locale.US, "%.5f", Math.abs(lat)));
        ((TextView) edit.findViewById(R.id.lon_hemi)).setText(lon < 0 ? "W" : "E");
        ((TextView) edit.findViewById(R.id.lat_hemi)).setText(lat < 0 ? "S" : "N");
        // handleOk is called directly, as the OK button would call it; the view argument is not
        // needed here.
        edit.handleOk(null);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // receiveResult matches request.intent to the request it started, so nav's
        // onActivityResult gets that request's code with the editor's data.
        shadowOf(nav).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    private GpsLocation add(String name, String symbol, double lon, double lat) {
        editWayPoint(menu(R.id.add_waypoint, EditWayPoint.class, 4), name, symbol, lon, lat);
        ArrayList<GpsLocation> wayPoints = view().getWayPoints();
        // The new point is taken as the last entry of the overlay's list.
        return wayPoints.get(wayPoints.size() - 1);
    }

    private static String drawn() {
        ChartView chart = MarineNavigator.getChartView();
        // The bitmap gives the canvas the chart's size. The shadow canvas records each drawText
        // call, and these are joined with a trailing space each, so a single label reads "Anchored
        // ".
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        view().draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.append(shadow.getDrawnTextEvent(i).text).append(' ');
        return texts.toString();
    }

    private static String names() {
        StringBuilder names = new StringBuilder();
        for (GpsLocation wp : view().getWayPoints())
            names.append(wp.getExtras().getString("Name")).append(' ');
        // Names are joined by single spaces and trimmed, e.g. "A B".
        return names.toString().trim();
    }

    private AlertDialog dialog(int menuId) {
        shadowOf(nav).clickMenuItem(menuId);
        // The item opens an AlertDialog rather than an activity, so the newest dialog is the one
        // it showed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void saveAs(String name) {
        AlertDialog dialog = dialog(R.id.save_as_waypoints);
        ((EditText) dialog.findViewById(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void deleteAll() {
        dialog(R.id.del_all_waypoints).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File gpxFile(String name) {
        // Where saveAs writes; an empty name gives the file ".gpx".
        return new File(Environment.getExternalStorageDirectory(), "bsb_root/waypoints/" + name + ".gpx");
    }

    @Test
    public void addedWayPointIsDrawnWithItsSymbolAndName() {
        // The overlay is hidden while it holds no way points.
        assertEquals(View.GONE, view().getVisibility());
        GpsLocation wp = add("Harbour", "Anchor", lon, lat);
        // Both coordinates are checked in one sum, within 1e-5, the precision of the "%.5f" text
        // entered.
        assertEquals(lon + lat, wp.getLongitude() + wp.getLatitude(), 1e-5);
        assertEquals("Anchor", wp.getExtras().getString("Symbol"));
        assertEquals(View.VISIBLE, view().getVisibility());
        assertTrue(drawn().contains("Harbour"));
    }

    /**
     * Shifts each tap by a further second, so two taps never fall within a double-tap interval.
     */
    private int taps;

    private void tap(float x, float y) {
        View chart = nav.findViewById(R.id.navigation_view);
        long t = SystemClock.uptimeMillis() + 1000 * taps++; // no double tap
        // A down and an up 50 ms apart at the same spot form a single tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void wayPointTappedOnTheChartIsEditedInPlace() {
        ChartView chartView = MarineNavigator.getChartView();
        GpsLocation wp = add("Old", "Flag", lon, lat);
        ScreenPoint p = chartView.positionToScreen(chartView.getChart().geoToPixel(wp));
        // A tap 100 px away in both axes opens nothing; one 5 px away opens the editor with
        // request code 4, the same code as adding.
        tap(p.x + 100, p.y + 100);
        assertEquals(null, shadowOf(nav).getNextStartedActivityForResult());
        tap(p.x + 5, p.y - 5);
        IntentForResult request = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(4, "Old"), Arrays.asList(request.requestCode, request.intent.getStringExtra("Name")));
        // nav keeps the tapped point, which tells the shared request code 4 apart as an edit.
        assertSame(wp, nav.editedWayPoint);
        editWayPoint(request, "New", "Flag", lon + 0.01, lat);
        // The count stays 1, so the edit changed the existing object rather than adding a new one.
        assertEquals(Arrays.asList(1, "New"), Arrays.asList(view().getWayPoints().size(), wp.getExtras().getString("Name")));
        assertEquals(lon + 0.01, wp.getLongitude(), 1e-5);
        assertTrue(drawn().contains("New"));
    }

    @Test
    public void listGoesToAWayPointOrSetsTheMarkerOnIt() {
        ChartView chartView = MarineNavigator.getChartView();
        // 20 degrees of longitude away, toward zero, so the value stays within ±180: lon 170 gives
        // 150, lon -170 gives -150.
        double farLon = lon + (lon > 0 ? -20 : 20);
        add("Far", "Flag", farLon, lat);
        add("Near", "Anchor", lon, lat);

        IntentForResult request = menu(R.id.list_waypoints, WayPointsList.class, 5);
        WayPointsList list = Robolectric.buildActivity(WayPointsList.class, request.intent).setup().get();
        ListView rows = list.getListView();
        // Row 0 is Near although it was added after Far; with the chart later centred on Far, Near
        // is second, so the order follows the chart position.
        assertEquals("Near", ((GpsLocation) rows.getItemAtPosition(0)).getExtras().getString("Name"));
        // Row 1, Far, is returned with RESULT_OK and its name.
        rows.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(Activity.RESULT_OK, "Far"),
                Arrays.asList(shadowOf(list).getResultCode(), shadowOf(list).getResultIntent().getStringExtra("Name")));
        shadowOf(nav).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        Location shown = chartView.getChart().pixelToGeo(chartView.getMidScreenPosition());
        // Going to Far recentres the chart on it, within 0.01 degrees.
        assertEquals(farLon + lat, shown.getLongitude() + shown.getLatitude(), 0.01);

        request = menu(R.id.list_waypoints, WayPointsList.class, 5);
        list = Robolectric.buildActivity(WayPointsList.class, request.intent).setup().get();
        // The context menu is built by hand, since no long press happens; item 1 is "Set marker".
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(contextMenu, list.getListView(), null);
        assertEquals("Set marker", contextMenu.getItem(1).getTitle());
        // onContextItemSelected reads the row from the menu info, so the item is given an
        // AdapterContextMenuInfo for position 1.
        list.onContextItemSelected(new RoboMenuItem(contextMenu.getItem(1).getItemId()) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        // Result code 1, not RESULT_OK (-1), tells nav to set the marker instead of moving the
        // chart.
        assertEquals(1, shadowOf(list).getResultCode());
        shadowOf(nav).receiveResult(request.intent, 1, shadowOf(list).getResultIntent());
        Location marker = ((NavigationView) nav.findViewById(R.id.navigation_view)).marker.getLocation();
        assertEquals(lon, marker.getLongitude(), 1e-4); // "Near", now second
    }

    @Test
    public void saveAsWritesTheGpxFile() {
        add("A", "Flag", 1, 2);
        // The GPX file is read back with GpxReader, so name and symbol must survive writing.
        saveAs("trip");
        assertEquals("trip", view().getFileName());
        ArrayList<GpsLocation> read = new ArrayList<>();
        GpxReader reader = new GpxReader(gpxFile("trip"));
        reader.read(read, null, null);
        reader.close();
        assertEquals(Arrays.asList("A", "Flag"),
                Arrays.asList(read.get(0).getExtras().getString("Name"), read.get(0).getExtras().getString("Symbol")));
    }

    @Test
    public void emptyFileNameSavesAsDotGpx() {
        add("A", "Flag", 1, 2);
        // An empty name still writes ".gpx" and leaves saving enabled.
        saveAs("");
        assertTrue(gpxFile("").isFile());
        assertTrue(view().canSave());
    }

    @Test
    public void deleteAllEmptiesAndHidesTheOverlay() {
        add("A", "Flag", 1, 2);
        deleteAll();
        assertTrue(view().getWayPoints().isEmpty());
        assertEquals(View.GONE, view().getVisibility());
    }

    @Test
    public void openedFileReplacesTheWayPointsAndFilteredListDeletesTheFileShown() throws Exception {
        add("A", "Flag", 1, 2);
        add("B", "Anchor", 3, 4);
        saveAs("pair");
        // A second file with the same content, "the zulu.gpx".
        java.nio.file.Files.copy(gpxFile("pair").toPath(), gpxFile("the zulu").toPath());
        deleteAll();
        // C is the current list before the file is opened; opening must replace it.
        add("C", "Flag", 5, 6);

        IntentForResult request = menu(R.id.open_waypoints, WayPointsFileList.class, 6);
        WayPointsFileList files = Robolectric.buildActivity(WayPointsFileList.class, request.intent).setup().get();
        ListView list = files.getListView();
        // typed "zulu" leaves the second file, whose row shows it and whose delete removes it
        list.setFilterText("zulu");
        // The filter is applied asynchronously, so the count is polled.
        ChartTest.waitFor(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("the zulu.gpx", ((TextView) row.findViewById(R.id.way_points_filename)).getText().toString());
        // Position 0 is a row of the filtered list, so only the file it shows is deleted.
        files.onContextItemSelected(new RoboMenuItem(R.id.delete_way_points_file) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertFalse(gpxFile("the zulu").exists());
        assertTrue(gpxFile("pair").exists());
        list.clearTextFilter();
        // With the filter cleared, only "pair" is left.
        ChartTest.waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Whatever result the file list set is forwarded, as the framework would.
        shadowOf(nav).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        assertEquals("A B", names());
        assertEquals("pair", view().getFileName());
    }

    @Test
    public void restartKeepsTheWayPointsAndTheirFileName() {
        add("A", "Flag", 1, 2);
        saveAs("kept");
        // B is added after saving and is not saved, yet it returns after restart, along with the
        // file name.
        add("B", "Anchor", 3, 4);
        restart();
        assertEquals("A B", names());
        assertEquals("kept", view().getFileName());
        assertEquals(View.VISIBLE, view().getVisibility());
    }

    @Test
    public void symbolSwitchedOffInDialog10IsNotDrawnAlsoAfterRestart() {
        add("Flagged", "Flag", lon, lat);
        add("Anchored", "Anchor", lon + 0.01, lat);
        AlertDialog dialog = dialog(R.id.select_waypoints);
        // The symbol's index in getSymbolNames order is taken as its row in the dialog's list.
        int flag = new ArrayList<>(SymbolFactory.getInstance().getSymbolNames()).indexOf("Flag");
        // The dialog's checked states are set by posted work, so the looper runs before they are
        // read.
        idle();
        assertTrue(dialog.getListView().isItemChecked(flag));
        shadowOf(dialog).clickOnItem(flag);
        // The choice is stored when the dialog closes, as "wptt-Flag" false in the default
        // preferences.
        dialog.cancel();
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(nav).getBoolean("wptt-Flag", true));
        assertEquals("Anchored ", drawn());
        // After restart the setting comes back from the preferences, so Flag stays hidden.
        restart();
        assertEquals("Anchored ", drawn());
    }

    @Test
    public void manOverboardAddsAMobWayPointAtTheNextFix() {
        // Selecting MOB adds nothing yet; the point is created when the next fix arrives.
        nav.onContextItemSelected(new RoboMenuItem(R.id.mob));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(7.5);
        fix.setLatitude(53.5);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is delivered to GPS listeners, and the looper then runs what they
        // post.
        shadowOf(nav.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        GpsLocation mob = view().getWayPoints().get(0);
        assertEquals(Arrays.asList(7.5, 53.5, "MOB", SymbolFactory.MAN_OVERBOARD), Arrays.asList(mob.getLongitude(),
                mob.getLatitude(), mob.getExtras().getString("Name"), mob.getExtras().getString("Symbol")));
        // The MOB point's time is not later than the fix's time.
        assertTrue(mob.getTime() <= fix.getTime());
    }
}
