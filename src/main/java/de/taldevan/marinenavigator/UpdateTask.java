/*
 * Compares the server's newest versionCode with the installed one and, if the server's is newer,
 * downloads the build into the cache dir with progress shown. The installer is then started
 * through a FileProvider URI. The progress field outlives the dialog, so detach and attach can
 * move the task to a recreated activity and rebuild the dialog in the same state. The dialog is
 * indeterminate until the first progress value, then shows percent. doInBackground returns null on
 * success, and onPostExecute either installs or shows the message as a toast.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server (beside the licence server) for the newest versionCode and, when it is
 * newer than the installed one, downloads that build under a progress dialog and hands it to the
 * package installer. The result is null on success and a message otherwise.
 */
public class UpdateTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = UpdateTask.class.getName();
	static final String UPDATE_URL = "http://licensing.example/update/";
	static final String APK_NAME = "MarineNavigator.apk";

	/**
	 * -1 means no download has started yet, and the dialog spins as "Looking for an update...".
	 * Any value of 0 or more is a percent.
	 */
	private int progress = -1;
	private int versionCode;
	private File apkFile;
	private Activity activity;
	private ProgressDialog progressDialog;

	public UpdateTask(Activity activity) {
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// With -1 any version the server gives, 0 included, counts as newer.
			versionCode = -1;
		}
		apkFile = updateFile();
		attach(activity);
	}

	private static File updateFile() {
		return new File(MarineNavigator.getAppContext().getCacheDir(), APK_NAME);
	}

	/** Removes a build downloaded by an earlier update. */
	public static void cleanUp() {
		File leftover = updateFile();
		// A missing file is not an error; only a failed delete is logged.
		if (leftover.exists() && !leftover.delete())
			Log.e(TAG, "cannot delete " + leftover);
	}

	/** Called after the activity is recreated; the dialog is rebuilt with the last progress. */
	public void attach(Activity activity) {
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Looking for an update...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		// Applying the stored progress before show lets a rebuilt dialog continue at, say, 40%
		// instead of starting over.
		showProgress();
		progressDialog.show();
	}

	public void detach() {
		progressDialog.dismiss();
		// With activity null, progress updates are only stored and onPostExecute does nothing
		// visible.
		activity = null;
	}

	private void showProgress() {
		progressDialog.setIndeterminate(progress < 0);
		if (progress >= 0) {
			progressDialog.setMessage("Downloading update...");
			progressDialog.setProgress(progress);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Each timeout is 5 s. A timeout throws an IOException and ends as "Update server not
		// reachable".
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = open(UPDATE_URL + "version");
			ByteArrayOutputStream version = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1)
					version.write(buffer, 0, read);
			}
			// The first connection is closed here because the variable is reused; finally closes
			// only the last one.
			connection.disconnect();
			// The body is trimmed before parsing, so "42\n" gives 42. Text that is not a number
			// goes to the NumberFormatException branch.
			int newest = Integer.parseInt(version.toString().trim());
			// An equal version also counts as not newer.
			if (newest <= versionCode)
				return "No newer version available";
			// Progress 0 switches the dialog to percent mode and to the "Downloading update..."
			// message.
			publishProgress(0);
			connection = open(UPDATE_URL + APK_NAME);
			// getContentLength is -1 when the server gives no length. Then the bar stays at 0
			// while the file downloads.
			long length = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					// Cancellation is checked once per buffer of up to 8 KB.
					if (isCancelled())
						return "Update cancelled";
					out.write(buffer, 0, read);
					done += read;
					// done*100 is computed in long. For 4,000,000 bytes, 1,000,000 done gives 25.
					if (length > 0)
						publishProgress((int) (done * 100 / length));
				}
			}
			return null;
		} catch (NumberFormatException e) {
			Log.e(TAG, "invalid version from update server", e);
			return "Invalid update server response";
		} catch (IOException e) {
			Log.e(TAG, "Update server not reachable", e);
			// A partly written file is deleted after an I/O failure.
			apkFile.delete();
			return "Update server not reachable";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The value is stored even while no activity is attached, so attach can show it later.
		this.progress = progress[0];
		if (activity != null)
			showProgress();
	}

	@Override
	protected void onPostExecute(String message) {
		if (activity != null) {
			if (message == null) {
				// The authority is the package name plus ".update". getUriForFile fails unless a
				// FileProvider with that authority is declared to cover the cache file.
				Uri apk = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update", apkFile);
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(apk, "application/vnd.android.package-archive");
				// The read grant lets the installer open the content URI. NEW_TASK starts it as
				// its own task.
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(install);
			} else {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
			// detach dismisses the dialog after either outcome.
			detach();
		}
	}
}
