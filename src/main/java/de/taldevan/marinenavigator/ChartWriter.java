/*
 * Serializes the whole chart map as one object into a file. Create the writer, call write, then
 * call close so the buffered bytes reach the file. If the file cannot be opened, out stays null,
 * and write and close then do nothing.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Writes the chart map to the chart cache (charts/cash) by Java serialization; ChartLoadTask
 * reads it back.
 */
public class ChartWriter {
	private static final String TAG = ChartWriter.class.getName();
	private ObjectOutputStream out;

	public ChartWriter(File file) {
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		} catch (IOException e) {
			Log.e(TAG, "Cannot create " + file, e);
		}
	}

	public void write(Map<String, Chart> charts) {
		try {
			if (out != null)
				out.writeObject(charts);
		} catch (IOException e) {
			Log.e(TAG, "Cannot write chart cache", e);
		}
	}

	public void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot close chart cache", e);
		}
	}
}
