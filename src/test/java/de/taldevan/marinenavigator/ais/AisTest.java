/*
 * Robolectric tests of the AIS features. A stub AisFeed sends a sample NMEA file over UDP or
 * serves it over TCP, and the tests wait until AisFragment.targets holds the decoded vessels. They
 * check what AisView draws, the panel shown for a tapped vessel, the collision notification and
 * its markers, removal of stale targets, and AisMessages decoding and the isDangerous rule called
 * directly. start() writes the preferences before Start.launch, so each test picks its protocol,
 * port and collision limits. switchAisOn() instead turns AIS on through the settings screen after
 * launch. The feed field is closed in tearDown.
 */
package de.taldevan.marinenavigator.ais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.GpsLocation;
import de.taldevan.marinenavigator.LocationHub;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.Preferences;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator.Start;
import de.taldevan.marinenavigator2oem.R;
import stubs.AisFeed;

/**
 * Own ship for the sample file: 54°19.800'N 010°09.000'E, stationary. NORDLICHT (211234560) comes
 * from 1.5 NM south at 12 kn, heading north: CPA 0, TCPA 7.5 min.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AisTest {
    /**
     * Resolved against the working directory of the test run.
     */
    private static final File SAMPLE = new File("stubs/servers/ais-sample.nmea");
    /**
     * NORDLICHT's MMSI, the key of its entry in fragment.targets.
     */
    private static final int NORDLICHT = 211234560;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field so tearDown closes it even when an assertion fails mid-test.
     */
    private AisFeed feed;

    /**
     * One delivery step that waitForTargets repeats; it may throw so that feed::sendUdp fits as a
     * method reference.
     */
    interface Feed {
        void send() throws Exception;
    }

    @After
    public void tearDown() throws Exception {
        if (feed != null)
            feed.close();
    }

    /** Starts the app with the settings, AIS on or off. */
    private MarineNavigator start(boolean aisOn, String... settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putBoolean("ais_on_off", aisOn);
        // Settings come as key/value pairs; a lone trailing key is skipped because i + 1 must stay
        // below the length.
        for (int i = 0; i + 1 < settings.length; i += 2)
            editor.putString(settings[i], settings[i + 1]);
        // commit writes synchronously, so the values are stored before the activity launches and
        // reads them.
        editor.commit();
        return Start.launch();
    }

    private static AisFragment fragment(MarineNavigator activity) {
        return (AisFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AisFragment waitForTargets(MarineNavigator activity, int count, Feed feed) throws Exception {
        AisFragment fragment = fragment(activity);
        // At most 100 rounds of about 100 ms each. Each round sends, sleeps so the receiving
        // thread can decode, then runs the posted main-thread updates; it stops once count targets
        // have names.
        for (int i = 0; i < 100 && named(fragment) < count; i++) {
            feed.send();
            Thread.sleep(100);
            idle();
        }
        // Both checks together mean no extra target without a name exists.
        assertEquals(count, named(fragment));
        assertEquals(count, fragment.targets.size());
        return fragment;
    }

    private static int named(AisFragment fragment) {
        int named = 0;
        for (AisTarget target : fragment.targets.values())
            if (target.getStaticData() != null && !target.getStaticData().getName().isEmpty())
                named++;
        return named;
    }

    private static List<String> drawnTexts(View view) {
        // The canvas has no bitmap; only the drawText calls recorded by its shadow are used.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    private static Notification alert() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ("aisCollisionAlert".equals(n.getChannelId()))
                return n;
        return null;
    }

    private static int freeUdpPort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return so the app's
        // receiver can bind it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A fix of the own ship, 1.5 NM north of NORDLICHT. */
    private void ownFix() {
        Location own = new Location(LocationManager.GPS_PROVIDER);
        // 54.33 N and 10.15 E are 54°19.8' and 10°09.0'; 1.5 NM south is 1.5/60 = 0.025 degrees,
        // i.e. 54.305.
        own.setLatitude(54.33);
        own.setLongitude(10.15);
        own.setTime(System.currentTimeMillis());
        own.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Sent straight into LocationHub, not through LocationManager.
        LocationHub.getInstance(app).onLocationChanged(own);
        idle();
    }

    /** Switches AIS on in the settings, as a user does after the start. */
    private static CheckBoxPreference switchAisOn() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        CheckBoxPreference aisSwitch = (CheckBoxPreference) settings.findPreference("ais_on_off");
        // setChecked stores the value in the shared preferences, which the app reacts to as it
        // would to a user's tap.
        aisSwitch.setChecked(true);
        return aisSwitch;
    }

    @Test
    public void aisOnInSettingsDrawsUdpTargetsTapShowsPanelCollisionAlertsAndOffStopsServiceUntilOnAgain() throws Exception {
        int port = freeUdpPort();
        // AIS starts off here, so switching it on after launch is what the test covers.
        MarineNavigator activity = start(false, "ais_internet_protocol", "UDP", "ais_udp_port", "" + port);
        CheckBoxPreference aisSwitch = switchAisOn();
        feed = new AisFeed(SAMPLE, port);
        // NORDLICHT, BALTIC TRADER, HANSA, SEESTERN, WINDSBRAUT; the base station (type 4) is skipped
        AisFragment fragment = waitForTargets(activity, 5, feed::sendUdp);
        AisTarget seestern = fragment.targets.get(211888777);
        assertEquals(AisTarget.VesselClass.CLASS_B, seestern.vesselClass);
        assertEquals("SEESTERN", seestern.getStaticData().getName());
        assertEquals(8, seestern.getStaticData().getToBow());
        assertEquals(AisTarget.VesselClass.CLASS_A, fragment.targets.get(NORDLICHT).vesselClass);

        AisView aisView = (AisView) activity.findViewById(R.id.ais_view);
        List<String> texts = drawnTexts(aisView);
        for (String name : new String[] {"NORDLICHT", "BALTIC TRADER", "HANSA", "SEESTERN", "WINDSBRAUT"})
            assertTrue(name, texts.contains(name));

        ChartView chartView = MarineNavigator.getChartView();
        AisTarget hansa = fragment.targets.get(218000111);
        // The tap lands on HANSA's screen position, computed from its reported position.
        ScreenPoint tap = chartView.positionToScreen(chartView.getChart().geoToPixel(hansa.getPosition()));
        View touched = activity.findViewById(R.id.navigation_view);
        long t = SystemClock.uptimeMillis();
        touched.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tap.x, tap.y, 0));
        touched.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        VesselData panel = (VesselData) activity.findViewById(R.id.vessel_data);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getText().toString().startsWith("HANSA\nMMSI 218000111  A  DHAN"));

        // With own ship fixed 1.5 NM north of NORDLICHT, which heads north at 12 kn, CPA is 0 and
        // TCPA 1.5/12 h = 7.5 min, which raises the alert.
        ownFix();
        assertTrue(alert().extras.getString(Notification.EXTRA_TITLE).contains("NORDLICHT"));
        assertEquals(2, fragment.markers.size());
        AisFragment.RangeMarker range = (AisFragment.RangeMarker) fragment.markers.get(1);
        // With CPA 0, the range marker's ends lie within 100 m of each other.
        assertTrue(range.start.distanceTo(range.end) < 100);
        assertTrue(fragment.markers.get(0) instanceof AisFragment.BearingMarker);
        // 1852 m is one nautical mile.
        assertEquals(1852, fragment.rangeCircleSize, 0.1);

        aisSwitch.setChecked(false);
        // Switching off clears targets, markers and the alert at once, before the looper runs.
        assertTrue(fragment.targets.isEmpty() && fragment.markers.isEmpty());
        assertNull(alert());
        // The looper must run for the service shutdown to take effect.
        idle();
        // the service ends: its notification goes
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // the receiver ends and frees its port
        boolean free = false;
        // Up to 50 tries, 100 ms apart; a BindException means the receiver still holds the port.
        for (int i = 0; i < 50 && !free; i++) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                free = true;
            } catch (java.net.BindException e) {
                Thread.sleep(100);
            }
        }
        assertTrue("UDP receiver still running", free);
        // Switching on again must bring the same five targets back from the feed.
        aisSwitch.setChecked(true);
        waitForTargets(activity, 5, feed::sendUdp);
    }

    @Test
    public void aisOnInSettingsGetsTcpFeedsTargetsAndStaleTargetsGo() throws Exception {
        // The UDP port is unused here; serveTcp returns the port the server listens on.
        feed = new AisFeed(SAMPLE, 0);
        int port = feed.serveTcp();
        MarineNavigator activity = start(false, "ais_internet_protocol", "TCP", "ais_tcp_server_address", "127.0.0.1",
                "ais_tcp_server_port", "" + port);
        switchAisOn();
        // The send step does nothing, since the TCP server pushes the data itself.
        AisFragment fragment = waitForTargets(activity, 5, () -> { });
        assertEquals("WINDSBRAUT", fragment.targets.get(211555444).getStaticData().getName());

        // 300000 ms is 5 minutes, the age at which a target counts as stale.
        fragment.targets.get(NORDLICHT).getReportedLocation().setTime(System.currentTimeMillis() - 300000);
        String hansa = Files.readAllLines(SAMPLE.toPath()).get(6);
        ((AisService) ReflectionHelpers.getField(fragment, "service"))
                .dispatchMessage(new AisMessages().decode(hansa));
        idle();
        // One new message leads to dropping the stale NORDLICHT, leaving 4 of 5.
        assertEquals(4, fragment.targets.size());
        assertFalse(fragment.targets.containsKey(NORDLICHT));
    }

    @Test
    public void collisionAlertIsDrawnWithItsCursorAndGoesWithTargetsOlderThan5Minutes() throws Exception {
        int port = freeUdpPort();
        // AIS is on at launch here, unlike the tests that switch it on through settings.
        MarineNavigator activity = start(true, "ais_internet_protocol", "UDP", "ais_udp_port", "" + port);
        feed = new AisFeed(SAMPLE, port);
        AisFragment fragment = waitForTargets(activity, 5, feed::sendUdp);
        ownFix();
        assertNotNull(alert());
        // no vessel was tapped before: the highlighted one is drawn with its cursor and panel
        AisView aisView = (AisView) activity.findViewById(R.id.ais_view);
        aisView.draw(new Canvas());
        VesselData panel = (VesselData) activity.findViewById(R.id.vessel_data);
        assertTrue(panel.getText().toString().startsWith("NORDLICHT"));

        // the feed stopped 5 minutes ago; the next fix ends the alert
        for (AisTarget target : fragment.targets.values())
            target.getReportedLocation().setTime(System.currentTimeMillis() - 300000);
        // Once every target is 5 minutes old, the next fix ends the alert and clears the markers.
        ownFix();
        assertNull(alert());
        assertTrue(fragment.markers.isEmpty());
        aisView.draw(new Canvas());
        // Drawing without the highlighted target hides the panel.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void decoderReadsFieldsAndSkipsBadChecksumUnknownTypeAndBrokenSequence() throws Exception {
        AisMessages decoder = new AisMessages();
        AisMessages.PositionReport a = (AisMessages.PositionReport)
                decoder.decode("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C");
        assertEquals(477553000, a.mmsi);
        assertEquals(47.582833, a.latitude, 1e-6);
        assertEquals(-122.345833, a.longitude, 1e-6);
        assertEquals(51.0, a.course, 0.01);
        // The first of two parts yields nothing until the second part, below, completes the
        // message.
        assertNull(decoder.decode("!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C"));
        AisMessages.ShipStaticData d = (AisMessages.ShipStaticData) decoder.decode("!AIVDM,2,2,1,A,88888888880,2*25");
        assertEquals("EVER DIADEM", d.getName());
        assertEquals("3FOF8", d.getCallSign());
        assertEquals(225, d.getToBow());
        assertEquals(70, d.getToStern());
        assertEquals(1, d.getToPort());
        assertEquals(31, d.getToStarboard());

        List<String> lines = Files.readAllLines(SAMPLE.toPath());
        // A type 19 report carries the name and dimensions inside the position report itself.
        AisMessages.PositionReport b = (AisMessages.PositionReport) decoder.decode(lines.get(12));
        assertEquals(19, b.type);
        assertEquals(6.0, b.speed, 0.01);
        assertEquals("WINDSBRAUT", b.staticData.getName());
        assertEquals(10, b.staticData.getToBow());
        assertNotNull(decoder.decode(lines.get(2)));
        // Changing the checksum from *10 to *11 makes the sentence fail the check.
        assertNull(decoder.decode(lines.get(2).replace("*10", "*11")));
        assertNull(decoder.decode(lines.get(13)));
        // a second part without its first part
        assertNull(decoder.decode(lines.get(1)));
    }

    @Test
    public void collisionRuleUsesCpaTcpaAndTheSettings() {
        // Detection range 5 NM, safe passing and safe approach distances 1 NM each.
        AisFragment fragment = fragment(start(false, "ais_collision_detection_range", "5",
                "ais_safe_passing_distance", "1", "ais_safe_approach_distance", "1"));
        fragment.referencePosition = new GpsLocation(10.15, 54.33);
        AisTarget target = new AisTarget(1);
        // 1.5 NM south, heading north at 12 kn: CPA about 0 m, TCPA 1.5/12 h = 450 s.
        target.update(new AisMessages.PositionReport(1, 1, false, 54.305, 10.15, 12, 0, null));
        double[] cpa = target.getCpa(fragment.referencePosition);
        assertEquals(0, cpa[0], 10);
        assertEquals(450, cpa[1], 5);
        assertTrue(fragment.isDangerous(target));
        // crossing 1.5 NM south: CPA now, 1.5 NM
        target.update(new AisMessages.PositionReport(1, 1, false, 54.305, 10.15, 12, 90, null));
        assertFalse(fragment.isDangerous(target));
        // 0.5 NM east, moving away: inside the safe approach distance
        target.update(new AisMessages.PositionReport(1, 1, false, 54.33, 10.1643, 12, 90, null));
        assertTrue(target.getCpa(fragment.referencePosition)[1] < 0);
        assertTrue(fragment.isDangerous(target));
        // on collision course but outside the detection range of 5 NM
        target.update(new AisMessages.PositionReport(1, 1, false, 54.22, 10.15, 12, 0, null));
        assertFalse(fragment.isDangerous(target));
    }
}
