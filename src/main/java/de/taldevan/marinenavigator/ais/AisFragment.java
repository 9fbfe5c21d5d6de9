/*
 * Collects the AIS targets and the own GPS fix that the AisView draws, and raises a collision
 * notification. onAisServiceStarted binds to AisService and registers for GPS fixes through
 * LocationHub. After that, onMessage and onLocationChanged update the target maps and
 * referencePosition, rerun checkCollisions and invalidate the AisView. checkCollisions chooses at
 * most one dangerous target, posts or cancels the notification, and rebuilds the markers for the
 * highlighted target. The view reads targets, markers, referencePosition and rangeCircleSize
 * directly. onCollisionSettingsChanged has to run before the first message, so onCreate calls it.
 */
package de.taldevan.marinenavigator.ais;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import de.taldevan.marinenavigator.GpsLocation;
import de.taldevan.marinenavigator.LocationHub;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator2oem.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Locale;

/**
 * Headless fragment holding the AIS targets received by the AisService, the own position from the
 * GPS and the collision alert. The AisView draws what it holds.
 */
public class AisFragment extends Fragment implements AisService.MessageListener, LocationListener {
    private static final int ALERT_NOTIFICATION_ID = 2;
    /**
     * 300000 ms, five minutes since the last position report; onMessage drops targets this old and
     * isDangerous ignores them.
     */
    static final long STALE_AGE = 300000L;

    public static class Marker {
    }

    /** Two legs start-vertex-end; value (degrees) is written along vertex-end. */
    public static class BearingMarker extends Marker {
        final GpsLocation start;
        final GpsLocation vertex;
        final GpsLocation end;
        final double value;

        BearingMarker(GpsLocation start, GpsLocation vertex, GpsLocation end, double value) {
            this.start = start;
            this.vertex = vertex;
            this.end = end;
            this.value = value;
        }
    }

    /** A line with a circle of diameter rangeCircleSize at each end. */
    public static class RangeMarker extends Marker {
        final GpsLocation start;
        final GpsLocation end;

        RangeMarker(GpsLocation start, GpsLocation end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Keyed by MMSI, and holds only targets with at least one position report, so
     * getReportedLocation is never null here.
     */
    final Map<Integer, AisTarget> targets = new HashMap<>();
    /** Targets known only from static data, until their first position report. */
    private final Map<Integer, AisTarget> unlocated = new HashMap<>();
    /**
     * Null until the first GPS fix; while null, checkCollisions finds no danger and
     * highlightTarget builds no markers.
     */
    GpsLocation referencePosition;
    /**
     * Filled by highlightTarget and emptied by clearHighlight; the AisView draws them.
     */
    final ArrayList<Marker> markers = new ArrayList<>();
    /** metres */
    double rangeCircleSize;

    /**
     * Only compared with 1, in isUpgradeRequired.
     */
    private int purchaseState;

    /** metres */
    private double detectionRange;
    private double safePassingDistance;
    private double safeApproachDistance;
    private int ownMmsi;

    /**
     * Target whose markers are rebuilt on every checkCollisions, so they follow new positions.
     */
    private AisTarget highlighted;
    /**
     * Target of the current notification, compared by identity; null when no alert is shown.
     */
    private AisTarget alerted;

    private Context context;
    /**
     * Guards against binding twice and against unbinding when not bound; the service reference
     * only arrives later, in onServiceConnected.
     */
    private boolean bound;
    private AisService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AisService.LocalBinder) binder).getService();
            // From here on, decoded messages reach onMessage.
            service.setListener(AisFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for unbind, preferences and notifications; onCollisionSettingsChanged reads
        // preferences through it, so it must be set first.
        context = requireContext().getApplicationContext();
        // Loads the distances and own MMSI before any message can arrive.
        onCollisionSettingsChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // During the inflation of the layout the AisView could not find its neighbours yet.
        AisView aisView = getAisView();
        if (aisView != null)
            aisView.loadSettings();
    }

    @Override
    public void onDestroy() {
        unbind();
        super.onDestroy();
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    /**
     * True for every state other than 1.
     */
    public boolean isUpgradeRequired() {
        return purchaseState != 1;
    }

    public void onAisServiceStarted() {
        if (!bound) {
            bound = true;
            // BIND_AUTO_CREATE creates the service if it is not running; bound is set first so
            // repeated calls do nothing.
            context.bindService(new Intent(context, AisService.class), connection, Context.BIND_AUTO_CREATE);
            LocationHub.getInstance(context).addListener(LocationManager.GPS_PROVIDER, this);
        }
    }

    public void onAisServiceStopped() {
        unbind();
        // With both maps empty, checkCollisions finds no danger, which cancels any alert and
        // clears the highlight.
        targets.clear();
        unlocated.clear();
        checkCollisions();
        invalidate();
    }

    private void unbind() {
        if (bound) {
            // The service is still null if the connection was never established.
            if (service != null)
                service.setListener(null);
            // unbindService does not call onServiceDisconnected, so the reference is dropped here.
            service = null;
            LocationHub.getInstance(context).removeListener(this);
            context.unbindService(connection);
            bound = false;
        }
    }

    public void onCollisionSettingsChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The distances are set in nautical miles.
        detectionRange = 1852.0 * Integer.parseInt(prefs.getString("ais_collision_detection_range",
                context.getString(R.string.default_ais_collision_detection_range)));
        safePassingDistance = 1852.0 * Integer.parseInt(prefs.getString("ais_safe_passing_distance",
                context.getString(R.string.default_ais_safe_passing_distance)));
        safeApproachDistance = 1852.0 * Integer.parseInt(prefs.getString("ais_safe_approach_distance",
                context.getString(R.string.default_ais_safe_approach_distance)));
        ownMmsi = Integer.parseInt(prefs.getString("ais_own_mmsi", context.getString(R.string.default_ais_own_mmsi)));
        // The circles at the CPA positions get the safe passing distance as their diameter.
        rangeCircleSize = safePassingDistance;
        // Removes a target kept under a newly set own MMSI.
        targets.remove(ownMmsi);
        checkCollisions();
        invalidate();
    }

    @Override
    public void onMessage(AisMessages.AisMessage message) {
        // VDO sentences and the configured own MMSI never become targets.
        if (message.own || message.mmsi == ownMmsi)
            return;
        AisTarget target = targets.get(message.mmsi);
        if (target == null)
            target = unlocated.get(message.mmsi);
        // A new MMSI starts in unlocated and moves to targets only with its first usable position.
        if (target == null) {
            target = new AisTarget(message.mmsi);
            unlocated.put(message.mmsi, target);
        }
        if (message instanceof AisMessages.PositionReport) {
            AisMessages.PositionReport report = (AisMessages.PositionReport) message;
            // A report without position (latitude 91 or longitude 181) is dropped entirely,
            // including any type 19 static data.
            if (!report.hasPosition())
                return;
            target.update(report);
            if (unlocated.remove(message.mmsi) != null)
                targets.put(message.mmsi, target);
        } else {
            // decode yields only position reports and static data, so the cast covers the
            // remaining case.
            target.setStaticData((AisMessages.ShipStaticData) message);
        }
        long now = System.currentTimeMillis();
        for (Iterator<AisTarget> i = targets.values().iterator(); i.hasNext(); ) {
            // Example: a report stored at time t is removed by the first message that arrives at t
            // + 300000 or later.
            if (now - i.next().getReportedLocation().getTime() >= STALE_AGE)
                i.remove();
        }
        checkCollisions();
        invalidate();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the reference used for distances, CPA and markers.
        referencePosition = new GpsLocation(location);
        checkCollisions();
        invalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * A target inside the detection range is dangerous when it will pass closer than the safe
     * passing distance (CPA ahead, TCPA not negative) or is nearer than the safe approach distance.
     * As in the AisView, targets older than 5 minutes are ignored.
     */
    boolean isDangerous(AisTarget target) {
        // Example with a detection range of 3704 m, a safe approach distance of 926 m and a safe
        // passing distance of 1852 m: a target 3000 m away with CPA 1000 m and TCPA 300 s is
        // dangerous. With TCPA -60 s it is dangerous only when nearer than 926 m.
        if (System.currentTimeMillis() - target.getReportedLocation().getTime() >= STALE_AGE)
            return false;
        double distance = new GpsLocation(referencePosition).distanceTo(target.getReportedLocation());
        if (distance > detectionRange)
            return false;
        double[] cpa = target.getCpa(referencePosition);
        return distance < safeApproachDistance || (cpa[1] >= 0 && cpa[0] < safePassingDistance);
    }

    /** Keeps the alert on the alerted target while it stays dangerous, else on the first dangerous one. */
    private void checkCollisions() {
        AisTarget danger = null;
        if (referencePosition != null) {
            // The identity check makes sure the alerted target has not been dropped as stale or
            // cleared. This keeps the alert from hopping between several dangerous targets.
            if (alerted != null && targets.get(alerted.mmsi) == alerted && isDangerous(alerted))
                danger = alerted;
            // Stops at the first dangerous target in HashMap iteration order.
            for (Iterator<AisTarget> i = targets.values().iterator(); danger == null && i.hasNext(); ) {
                AisTarget target = i.next();
                if (isDangerous(target))
                    danger = target;
            }
        }
        AisView aisView = getAisView();
        // The notification changes only when the chosen target changes, so its text keeps the CPA
        // from when the alert was raised.
        if (danger != alerted) {
            alerted = danger;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (danger == null) {
                notificationManager.cancel(ALERT_NOTIFICATION_ID);
                if (aisView != null)
                    aisView.setHighlightedVessel(null);
                // Clearing the highlight here also stops the rebuild below.
                clearHighlight();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Below Android O the alert is switched in the settings, later in the channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || prefs.getBoolean("ais_alert_on_off", true))
                    notificationManager.notify(ALERT_NOTIFICATION_ID, alertNotification(danger));
                if (aisView != null)
                    aisView.setHighlightedVessel(danger);
            }
        }
        // Rebuilds the markers from the current positions.
        if (highlighted != null)
            highlightTarget(highlighted);
    }

    private android.app.Notification alertNotification(AisTarget target) {
        // Example: cpa {1389, 450} gives "CPA 0.75 NM, TCPA 7.5 min"; a negative TCPA shows as 0.
        double[] cpa = target.getCpa(referencePosition);
        AisMessages.ShipStaticData data = target.getStaticData();
        // Falls back to the MMSI when there is no static data or the name is empty.
        String name = data != null && !data.getName().isEmpty() ? data.getName() : "MMSI " + target.mmsi;
        PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                MarineNavigator.class), 0);
        return new NotificationCompat.Builder(context, "aisCollisionAlert")
                .setSmallIcon(R.mipmap.marinenavigator)
                .setContentTitle("AIS collision alert: " + name)
                .setContentText(String.format(Locale.US, "CPA %.2f NM, TCPA %.1f min", cpa[0] / 1852,
                        Math.max(cpa[1], 0) / 60))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(showIntent)
                .build();
    }

    /**
     * Markers for the target: the bearing from the own ship (against north) and both ships at the
     * closest point of approach.
     */
    public void highlightTarget(AisTarget target) {
        // The target is kept even without a fix, so checkCollisions builds its markers once a fix
        // arrives.
        highlighted = target;
        markers.clear();
        if (referencePosition == null)
            return;
        GpsLocation own = new GpsLocation(referencePosition);
        GpsLocation location = target.getReportedLocation();
        float distance = own.distanceTo(location);
        float bearing = own.bearingTo(location);
        // The start point lies the target's distance due north of the own ship, so the angle at
        // the own ship is the bearing against north. Example: a target 2000 m away at 45° gives a
        // start point 2000 m north.
        markers.add(new BearingMarker(own.offsetLocation(0, distance), own, location, bearing));
        // TCPA is clamped to 0, so a passed CPA puts both circles at the current positions instead
        // of projecting backwards.
        float tcpa = (float) Math.max(target.getCpa(referencePosition)[1], 0);
        // Dead reckoning along each course for speed times TCPA: at 5 m/s and 600 s, the own
        // circle lies 3000 m ahead.
        markers.add(new RangeMarker(own.offsetLocation(own.getBearing(), own.getSpeed() * tcpa),
                location.offsetLocation(location.getBearing(), location.getSpeed() * tcpa)));
    }

    public void clearHighlight() {
        highlighted = null;
        markers.clear();
    }

    private AisView getAisView() {
        // Null while the fragment is detached; the view is looked up by id each time.
        return getActivity() == null ? null : (AisView) getActivity().findViewById(R.id.ais_view);
    }

    private void invalidate() {
        AisView aisView = getAisView();
        if (aisView != null)
            aisView.invalidate();
    }
}
