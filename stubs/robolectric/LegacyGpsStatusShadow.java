/*
 * Wraps each GpsStatus listener in a GnssStatus callback and keeps the last satellite status for
 * getGpsStatus.
 */
package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in (a Robolectric shadow of LocationManager, registered in robolectric.properties): plays the
 * GpsStatus listener API as Android gives it to apps targeting R or lower (this app targets 29), fed by the
 * GNSS status, so simulateGnssStatus reaches GpsStatus listeners. Robolectric refuses it on every SDK above R.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

    private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();
    private GnssStatus lastStatus;

    private static boolean refused() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        if (refused()) {
            return super.addGpsStatusListener(listener);
        }
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        callbacks.put(listener, callback);
        return registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (refused()) {
            super.removeGpsStatusListener(listener);
        } else if (callbacks.containsKey(listener)) {
            unregisterGnssStatusCallback(callbacks.remove(listener));
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        if (refused()) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
        // Unlike Android, which fills a passed-in GpsStatus and reports the time to first fix,
        // this stub ignores its argument and always gives zero.
        return GpsStatus.create(lastStatus != null ? lastStatus : new GnssStatus.Builder().build(), 0);
    }
}
