/*
 * Draws a ship symbol on the chart at a GPS position, optionally with a course line along its
 * bearing and an ellipse marking a round distance around it. The position is held both as
 * geographic coordinates and as a chart pixel position. setLocation and refresh derive the pixel
 * from the geographic value, setTarget works the other way from a screen point, and refresh must
 * run after the chart changes. draw reads the size, thickness, course-line and unit preferences on
 * every call, so changes show on the next frame.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ShipOverlay {
	
	protected GpsLocation position;
	private Bitmap symbol;
	private ChartPosition chartPosition;
	private boolean visible = false;
	private SharedPreferences prefs;
	
	/**
	 * Shared by every instance; each constructor resets the same settings, and draw changes stroke
	 * width, cap, colour and dash on every call.
	 */
	private static final Paint strokePaint = new Paint();
	private static final Paint textPaint = new Paint();
	private DisplayMetrics displayMetrics;
	
	public ShipOverlay(int resource) {
		Activity activity = (Activity) MarineNavigator.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Options opts = new Options();
		// Decoding from density 120 to the symbol_size preference scales the bitmap by their
		// ratio, e.g. 180 gives 1.5 times; DENSITY_NONE then stops the canvas from scaling it
		// again.
		opts.inDensity = 120;
		opts.inTargetDensity = Integer.parseInt(prefs.getString("symbol_size", "120"));
		opts.inScaled = true;
		symbol = BitmapFactory.decodeResource(activity.getResources(), resource, opts);
		symbol.setDensity(Bitmap.DENSITY_NONE);
		displayMetrics = activity.getResources().getDisplayMetrics();
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		strokePaint.setStyle(Style.STROKE);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(15 * displayMetrics.density);
		textPaint.setAntiAlias(true);		
	}
	
	/**
	 * A null location is ignored and keeps the previous position and visibility.
	 */
	public void setLocation(GpsLocation location) {
		if (location != null) {
			position = location;
			visible = true;
			chartPosition = MarineNavigator.getChartView().getChart().geoToPixel(position);
		}
	}
	
	public GpsLocation getLocation() {
		return position;
	}

	protected void hide() {
		visible = false;		
	}

	protected boolean isVisible() {
		return visible;
	}

	protected void show() {
		// Stays hidden until a position has been set.
		if (position != null)
			visible = true;		
	}

	public void refresh() {
		if (position != null)
			chartPosition = MarineNavigator.getChartView().getChart().geoToPixel(position);
	}
	
	/**
	 * Places the overlay at a touched screen point and back-computes its geographic position from
	 * it.
	 */
	public void setTarget(ScreenPoint point) {
		if (point != null) {
			chartPosition = MarineNavigator.getChartView().screenToPosition(point);
			position = MarineNavigator.getChartView().getChart().pixelToGeo(chartPosition);
			visible = true;
		}
	}
	
	public ChartPosition getChartPosition() {
		return chartPosition;
	}

	public void draw(Canvas canvas) {
		if (visible && chartPosition != null) {
			// Line widths scale with the line_thickness preference relative to 120, e.g. 180 gives
			// 1.5.
			float lineScale = Float.parseFloat(prefs.getString("line_thickness", "120"))/120f;
			canvas.save();
			// The canvas is rotated about the ship's screen pixel so the symbol, and the course
			// line drawn straight up from it, point along the combined rotation.
			float rotation = chartPosition.rotation + MarineNavigator.getChartView().bearingTo(chartPosition);
			WindowManager wm = (WindowManager) MarineNavigator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			PixelPoint pixel = MarineNavigator.getChartView().positionToScreen(chartPosition);
			canvas.rotate(rotation, pixel.x, pixel.y);
			canvas.drawBitmap(symbol
					, pixel.x - symbol.getWidth()/2
					, pixel.y - symbol.getHeight()/2
					, strokePaint);
			if (this.position.hasBearing()) {
				int courseLineMinutes = Integer.parseInt(prefs.getString("nav_true_course_line_length", "0"));
				if (courseLineMinutes != 0) {
					float length;
					// A value of -1 asks for a line past any screen edge, since height plus width
					// is never shorter than the screen diagonal. Otherwise the line ends where the
					// ship would be after that many minutes at its current speed, measured in
					// screen pixels.
					if (courseLineMinutes == -1) {
						length = display.getHeight() + display.getWidth();
						strokePaint.setPathEffect(new DashPathEffect(new float[]{10*displayMetrics.density*lineScale, 5*displayMetrics.density*lineScale}, 0));
					} else {
						GpsLocation lineEnd = this.position.offsetLocation(this.position.getBearing(), this.position.getSpeed()*courseLineMinutes*60);
						ChartPosition lineEndPosition = MarineNavigator.getChartView().getChart().geoToPixel(lineEnd);
						PixelPoint lineEndPixel = MarineNavigator.getChartView().positionToScreen(lineEndPosition);
						length = (float)Math.sqrt((lineEndPixel.x - pixel.x)*(lineEndPixel.x - pixel.x)+(lineEndPixel.y - pixel.y)*(lineEndPixel.y - pixel.y));
						// Dash and gap of a sixth of the length give three dashes along the line.
						strokePaint.setPathEffect(new DashPathEffect(new float[]{length/6, length/6}, 0));
					}
					Path path = new Path();
					path.moveTo(pixel.x, pixel.y - length);
					path.lineTo(pixel.x, pixel.y);
					strokePaint.setStrokeCap(Cap.BUTT);
					strokePaint.setStrokeWidth((5*displayMetrics.density)*lineScale);
					// A wider black line and end dot are drawn first and narrower red ones on top,
					// giving the red course line a black outline.
					strokePaint.setColor(Color.BLACK);
					canvas.drawPath(path, strokePaint);
					strokePaint.setStrokeCap(Cap.ROUND);
					strokePaint.setStrokeWidth((9*displayMetrics.density)*lineScale);				
					canvas.drawPoint(pixel.x, pixel.y - length, strokePaint);
					strokePaint.setStrokeCap(Cap.BUTT);
					strokePaint.setStrokeWidth((3*displayMetrics.density)*lineScale);
					strokePaint.setColor(Color.RED);
					canvas.drawPath(path, strokePaint);
					strokePaint.setStrokeCap(Cap.ROUND);
					strokePaint.setStrokeWidth((7*displayMetrics.density)*lineScale);				
					canvas.drawPoint(pixel.x, pixel.y - length, strokePaint);
				}
			}
			canvas.restore();

			// The distance ellipse is skipped at latitudes of 85 degrees or more, north or south.
			if (prefs.getBoolean("nav_circles", false) && Math.abs(this.position.getLatitude()) < 85) {
				double scale = MarineNavigator.getChartView().getChart().scaleAt(this.position) * MarineNavigator.getChartView().getZoom();
				// dlat starts as the distance spanning a quarter of the screen width and is capped
				// by the distance to latitude 86, counted at 60 per degree.
				double dlat = display.getWidth()/4/scale;
				dlat = Math.min((86-Math.abs(this.position.getLatitude()))*60, dlat);
				// degrees of latitude per displayed distance unit
				double degreesPerUnit = 1.0/60.0;
				int units = Integer.parseInt(prefs.getString("unit_systems", "0"));
				String unit = "m";
				switch (units) {
				case 1: // SI
					dlat *= 1.8519999980926514;
					scale /= 1.8519999980926514;
					degreesPerUnit = 0.008999280066863624;
					if (dlat < 1) {
						dlat *= 1000;
						scale /= 1000;
						degreesPerUnit = 8.999280066863624e-06;
					} else
						unit = "km";
					break;
				case 2: // US customary
					dlat *= 1.1507794857025146;
					scale /= 1.1507794857025146;
					degreesPerUnit = 0.014482936890808573;
					if (dlat < 1) {
						dlat *= 1760;
						scale /= 1760;
						degreesPerUnit = 8.228941415232143e-06;
						unit = "yd";
					} else
						unit = "mi";
					break;
				default: // nautical
					// Below one main unit the smaller unit is used: e.g. dlat 0.3 becomes 555.6
					// and the label stays m. scale and degreesPerUnit shrink by the same factor,
					// so the pixel radii do not change.
					if (dlat < 1) {
						dlat *= 1852;
						scale /= 1852;
						degreesPerUnit = 8.999280057595392e-06;
					} else
						unit = "nm";
					break;
				}
				// Rounds down to one significant digit: 555.6 gives 100, then 100 * 5 = 500, so
				// the ellipse marks 500m.
				double length = Math.pow(10, Math.floor(Math.log10(dlat)));
				length = length*Math.floor(dlat/length);
				float r1, r2;
				// r1 and r2 are the screen distances to points length units north and south of the
				// ship, which can differ on a projected chart. They are taken along y divided by
				// the cosine of the chart's centre latitude, or along x when that cosine is 0.
				if ((float)Math.cos(MarineNavigator.getChartView().getChart().centerLatitude / 180.0 * Math.PI) != 0) {
					r1 = (chartPosition.y - MarineNavigator.getChartView().getChart().geoToPixel(new GpsLocation(this.position.getLongitude(), this.position.getLatitude() + length*degreesPerUnit)).y) *
							MarineNavigator.getChartView().getZoom() / (float)Math.cos(MarineNavigator.getChartView().getChart().centerLatitude / 180.0 * Math.PI);
					r2 = (MarineNavigator.getChartView().getChart().geoToPixel(new GpsLocation(this.position.getLongitude(), this.position.getLatitude() - length*degreesPerUnit)).y - chartPosition.y) *
							MarineNavigator.getChartView().getZoom() / (float)Math.cos(MarineNavigator.getChartView().getChart().centerLatitude / 180.0 * Math.PI);					
				} else {
					r1 = (chartPosition.x - MarineNavigator.getChartView().getChart().geoToPixel(new GpsLocation(this.position.getLongitude(), this.position.getLatitude() + length*degreesPerUnit)).x) *
							MarineNavigator.getChartView().getZoom();
					r2 = (MarineNavigator.getChartView().getChart().geoToPixel(new GpsLocation(this.position.getLongitude(), this.position.getLatitude() - length*degreesPerUnit)).x - chartPosition.x) *
							MarineNavigator.getChartView().getZoom();
				}
				// a is the mean of the two radii and c half their difference; the horizontal
				// radius rx is length converted with scale, stretched by a/b.
				float a = (r1+r2)/2;
				float c = (r1-r2)/2;
				float b = (float)Math.sqrt(a*a-c*c);
				float rx = (float)(length*scale)*a/b;

				canvas.save();
				// Only the view's bearing is applied here, leaving out the position's own rotation
				// used for the symbol.
				canvas.rotate(rotation - chartPosition.rotation, pixel.x, pixel.y);
				
				textPaint.setStyle(Style.STROKE);
				textPaint.setStrokeWidth(2 * displayMetrics.density);
				textPaint.setColor(0xFF00C000);
				canvas.drawOval(new RectF(pixel.x - rx, pixel.y - r1, pixel.x + rx, pixel.y + r2), textPaint);
				// Each label is drawn twice, black stroked then green filled, so it stays readable
				// on any chart background; one sits above the north edge and one below the south
				// edge.
				textPaint.setStyle(Style.FILL_AND_STROKE);
				textPaint.setStrokeWidth(1 * displayMetrics.density);
				textPaint.setColor(Color.BLACK);
				canvas.drawText(String.format("%.0f%s", length, unit), pixel.x, pixel.y - r1 - 5 * displayMetrics.density, textPaint);
				canvas.drawText(String.format("%.0f%s", length, unit), pixel.x, pixel.y + r2 + 18 * displayMetrics.density, textPaint);
				
				textPaint.setStyle(Style.FILL);				
				textPaint.setColor(Color.GREEN);
				canvas.drawText(String.format("%.0f%s", length, unit), pixel.x, pixel.y - r1 - 5 * displayMetrics.density, textPaint);
				canvas.drawText(String.format("%.0f%s", length, unit), pixel.x, pixel.y + r2 + 18 * displayMetrics.density, textPaint);
				canvas.restore();
			}
		}
	}
}
