/*
 * Moves or copies chart folders from an older source directory into the app's chart storage on a
 * background thread, while a horizontal progress dialog shows how far the copy helpers have got.
 * The helpers report counts through onProgress, which publishes them to the UI thread. attach and
 * detach swap the dialog and chart view when the activity is rebuilt, and the saved progress lets
 * a new dialog resume at the last value. When the work ends, the chart view redraws its current
 * chart.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.io.IOException;

public class ChartMigrationTask extends AsyncTask<Void, Integer, Boolean> implements ActivityUtil.ProgressListener {

	private static final String TAG = ChartMigrationTask.class.getName(); 

	/**
	 * Last value shown in the dialog, kept so attach can restore it on a new dialog.
	 */
	private int progress = 0;
	/** charts handled so far, counted on the worker thread */
	private volatile int handled = 0;
	
	/**
	 * Storage roots; the first one is the target for moved charts and for every header file.
	 */
	private File[] chartDirs;
	private File sourceDir;
	private ChartView chartView;
	private String message;
	/**
	 * Dialog maximum, the size passed by the caller; progress values from the copy helpers are
	 * measured against it.
	 */
	private int maxProgress;
	private ProgressDialog progressDialog;

	public ChartMigrationTask(Activity activity, File dir, int size) {
		chartDirs = AppUtils.getStorageDirs(activity);		
		sourceDir = dir;
		maxProgress =size;
		chartView = (ChartView) activity.findViewById(R.id.chart_view);
		message = "Migrating charts. Please wait...";
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxProgress);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}
	
	/**
	 * Rebinds the task to a recreated activity: looks up its chart view again and shows a fresh
	 * non-cancelable dialog that starts at the last published progress.
	 */
	public void attach(Activity activity) {
		chartView = (ChartView) activity.findViewById(R.id.chart_view);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxProgress);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}

	/**
	 * Dismisses the old activity's dialog and drops its chart view; with no view, onPostExecute
	 * skips the chart refresh.
	 */
	public void detach() {
		progressDialog.dismiss();
		chartView = null;
	}

	@Override
	protected void onPreExecute() {		
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
	protected Boolean doInBackground(Void... params) {
		// Each child of the source directory is one chart folder; a folder is skipped when any
		// storage root already has charts/<same name>, so a second run does not migrate it again.
		// The result is always true.
		if (sourceDir.isDirectory()) {
			File[] files = sourceDir.listFiles();
			if (files != null) {
				for (File mnxDir : files) {
					boolean exists = false;
					for (File chartDir : chartDirs) {
						if (new File(chartDir, "charts" + File.separator + mnxDir.getName()).exists()) {
							exists = true;
							break;
						}
					}
					if (!exists && mnxDir.isDirectory()) {
						File destDir = new File(chartDirs[0], "charts"+File.separator+mnxDir.getName());
						// charts on the same storage volume can be moved instead of copied
						boolean moved = false;
						try {
							// Moving is chosen only when the source is writable and its canonical
							// path starts with the destination's path up to the "Android" segment,
							// so both sit under the same volume root. If the destination path has
							// no such segment, indexOf gives -1, substring throws and the catch
							// leaves moved false, so the folder is copied instead.
							if (mnxDir.canWrite() && mnxDir.getCanonicalPath().startsWith(destDir.getCanonicalPath().substring(0, destDir.getCanonicalPath().indexOf("Android")))) {
								moved = true;
							}
						} catch(Exception e) {} // ignore
						if (moved) {
							if (!destDir.exists()) destDir.mkdirs();
							// A result of 0 from moveFiles removes the new empty destination
							// folder; otherwise the headers are moved and the source folder
							// removed, which File.delete does only once it is empty.
							if (ActivityUtil.moveFiles(mnxDir, destDir, this) == 0)
								destDir.delete();
							else {
								File[] hdxfiles = mnxDir.listFiles(new AppUtils.ExtensionFilter("HDX"));
								if (hdxfiles != null) {
									for (File x : hdxfiles) {
										// Headers go to headers/ under the first storage root and
										// are registered under their name without extension, e.g.
										// ABC.HDX under key ABC.
										File y = new File(chartDirs[0], "headers" + File.separator + x.getName());
										boolean failed = !x.renameTo(y);
										if (failed) Log.e(TAG, "Cannot move "+x.getName());
										else {
											HeaderReader reader = new HeaderReader(y);
											ActivationResponse response = reader.read();
											reader.close();
											if (response != null)
												MarineNavigator.getHeadersByName().put(y.getName().substring(0, y.getName().lastIndexOf('.')), response);
										}
									}
								}
								mnxDir.delete();
							}
						} else {
							// Size estimate: each .MNX file plus files named 1, 2, 4 and 8 in the
							// folder named like the chart without extension; File.length gives 0
							// for any that do not exist.
							File[] mnxFiles = mnxDir.listFiles(new AppUtils.ExtensionFilter("MNX"));
							long totalSize = 0;
							if (mnxFiles != null) {
								for (File file : mnxFiles) {
									totalSize += file.length();
									String chartName = file.getPath().substring(0, file.getPath().lastIndexOf('.'));
									totalSize += new File(chartName+ File.separator+"1").length();
									totalSize += new File(chartName+ File.separator+"2").length();
									totalSize += new File(chartName+ File.separator+"4").length();
									totalSize += new File(chartName+ File.separator+"8").length();
								}
							}
							// pick the storage with the most free space
							File record = null;
							long available = 0;
							// Free space is blocks times block size, widened to long before
							// multiplying so large volumes do not overflow int.
							for (File chartDir : chartDirs) {
								StatFs fs = new StatFs(chartDir.getPath());
								@SuppressWarnings("deprecation") long avail = (long)fs.getAvailableBlocks()*fs.getBlockSize();
								if (available < avail) {
									available = avail;
									record = chartDir;
								}
							}
							// If every volume reports no free space, available stays 0 and this
							// test fails, so a null record is never used.
							if (totalSize < available) {
								destDir = new File(record, "charts" + File.separator + mnxDir.getName());
								if (!destDir.exists()) destDir.mkdirs();
								if (ActivityUtil.copyFiles(mnxDir, destDir, this) == 0)
									destDir.delete();
								// Headers are copied to the first storage root even when the
								// charts went to another volume; the source folder stays in place
								// after copying.
								File[] hdxfiles = mnxDir.listFiles(new AppUtils.ExtensionFilter("HDX"));
								if (hdxfiles != null) {
									for (File x : hdxfiles) {
										try {
											File y = new File(chartDirs[0], "headers" + File.separator + x.getName());
											ActivityUtil.copyFile(x, y);
											HeaderReader reader = new HeaderReader(y);
											ActivationResponse response = reader.read();
											reader.close();
											if (response != null)
												MarineNavigator.getHeadersByName().put(y.getName().substring(0, y.getName().lastIndexOf('.')), response);
										} catch(IOException e) {
											Log.e(TAG, "Cannot copy "+x.getName());
										}
									}
								}
							} else {
								Log.e(TAG, "Not enough space available: "+totalSize);
							}
						}
					}					
				}
			}
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread; attach may have replaced the dialog, so the value goes to
		// whichever dialog is current.
		this.progress = progress[0];
		if (progressDialog != null)
			progressDialog.setProgress(this.progress);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Redraws the current chart at the same centre and zoom so migrated charts are picked up,
		// then detach releases the view.
		progressDialog.dismiss();
		if (chartView != null)
			chartView.setChartAt(chartView.getChart(), chartView.getMidScreenPosition(), chartView.getZoom());
		detach();
	}

	@Override
	public void onProgress(Integer progress) {
		// Called from the copy helpers on the worker thread; the volatile field keeps the count
		// readable through getProgress, and publishProgress hands it to onProgressUpdate.
		handled = progress;
		publishProgress(progress);						    	
	}

	@Override
	public Integer getProgress() {
		return handled;
	}

}
