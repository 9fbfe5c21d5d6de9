/*
 * Shares one GPS status registration among many listeners. A single process-wide instance
 * registers itself with the LocationManager when the first listener is added and unregisters when
 * the last one is removed. On each status event it fetches the current GpsStatus once and passes
 * it, with the event code, to every listener in the order they were added. A missing location
 * permission is only logged, both at registration and when the status is read.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;

public class GpsStatusDispatcher implements GpsStatus.Listener {

    private static final String TAG = GpsStatusDispatcher.class.getName();
    
    private static GpsStatusDispatcher instance = null;
    private LocationManager locationManager;
    private ArrayList<GpsStatusListener> listeners = new ArrayList<GpsStatusListener>();

    private GpsStatusDispatcher(Context context) {
        // The service is taken from the application context and the context itself is not stored,
        // so the singleton keeps no reference to the caller's context.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
    
    public static GpsStatusDispatcher getInstance(Context context) {
        // Created on the first call; later calls ignore their context argument and return the same
        // instance.
        if (instance == null) {
            instance = new GpsStatusDispatcher(context);
        }
        
        return instance;
    }
    
    public void removeListener(GpsStatusListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            if (locationManager != null && listeners.isEmpty()) {
                locationManager.removeGpsStatusListener(this);
            }
        }
    }
    
    public void addListener(GpsStatusListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            if (locationManager != null && listeners.isEmpty()) {
                try {
                    locationManager.addGpsStatusListener(this);
                }
                catch (SecurityException ex) { Log.i(TAG, "GPS missing permission"); }
            }
            listeners.add(listener);
        }
    }
    
    @Override
    public void onGpsStatusChanged(int event) {
        if (locationManager != null) {
            try {
                GpsStatus status = locationManager.getGpsStatus(null);
                // A copy, so a listener may remove itself from inside its callback.
                for (GpsStatusListener l : new ArrayList<GpsStatusListener>(listeners)) {
                    l.onGpsStatusChanged(event, status);
                }
            }
            catch (SecurityException ex) { Log.i(TAG, "GPS missing permission"); }
        }
    }
}
