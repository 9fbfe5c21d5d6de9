/*
 * Displays, edits and follows a route of waypoints drawn over a chart, and keeps the per-leg
 * bearing, magnetic declination, distance and ETA that the dashboard shows. The waypoint list is
 * the shared state: touch, drag and menu actions change it, each such change is written to a
 * working GPX copy, and updateLegs recomputes the legs. In Follow mode updateLocation rebuilds the
 * legs from the current fix to the remaining waypoints and records followIndex, which onDraw uses
 * to split the line into a passed and a remaining part. showRoute must run before any call that
 * reaches the dashboard, since dashBoard is set nowhere else.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.util.ArrayList;

public class RouteView extends View implements ChartOverlay {
	/**
	 * One row of the leg table: bearing from the leg start to its end, declination at the start
	 * point, leg and cumulative distance in metres, and eta in seconds since the epoch, or -1 when
	 * the current speed is unknown or zero.
	 */
	public class Leg {
		int index ;
		float bearing ;
		float declination ;
		float legDistance ;
		float totalDistance ;
		long eta ;
	}
	
	public enum Mode {
		Off, Display, Edit, Follow
	}

	private static final String logTag = RouteView.class.getName ();
	/**
	 * Static, so shared by all instances; onDraw resets its width and colour before each pass.
	 */
	private static final Paint linePaint = new Paint ();

	private Context context ;
	private SharedPreferences prefs ;
	private ChartView chartView ;
	private DashBoard dashBoard ;
	private File routesDir ;

	/**
	 * Set by every edit. Cleared only by a successful export and by close.
	 */
	private boolean dirty = false ;
	private Mode mode = Mode.Off ;
	/**
	 * Action id from the last onTouchDown: 0 for a plain touch, otherwise one of the routepoint
	 * menu ids; onDrag reads it to decide whether the dragged cursor carries a waypoint with it.
	 */
	private int touchAction = 0 ;
	private ArrayList <GpsLocation> waypoints = new ArrayList <GpsLocation> () ;
	private Track route = null ;
	private GpsLocation followLocation = null ;
	/**
	 * Index of the waypoint being steered to in Follow mode, or -1 when not following or when no
	 * leg fits the fix.
	 */
	private int followIndex = -1 ;
	/**
	 * Waypoint picked by the last touch; also the target of the delete menu item and of onDrag.
	 */
	private int selectedIndex ;

	private final DisplayMetrics metrics = getResources ().getDisplayMetrics () ;
	/**
	 * Touch tolerance of 30 dp; at density 2 a touch must land within 60 px of a waypoint to pick
	 * it.
	 */
	private final float hitRadius = metrics.density * 30f ;
	
	/**
	 * Rebuilt from scratch by updateLegs and updateLocation; in updateLegs row 0 is a zero-length
	 * start row, in Follow mode the first row starts at the current fix.
	 */
	public ArrayList <Leg> legs = new ArrayList <Leg> () ;

	private AnimationDrawable cursorDrawable ;
	/**
	 * The cursor either tracks a waypoint, reprojected on every draw so it stays on the point when
	 * the chart moves, or sits at a free screen point; the free point wins when both are set.
	 */
	private GpsLocation cursorWaypoint ;
	private ScreenPoint cursorPoint ;
	private float cursorRadius ;

	public RouteView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle) ;
		this.context = context ;
		init () ;
	}

	public RouteView (Context context, AttributeSet attrs) {
		super (context, attrs) ;
		this.context = context ;
		init () ;
	}

	public RouteView (Context context) {
		super (context) ;
		this.context = context ;
		init () ;
	}

	/**
	 * Restores the working copy of the last route but keeps the view hidden until showRoute finds
	 * waypoints.
	 */
	private void init () {
		prefs = PreferenceManager.getDefaultSharedPreferences (context) ;
		loadRoute () ;
		cursorRadius = getResources ().getDisplayMetrics ().density * 18f ;		
		setVisibility (RouteView.GONE) ;
	}

	/**
	 * The working copy lives in the app's external files directory; if the directory is missing it
	 * is created and nothing is loaded. The reader fills waypoints in place and returns the route
	 * metadata.
	 */
	private void loadRoute () {
		routesDir = new File (context.getExternalFilesDir (null), "routes") ;	
		if (routesDir.exists ()) {
			File routeFile = new File (routesDir, "~route") ;
			if (routeFile.exists ()) {
				GpxReader reader = new GpxReader (routeFile) ;
				route = reader.read (null, waypoints, null) ;
				reader.close () ;
			}
		} else {
			if (!routesDir.mkdirs ())
				Log.w (logTag, "Cannot create route tmp directory.") ;
		}
	}

	// Working copy of the current route in the app's files directory
	private void saveRoute () {
		File routeFile = new File (routesDir, "~route") ;
		GpxWriter writer = new GpxWriter (routeFile) ;
		writer.write (route, null, waypoints, null) ;
		writer.close () ;
	}

	/**
	 * A null mode defaults to Display and a null viewMode leaves the dashboard as it is. With no
	 * waypoints the view stays hidden and the mode is unchanged.
	 */
	public void showRoute (final ChartView chartView, Mode mode, DashBoard.ViewMode viewMode) {
		this.chartView = chartView ;
		dashBoard = (DashBoard) ((Activity) context).findViewById (R.id.dashboard) ;
		if (viewMode != null) dashBoard.setViewMode (viewMode) ;
		if (!waypoints.isEmpty ()) {
			setVisibility (RouteView.VISIBLE) ;
			this.mode = (mode == null ? Mode.Display : mode) ;
			updateLegs () ;
		}
	}

	/**
	 * Creates route metadata if none was loaded, then writes both the working copy and the
	 * exported file under the new name.
	 */
	public void saveAs (String name) {
		if (route == null) route = new Track () ;
		route.name = name ;
		saveRoute () ;
		save () ;
	}

	/**
	 * Called with each new fix; the fix is stored for onDraw even when not following.
	 */
	public void updateLocation (GpsLocation location) {
		followLocation = location ;
		if (mode == Mode.Follow && location != null) {
			// i is used below as the index of the next waypoint to steer to; a negative value
			// means no leg fits the fix, and the dashboard's waypoint display is cleared.
			int i = AppUtils.findLeg (location, waypoints, true) ;
			if (i < 0) {
				followIndex = -1 ;
				dashBoard.setWaypoint (null, 0f, 0f, 0f, null, 0f, 0) ;
				return ;
			}
			else {
				long now = System.currentTimeMillis () / 1000 ;
				followIndex = i ;
				legs.clear () ;

				// Numbering starts at 1 here, unlike updateLegs, because the first leg runs from
				// the boat rather than from a waypoint.
				int L = 2 ;
				Leg leg = new Leg () ;
				leg.index = 1 ;
				leg.bearing = location.bearingTo (waypoints.get (i)) ;
				GeomagneticField geomagneticField = new GeomagneticField ((float) location.getLatitude (),
						(float) location.getLongitude (),
						(location.hasAltitude () ? (float) location.getAltitude () : 0),
						System.currentTimeMillis ()) ;
				leg.declination = geomagneticField.getDeclination () ;
				leg.legDistance = location.distanceTo (waypoints.get (i)) ;
				leg.totalDistance = leg.legDistance ; 
				// ETA is distance divided by the reported speed, added to now in seconds; for
				// example 1000 m at a speed of 5 gives now + 200.
				if (location.hasSpeed () && location.getSpeed () != 0f)
					leg.eta = now + (long) (leg.legDistance / location.getSpeed ()) ;
				else leg.eta = -1 ;
				legs.add (leg) ;
				
				// Remaining legs run between consecutive waypoints from i to the last; totals
				// accumulate from the previous row, so a first leg of 500 m followed by one of
				// 1500 m gives 2000 m in the second row.
				for (int i0 = i ; i0 < waypoints.size () - 1 ; i0++) {
					leg = new Leg () ;
					leg.index = L++ ;
					leg.bearing = waypoints.get (i0).bearingTo (waypoints.get (i0 + 1)) ;
					GeomagneticField geomagneticField1 = new GeomagneticField (
							(float) waypoints.get (i0).getLatitude (),
							(float) waypoints.get (i0).getLongitude (),
							(waypoints.get (i0).hasAltitude () ? (float) waypoints.get (i0).getAltitude () : 0),
									System.currentTimeMillis ()) ;
					leg.declination = geomagneticField1.getDeclination () ;
					leg.legDistance = waypoints.get (i0).distanceTo (waypoints.get (i0 + 1)) ;
					leg.totalDistance = legs.get (legs.size () - 1).totalDistance + leg.legDistance ;
					if (location.hasSpeed () && location.getSpeed () != 0f)
						leg.eta = now + (long) (leg.totalDistance / location.getSpeed ()) ;
					else leg.eta = -1 ;
					legs.add (leg) ;
				}
				dashBoard.getDashBoardRoute ().refreshRoutes () ;

				// Any preference value other than loxodrome is reported as OD.
				String type = prefs.getString ("bearing_type", "loxodrome").equals ("loxodrome") ? "LD" : "OD" ;
				GeomagneticField geomagneticField2 = new GeomagneticField ((float) location.getLatitude (),
					(float) location.getLongitude (),
					(location.hasAltitude () ? (float) location.getAltitude () : 0),
					System.currentTimeMillis ()) ;
				float declination = geomagneticField2.getDeclination () ;
				// The dashboard gets the next waypoint and the first leg's distance, but the total
				// distance and ETA of the whole remaining route, taken from the last row.
				dashBoard.setWaypoint (waypoints.get (i), location.bearingTo (waypoints.get (i)), declination, legs.get (0).legDistance, type, 
						legs.get (legs.size () - 1).totalDistance, legs.get (legs.size () - 1).eta) ;
			}
		}
		else {
			// Outside Follow mode, or without a fix, the dashboard waypoint is cleared and, unless
			// the route is off, the legs fall back to the plan at cruising speed.
			followIndex = -1 ;
			dashBoard.setWaypoint (null, 0f, 0f, 0f, null, 0f, 0) ;
			if (mode != Mode.Off) updateLegs () ;
		}
		invalidate () ;
	}

	public boolean canSave () {
		return route != null && route.name != null ;
	}

	public boolean isModified () {
		return dirty ;
	}

	public void save () {
		// Exports only a named route; dirty is cleared only after the file is written, so a failed
		// directory creation leaves the route marked modified.
		if (route != null && route.name != null && AppUtils.isExternalStorageWritable ()) {
			// The export goes under bsb_root/routes on shared external storage as the route name
			// plus .gpx, separate from the working copy.
			File dataDir = new File (Environment.getExternalStorageDirectory (), "bsb_root" + File.separator + "routes") ;
			if (!dataDir.exists ()) {
				if (!dataDir.mkdirs ()) {
					Toast.makeText (context, "Cannot create routes data directory on external storage. Check permissions.", Toast.LENGTH_LONG).show () ;
					return ;
				}
			}
			File outputFile = new File (dataDir, route.name + ".gpx") ;
			GpxWriter writer = new GpxWriter (outputFile) ;
			writer.write (route, null, waypoints, null) ;
			writer.close () ;
			dirty = false ;
		}
	}

	/**
	 * Planned legs for the whole route at the assumed cruising speed, starting now. A route of n
	 * waypoints gives n rows: the start row plus one per consecutive pair; an empty route gives
	 * just the start row.
	 */
	public void updateLegs () {
		long now = System.currentTimeMillis () / 1000 ;
		int speed = 6 ;
		// Keeps 6 knots when the preference is not an integer.
		try {
			speed = Integer.parseInt (prefs.getString ("assumed_cruising_speed", getResources ().getString 
					(R.string.default_assumed_cruising_speed))) ;
		} catch (NumberFormatException e) {}
		legs.clear () ;
		int L = 0 ;
		Leg leg = new Leg () ;
		leg.index = L++ ;
		leg.bearing = 0f ;
		leg.declination = 0f ;
		leg.legDistance = 0f ;
		leg.totalDistance = 0f ;
		leg.eta = now ;
		legs.add (leg) ;

		for (int i = 0 ; i < waypoints.size () - 1 ; i++) {
			leg = new Leg () ;
			leg.index = L++ ;
			leg.bearing = waypoints.get (i).bearingTo (waypoints.get (i + 1)) ;
			GeomagneticField geomagneticField = new GeomagneticField (
				(float) waypoints.get (i).getLatitude (),
				(float) waypoints.get (i).getLongitude (),
				(waypoints.get (i).hasAltitude () ? (float) waypoints.get (i).getAltitude () : 0),
				System.currentTimeMillis ()) ;
			leg.declination = geomagneticField.getDeclination () ;
			leg.legDistance = waypoints.get (i).distanceTo (waypoints.get (i + 1)) ;
			// At 6 knots a total of 11112 m is one hour, so the ETA below becomes now + 3600 s.
			leg.totalDistance = legs.get (legs.size () - 1).totalDistance + leg.legDistance ;
			// speed is in knots, distances in metres
			leg.eta = (long) (leg.totalDistance / (speed * 1852) * 3600f) + now ;
			legs.add (leg) ;
		}
		dashBoard.getDashBoardRoute ().refreshRoutes () ;
	}

	@Override
	public ScreenPoint getCursorPosition () {
		// A free cursor point takes precedence; a waypoint cursor is projected to the screen on
		// each call.
		if (cursorPoint != null) return cursorPoint ;
		else if (cursorWaypoint != null) {
			return chartView.positionToScreen (chartView.getChart ().geoToPixel (cursorWaypoint)) ;
		} else return null ;
	}

	public String getFileName () {
		return route != null ? route.name : null ;
	}

	public Mode getOpMode () {
		return mode ;
	} 

	@Override
	public void onDraw (Canvas canvas) {
		super.onDraw (canvas) ;
		// With no route only the cursor is drawn.
		if (waypoints == null || waypoints.isEmpty ()) {
			drawCursor (canvas) ;
			return ;
		}
		// Line thickness is relative to 120, so a setting of 240 doubles every width and marker.
		final float scale = Float.parseFloat (prefs.getString ("line_thickness", "120")) / 120f ;
		final float dotRadius = 4f * metrics.density * scale ;
		float[] lines0 = null, lines1 = null ;
		PixelPoint p0 = null, p1 = null ;
		int i0 = 0, n = 0, first = 0 ;
		// The line arrays hold four floats per segment (x0, y0, x1, y1), the layout
		// Canvas.drawLines expects.
		if (followIndex >= 0) {
			// lines0: the part of the route already passed
			if (followIndex != 0) {
				// One segment per passed waypoint: with followIndex 3, segments 0-1, 1-2 and 2-3
				// fill 12 floats.
				lines0 = new float[2 * followIndex * 2] ;
				for (i0 = 0 ; i0 < followIndex ; i0++) {
					p0 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (i0))) ;
					lines0[4 * i0 + 0] = p0.x ;
					lines0[4 * i0 + 1] = p0.y ;
					p1 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (i0 + 1))) ;
					lines0[4 * i0 + 2] = p1.x ;
					lines0[4 * i0 + 3] = p1.y ;
				}
			}
			// lines1 starts at the current position and leads to the next waypoint
			n = waypoints.size () - followIndex ;					
			// n segments: the first from the fix to the target waypoint, then one per remaining
			// pair; 5 waypoints and followIndex 2 give 3 segments ending at waypoint 4.
			lines1 = new float[2 * n * 2] ;			
			p1 = chartView.positionToScreen (chartView.getChart ().geoToPixel (followLocation)) ;
			lines1[0] = p1.x ;
			lines1[1] = p1.y ;			
			p0 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (followIndex))) ;
			// The target waypoint gets an extra dot.
			canvas.drawCircle (p0.x, p0.y, dotRadius, linePaint) ;
			lines1[2] = p0.x ;
			lines1[3] = p0.y ;
			// The loop below starts after the hand-built first segment; i0 equals followIndex
			// here, because the passed-part loop stops there or never ran when followIndex is 0,
			// so segment i10 ends at waypoint followIndex + i10.
			first = 1 ;
		} else {
			p0 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (0))) ;
			// Without following, n waypoints give n - 1 segments; a single waypoint becomes a
			// zero-length segment so it still gets a marker.
			n = waypoints.size () - 1 ;
			if (n != 0) lines1 = new float[2 * n * 2] ;
			else {
				lines1 = new float[4] ;
				lines1[0] = lines1[2] = p0.x ;
				lines1[1] = lines1[3] = p0.y ;
			}
			// With i0 = 1, segment i10 ends at waypoint i10 + 1.
			i0 = 1 ;
		}
		// Each segment starts where the previous one ended, carried over in p0.
		for (int i10 = first ; i10 < n ; i10++) {
			lines1[4 * i10] = p0.x ;
			lines1[4 * i10 + 1] = p0.y ;
			p0 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (i0 + i10))) ;
			lines1[4 * i10 + 2] = p0.x ;
			lines1[4 * i10 + 3] = p0.y ;
		}

		linePaint.setStyle (Style.FILL) ;
		linePaint.setAntiAlias (true) ;
		float w = 5f * metrics.density * scale, w1 = 5f * metrics.density * scale ;
		int color0 = Color.BLACK, color1 = Color.BLACK ;

		// first pass draws a dark outline, second pass the coloured line on top
		for (int pass = 0 ; pass < 2 ; pass++) {			
			linePaint.setStrokeWidth (w) ;
			linePaint.setColor (color0) ;
			if (lines0 != null && lines0.length > 1) {
				canvas.drawLines (lines0, linePaint) ;
				// A marker at the start of every segment.
				for (int i = 0 ; i < lines0.length - 2 ; i += 4)
					drawMarker (canvas, lines0[i], lines0[i + 1], w1, linePaint) ;
			}
			linePaint.setColor (color1) ;
			if (lines1.length > 1) {
				canvas.drawLines (lines1, linePaint) ;
				for (int i = 0 ; i < lines1.length - 2 ; i += 4)
					drawMarker (canvas, lines1[i], lines1[i + 1], w1, linePaint) ;
				// Plus one at the end of the last segment, the final waypoint.
				drawMarker (canvas, lines1[lines1.length - 2], lines1[lines1.length - 1], w1, linePaint) ;
			}

			// The second pass draws narrower lines and markers over the first, leaving a black
			// rim; passed legs turn grey and remaining legs cyan.
			w = 3f * metrics.density * scale ;
			w1 = 4f * metrics.density * scale ;

			color0 = 0xffc0c0c0 ;
			color1 = 0xff00c0f0 ;
		}

		drawCursor (canvas) ;
	}

	/**
	 * While following past the first waypoint, markerIndex counts from the target waypoint;
	 * otherwise it counts from the route start.
	 */
	public void setCursor (int markerIndex) {
		if (waypoints.size () > 0) {
			if (cursorDrawable == null) {
				cursorDrawable = (AnimationDrawable) context.getResources ().getDrawable (R.drawable.cursor) ;
				// This callback together with verifyDrawable below lets the animation frames
				// invalidate this view.
				cursorDrawable.setCallback (this) ;
				cursorDrawable.start () ;
			}
			cursorPoint = null ;
			if (followIndex > 0) 
				cursorWaypoint = waypoints.get (followIndex + markerIndex) ;
			else cursorWaypoint = waypoints.get (markerIndex) ;
			invalidate () ;
		}
	}

	@Override
	protected boolean verifyDrawable (Drawable dr) {
		if (dr == cursorDrawable) return true ;
		return super.verifyDrawable (dr) ;
	}

	/**
	 * Empties the route and overwrites the working copy with the empty list; updateLegs then
	 * leaves only the start row.
	 */
	public void close () {
		waypoints.clear () ;
		dirty = false ;
		saveRoute () ;
		route = null ;
		setVisibility (RouteView.GONE) ;
		mode = Mode.Off ;
		updateLegs () ;
		invalidate () ;
	}

	public void loadRouteFile (String path) {
		// An empty path is ignored.
		if (!path.equals ("")) {
			File gpxFile = new File (path) ;
			GpxReader reader = new GpxReader (gpxFile) ;
			waypoints.clear () ;
			route = reader.read (null, waypoints, null) ;
			reader.close () ;
			RouteView.this.setVisibility (RouteView.VISIBLE) ;
			mode = Mode.Display ;
			updateLegs () ;
			String routeName = gpxFile.getName () ;
			// The route name is the file name without its extension, so harbour.gpx becomes
			// harbour.
			route.name = routeName.substring (0, routeName.lastIndexOf (".")) ;
			saveRoute () ;
		}
	}

	/**
	 * Only in Edit mode; the new point becomes the route start.
	 */
	public void prependWaypoint (GpsLocation location) {
		if (mode != Mode.Edit) return ;

		waypoints.add (0, location) ;
		dirty = true ;
		saveRoute () ;
		invalidate () ;
		updateLegs () ;
	}

	public void handleMenuItem (int id) {
		switch (id) {
		case R.id.new_rte :
			setVisibility (RouteView.VISIBLE) ;
			mode = Mode.Edit ;
			invalidate () ;
			break ;
		case R.id.follow_rte :
			mode = Mode.Follow ;
			break ;
		case R.id.edit_rte :
			mode = Mode.Edit ;
			invalidate () ;
			break ;
		case R.id.reverse_rte :
			// Swaps from both ends towards the middle: with 5 waypoints, 0 and 4 swap, then 1 and
			// 3, and 2 stays.
			for (int i = 0 ; i < waypoints.size () / 2 ; i++) {
				GpsLocation loc = waypoints.get (i) ;
				waypoints.set (i, waypoints.get (waypoints.size () - 1 - i)) ;
				waypoints.set (waypoints.size () - 1 - i, loc) ;
			}
			dirty = true ;
			saveRoute () ;
			updateLegs () ;
			stopCursor () ;
			invalidate () ;
			break ;
		case R.id.append_wpt :
			((MarineNavigator) context).startActivityForResult (new Intent (context, WayPointsList.class), 8) ;
			break ;
		case R.id.prepend_wpt :
			((MarineNavigator) context).startActivityForResult (new Intent (context, WayPointsList.class), 9) ;
			break ;
		case R.id.delete_rpt :
			stopCursor () ;
			// selectedIndex comes from an earlier touch and may no longer fit the list after other
			// edits, hence the range check.
			if (selectedIndex >= 0 && selectedIndex < waypoints.size ()) {
				waypoints.remove (selectedIndex) ;	
				dirty = true ;
				saveRoute () ;
				updateLegs () ;
				invalidate () ;
			}
			break ;
		case R.id.exit_editor :
			mode = Mode.Display ;
			invalidate () ;
			break ;
		case R.id.stop_follow :
			mode = Mode.Display ;
			updateLegs () ;
			invalidate () ;
			break ;
		case R.id.deselect_rpt :
			stopCursor () ;
			break ;
		}
	}

	/**
	 * Commits an edit: marks the route dirty, rewrites the working copy, redraws and recomputes
	 * legs, but only in Edit mode.
	 */
	public void markEdited () {
		if (mode != Mode.Edit) return ;
		dirty = true ;
		saveRoute () ;
		invalidate () ;
		updateLegs () ;
	}

	public void appendWaypoint (GpsLocation location) {
		if (mode != Mode.Edit) return ;
		waypoints.add (location) ;
		dirty = true ;
		saveRoute () ;
		invalidate () ;
		updateLegs () ;
	}

	/**
	 * Squares mark points in Edit mode, circles in the other modes.
	 */
	private void drawMarker (Canvas canvas, float x, float y, float radius, Paint paint) {
		if (mode == Mode.Edit)
			canvas.drawRect (x - radius, y - radius, x + radius, y + radius, paint) ;
		else
			canvas.drawCircle (x, y, radius, paint) ;
	}

	@Override
	public boolean onTouchDown (int action, ScreenPoint p) {
		touchAction = action ;
		cursorWaypoint = null ;
		cursorPoint = null ;
		GpsLocation loc = chartView.getChart ().pixelToGeo (chartView.screenToPosition (p)) ;
		if (touchAction == 0) {
			// plain touch: select the route point under the finger
			selectedIndex = AppUtils.findNearest (loc, waypoints) ;
			if (selectedIndex < 0) return false ;
			PixelPoint p1 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (selectedIndex))) ;
			// Comparing squared screen distances avoids a square root; the nearest waypoint must
			// still lie within hitRadius.
			if ((p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y) < hitRadius * hitRadius) {
				cursorWaypoint = waypoints.get (selectedIndex) ;
				dashBoard.getDashBoardRoute ().setFocus (selectedIndex) ;
			} else return false ;
		} else if (touchAction == R.id.prepend_routepoint) {
			cursorPoint = p ;
		} else if (touchAction == R.id.append_routepoint) {
			cursorPoint = p ;
		} else if (touchAction == R.id.insert_routepoint) {
			// Insert puts a new point at the touch position, at the index findLeg returns, before
			// the cursor starts, so onDrag can move it at once.
			selectedIndex = AppUtils.findLeg (loc, waypoints, false) ;
			if (selectedIndex < 0) return false ;
			cursorPoint = p ;
			waypoints.add (selectedIndex, new GpsLocation (loc)) ;
		} else if (touchAction == R.id.move_routepoint) {
			selectedIndex = AppUtils.findNearest (loc, waypoints) ;
			if (selectedIndex < 0) return false ;
			ScreenPoint p1 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (selectedIndex))) ;
			// The cursor starts on the waypoint itself, not on the finger.
			if ((p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y) < hitRadius * hitRadius)
				cursorPoint = p1 ;
			else return false ;
			dashBoard.getDashBoardRoute ().setFocus (selectedIndex) ;
		} else if (touchAction == R.id.delete_routepoint) {
			selectedIndex = AppUtils.findNearest (loc, waypoints) ;
			if (selectedIndex < 0) return false ;
			PixelPoint p1 = chartView.positionToScreen (chartView.getChart ().geoToPixel (waypoints.get (selectedIndex))) ;
			if ((p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y) < hitRadius * hitRadius) {
				// Delete acts on the touch and returns false, so no cursor is started.
				waypoints.remove (selectedIndex) ;
				dirty = true ;
				saveRoute () ;
				invalidate () ;
				updateLegs () ;
				return false ;
			} else return false ;
		} else return false ;

		if (cursorDrawable == null) {
			cursorDrawable = (AnimationDrawable) context.getResources ().getDrawable (R.drawable.cursor) ;
			cursorDrawable.setCallback (this) ;
			cursorDrawable.start () ;
		}
		invalidate () ;
		return true ;
	}

	@Override
	public void stopCursor () {
		if (cursorDrawable != null) {
			cursorDrawable.stop () ;
			cursorDrawable = null ;
		}
		cursorPoint = null ;
		invalidate () ;
	}

	@Override
	public void onDrag (float dx, float dy) {
		if (cursorPoint != null) {
			// The cursor moves half the drag distance against its sign; a dx of 20 moves it 10 px
			// left.
			cursorPoint.x -= dx / 2f ;
			cursorPoint.y -= dy / 2f ;
			invalidate () ;
			
			// the inserted or moved route point follows the cursor
			if (touchAction == R.id.insert_routepoint || touchAction == R.id.move_routepoint) 
				waypoints.set (selectedIndex, chartView.getChart ().pixelToGeo (chartView.screenToPosition (cursorPoint))) ;
		}
	}

	/**
	 * Draws a square of twice cursorRadius (18 dp) centred on the cursor; a waypoint cursor is
	 * reprojected on each frame.
	 */
	private void drawCursor (Canvas canvas) {
		if (cursorDrawable != null) {
			if (cursorPoint != null) {
				cursorDrawable.setBounds ((int) (cursorPoint.x - cursorRadius), 
						(int) (cursorPoint.y - cursorRadius), 
						(int) (cursorPoint.x + cursorRadius), 
						(int) (cursorPoint.y + cursorRadius)) ;
				cursorDrawable.draw (canvas) ;
			} else if (cursorWaypoint != null) {
				PixelPoint p = chartView.positionToScreen (chartView.getChart ().geoToPixel (cursorWaypoint)) ;
				cursorDrawable.setBounds ((int) (p.x - cursorRadius), 
						(int) (p.y - cursorRadius), 
						(int) (p.x + cursorRadius), 
						(int) (p.y + cursorRadius)) ;
				cursorDrawable.draw (canvas) ;
			}
		}
	}
}
