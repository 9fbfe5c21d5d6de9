/*
 * Lists the GPX files found in bsb_root/routes on external storage, sorted with
 * FileNameComparator, and returns the one the user taps. A long press opens a menu that can delete
 * a file. The activity and its adapter share one ArrayList, so a row's position picks the same
 * File in the click handler, the context menu and getView. If storage is not mounted or the folder
 * is missing, the activity is cancelled before any list is built.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a route GPX file from bsb_root/routes on external storage, where RouteView
 * exports routes. Returns its absolute path as "route_path".
 */
public class RouteFileList extends ListActivity {

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.delete_route_file)
			return super.onContextItemSelected(item);
		RouteFileAdapter adapter = (RouteFileAdapter) getListAdapter();
		// The menu position indexes the adapter's list. ArrayAdapter keeps the list it was given,
		// so remove() below takes the file out of the same list that files points to, and later
		// positions stay in step.
		File file = adapter.files.get(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		// The row is removed only after the file is really gone; if delete fails, the list is left
		// as it was.
		if (file.delete()) {
			adapter.remove(file);
			adapter.notifyDataSetChanged();
		} else
			Toast.makeText(this, "Cannot delete route file", Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it affects the window that is created
		// there.
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		File path = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "routes");
		// Either failure ends with RESULT_CANCELED, so the caller gets no "route_path".
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !path.isDirectory()) {
			Toast.makeText(this, "No routes found", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			// Returning here skips the listener and the adapter, which would need the folder.
			return;
		}
		ListView lv = getListView();
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File file = (File) parent.getItemAtPosition(position);
				Intent result = new Intent();
				// A null item gives an empty path rather than no extra.
				result.putExtra("route_path", file != null ? file.getAbsolutePath() : "");
				setResult(RESULT_OK, result);
				finish();
			}
		});

		setTitle("Routes: bsb_root" + File.separator + "routes");
		ArrayList<File> files = new ArrayList<File>();
		// listFiles returns null when the folder cannot be read, so the null check leaves an empty
		// list.
		File[] list = path.listFiles(new AppUtils.ExtensionFilter("GPX"));
		if (list != null)
			Collections.addAll(files, list);
		Collections.sort(files, new FileNameComparator());
		// An empty list is still set, so the user sees an empty screen after the toast rather than
		// an immediate return.
		if (files.isEmpty())
			Toast.makeText(this, "No routes found.", Toast.LENGTH_LONG).show();
		setListAdapter(new RouteFileAdapter(this, files));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_list_route_file, menu);
	}

	private class RouteFileAdapter extends ArrayAdapter<File> {
		private ArrayList<File> files;

		RouteFileAdapter(Context context, ArrayList<File> items) {
			// The waypoint-file row layout is reused; its two text views hold the name and the
			// size line.
			super(context, R.layout.list_way_points_file, items);
			files = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused and only its texts are replaced.
			if (v == null)
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_way_points_file, null);
			File file = files.get(position);
			((TextView) v.findViewById(R.id.way_points_filename)).setText(file.getName());
			((TextView) v.findViewById(R.id.way_points_data)).setText(file.length() / 1024 + "kB - " + file.getParent());
			return v;
		}
	}
}
