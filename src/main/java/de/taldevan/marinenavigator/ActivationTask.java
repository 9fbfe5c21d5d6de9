/*
 * Runs chart-set activation off the UI thread. doInBackground posts this device's id, the chart
 * set name and the unlock code as a form to the given URL, buffers the whole reply in memory and
 * parses its header with HeaderReader. Only if the reply carries a token whose device id matches
 * this device does it write the reply over the chart set file. It returns null on success or an
 * error text, and onPostExecute turns that into a toast; on success it also reloads headers,
 * reopens ChartList and finishes the calling activity.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ActivationTask extends AsyncTask<ActivationTask.ActivationParams, Void, String> {
	
	private static final String TAG = ActivationTask.class.getName();

	public static class ActivationParams {
		public URL url;
		public File chartSetFile;
		public String unlockCode;
	}

	private Activity activity;
	
    public ActivationTask(Activity activity) {
    	this.activity = activity;
	}

	/**
	 * Only params[0] is read. A null url, file or unlock code ends the task with an error text
	 * rather than an exception.
	 */
	protected String doInBackground(ActivationParams... params) {
		if (params[0].url == null || params[0].chartSetFile == null || params[0].unlockCode == null) {
			Log.e(TAG, "wrong activation parameter");
			return "wrong activation parameter";
		}
		OutputStream postData;
		BufferedWriter postWriter = null;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection)params[0].url.openConnection();
			// Both timeouts are 5000 ms. A timeout arrives as an IOException and is reported by
			// the catch below as the server being not reachable.
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			urlConnection.setRequestProperty("Accept", "application/xml");
			postData = urlConnection.getOutputStream();
			if (postData == null) {
				String error = "activation server connection error";
				error += " ("+params[0].url.toString()+")";
				Log.e(TAG, error);
				return error;
			}
			try {
				postWriter = new BufferedWriter(new OutputStreamWriter(postData, "UTF-8"));
				// The body is three URL-encoded UTF-8 fields joined by '&': hw_id, chart_set_name
				// and unlock_code.
				postWriter.write("hw_id=" + URLEncoder.encode(DeviceInfo.getInstance(activity).getDeviceId().toString(), "UTF-8"));
				String pre = params[0].chartSetFile.getName();
				// The set name is the file name up to its first dot, so "baltic.chart" sends
				// "baltic". The file name must contain a dot; otherwise indexOf gives -1 and
				// substring throws.
				postWriter.write("&chart_set_name=" + URLEncoder.encode(pre.substring(0, pre.indexOf('.')), "UTF-8"));
				postWriter.write("&unlock_code="+ URLEncoder.encode(params[0].unlockCode, "UTF-8"));
				postWriter.flush();
			}
			finally {
				try {
					if (postWriter != null) {
						postWriter.close();
					}
				}
				finally {
					if (postData != null) {
						postData.close();
					}
				}
			}
			urlConnection.connect();
			// Only 201 Created and 200 OK are accepted; any other code is returned as an error
			// with the number in the text.
			final int code = urlConnection.getResponseCode();
			if (code != HttpURLConnection.HTTP_CREATED && code != HttpURLConnection.HTTP_OK) {
				String error = "wrong activation server response ("+code+")";
				Log.e(TAG, error);
				return error;
			}
			// process xml response
			BufferedInputStream responseStream = null;
			ByteArrayInputStream bufferStream = null;
			ByteArrayOutputStream dataStream = null;
			FileOutputStream outputStream = null;
			try {
				responseStream = new BufferedInputStream(urlConnection.getInputStream());
				dataStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int count;
				// The whole reply is buffered before anything is written, so the chart set file is
				// only replaced after the header check passes. If the task is cancelled, reading
				// stops and the partial data is still parsed.
				while ((count = responseStream.read(data)) != -1) {
					if (isCancelled()) {
						break;
					}
					dataStream.write(data, 0, count);
				}		
				// The header is parsed from a copy of the bytes, so dataStream still holds the
				// full reply for writeTo below.
				bufferStream = new ByteArrayInputStream(dataStream.toByteArray());
				HeaderReader headerReader = new HeaderReader(bufferStream);
				HeaderData headerData = headerReader.read();
				headerReader.close();
				if (headerData != null && headerData.token != null) {
					if (headerData.token.deviceId.equals(DeviceInfo.getInstance(activity).getDeviceId())) { // compare devices id
						// The chart set file is overwritten with the complete reply, header
						// included. An invalid token or a device id mismatch returns before this,
						// leaving the old file untouched.
						outputStream = new FileOutputStream(params[0].chartSetFile);
						dataStream.writeTo(outputStream);
						outputStream.close();
					}
					else {
						Log.e(TAG, "device id mismatch");
						return "device id mismatch";
					}
				}
				else {
					Log.e(TAG, "invalid token");
					return "invalid token";
				}
			}
			finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				}
				finally {
					try {
						if (bufferStream != null) {
							responseStream.close();
						}
					}
					finally {
						try {
							if (dataStream != null) {
								responseStream.close();
							}
						}
						finally {
							if (responseStream != null) {
								responseStream.close();
							}
						}
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "activation server " + params[0].url + " not reachable", e);
			return "activation server " + params[0].url + " not reachable";
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Null is the success signal for onPostExecute.
		return null;
	}

    /**
     * Runs on the UI thread with doInBackground's result; any non-null value is treated as an
     * error message.
     */
    protected void onPostExecute(String errorMessage) {
    	super.onPostExecute(errorMessage);
		if (errorMessage == null) {
			Toast.makeText(activity, "chart set activated", Toast.LENGTH_LONG).show();
			MarineNavigator.loadHeaders(); // activation file changed
			// NEW_TASK with CLEAR_TOP brings ChartList forward and drops activities above it.
			// finish() then closes the activation screen.
			activity.startActivity(new Intent(activity, ChartList.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			activity.finish();
		} else {
			Toast.makeText(activity, "chart set activation failed\n" + errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
