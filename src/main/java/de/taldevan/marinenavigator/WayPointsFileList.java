/*
 * Lists the GPX files in the bsb_root/waypoints folder of external storage and returns the chosen
 * one to the caller. onCreate collects and sorts the files and shows them through
 * WayPointsFileAdapter. A tap finishes with RESULT_OK and the file's absolute path under
 * "waypoints_path", and the context menu deletes a file from disk and from the list. If storage is
 * not mounted or the folder is missing, a toast is shown and the activity finishes with
 * RESULT_CANCELED.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class WayPointsFileList extends ListActivity {

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		WayPointsFileAdapter adapter = (WayPointsFileAdapter) getListAdapter();

		switch (item.getItemId()) {
		case R.id.delete_way_points_file:
			// The menu position indexes the entries shown, which a typed filter narrows.
			File file = adapter.getItem(info.position);
			boolean res = file.delete();
			// The entry leaves the list only when the file was actually deleted; otherwise a toast
			// reports the failure.
			if (res) {
				adapter.remove(file);
				adapter.notifyDataSetChanged();
			} else
				Toast.makeText(WayPointsFileList.this,
						"Cannot delete waypoints file", Toast.LENGTH_LONG)
						.show();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Without mounted external storage the folder cannot be listed, so the activity ends at
		// once.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File path = new File(Environment.getExternalStorageDirectory(),
					"bsb_root" + File.separator + "waypoints");
			if (path.isDirectory()) {
				ListView lv = getListView();
				lv.setTextFilterEnabled(true);
				registerForContextMenu(lv);

				lv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						Bundle bundle = new Bundle();

						File file = (File) parent.getItemAtPosition(position);
						// A null item still finishes with RESULT_OK, carrying an empty path.
						if (file != null)
							bundle.putString("waypoints_path",
									file.getAbsolutePath());
						else
							bundle.putString("waypoints_path", "");

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();
					}
				});

				ArrayList<File> files = new ArrayList<File>();

				setTitle("Waypoints: bsb_root" + File.separator + "waypoints");

				collectFiles(path, files);
				
				Collections.sort(files, new FileNameComparator());

				// An empty folder keeps the activity open with an empty list, unlike a missing
				// folder, which closes it.
				if (files.isEmpty())
					Toast.makeText(this, "No waypoints found.",
							Toast.LENGTH_LONG).show();

				ListAdapter adapter = new WayPointsFileAdapter(this,
						R.layout.list_way_points_file, files);
				setListAdapter(adapter);
			} else {
				Toast.makeText(this, "No waypoints found", Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_list_way_points_file, menu);
	}

	/**
	 * Adds only the direct children that pass the GPX extension filter, without descending into
	 * subfolders. An unreadable folder, a null list or a failed listing adds nothing.
	 */
	private void collectFiles(File path, ArrayList<File> files) {
		
		if (!path.canRead() || files == null)
			return;

		final File[] flist = path.listFiles(new AppUtils.ExtensionFilter("GPX"));
		
		if (flist != null)
			for (File f : flist) {
				files.add(f);
			}
	}

	private class WayPointsFileAdapter extends ArrayAdapter<File> {

		public WayPointsFileAdapter(Context context, int textViewResourceId,
				ArrayList<File> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView and inflated only when none is given.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_way_points_file, null);
			}
			File file = getItem(position);
			if (file != null) {
				TextView name = (TextView) v
						.findViewById(R.id.way_points_filename);
				TextView data = (TextView) v.findViewById(R.id.way_points_data);
				if (name != null) {
					name.setText(file.getName());
				}
				if (data != null) {
					// The size is shown in whole kilobytes, truncated, so a 3000-byte file shows
					// as 2kB, followed by its folder.
					data.setText(file.length()/1024 + "kB - " + file.getParent());
				}
			}
			return v;
		}
	}

}
