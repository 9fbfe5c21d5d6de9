/*
 * A process-wide hub that registers itself as the single LocationListener with the system
 * LocationManager and forwards every callback to two lists of listeners. Listeners added for GPS
 * go to the active list, and the first of them switches the registration to GPS. When only passive
 * listeners remain, the hub holds a passive-provider registration, and it unregisters once both
 * lists are empty. addListener moves a listener between the lists, so a listener is normally in
 * one of them. providerStates records the outcome of each request ("ON", "NA", "NP"), and
 * getProviderStatus reports it.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationHub implements LocationListener {
	private static final String TAG = 	LocationListener.class.getName();
	private LocationManager locationManager = null;
	/**
	 * Maps a provider name to the result of its last update request: "ON" when requested, "NA" on
	 * IllegalArgumentException, "NP" on SecurityException.
	 */
	private HashMap<String, String> providerStates = new HashMap<String, String>();
	private static LocationHub instance = null;
 	private ArrayList<LocationListener> activeListeners = new ArrayList<LocationListener>();
 	private ArrayList<LocationListener> passiveListeners = new ArrayList<LocationListener>();

	private LocationHub(Context context) {
		// Keeps the application context's LocationManager, so the singleton holds no reference to
		// the caller's context.
		locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// GPS is marked "NP" at construction when fine location is not granted, so
			// getProviderStatus reports it before any request has been made.
			providerStates.put(LocationManager.GPS_PROVIDER, "NP");
		}
	}

	/**
	 * Created lazily on first call. Later calls ignore their context, so the permission check runs
	 * only once.
	 */
	public static LocationHub getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHub(context);
		}
		return instance;
	}

	public boolean isProviderEnabled(String aProvider) {
		return locationManager != null && locationManager.isProviderEnabled(aProvider);
	}

	public void onLocationChanged(Location newLocation) {
		int al = activeListeners.size();
		int pl = passiveListeners.size();
		Log.i(TAG,"onLocationChanged al="+al+" pl="+pl);
		// Iterating over copies lets a listener add or remove itself inside its callback without
		// disturbing the loop. Active listeners are notified before passive ones.
		ArrayList<LocationListener> aList = (ArrayList<LocationListener>)activeListeners.clone();
		ArrayList<LocationListener> pList = (ArrayList<LocationListener>)passiveListeners.clone();
		for (LocationListener listener : aList) {
			listener.onLocationChanged(newLocation);
		}
		for (LocationListener listener : pList) {
			listener.onLocationChanged(newLocation);
		}
	}

	public void onProviderDisabled(String provider) {
		for (LocationListener listener : (ArrayList<LocationListener>)activeListeners.clone()) {
			listener.onProviderDisabled(provider);
		}
		for (LocationListener listener : (ArrayList<LocationListener>)passiveListeners.clone()) {
			listener.onProviderDisabled(provider);
		}
	}

	public void onProviderEnabled(String provider) {
		for (LocationListener listener : (ArrayList<LocationListener>)activeListeners.clone()) {
			listener.onProviderEnabled(provider);
		}
		for (LocationListener listener : (ArrayList<LocationListener>)passiveListeners.clone()) {
			listener.onProviderEnabled(provider);
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (LocationListener listener : (ArrayList<LocationListener>)activeListeners.clone()) {
			listener.onStatusChanged(provider, status, extras);
		}
		for (LocationListener listener : (ArrayList<LocationListener>)passiveListeners.clone()) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

	public void addListener(String aProvider, LocationListener listener) {
		Log.i(TAG,"add locationListener="+listener+" al="+activeListeners.size()+" pl="+passiveListeners.size());
		if (listener == null || locationManager == null) {
			return;
		}
		if (aProvider == LocationManager.GPS_PROVIDER) {
			passiveListeners.remove(listener);
			if (!activeListeners.contains(listener)) {
				// Only the first active listener changes the registration. removeUpdates first
				// drops any passive registration, so the hub is registered with one provider at a
				// time. "ON" is written before the request and overwritten if it throws.
				if (activeListeners.isEmpty()) {
					locationManager.removeUpdates(this);
					Log.i(TAG,"request Location Updates (active)");
					providerStates.put(aProvider, "ON");
					try {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
					} catch (IllegalArgumentException e) {
						providerStates.put(aProvider, "NA");
						Log.i(TAG,"GPS provider doesn't exists on this device");
					} catch (SecurityException e) {
						providerStates.put(aProvider, "NP");
						Log.i(TAG,"GPS missing permission");
					}
				}
				// The listener is added even if the request failed; the failure is visible only
				// through providerStates.
				activeListeners.add(listener);
			}
		} else if (aProvider == LocationManager.PASSIVE_PROVIDER) {
			// Demoting the last active listener moves the registration from GPS to the passive
			// provider; the first listener of an empty hub registers it.
			if ((activeListeners.contains(listener) && activeListeners.size() == 1)
					|| (activeListeners.isEmpty() && passiveListeners.isEmpty())) {
				locationManager.removeUpdates(this);
				Log.i(TAG,"request Location Updates (passive)");
				providerStates.put(aProvider, "ON");
				try {
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0,  0, this);
				} catch (IllegalArgumentException e) {
					providerStates.put(aProvider, "NA");
					Log.i(TAG,"GPS provider doesn't exists on this device");
				} catch (SecurityException e) {
					providerStates.put(aProvider, "NP");
					Log.i(TAG,"GPS no permission");
				}
			}
			// Example: A is the only active listener and B is passive. addListener(PASSIVE, A)
			// swaps GPS for the passive provider, and A joins B in the passive list.
			activeListeners.remove(listener);
			if (!passiveListeners.contains(listener)) {
				passiveListeners.add(listener);
			}
		}				
	}

	/**
	 * Removing the last active listener stops GPS and falls back to the passive provider if
	 * passive listeners remain. providerStates is not changed here.
	 */
	public void removeListener(LocationListener listener) {
		Log.i(TAG,"remove locationListener="+listener+" al="+activeListeners.size()+" pl="+passiveListeners.size());
		if (listener == null) {
			return;
		}
		if (activeListeners.contains(listener)) {
			activeListeners.remove(listener);
			if (activeListeners.isEmpty() && locationManager != null) {
				Log.i(TAG,"removeUpdates");
				locationManager.removeUpdates(this);
				if (!passiveListeners.isEmpty()) {
					Log.i(TAG,"request Location Updates (passive)");
					try {
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
					} catch (IllegalArgumentException e) {
						Log.i(TAG,"GPS provider doesn't exists on this device");
					} catch (SecurityException e) {
						Log.i(TAG,"GPS no permission");
					}
				}
			}
		} else if (passiveListeners.contains(listener)) {
			passiveListeners.remove(listener);
			// The hub unregisters only when the last listener of either kind is gone.
			if (passiveListeners.isEmpty() && activeListeners.isEmpty() && locationManager != null) {
				Log.i(TAG,"removeUpdates");
				locationManager.removeUpdates(this);
			}
		}
	}

	/**
	 * A disabled provider, or no LocationManager, reports "OFF" whatever was recorded. A provider
	 * that was never requested reports "NA", while GPS without fine-location permission reports
	 * "NP" from construction.
	 */
	public String getProviderStatus(String provider) {
		if (locationManager == null || locationManager.isProviderEnabled(provider) == false) {
			return "OFF"; 
		}
		String state = providerStates.get(provider);
		return state == null ? "NA" : state;
	}
}
