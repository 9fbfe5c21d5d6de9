/*
 * Extends Location with navigation math on a sphere of radius 6371000 m, hemisphere-lettered
 * coordinate text and Java externalization. offsetLocation projects a point along a constant
 * compass course. bearingTo and distanceTo give the course and length of the rhumb line to another
 * location, and both depend on the Mercator stretched-latitude term ln(tan(π/4 + φ/2)).
 * writeExternal and readExternal exchange the fields as a map keyed by name; CREATOR rebuilds an
 * instance from a parcel through the Location copy constructor.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class GpsLocation extends Location implements Externalizable {

	public GpsLocation() {
		super(LocationManager.GPS_PROVIDER);
	}

	public GpsLocation(double longitude, double latitude) {
		super(LocationManager.GPS_PROVIDER);
		setLongitude(longitude);
		setLatitude(latitude);
	}

	public GpsLocation(double longitude, double latitude, float bearing) {
		super(LocationManager.GPS_PROVIDER);
		setLongitude(longitude);
		setLatitude(latitude);
		setBearing(bearing);
	}

	public GpsLocation(String provider) {
		super(provider);
		setLongitude(0);
		setLatitude(0);
	}
	
	public GpsLocation(Location source) {
		super(source);
	}

	/**
	 * Takes angle in degrees clockwise from north and distance in metres, and follows a rhumb
	 * line. The result holds only longitude and latitude, so bearing, time and extras are not
	 * carried over; zero distance returns such a copy.
	 */
	public GpsLocation offsetLocation(float angle, float distance) {
		double lat2;
		
		if (distance == 0.0f) return new GpsLocation(getLongitude(), getLatitude());
		
		// Angular distance in radians; 6371 m gives 0.001 rad.
		double arc = distance / 6371000.0f;
		double brg = angle / 180.0f * Math.PI;
		double lat1 = getLatitude() / 180.0 * Math.PI;
		double dphi = arc * Math.cos(brg);
		lat2 = lat1 + dphi;
		// Going past a pole reflects the latitude back: 1.6 rad becomes π − 1.6 ≈ 1.5416 rad.
		if (Math.abs(lat2) > Math.PI / 2.0) lat2 = (lat2 > 0) ? Math.PI - lat2 : -Math.PI - lat2;
		// The difference of Mercator stretched latitudes. q = dphi/dphip then scales the east-west
		// part of the arc into a longitude change.
		double dphip = Math.log(Math.tan(Math.PI / 4.0 + lat2 / 2.0) / Math.tan(Math.PI / 4.0 + lat1 / 2.0));
		double q = dphi / dphip;
		// On an exact east-west course, dphi is tiny but lat2 rounds back to lat1. That makes dphip
		// 0 and q infinite, so cos(lat1) is used instead.
		if (Double.isInfinite(q)) q = Math.cos(lat1); // avoid numerical errors at the poles.
		// Due east on the equator, q is cos(0) = 1, so dlon equals arc.
		double dlon = arc * Math.sin(brg) / q;
		// Wraps overflow both ways: 179° plus 2° gives −179°, −179° minus 2° gives 179°.
		double lon2 = ((getLongitude() / 180.0 * Math.PI + dlon + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;
		return new GpsLocation(lon2 * 180.0 / Math.PI, lat2 * 180.0 / Math.PI);
	}

	/**
	 * Returns the rhumb-line bearing in degrees, 0 to 360, clockwise from north.
	 */
	public float bearingTo(Location dest) {
		// move own longitude to the destination's side of the date line
		double longitude = getLongitude();
		// Example: own longitude 179°, destination −179°. The gap of 358° exceeds 180°, so own
		// becomes −181° and dLon is +2°, i.e. east across the date line.
		if (Math.abs(dest.getLongitude() - longitude) > 180.0) {
			if (longitude < 0.0) {
				longitude += 360.0;
			} else {
				longitude -= 360.0;
			}
		}
		double p1_lat = getLatitude() / 180.0 * Math.PI;
		double p2_lat = dest.getLatitude() / 180.0 * Math.PI;
		double p1_lon = longitude / 180.0 * Math.PI;
		double p2_lon = dest.getLongitude() / 180.0 * Math.PI;
		double dPhi = Math.log(Math.tan(Math.PI/4.0+p2_lat/2.0))
				- Math.log(Math.tan(Math.PI/4.0+p1_lat/2.0));
		double dLon = p2_lon-p1_lon;
		if (dLon > Math.PI) {
			dLon -= 2*Math.PI;
		} else if (dLon < -Math.PI) {
			dLon += 2*Math.PI;
		}
		// atan2 gives the angle counter-clockwise from east; 90 minus it turns that into clockwise
		// from north. Due north: dLon 0 and dPhi > 0 give 90°, so the bearing is 0°. Due west:
		// dPhi 0 and dLon < 0 give 180°, so −90° becomes 270°.
		double brng = Math.atan2(dPhi, dLon);
		float bearing = 90.0f - (float)(brng / Math.PI * 180.0);
		if (bearing < 0.0f) bearing += 360.0f;

		return bearing;
	}
	
	/**
	 * Overrides Location.distanceTo with the rhumb-line length in metres instead of the platform's
	 * own computation.
	 */
	public float distanceTo(Location dest) {
		float earthRadius = 6371000; // meters
		// The values are half-angles, so the tan(π/4 + φ) terms below are the Mercator stretched
		// latitude.
		double p1_lat = getLatitude() / 180.0 * Math.PI / 2.0;
		double p2_lat = dest.getLatitude() / 180.0 * Math.PI / 2.0;
		double dLat = (dest.getLatitude() - getLatitude()) / 180.0 * Math.PI;
		double dLon = (dest.getLongitude() - getLongitude()) / 180.0 * Math.PI;
		double dPhi = Math.log(
		        Math.tan(Math.PI/4.0+p2_lat) / Math.tan(Math.PI/4.0+p1_lat));
		// On an east-west course dLat and dPhi are both 0, so q is NaN and falls back to
		// cos(latitude).
		double q = dLat / dPhi;
		if (Double.isNaN(q)) q = Math.cos(getLatitude() / 180.0 * Math.PI);
		// Takes the short way round, e.g. a dLon of 358° becomes −2°.
		if (Math.abs(dLon) > Math.PI) dLon = dLon > 0 ? -(2*Math.PI-dLon) : (2*Math.PI)+dLon;
		// Pythagoras on the locally flattened sphere. One degree due east on the equator: dLon ≈
		// 0.017453 and q = 1, giving about 111195 m.
		return (float)(Math.sqrt(dLat*dLat + q*q*dLon*dLon) * earthRadius);
	}
	
	// the last shown digit is reduced by half a unit before formatting
	public String formatLatitude(int format) {
		final Double absLat = Math.abs(getLatitude());
		final Double degrees = Math.floor(absLat);
		// Latitude exactly 0 is labelled 'S'.
		final char h = (getLatitude() > 0.0) ? 'N' : 'S';
		switch (format) {
		case Location.FORMAT_DEGREES:
			return String.format("%8.5f°%c", Math.abs(absLat - 0.000005), h);
		case Location.FORMAT_MINUTES:
			final Double minutes = Math.abs((absLat - degrees) * 60.0 - 0.0005);
			// Degrees are padded to width 2, and minutes are zero-padded to six characters with
			// three decimals.
			return String.format("%2.0f°%06.3f'%c", degrees, minutes, h);
		case Location.FORMAT_SECONDS:
			final Double wholeMinutes = Math.floor((absLat - degrees) * 60.0);
			// Seconds come from what is left after the whole minutes, with a 0.05 offset matching
			// the one shown decimal.
			final Double seconds = Math.abs((absLat - degrees - wholeMinutes / 60.0) * 3600.0 - 0.05);
			return String.format("%2.0f°%02.0f'%04.1f\"%c", degrees, wholeMinutes, seconds, h);
		}
		// Any format other than the three Location constants yields null.
		return null;
	}

	public String formatLongitude(int format) {
		final Double absLon = Math.abs(getLongitude());
		final Double degrees = Math.floor(absLon);
		// Longitude exactly 0 is labelled 'W'.
		final char h = (getLongitude() > 0.0) ? 'E' : 'W';
		switch (format) {
		case Location.FORMAT_DEGREES:
			return String.format("%9.5f°%c", Math.abs(absLon - 0.000005), h);
		case Location.FORMAT_MINUTES:
			final Double minutes = Math.abs((absLon - degrees) * 60.0 - 0.0005);
			return String.format("%3.0f°%06.3f'%c", degrees, minutes, h);
		case Location.FORMAT_SECONDS:
			final Double wholeMinutes = Math.floor((absLon - degrees) * 60.0);
			final Double seconds = Math.abs((absLon - degrees - wholeMinutes / 60.0) * 3600.0 - 0.05);
			return String.format("%3.0f°%02.0f'%04.1f\"%c", degrees, wholeMinutes, seconds, h);
		}
		return null;
	}

	/**
	 * Reads the map written by writeExternal. All six numeric keys must be present with those
	 * exact boxed types; a missing one unboxes null and throws NullPointerException. Provider and
	 * bearing are not restored.
	 */
	public void readExternal(ObjectInput in) throws IOException {
		try {
			Map<String, Object> content = (Map)in.readObject();
			setLatitude((Double)content.get("Latitude"));
			setLongitude((Double)content.get("Longitude"));
			setAltitude((Double)content.get("Altitude"));
			setAccuracy((Float)content.get("Accuracy"));
			setSpeed((Float)content.get("Speed"));
			setTime((Long)content.get("Time"));
			Bundle bundle = new Bundle();
			if (content.containsKey("Name")) {
				bundle.putString("Name", (String)content.get("Name"));
			}
			if (content.containsKey("Description")) {
				bundle.putString("Description", (String)content.get("Description"));
			}
			if (content.containsKey("Comment")) {
				bundle.putString("Comment", (String)content.get("Comment"));
			}
			if (content.containsKey("Symbol")) {
				bundle.putString("Symbol", (String)content.get("Symbol"));
			}
			// Extras are only set when at least one of the four strings was stored, so otherwise
			// they stay as they were.
			if (!bundle.isEmpty()) {
				setExtras(bundle);
			}
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is rethrown as IOException to fit the Externalizable
			// signature; the cause is not attached.
			throw new IOException("Class Map not found");
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("Latitude", getLatitude());
		content.put("Longitude", getLongitude());
		content.put("Altitude", getAltitude());
		content.put("Accuracy", getAccuracy());
		content.put("Speed", getSpeed());
		content.put("Time", getTime());
		// Only the four string extras Name, Description, Comment and Symbol are written; other
		// extras are dropped.
		Bundle bundle = getExtras();
		if (bundle != null) {
			String data =  bundle.getString("Name");
			if (data != null) content.put("Name", data);
			data =  bundle.getString("Description");
			if (data != null) content.put("Description", data);
			data =  bundle.getString("Comment");
			if (data != null) content.put("Comment", data);
			data =  bundle.getString("Symbol");
			if (data != null) content.put("Symbol", data);
		}
		out.writeObject(content);
	}

	public static final Creator<GpsLocation> CREATOR = new Creator<GpsLocation>() {
		public GpsLocation createFromParcel(Parcel in) {
			// The parcel is read as a plain Location and wrapped, so provider and all Location
			// fields survive.
			return  new GpsLocation(Location.CREATOR.createFromParcel(in));
		}
		public GpsLocation[] newArray(int size) {
			return new GpsLocation[size];
		}
	};
}
