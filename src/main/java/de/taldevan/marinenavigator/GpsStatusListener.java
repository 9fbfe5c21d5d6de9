package de.taldevan.marinenavigator;

import android.location.GpsStatus;

/**
 * Receives the events of GpsStatusDispatcher together with the status fetched once per event.
 */
public interface GpsStatusListener {

	void onGpsStatusChanged(int event, GpsStatus status);
}
