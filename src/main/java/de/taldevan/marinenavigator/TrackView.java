/*
 * Draws a window of the logged GPS track over the chart and passes track commands to a bound
 * GpsLogger service. resume() binds the service and pause() unbinds it. Once connected, the
 * service is kept in gpsLogger, and the sibling chart, navigation and track-control views are
 * looked up from the hosting Activity. While gpsLogger is null, drawing is skipped and the public
 * methods do nothing or return a default. onDraw reads the offset and length chosen on the
 * TrackViewControl and walks the logger's ring buffer of points backwards from the newest one. It
 * projects each point through the ChartView, draws the result as outlined line pairs, and adds
 * time labels while the control is being dragged. While the track is still loading, it shows a
 * notice and redraws itself once a second.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.taldevan.marinenavigator2oem.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackView extends View {
    private static final String logTag = TrackView.class.getName();
    private ChartView chartView;
    private NavigationView navigationView;
    private TrackViewControl control;

    /**
     * Static, so every TrackView shares one Paint; onDraw sets style, colour, width and text size
     * on each pass before drawing with it.
     */
    private static final Paint paint = new Paint();

    /**
     * Reused by onDraw to format the times of the oldest and newest drawn points without
     * allocating a Date on every frame.
     */
    private Date firstTime = new Date();
    private Date lastTime = new Date();


	private final DisplayMetrics metrics = getResources()
			.getDisplayMetrics();
    /**
     * 18 density-independent pixels, for example 27 px at density 1.5. It is also the gap that
     * decides whether the two time labels would overlap.
     */
    private final float textSize = 18.0f * metrics.density;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm",
			Locale.US);
	private ArrayList<ScreenPoint> points = new ArrayList<ScreenPoint>();
	/**
	 * Set only while the service connection is live.
	 */
	private GpsLogger gpsLogger = null;
	/**
	 * True from an accepted bindService in resume() until pause() unbinds; onServiceDisconnected
	 * also clears it.
	 */
	private boolean bound = false;
	private SharedPreferences prefs;

    private void initPrefs() {
    	prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public TrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPrefs();
    }

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPrefs();
    }

    public TrackView(Context context) {
        super(context);
        initPrefs();
    }

    /**
     * With a bound logger the track is cleared through the service and redrawn; without one the
     * stored track files are deleted directly.
     */
    public void clear() {
    	if( gpsLogger != null ) {
	    	gpsLogger.clearTrack();
	    	invalidate();
    	} else {
    		GpsLogger.deleteTrackFiles( getContext() );
    	}
    }

    /**
     * True only when a track exists and already carries a file name.
     */
    public boolean canSave() {
    	if( gpsLogger != null && gpsLogger.track != null 
    		&& gpsLogger.track.fileName != null ) {
    		return true;
    	}
    	return false;
    }

    public boolean isEmpty() {
    	return ( gpsLogger != null ) ?
    		gpsLogger.isTrackEmpty() : true;
    }

    public boolean isLogging() {
    	return ( gpsLogger != null ) ? 
    		gpsLogger.isLogging() : false;
    }

    public void save() {
    	if( gpsLogger != null ) {
    		gpsLogger.saveTrack();
    	}
    }

    public void startLogging() {
    	if( gpsLogger != null ) {
    		gpsLogger.enableLogging();
    	}
    }

    public String getFileName() {
    	if( gpsLogger != null && gpsLogger.track != null ) {
    		return gpsLogger.track.fileName;
    	}
    	return null;
    }

	public GpsLogger getGpsLogger() {
		return gpsLogger;
	}

    public void stopLogging() {
    	if( gpsLogger != null ) {
    		gpsLogger.disableLogging();
    	}
    }

	public void pause() {
		// Unbinding only when bound avoids releasing a connection that was never made or was
		// already released.
		if( bound == true ) {
			getContext().unbindService( connection );
			bound = false;
		}
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			GpsLogger.LocalBinder b = (GpsLogger.LocalBinder) binder;
			gpsLogger = b.getService();
			bound = true;
			
			// The sibling views are looked up only on the first connection. The casts need this
			// view to be hosted in an Activity whose layout holds these ids.
			if( chartView == null ) {
        		chartView = (ChartView)(( Activity )getContext()).findViewById(R.id.chart_view);
        		navigationView = (NavigationView)(( Activity )getContext()).findViewById(R.id.navigation_view);
				control = (TrackViewControl)(( Activity )getContext()).findViewById( R.id.track_control );
        	}

				// Redraw now that track data can be read through the service.
				invalidate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gpsLogger = null;
			bound = false;
		}

	};
	
	/**
	 * Posted by onDraw while the track is loading, so the view keeps polling until isTrackLoaded()
	 * turns true.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};
    static final Handler handler = new Handler() {
    };

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

		// Nothing is drawn before the service is bound. This check also guards control, chartView
		// and navigationView, which are set in the same callback.
		if (gpsLogger == null)
			return;

		// The line_thickness preference is stored as a string, with 120 as the unit width; for
		// example "180" scales both strokes by 1.5.
		float lineThicknessF = Float
				.parseFloat(prefs.getString("line_thickness", "120"));
		float lineThicknessMultiplier = lineThicknessF / 120;

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);

        if( gpsLogger.isTrackLoaded() ) {
    		// The control's length (1000 to 10000) becomes a stride of 1 to 10 stored points, so
    		// at most 1000 samples cover up to 10000 stored points.
    		int len = (int)(control.getLength()/1000);
    		int pointCount = 1000;
    		// When the buffer has not wrapped (last slot still empty) and fewer than len*1000
    		// points lie behind the offset, only the existing points are sampled. For example, 250
    		// points with offset 0 and len 3 give 249/3+1 = 84 samples.
    		if( gpsLogger.points[gpsLogger.points.length-1] == null &&
    			(gpsLogger.pointCount-(int)control.getOffset()) < len*1000 ) {
    			pointCount = ( gpsLogger.pointCount - 1 - (int)control.getOffset() ) / len + 1;
    		}
    		// A count below one means nothing lies behind the offset; for example, 10 points with
    		// offset 20 and len 1 give (9-20)/1+1 = -10.
    		if( pointCount < 1 ) return;
            GpsLocation firstPt;
            GpsLocation lastPt;

    		// A single sample still yields one line pair: from the live position to the newest
    		// point, or a zero-length pair that the round cap draws as a dot.
    		if( pointCount == 1) {
                points.clear();
                // A count of zero or less wraps to the last array slot. The offset counts back from
                // there, at most to the oldest point.
                lastPt = gpsLogger.points[Math.max(((gpsLogger.pointCount<=0)?gpsLogger.points.length:gpsLogger.pointCount) - 1 - (int)control.getOffset(), 0)];

                // The live position is joined only while logging with a valid fix and no offset,
                // and only if the newest point is less than 120 s (4 * 30 * 1000 ms) older than
                // the fix time.
                if(	gpsLogger.isLogging() && navigationView.gpsData.isValid() && control.getOffset() == 0 &&
                	lastPt.getTime() > navigationView.gpsData.getDate().getTime() - (4 * 30 * 1000) ) {
            		ScreenPoint last = chartView.autoSwitchChart( navigationView.gpsData.getPosition() );
            		points.add( last );

                    ScreenPoint scrPt3 = chartView.positionToScreen(
                    		chartView.getChart().geoToPixel(lastPt) );
                    points.add(scrPt3);

                } else {
                    ScreenPoint scrPt3 = chartView.positionToScreen(
                    		chartView.getChart().geoToPixel(lastPt) );
                    points.add(scrPt3);
                    points.add(scrPt3);
                }

                // firstPt ends at the oldest drawn point, which the first time label uses.
                firstPt = lastPt;
    		} else {
        		int start = 0;
    			points.clear();
    			// Index of the newest point behind the offset, wrapped into the ring buffer.
    			// Adding the array length before the modulo keeps a negative index in range; for
    			// example, -3 with 1000 slots becomes 997.
    			int pos = gpsLogger.pointCount-1-(int)control.getOffset();
    			pos = (pos + gpsLogger.points.length) % gpsLogger.points.length;
 		    	lastPt = gpsLogger.points[pos]; //last stored point in track
 		    	// Segment id of the current point; a change of id between neighbours marks a break
 		    	// in the track.
 		    	int sg = gpsLogger.pointSegments[pos];
                ScreenPoint scrPt0;
                ScreenPoint scrPt2;

                firstPt = lastPt;
                if(	gpsLogger.isLogging() && navigationView.gpsData.isValid() && control.getOffset() == 0 &&
                	lastPt.getTime() > navigationView.gpsData.getDate().getTime() - (4 * 30 * 1000) ) {
            		scrPt0 = chartView.autoSwitchChart( navigationView.gpsData.getPosition() );
        			// With start 0, the first loop pass builds the pair from the live position to
        			// the newest point.
        			start = 0;

                } else {
		            scrPt0 = chartView.positionToScreen(
		            		chartView.getChart().geoToPixel(firstPt) );
	                // Otherwise the newest point is already the first vertex, so the walk steps
	                // back one stride and builds one pair fewer.
	                pos -= len;
	    			pos = (pos + gpsLogger.points.length) % gpsLogger.points.length;
	    			start = 1;
                }

                // Each pass adds the previous vertex and, if the next point is in the same
                // segment, that point too, forming one pair for drawLines. Across a segment break
                // the unpaired vertex is removed again, so no line joins two segments, and the
                // walk continues in the new segment.
                for( int i=start; i<pointCount; i++ ) {
	                points.add(scrPt0);
	                if( pos < 0 ) Log.e(logTag, "out of bound");
	                firstPt = gpsLogger.points[pos];
	                scrPt2 = chartView.positionToScreen(
							chartView.getChart().geoToPixel(firstPt));
	            	if( sg == gpsLogger.pointSegments[pos] ) {
	                    points.add(scrPt2);
	            	} else {
	            		sg = gpsLogger.pointSegments[pos];
	            		points.remove( points.size()-1 );
	            	}
	                scrPt0 = scrPt2;
                    pos -= len;
	    			pos = (pos + gpsLogger.points.length) % gpsLogger.points.length;
 	    		}
    		}

            // points always holds whole pairs, so reading it backwards keeps each pair together
            // and only flips its direction; pts interleaves x and y as drawLines expects.
            int len2 = points.size() * 2;
            float[] pts = new float[len2];
            for (int i = 0; i < points.size(); i++) {
            	ScreenPoint scrPt = points.get( points.size() - i - 1 );
            	pts[i*2] = scrPt.x;
            	pts[i*2+1] = scrPt.y;
            }

            // The 5 dp black stroke under the 3 dp green one gives the track a dark outline.
            paint.setStrokeWidth(5.0f * metrics.density * lineThicknessMultiplier);
            paint.setColor(0xff000000);
            canvas.drawLines(pts, 0, len2, paint);
            paint.setStrokeWidth(3.0f * metrics.density * lineThicknessMultiplier);
			paint.setColor(0xff00ff00);
			canvas.drawLines(pts, 0, len2, paint);



            // Time labels appear only while the control is being dragged or pinched.
            if( control.getOpMode() != TrackViewControl.DragMode.IDLE ) {
                ScreenPoint scrPt1 = chartView
                		.positionToScreen( chartView.getChart().geoToPixel(firstPt) );
                firstTime.setTime( firstPt.getTime() );
	            ScreenPoint scrPt3 = chartView
	            		.positionToScreen( chartView.getChart().geoToPixel(lastPt) );
                lastTime.setTime( lastPt.getTime() );
				// Each label is drawn first as a black stroked outline and then filled in green on
				// top of it.
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(0xff000000);
				paint.setStrokeWidth(1.0f * metrics.density * lineThicknessMultiplier);
                canvas.drawText( dateFormat.format(firstTime), scrPt1.x, scrPt1.y, paint );
                // If the two labels are closer vertically than the text height plus 2 px, the
                // newest one is raised by that amount so they do not overlap.
                canvas.drawText( dateFormat.format(lastTime), scrPt3.x, 
                		Math.abs(scrPt1.y - scrPt3.y)+2<textSize?scrPt3.y - textSize - 2 : scrPt3.y , paint );
				paint.setColor(0xff00c000);
				paint.setStrokeWidth(0f);
				canvas.drawText(dateFormat.format(firstTime), scrPt1.x,
						scrPt1.y, paint);
				canvas.drawText(dateFormat.format(lastTime), scrPt3.x,
                		Math.abs(scrPt1.y - scrPt3.y)+2<textSize?scrPt3.y - textSize- 2 : scrPt3.y , paint);
			}
        	
        } else {

            // The notice is centred on the display, not on this view.
            final Display display = ((WindowManager) MarineNavigator.getAppContext()
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
        	
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setColor(0xff000000);
			paint.setStrokeWidth(1.0f * metrics.density);
			canvas.drawText("track data", display.getWidth()/2+20, display.getHeight()/2, paint);
			canvas.drawText("are loading", display.getWidth()/2+20, 2+display.getHeight()/2+textSize, paint);
			paint.setColor(0xffff0000);
			paint.setStrokeWidth(0f);
			canvas.drawText("track data", display.getWidth()/2+20, display.getHeight()/2, paint);
			canvas.drawText("are loading", display.getWidth()/2+20, 2+display.getHeight()/2+textSize, paint);

    		// Removing the pending task first keeps at most one refresh queued, however often
    		// onDraw runs.
    		handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 1000);
        }
    }
    
    
	public void setLoggingMode( String m ) {
		if( gpsLogger != null ) {
			gpsLogger.setLoggingMode( m );
		}
	}
    
	public void saveAs( String file ) {
		if( gpsLogger != null ) {
			gpsLogger.saveTrackAs( file );
		}
	}

    public void resume() {
    	// bound records whether the bind request was accepted; gpsLogger stays null until
    	// onServiceConnected runs.
    	bound = getContext().bindService( new Intent( getContext(), GpsLogger.class ), connection, Context.BIND_AUTO_CREATE );
    }



}
