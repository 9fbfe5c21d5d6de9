package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Draws the waypoints over the chart, each with its symbol and label (or name), unless its symbol
 * is switched off. The waypoints are kept in the working copy "~waypoints" in the app's files and
 * saved as GPX files in bsb_root/waypoints. The view is hidden while there are no waypoints.
 */
public class WayPointsView extends View {
	private static final String logTag = WayPointsView.class.getName();

	private ChartView chartView;
	private final ArrayList<GpsLocation> wayPoints = new ArrayList<GpsLocation>();
	/**
	 * Its name is the file name (without ".gpx") the waypoints were opened from or saved as.
	 */
	private Track header = null;
	private File workFile;

	private final DisplayMetrics metrics = getResources().getDisplayMetrics();
	/**
	 * 30 dp touch tolerance in pixels.
	 */
	private final float hitRadius = metrics.density * 30f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WayPointsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(14f * metrics.density);
		File dir = new File(context.getExternalFilesDir(null), "waypoints");
		if (!dir.exists() && !dir.mkdirs())
			Log.w(logTag, "Cannot create waypoints tmp directory.");
		workFile = new File(dir, "~waypoints");
		if (workFile.exists())
			header = read(workFile);
		updateVisibility();
	}

	public void setChartView(ChartView chartView) {
		this.chartView = chartView;
	}

	public ArrayList<GpsLocation> getWayPoints() {
		return wayPoints;
	}

	public void addWayPoint(GpsLocation wayPoint) {
		wayPoints.add(wayPoint);
		onWayPointChanged();
	}

	/**
	 * Called after a waypoint of the list was changed in place.
	 */
	public void onWayPointChanged() {
		saveWorkingCopy();
		updateVisibility();
		invalidate();
	}

	/**
	 * Adds a man-overboard waypoint at the fix, timed when MOB was pressed, millis before it.
	 */
	public void addManOverboard(GpsLocation fix, long millis) {
		GpsLocation mob = new GpsLocation(fix.getLongitude(), fix.getLatitude());
		mob.setTime(fix.getTime() - millis);
		Bundle extras = new Bundle();
		extras.putString("Name", "MOB");
		extras.putString("Symbol", SymbolFactory.MAN_OVERBOARD);
		mob.setExtras(extras);
		addWayPoint(mob);
	}

	/**
	 * Empties the list and forgets the file name; saved files stay.
	 */
	public void deleteAll() {
		wayPoints.clear();
		header = null;
		onWayPointChanged();
	}

	/**
	 * Replaces the waypoints with those of the GPX file; its name, up to the last dot, becomes the
	 * file name. An empty path is ignored.
	 */
	public void loadFile(String path) {
		if (!path.equals("")) {
			File file = new File(path);
			wayPoints.clear();
			header = read(file);
			header.name = file.getName().substring(0, file.getName().lastIndexOf("."));
			onWayPointChanged();
		}
	}

	/**
	 * Writes bsb_root/waypoints/<file name>.gpx on external storage; without a file name nothing
	 * is written.
	 */
	public void save() {
		if (canSave() && AppUtils.isExternalStorageWritable()) {
			File dataDir = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "waypoints");
			if (!dataDir.exists() && !dataDir.mkdirs())
				Toast.makeText(getContext(), "Cannot create waypoints data directory on external storage. Check permissions.", Toast.LENGTH_LONG).show();
			write(new File(dataDir, header.name + ".gpx"));
		}
	}

	public void saveAs(String name) {
		header = new Track();
		header.name = name;
		saveWorkingCopy();
		save();
	}

	public String getFileName() {
		return header != null ? header.name : null;
	}

	public boolean canSave() {
		return header != null && header.name != null;
	}

	/**
	 * Opens EditWayPoint (request 4) for the shown waypoint nearest to the screen point, within the
	 * touch radius, and marks it as the one MarineNavigator changes in place. False when none is
	 * near.
	 */
	public boolean editWayPointAt(ScreenPoint p) {
		GpsLocation nearest = null;
		float nearestDist = hitRadius * hitRadius;
		for (GpsLocation wp : wayPoints) {
			if (!symbolOf(wp).isVisible())
				continue;
			ScreenPoint s = chartView.positionToScreen(chartView.getChart().geoToPixel(wp));
			float d = (p.x - s.x) * (p.x - s.x) + (p.y - s.y) * (p.y - s.y);
			if (d < nearestDist) {
				nearestDist = d;
				nearest = wp;
			}
		}
		if (nearest == null)
			return false;
		MarineNavigator navigator = (MarineNavigator) getContext();
		Intent intent = new Intent(navigator, EditWayPoint.class);
		if (nearest.getExtras() != null)
			intent.putExtras(nearest.getExtras());
		intent.putExtra("Longitude", nearest.getLongitude());
		intent.putExtra("Latitude", nearest.getLatitude());
		navigator.editedWayPoint = nearest;
		navigator.startActivityForResult(intent, 4);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (chartView == null)
			return;
		for (GpsLocation wp : wayPoints) {
			Symbol symbol = symbolOf(wp);
			if (!symbol.isVisible())
				continue;
			ScreenPoint p = chartView.positionToScreen(chartView.getChart().geoToPixel(wp));
			Bitmap bitmap = symbol.getBitmap();
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight() / 2f, null);
			String label = labelOf(wp);
			if (label != null)
				canvas.drawText(label, p.x + bitmap.getWidth() / 2f + 2 * metrics.density, p.y + paint.getTextSize() / 3f, paint);
		}
	}

	/**
	 * The label, or the name when the label is empty.
	 */
	static String labelOf(GpsLocation wp) {
		Bundle extras = wp.getExtras();
		if (extras == null)
			return null;
		String label = extras.getString("Label");
		return label == null || label.length() == 0 ? extras.getString("Name") : label;
	}

	/**
	 * A missing or unknown symbol is shown as "Cross Hairs", as EditWayPoint offers it.
	 */
	static Symbol symbolOf(GpsLocation wp) {
		SymbolFactory symbols = SymbolFactory.getInstance();
		String name = wp.getExtras() != null ? wp.getExtras().getString("Symbol") : null;
		return symbols.getSymbol(name != null && symbols.hasSymbol(name) ? name : "Cross Hairs");
	}

	private void updateVisibility() {
		setVisibility(wayPoints.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private Track read(File file) {
		GpxReader reader = new GpxReader(file);
		Track track = reader.read(wayPoints, null, null);
		reader.close();
		return track;
	}

	private void write(File file) {
		GpxWriter writer = new GpxWriter(file);
		writer.write(header, wayPoints, null, null);
		writer.close();
	}

	private void saveWorkingCopy() {
		write(workFile);
	}
}
