/*
 * Builds the chart map for one chart set on a worker thread and hands it to MarineNavigator on the
 * UI thread. doInBackground fills the charts map. onProgressUpdate installs the map when -1
 * arrives and forwards every value to the listener, and onPostExecute reports the end. The
 * listener starts as the MarineNavigator given to the constructor; attach replaces it and detach
 * clears it. Installing the map does not depend on the listener.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads every .mnx chart of the current chart set (pref ChartSetName) from all storage folders
 * into a new chart map, keyed by file name and keeping "world.kap". Charts of the chart cache
 * (charts/cash, written by ChartWriter) whose file is unchanged are taken over first; the map is
 * then installed and progress -1 ends that step. The other charts are read from their files with
 * progress 0..100.
 */
public class ChartLoadTask extends AsyncTask<Void, Float, Void> {
	private static final String TAG = ChartLoadTask.class.getName();

	public interface TaskProgressListener {
		void onTaskFinished();

		void onTaskProgress(float progress);
	}

	private final Context context;
	private TaskProgressListener listener;
	/**
	 * A ConcurrentHashMap, since the worker keeps putting charts into it after onProgressUpdate
	 * has handed it to setChartsByName on the UI thread.
	 */
	private final ConcurrentHashMap<String, Chart> charts = new ConcurrentHashMap<String, Chart>();

	public ChartLoadTask(MarineNavigator activity) {
		context = activity.getApplicationContext();
		listener = activity;
	}

	public void attach(TaskProgressListener listener) {
		this.listener = listener;
	}

	public void detach() {
		listener = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		publishProgress(0f);
		Chart world = MarineNavigator.getChartsByName().get("world.kap");
		// The world chart is taken from the current map when present, else loaded by name, so
		// every new map holds it.
		charts.put("world.kap", world != null ? world : Chart.loadFromName("world.kap"));
		Map<String, Chart> cache = readCache();
		String chartSet = PreferenceManager.getDefaultSharedPreferences(context).getString("ChartSetName", "Default");
		List<File> files = new ArrayList<File>();
		for (File dir : AppUtils.getStorageDirs(context)) {
			// A null storage folder or a missing chart set folder gives no files and is skipped.
			File[] mnxFiles = dir == null ? null
					: new File(dir, "charts" + File.separator + chartSet).listFiles(new AppUtils.ExtensionFilter("MNX"));
			if (mnxFiles == null)
				continue;
			for (File file : mnxFiles) {
				Chart chart = cache.get(file.getName());
				// A cached chart is used only when its path, size and modification date all match
				// the file. Any change sends the file to be read again.
				if (chart != null && file.equals(chart.mnxFile) && file.length() == chart.fileSize
						&& new Date(file.lastModified()).equals(chart.lastModified))
					charts.put(file.getName(), chart);
				else
					files.add(file);
			}
		}
		publishProgress(-1f);
		for (int i = 0; i < files.size() && !isCancelled(); i++) {
			Chart chart = Chart.loadFromFile(files.get(i));
			if (chart != null)
				charts.put(files.get(i).getName(), chart);
			// Example: with 4 files the steps are 25, 50, 75 and 100. A cancel stops the loop
			// after the file being read.
			publishProgress(100f * (i + 1) / files.size());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Chart> readCache() {
		File file = new File(context.getExternalFilesDir(null), "charts" + File.separator + "cash");
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				return (Map<String, Chart>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing cache, an unreadable stream and a stored class that no longer fits all end
			// here, so every chart is then read from its file.
			Log.i(TAG, "No chart cache read: " + e);
			return new HashMap<String, Chart>();
		}
	}

	@Override
	protected void onProgressUpdate(Float... progress) {
		if (progress[0] == -1)
			MarineNavigator.setChartsByName(charts);
		if (listener != null)
			listener.onTaskProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (listener != null)
			listener.onTaskFinished();
	}
}
