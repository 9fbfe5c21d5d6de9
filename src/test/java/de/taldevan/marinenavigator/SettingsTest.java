/*
 * Exercises the preference screen and the menu actions of MarineNavigator under Robolectric. Most
 * tests start the app through Start.launch, open Preferences with openSettings, and then read the
 * default SharedPreferences or check what a changed preference does to the main activity. DEFAULTS
 * and keys turn stored values and a category's visible entries into strings, so that one
 * assertEquals checks a whole set. The last test builds MarineNavigator twice itself, destroying
 * the first, to check that chart, zoom, centre and marker carry over to the next start.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2oem.R;

/** Settings screen, help screen, exit, and the state saved for the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {

    /**
     * Each entry holds the text that string concatenation gives for the stored object, so booleans
     * read true/false and numbers are compared as text only, not by their stored type.
     */
    static final String[] DEFAULTS = { "day_mode=day", "unit_systems=0", "sounding_units=false",
            "screen_orientation=-1", "keep_screen_on=false", "symbol_size=120", "line_thickness=120",
            "nav_chart_outlines=true", "auto_chart_switching=true", "scroll_route_table_header=false",
            "compass_visibility=true", "compass_sensor_type=fusion_sensor", "compass_low_pass_tc=500",
            "true_course_low_pass_tc=0", "nav_true_course_line_length=0", "nav_circles=false",
            "bearing_type=loxodrome", "assumed_cruising_speed=6", "gps_activation=false",
            "logging_mode=power_saving", "max_time=60", "max_distance=100", "max_turn=20", "max_xte=10",
            "ais_on_off=false", "ais_internet_protocol=UDP", "ais_udp_port=10110",
            "ais_tcp_server_address=127.0.0.1", "ais_tcp_server_port=10110", "ais_collision_detection_range=5",
            "ais_safe_passing_distance=1", "ais_safe_approach_distance=1", "ais_own_mmsi=-1", "ais_alert_on_off=true" };

    /**
     * The settings menu click must be handled, or the assertion fails before any activity is
     * looked up; ChartListTest.started then yields the Preferences activity that the click
     * started.
     */
    static Preferences openSettings(MarineNavigator mn) {
        assertTrue(shadowOf(mn).clickMenuItem(R.id.settings));
        return ChartListTest.started(mn, Preferences.class, 10);
    }

    /**
     * Joins the keys in the category's order with single spaces and trims the last one, so three
     * entries give "logging_mode max_time max_distance"; an empty category gives an empty string.
     */
    static String keys(PreferenceCategory category) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < category.getPreferenceCount(); i++)
            keys.append(category.getPreference(i).getKey()).append(' ');
        return keys.toString().trim();
    }

    @Test
    public void settingsScreenHoldsEveryEntryWithItsDefault() {
        Preferences settings = openSettings(Start.launch());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        for (String entry : DEFAULTS) {
            String key = entry.substring(0, entry.indexOf('='));
            assertEquals(entry, key + "=" + prefs.getAll().get(key));
        }
        // With the power_saving default, the logging category shows only its mode; the AIS
        // category lists the UDP port but not the TCP address and port, although those have stored
        // defaults.
        assertEquals("logging_mode", keys((PreferenceCategory) settings.findPreference("logging")));
        assertEquals("ais_on_off ais_internet_protocol ais_udp_port ais_collision_detection_range ais_safe_passing_distance "
                + "ais_safe_approach_distance ais_own_mmsi ais_alert_notification_settings",
                keys((PreferenceCategory) settings.findPreference("ais")));
        assertEquals("10110", settings.findPreference("ais_udp_port").getSummary());
    }

    @Test
    public void changesActOnTheMainScreen() {
        // app singletons outlive a test in Robolectric's class loader
        ReflectionHelpers.setStaticField(LocationHub.class, "instance", null);
        MarineNavigator mn = Start.launch();
        Preferences settings = openSettings(mn);
        Application app = RuntimeEnvironment.getApplication();

        ((ListPreference) settings.findPreference("unit_systems")).setValue("1");
        // The fix carries both wall-clock time and elapsed-realtime nanos; the unit label is
        // checked only after the fix has gone through the location manager and the main looper has
        // run for 100 ms.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.3);
        fix.setLongitude(10.2);
        fix.setSpeed(5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("km/h", ((TextView) mn.findViewById(R.id.sogUnit)).getText().toString());

        ((ListPreference) settings.findPreference("screen_orientation")).setValue("1");
        // The list value becomes the requested orientation: 1 is the platform's portrait constant,
        // and the default -1 means unspecified.
        assertEquals(1, mn.getRequestedOrientation());

        ListPreference loggingMode = (ListPreference) settings.findPreference("logging_mode");
        // Each logging mode shows only its own limits after the mode entry: max_distance_time adds
        // max_time and max_distance, and max_xte_turn replaces them with max_turn and max_xte.
        loggingMode.setValue("max_distance_time");
        assertEquals("logging_mode max_time max_distance", keys((PreferenceCategory) settings.findPreference("logging")));
        loggingMode.setValue("max_xte_turn");
        assertEquals("logging_mode max_turn max_xte", keys((PreferenceCategory) settings.findPreference("logging")));

        ((CheckBoxPreference) settings.findPreference("ais_on_off")).setChecked(true);
        // Start.launch clears the services started during setup, so the next recorded start is
        // expected to be the AIS one.
        assertEquals(AisService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The day colour is read before the switch because choosing night recreates the main
        // activity; after the looper runs, getAppContext returns a new instance, and only its
        // theme gives the night value.
        TypedValue dayColor = new TypedValue();
        mn.getTheme().resolveAttribute(R.attr.translucent_text_color, dayColor, false);
        ((ListPreference) settings.findPreference("day_mode")).setValue("night");
        shadowOf(Looper.getMainLooper()).idle();
        MarineNavigator night = (MarineNavigator) MarineNavigator.getAppContext();
        assertNotSame(mn, night);
        TypedValue nightColor = new TypedValue();
        night.getTheme().resolveAttribute(R.attr.translucent_text_color, nightColor, false);
        assertEquals(0xC0FF4040, nightColor.data);
        assertTrue(dayColor.data != nightColor.data);
    }

    @Test
    public void badPortsAndAddressAreRefused() {
        Preferences settings = openSettings(Start.launch());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        EnhancedEditTextPreference udpPort = (EnhancedEditTextPreference) settings.findPreference("ais_udp_port");
        // An empty port is refused: both the stored value and the summary stay at 10110.
        udpPort.setText("");
        assertEquals("10110", prefs.getString("ais_udp_port", null));
        assertEquals("10110", udpPort.getSummary());
        EditText input = udpPort.getEditText();
        // Appending 6 would make 65536, which is above the largest port, 65535, so the field keeps
        // "6553".
        input.setText("6553");
        ((Editable) input.getText()).append("6");
        assertEquals("6553", input.getText().toString());

        ((ListPreference) settings.findPreference("ais_internet_protocol")).setValue("TCP");
        ((EnhancedEditTextPreference) settings.findPreference("ais_tcp_server_address")).setText("no such host!");
        CheckBoxPreference ais = (CheckBoxPreference) settings.findPreference("ais_on_off");
        // With TCP and an unresolvable address, switching AIS on is refused with a toast;
        // getBoolean defaults to true here, so the check proves that false is stored and not
        // merely absent.
        ais.setChecked(true);
        assertEquals("invalid tcp ip address", ShadowToast.getTextOfLatestToast());
        assertTrue(!ais.isChecked() && !prefs.getBoolean("ais_on_off", true));
    }

    @Test
    public void helpOpensFromMainScreenAndChartSetChooser() {
        MarineNavigator mn = Start.launch();
        shadowOf(mn).clickMenuItem(R.id.show_help);
        android.content.Intent help = shadowOf(mn).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
        assertTrue(screen.getWindow().getDecorView().findViewById(android.R.id.content).isShown());

        ChartSetChooser chooser = Robolectric.buildActivity(ChartSetChooser.class).setup().get();
        shadowOf(chooser).clickMenuItem(R.id.show_help);
        assertEquals(Help.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitAsksStopsServicesAndCloses() {
        MarineNavigator mn = Start.launch();
        shadowOf(mn).clickMenuItem(R.id.exit);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(exit).getMessage().toString());
        // Cancelling keeps the app running; logging is then started so that the next exit warns
        // about it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RouteTest.menu(mn, R.id.start_logging);
        shadowOf(mn).clickMenuItem(R.id.exit);
        // The reference from the first click carries the new message, so the same dialog object is
        // reused.
        assertEquals("Logging will be stopped!\nAre you sure?", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // getNextStoppedService consumes stops in order, so GpsLogger must be stopped before
        // AisService.
        assertEquals(GpsLogger.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AisService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(mn.isFinishing());
    }

    @Test
    public void nextStartRestoresChartPositionZoomAndMarker() throws Exception {
        // The preference names the Kiel chart's file, so the first start opens that chart instead
        // of the default one.
        ChartListTest.chart("Default", "Kiel", "");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BSBChartFileName", "Kiel.MNX").commit();
        ActivityController<MarineNavigator> first = Robolectric.buildActivity(MarineNavigator.class).setup();
        ChartView chartView = MarineNavigator.getChartView();
        assertEquals("Kiel", chartView.getChart().name);
        chartView.stepZoom(true);
        chartView.panBy(40, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NavigationView navigation = (NavigationView) first.get().findViewById(R.id.navigation_view);
        // GpsLocation takes longitude first, as the later checks of latitude 54.5 and longitude
        // 10.5 show.
        navigation.marker.setLocation(new GpsLocation(10.5, 54.5));
        navigation.marker.show();
        String chart = chartView.getChart().name;
        float zoom = chartView.getZoom();
        PixelPoint centre = chartView.getMidScreenPosition();
        first.pause().stop().destroy();

        MarineNavigator next = Robolectric.buildActivity(MarineNavigator.class).setup().get();
        chartView = MarineNavigator.getChartView();
        assertEquals(chart, chartView.getChart().name);
        assertEquals(zoom, chartView.getZoom(), 1e-6);
        // The centre is compared in whole pixels after truncation to int.
        assertEquals((int) centre.x, (int) chartView.getMidScreenPosition().x);
        assertEquals((int) centre.y, (int) chartView.getMidScreenPosition().y);
        navigation = (NavigationView) next.findViewById(R.id.navigation_view);
        assertTrue(navigation.marker.isVisible());
        assertEquals(54.5, navigation.marker.getLocation().getLatitude(), 1e-4);
        assertEquals(10.5, navigation.marker.getLocation().getLongitude(), 1e-4);
    }
}
