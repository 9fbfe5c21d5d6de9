package de.taldevan.marinenavigator;

import android.location.GpsStatus;

/**
 * A page of the DashBoard. Distances are in metres, bearings in degrees true, eta in epoch
 * seconds (negative when unknown); a null name hides the marker or route block.
 */
public interface NavigationListener {

	void updateFix(GpsLocation location, float declination);

	void showStatusMessage(String message);

	void setGpsStatus(GpsStatus status);

	void showNoFixMessage(String message);

	void updateMarker(float brg, float declination, float dist, long eta, String name);

	void setMarkPosition(GpsLocation mark);

	void updateRoute(GpsLocation waypoint, float brg, float declination, float dist, String name, long eta);
}
