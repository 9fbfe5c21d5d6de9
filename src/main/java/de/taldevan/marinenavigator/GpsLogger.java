/*
 * A started and bound Android service that records GPS fixes into a fixed array of points, with a
 * parallel array of segment numbers. Fixes reach onLocationChanged, pass a start-up skip and the
 * filter of the chosen logging mode, and are stored by addPoint. When the array fills, it is
 * written to a GPX file and writing restarts at index zero. A repeating alarm re-enters
 * onStartCommand every two minutes to re-register GPS and periodically write the array to a temp
 * file, which onCreate reloads asynchronously. writeTrack and saveTrackAs do nothing until that
 * load has set trackLoaded.
 */
package de.taldevan.marinenavigator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GpsLogger extends Service implements LocationListener {
	private static final String LOG_TAG = GpsLogger.class.getName();
	/**
	 * Guards startLogging and stopLogging so the notification, listener and alarm are set up or
	 * torn down only once per change.
	 */
	private boolean loggingActive = false;
	/**
	 * Stays false while LoadTrackTask runs, so writeTrack cannot overwrite files with a partly
	 * filled array.
	 */
	private boolean trackLoaded = false;
	/**
	 * Set before SaveTrackTask starts and cleared in its onPostExecute; a second save request
	 * while it is true only shows a toast.
	 */
	private boolean saving = false;
	
	private File tracksDir;

	private LocationManager locationManager;
	private AlarmManager alarmManager;
	
	public LogSession track = new LogSession();

	/**
	 * Sized to 10000 in onCreate; slots at pointCount and beyond may still hold older points, and
	 * writeTrack stops at the first null slot.
	 */
	public GpsLocation[] points;
	/**
	 * Next write index into points; reset to 0 once the array has been written out full.
	 */
	public int pointCount = 0;
	/**
	 * Segment number per point; a change between neighbouring entries becomes a segment break in
	 * writeTrack.
	 */
	public int[] pointSegments;
	public long lastSaveTime;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
	
	private String loggingMode;
	
	// DEF: ignore first positions after start
	private int skipCount = 10;
	
	// DEF: Max Distance mode
	private int maxTimeMillis;
	private int maxDistance;

	// DEF: Max XTE mode
	private double turnBearing;
	/**
	 * Turn limit in radians, converted from the degree preference in setLoggingMode.
	 */
	private double maxTurnRadians;
	/**
	 * Distance from lastPoint to the current turn candidate; 0 means no candidate yet, and
	 * addPoint sets it back to 0.
	 */
	private double segmentDistance;
	private int maxXte;
	private double referenceBearing;
	private double referenceDistance;
	
	private SegmentCounter segmentCounter;
	
	private LoadTrackTask loadTask;
	private SaveTrackTask saveTask;

    private LocalBinder binder = new LocalBinder();
	private Location lastPoint = null, lastLocation = null;
    
    /**
     * Returns the same number while calls come less than five minutes apart and increments after a
     * longer gap, e.g. after reset(3) the first next() gives 4, a call two minutes later gives 4,
     * one six minutes after that gives 5.
     */
    private class SegmentCounter {
    	private int count = 0;
    	private long lastTime;
    	
    	SegmentCounter(int initialCount) {
    		count = initialCount;
    		lastTime = 0;
    	}
    	
    	public int next() {
    		long time = System.currentTimeMillis();
    		if (time - lastTime > 5 * 60 * 1000)
    			++count;
    		lastTime = time;
    		return count;
    	}

		public void reset(int initialCount) {
			count = initialCount;
    		lastTime = 0;
		}
    };

	/**
	 * Lets clients bound in the same process call the service instance directly.
	 */
	public class LocalBinder extends Binder {
        GpsLogger getService() {
            return GpsLogger.this;
        }
    }

	private class LoadResult {
		public LogSession track;
		public ArrayList<GpsLocation> points;
		
		public LoadResult(LogSession track, ArrayList<GpsLocation> points) {
			this.track = track;
			this.points = points;
		}
	}
	
	/**
	 * Reads the temp file off the main thread into a list in which null entries separate segments.
	 */
	private class LoadTrackTask extends AsyncTask<File, Integer, LoadResult> {
		@Override
		protected LoadResult doInBackground(File... files) {
			GpxReader reader = new GpxReader(files[0]);
			ArrayList<GpsLocation> list = new ArrayList<GpsLocation>();
			
			LogSession track = reader.read(null, null, list);
			reader.close();
			
			return new LoadResult(track, list);
		}

	    /**
	     * Fill arrays with read track data.
	     */
	    @Override
	    protected void onPostExecute(LoadResult result) {
			// Index wraps modulo the array length, and pointCount ends one past the entry with the
			// newest time, e.g. newest at index 4999 gives pointCount 5000, so logging continues
			// after it.
			int index = 0, segment = 0;
			long lastPointTime = 0;
			
	    	track = result.track;
	    	pointCount = 0;
			
			for (GpsLocation p : result.points)
				if (p != null) {
					pointSegments[index] = segment;
					points[index++] = p;
					index = index % points.length;
					if (p.getTime() > lastPointTime) {
						lastPointTime = p.getTime();
						pointCount = index;
					}
				}
				else
					++segment;
			
			// Each null raised segment; reset makes the next next() call return a higher number
			// than any loaded segment.
			segmentCounter.reset(segment);
			trackLoaded = true;
	    }
	}
	
	/**
	 * onPreExecute, on the main thread, writes the points up to pointCount to a "_now" file named
	 * from the time of points[0]. doInBackground then passes tracksDir to GpxWriter.writeTo for
	 * the chosen file, or returns false if the directory is missing.
	 */
	private class SaveTrackTask extends AsyncTask<File, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(File... files) {
			if (tracksDir.exists()) {
				GpxWriter writer = new GpxWriter(files[0]);
				writer.writeTo(tracksDir);
				writer.close();
				return true;
			} else
				return false;
		}
		
		@Override
		protected void onPreExecute() {
			if (tracksDir.exists()) {
				File trackFile = new File(tracksDir, dateFormat.format(new Date(points[0].getTime())) + "_now");
				writeTrack(trackFile, pointCount);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs whatever the result, so saving is cleared even when doInBackground returned
			// false.
			saving = false;
			Toast.makeText(getApplicationContext(), "Track data saved", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Writes the whole array (writeTrack stops at the first null) to "~track", the file onCreate
	 * reloads; returns true only when that write was attempted, and false silently while loading.
	 */
	private boolean saveTempTrack() {
		if (trackLoaded) {
			if (tracksDir.exists()) {
				File tempTrackFile = new File(tracksDir, "~track");
				writeTrack(tempTrackFile, points.length);
				return true;
			}
			Toast.makeText(getApplicationContext(), "Couldn't save track data on SD-Card.", Toast.LENGTH_LONG).show();
		}
		return false;
	}

	private void startForegroundNotification() {
		// prepare intent which is triggered if the notification is selected
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(getApplicationContext(), MarineNavigator.class.getName());
	    // The notification reopens the MarineNavigator activity.
	    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

	    // build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "logger");
		builder
		.setContentTitle("Marine Navigator: GPS-Tracker")
		.setContentText("GPS-Tracker active")
		.setTicker("Marine Navigator: GPS-Tracker")
		.setShowWhen(false)
		.setSmallIcon(R.drawable.notification)
		.setContentIntent(pIntent)
		.setOngoing(true);
	    Notification n  = builder.build();

	    // Notification id 1 keeps the service in the foreground while logging.
	    startForeground(1, n);
	}

	private void startLogging() {
		if (!loggingActive) {
	        startForegroundNotification();
			LocationHub.getInstance(this).addListener(LocationManager.GPS_PROVIDER, this);
			// The alarm first fires after one second and then every two minutes, restarting this
			// service so onStartCommand runs.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 2 * 60 * 1000,
					PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), GpsLogger.class), 0));
			loggingActive = true;
			// Cleared so the next fix that passes the skip is added.
			lastPoint = null;
		}
	}
	
	private void stopLogging() {
		if (loggingActive) {
			stopForeground(true);
			// Built from the same request code and intent as in startLogging, so it matches and
			// cancels that alarm.
			alarmManager.cancel(PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), GpsLogger.class), 0));
			LocationHub.getInstance(this).removeListener(this);
			loggingActive = false;
		}
	}
	
	public boolean isLogging() {
		return loggingActive;
	}
	
	public void saveTrack() {
		if (track != null)
			saveTrackAs(track.name);
	}
	
	public void enableLogging() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		// Persisted so onCreate resumes logging after the service is recreated.
		e.putBoolean("LoggingRequested", true);
		e.commit();
        startLogging();
    }
    
    public void disableLogging() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("LoggingRequested", false);
		e.commit();
        stopLogging();
    }

	@Override
	public void onLocationChanged(Location newLocation) {
		// skip the first positions after start or after a gap in the location updates
		if (lastLocation != null && newLocation.getTime() <= lastLocation.getTime() + 5000) {
			// Ten consecutive fixes, each within 5 s of the one before, are dropped before the
			// eleventh is handled.
			if (skipCount > 0)
				--skipCount;
			else {
				switch (loggingMode) {
				case "max_distance_time":
					// E.g. with maxTimeMillis 60000 and maxDistance 50, a fix 70 s after lastPoint
					// is added even if it moved only 10 m.
					if (lastPoint == null || newLocation.getTime() - lastPoint.getTime() > maxTimeMillis || lastPoint.distanceTo(newLocation) > maxDistance)
						addPoint(newLocation);
					break;
				case "max_xte_turn":
					if (lastPoint == null || newLocation.getTime() > lastPoint.getTime() + 2 * 60 * 1000) {
						// no previous point or too long time to wait
						addPoint(newLocation);
						break;
					}
					
					double distNew = lastPoint.distanceTo(newLocation);
					// Nothing changes until the fix is more than maxXte metres from lastPoint.
					if (distNew > maxXte) {
						if (segmentDistance == 0) {
							// bearingTo returns degrees; all bearing arithmetic here is in
							// radians.
							turnBearing = Math.PI * lastPoint.bearingTo(newLocation) / 180;
					    	segmentDistance = lastPoint.distanceTo(newLocation);
					    	// set initial reference point and bearing
							referenceBearing = turnBearing;
					    	referenceDistance = segmentDistance;
						}
						else {
							double actualBearing = Math.PI * lastPoint.bearingTo(newLocation) / 180;
			
							// Difference between the bearing from lastPoint and the fix's own
							// heading, folded toward 0..π, e.g. -170° against 170° gives 340°,
							// folded to 20°.
							double deltaBearing = newLocation.hasBearing() ? Math.abs(actualBearing - Math.PI * newLocation.getBearing() / 180) : 0;
							if (deltaBearing > Math.PI)
								deltaBearing = Math.abs(deltaBearing - 2 * Math.PI);
							
							// keep the previous location if cross track error or turn exceeds the limits
							if (Math.abs(distNew * Math.sin(turnBearing - actualBearing)) > maxXte
									|| Math.abs(distNew * Math.sin(referenceBearing - actualBearing)) > maxXte
									|| deltaBearing > maxTurnRadians) {
								// lastLocation is still the fix before newLocation here, so the
								// last position inside the limits is stored.
								addPoint(lastLocation);
							}
							else {
								// determine if actual location is a new reference point
								double refBearing = referenceBearing;
								if (distNew * Math.sin(actualBearing - turnBearing) > referenceDistance * Math.sin(referenceBearing - turnBearing)) {
									// track segment begins after new ref point
									referenceBearing = actualBearing;
									referenceDistance = distNew;
								}
								// determine if actual location is a new turn point
								if (distNew * Math.sin(actualBearing - refBearing) < segmentDistance * Math.sin(turnBearing - refBearing)) {
									// track segment begins before last point
									turnBearing = actualBearing;
									segmentDistance = distNew;
								}
							}
						}	
					}
					break;
				default:	// power saving mode
					// Every fix that passes the skip is stored, and the passive provider is also
					// registered.
					addPoint(newLocation);
					LocationHub.getInstance(this).addListener(LocationManager.PASSIVE_PROVIDER, this);
					break;
				}
			}
		}
		else
			skipCount = 10;
		// Updated for every fix, skipped or not, so max_xte_turn can store the previous position.
		lastLocation = newLocation;

		// Deletes the "_now" file, writes the full array to a file named "<first>_<last>" with two
		// twelve-digit times, then restarts at index 0; old entries remain until overwritten.
		if (pointCount == points.length) {
			if (tracksDir.exists()) {
				// remove file for dynamic track segment first (ending with '_now')
				(new File(tracksDir, dateFormat.format(new Date(points[0].getTime())) + "_now")).delete();
				
				// build track file name from first point time to last point time
				File trackFile = new File(tracksDir, dateFormat.format(new Date(points[0].getTime())) + "_" +
						dateFormat.format(new Date(points[points.length - 1].getTime())));
				writeTrack(trackFile, points.length);
			}
			else
				Toast.makeText(getApplicationContext(), "Couldn't save track data on SD-Card.", Toast.LENGTH_LONG).show();
			pointCount = 0;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "Bind: " + loggingActive);
		return binder;
	}
	
	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "Create: " + loggingActive);
        // App-specific external directory for the temp and periodic files, separate from the
        // directory saveTrackAs uses.
        tracksDir = new File(getExternalFilesDir(null), "tracks");
		if (!tracksDir.exists())
			if (!tracksDir.mkdirs())
				Log.w(LOG_TAG, "Cannot create tracks tmp directory.");
		points = new GpsLocation[10000];
		pointSegments = new int[points.length];
		segmentCounter = new SegmentCounter(0);
		pointCount = 0;
		
		if (tracksDir.exists()) {
			File tempTrackFile = new File(tracksDir, "~track");
			if (tempTrackFile.exists()) {
				// start reading temp file as long running task
				loadTask = new LoadTrackTask();
				// trackLoaded stays false until LoadTrackTask.onPostExecute.
				loadTask.execute(tempTrackFile);
			}
			else
				trackLoaded = true;
		}
		else
			trackLoaded = true;
		
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			segmentCounter.next();

		lastSaveTime = System.currentTimeMillis();
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// "power_saving" matches no case in setLoggingMode and takes the default branch in
		// onLocationChanged.
		setLoggingMode(p.getString("logging_mode", "power_saving"));
		
		if (p.getBoolean("LoggingRequested", false))
			startLogging();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "Start: " + loggingActive);
		if (loggingActive) {
			// Compares wall clock with the fix time: with no fix in the last 5 s, the GPS listener
			// is added again.
			if (lastLocation == null || System.currentTimeMillis() > lastLocation.getTime() + 5000)
				LocationHub.getInstance(this).addListener(LocationManager.GPS_PROVIDER, this);
			
			long time = System.currentTimeMillis();
			// lastSaveTime advances only when the temp file was written, so a failed attempt is
			// retried at the next alarm.
			if (time > lastSaveTime + 5 * 60 * 1000)
				if (saveTempTrack())
					lastSaveTime = time;
		}
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "Destroy: " + loggingActive);
		// An unfinished load is cancelled without saving; otherwise the array goes to the temp
		// file for the next onCreate.
		stopLogging();
		if (!trackLoaded && loadTask != null)
			loadTask.cancel(true);
		else
			saveTempTrack();
		if (saving && saveTask != null)
			saveTask.cancel(false);
	}

	public boolean isTrackLoaded() {
		return trackLoaded;
	}
	
	/**
	 * Unparsable preferences fall back to the resource defaults. A mode matching no case leaves
	 * the thresholds untouched and is handled as power saving. While logging, lastPoint is cleared
	 * so the next handled fix is stored under the new mode.
	 */
	public void setLoggingMode(String loggingMode) {
		this.loggingMode = loggingMode;

		// activate power saving mode if any filter is disabled / unable to interpret
		switch (loggingMode) {
		case "max_distance_time":
	    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
	    	try {
	        	// The preference is in seconds.
	        	maxTimeMillis = 1000 * Integer.parseInt(p.getString("max_time", getResources().getString(R.string.default_max_time)));
	    	}
	    	catch (NumberFormatException e) {
	    		maxTimeMillis = 1000 * Integer.parseInt(getResources().getString(R.string.default_max_time));
	    	}
	    	try {
	        	maxDistance = Integer.parseInt(p.getString("max_distance", getResources().getString(R.string.default_max_distance)));
	    	}
	    	catch (NumberFormatException e) {
	    		maxDistance = Integer.parseInt(getResources().getString(R.string.default_max_distance));
	    	}
			break;
		case "max_xte_turn":
	    	p = PreferenceManager.getDefaultSharedPreferences(this);
	    	try {
	        	// Degrees to radians, e.g. 30 gives about 0.524.
	        	maxTurnRadians = Math.PI * Integer.parseInt(p.getString("max_turn", getResources().getString(R.string.default_max_turn))) / 180;
	    	}
	    	catch (NumberFormatException e) {
	    		maxTurnRadians = Math.PI * Integer.parseInt(getResources().getString(R.string.default_max_turn)) / 180;
	    	}
	    	try {
	        	maxXte = Integer.parseInt(p.getString("max_xte", getResources().getString(R.string.default_max_xte)));
	    	}
	    	catch (NumberFormatException e) {
	    		maxXte = Integer.parseInt(getResources().getString(R.string.default_max_xte));
	    	}
			break;
		}
		
		if (loggingActive) {
			LocationHub.getInstance(this).addListener(LocationManager.GPS_PROVIDER, this);
			lastPoint = null;
		}
	}
	
	/**
	 * Skips fixes at the same latitude and longitude as lastPoint. onLocationChanged calls this at
	 * most once per fix and then resets pointCount when it reaches the array length, which keeps
	 * the index in range. Resetting segmentDistance starts a new turn search from the new point.
	 */
	private void addPoint(Location location) {
		if (lastPoint == null || location.getLongitude() != lastPoint.getLongitude() || location.getLatitude() != lastPoint.getLatitude()) {
			pointSegments[pointCount] = segmentCounter.next();
			points[pointCount++] = new GpsLocation(location);
			lastPoint = location;
	    	segmentDistance = 0;
		}
	}

	/**
	 * Write the first points of the array into a file, starting a new track segment
	 * wherever the segment number changes. Stops at the first empty entry.
	 */
	private void writeTrack(File trackFile, int pointsToWrite) {
		if (trackLoaded) {
			ArrayList<GpsLocation> list = new ArrayList<GpsLocation>();
			// Starts from the first entry's segment, so the list never begins with a break.
			int index = 0, segment = pointSegments[index];
			while (index < pointsToWrite && points[index] != null) {
				if (pointSegments[index] != segment) {
					list.add(null);
					segment = pointSegments[index];
				}				
				list.add(points[index]);

				++index;
			}

			GpxWriter writer = new GpxWriter(trackFile);
			writer.write(track, null, null, list);
			writer.close();
		}
	}

	/**
	 * Slot 0 is filled first and cleared only by clearTrack, so a null there means nothing has
	 * been logged or loaded.
	 */
	public boolean isTrackEmpty() {
		return points[0] == null;
	}

	public void saveTrackAs(String baseName) {
		if (track == null)
			track = new LogSession();
		track.name = baseName;
		track.fileName = baseName;
		
		// check write access
		if (AppUtils.isExternalStorageWritable()) {
			// Target is bsb_root/tracks on shared external storage; if it cannot be created a
			// toast is shown but saving still proceeds.
			File tracksDir = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "tracks");
			if (!tracksDir.exists()) {
				if (tracksDir.mkdirs() != true)
					Toast.makeText(getApplicationContext(), "Cannot create track data directory on external storage. Check permissions.", Toast.LENGTH_LONG).show();
			}
			
			File trackFile = new File(tracksDir, track.name + ".gpx");
			if (saving == false) {
				if (trackLoaded) {
					saving = true;
					saveTask = new SaveTrackTask();
					saveTask.execute(trackFile);
				}
				else
					Toast.makeText(getApplicationContext(), "Loading of track data not yet finished. Try later again.", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), "Saving of track still runs. Try later again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears every slot and deletes all files in tracksDir, including "~track", so nothing is
	 * reloaded.
	 */
	public void clearTrack() {
		track = new LogSession();
		for (int i = 0; i < points.length; ++i) {
			points[i] = null;
			pointSegments[i] = 0;
			pointCount = 0;
		}

		deleteTrackFiles(this);
	}

	public static void deleteTrackFiles(Context context) {
        File tracksDir = new File(context.getExternalFilesDir(null), "tracks");
        if (tracksDir.exists()) {
        	// listFiles can return null, e.g. on an I/O error, hence the check.
        	File[] files = tracksDir.listFiles();
        	if (files != null)
        		for (File f : files)
        			f.delete();
        }
	}
}
