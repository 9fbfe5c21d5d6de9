/*
 * Copies the waypoints held by MarineNavigator's WayPointsView and sorts them with a
 * DistanceComparator. The comparator's origin also gives the distance shown in each row. A click
 * or "Select" ends with RESULT_OK and "Set marker" ends with result code 1. In every case
 * finishWith puts the waypoint's extras and position into the result. Rows are built in code, with
 * the symbol bitmap and a text of label, position and distance.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the waypoints, nearest to the chart centre first. A click returns the waypoint with
 * RESULT_OK (go there, or add it to the route); the long-press menu can also return it with
 * result code 1 (set the marker on it). The result holds its position as "Longitude" and
 * "Latitude" besides its other extras.
 */
public class WayPointsList extends ListActivity {
	/**
	 * The IDs start at Menu.FIRST and are only compared with the items added in
	 * onCreateContextMenu.
	 */
	private static final int SELECT = Menu.FIRST;
	private static final int SET_MARKER = Menu.FIRST + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("Way Points");

		// The copy is sorted, so the view's own list keeps its order.
		ArrayList<GpsLocation> wayPoints = new ArrayList<GpsLocation>(MarineNavigator.getWayPointsView().getWayPoints());
		DistanceComparator comparator = new DistanceComparator();
		Collections.sort(wayPoints, comparator);
		if (wayPoints.isEmpty())
			Toast.makeText(this, "No waypoints found.", Toast.LENGTH_LONG).show();
		// The same origin the list was sorted by is passed on, so the distances shown rise down
		// the list.
		setListAdapter(new WayPointAdapter(wayPoints, comparator.origin));
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		finishWith(RESULT_OK, position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, SELECT, 0, "Select");
		menu.add(0, SET_MARKER, 0, "Set marker");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
		case SELECT:
			finishWith(RESULT_OK, position);
			return true;
		case SET_MARKER:
			finishWith(1, position);
			return true;
		}
		// Any other menu item goes to the default handling.
		return super.onContextItemSelected(item);
	}

	private void finishWith(int resultCode, int position) {
		// The position refers to the sorted copy, which is the list the adapter shows.
		GpsLocation wayPoint = (GpsLocation) getListAdapter().getItem(position);
		Intent intent = new Intent();
		if (wayPoint.getExtras() != null)
			intent.putExtras(wayPoint.getExtras());
		// Longitude and Latitude are put after the extras, so they replace any extras of the same
		// name.
		intent.putExtra("Longitude", wayPoint.getLongitude());
		intent.putExtra("Latitude", wayPoint.getLatitude());
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * Row: symbol, label or name, position and distance from the chart centre in nautical miles.
	 */
	private class WayPointAdapter extends ArrayAdapter<GpsLocation> {
		private final GpsLocation origin;

		WayPointAdapter(ArrayList<GpsLocation> items, GpsLocation origin) {
			// Layout 0 is never inflated, because getView builds every row itself.
			super(WayPointsList.this, 0, items);
			this.origin = origin;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GpsLocation wp = getItem(position);
			// A new row is built on every call and convertView is not used.
			LinearLayout row = new LinearLayout(WayPointsList.this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 10, 10, 10);
			ImageView icon = new ImageView(WayPointsList.this);
			// symbolOf falls back to "Cross Hairs" for a missing or unknown symbol name.
			icon.setImageBitmap(WayPointsView.symbolOf(wp).getBitmap());
			icon.setPadding(0, 0, 10, 0);
			TextView text = new TextView(WayPointsList.this);
			String label = WayPointsView.labelOf(wp);
			// distanceTo gives metres and 1852 m make one nautical mile, so 3704 m shows as "2.00
			// nm". Locale.US keeps the decimal point a dot.
			text.setText((label != null ? label : "") + "\n" + wp.formatLatitude(Location.FORMAT_MINUTES) + " "
					+ wp.formatLongitude(Location.FORMAT_MINUTES)
					+ String.format(Locale.US, ", %.2f nm", origin.distanceTo(wp) / 1852f));
			row.addView(icon);
			row.addView(text);
			return row;
		}
	}
}
