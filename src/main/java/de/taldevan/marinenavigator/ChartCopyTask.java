package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

/**
 * Copies (copy = true) or moves the .MNX charts of the first folder, each with its tile folder,
 * into the second folder (execute(source, destination)). The charts taken over are registered
 * by file name. A non-cancelable progress dialog counts the charts.
 */
public class ChartCopyTask extends AsyncTask<File, Integer, Integer> implements ActivityUtil.ProgressListener {

	private int progress = 0;
	/** charts handled so far, counted on the worker thread */
	private volatile int handled = 0;

	private boolean copy;
	private int maxProgress;
	private Activity activity;
	private ProgressDialog progressDialog;

	public ChartCopyTask(Activity activity, boolean copy, File sourceDir) {
		this.copy = copy;
		File[] mnxFiles = sourceDir.listFiles(new AppUtils.ExtensionFilter("MNX"));
		maxProgress = (mnxFiles == null) ? 0 : mnxFiles.length;
		attach(activity);
	}

	/** Called after the activity is recreated; the dialog is rebuilt with the last progress. */
	public void attach(Activity activity) {
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(copy ? "Copying charts. Please wait..." : "Moving charts. Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxProgress);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}

	public void detach() {
		progressDialog.dismiss();
		activity = null;
	}

	@Override
	protected Integer doInBackground(File... dirs) {
		File destDir = dirs[1];
		destDir.mkdirs();
		int count = copy ? ActivityUtil.copyFiles(dirs[0], destDir, this) : ActivityUtil.moveFiles(dirs[0], destDir, this);
		File[] mnxFiles = destDir.listFiles(new AppUtils.ExtensionFilter("MNX"));
		if (mnxFiles != null) {
			for (File mnxFile : mnxFiles) {
				Chart chart = Chart.loadFromFile(mnxFile);
				if (chart != null)
					MarineNavigator.getChartsByName().put(mnxFile.getName(), chart);
			}
		}
		return count;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		this.progress = progress[0];
		if (progressDialog != null)
			progressDialog.setProgress(this.progress);
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (activity != null) {
			Toast.makeText(activity, count + (copy ? " charts copied" : " charts moved"), Toast.LENGTH_LONG).show();
			detach();
		}
	}

	@Override
	public void onProgress(Integer progress) {
		handled = progress;
		publishProgress(progress);
	}

	@Override
	public Integer getProgress() {
		return handled;
	}
}
