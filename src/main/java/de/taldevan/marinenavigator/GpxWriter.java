/*
 * Serializes waypoints, route points and track points into a GPX document through the UTF-8 writer
 * that the constructor opens. write emits the parts in a fixed order: the metadata name, the
 * waypoints, one route and one track. writeTo gathers track points from the files of a folder with
 * GpxReader and hands them to write. write only flushes, so close must follow it to release the
 * file. If the file could not be opened, out stays null and write returns false without writing.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a GPX 1.1 file: waypoints, one route and one track. A null in the track list starts a
 * new track segment. I/O errors are logged and leave the file incomplete.
 */
public class GpxWriter {
	private static final String logTag = GpxWriter.class.getName();
	static final String NS = "http://www.topografix.com/GPX/1/1";

	private final File file;
	private Writer out;

	public GpxWriter(File file) {
		this.file = file;
		try {
			// The buffer holds the text until write flushes or close runs.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		} catch (IOException e) {
			Log.w(logTag, "Cannot open " + file, e);
		}
	}

	/**
	 * Any list may be null. The header's name goes into the metadata and names the route and the
	 * track.
	 */
	public boolean write(Track header, ArrayList<GpsLocation> wpts, ArrayList<GpsLocation> rtepts,
			ArrayList<GpsLocation> trkpts) {
		if (out == null)
			return false;
		// With a null header there is no metadata and the route and track have no name, because
		// text skips null values.
		String name = header != null ? header.name : null;
		try {
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(out);
			s.startDocument("UTF-8", null);
			// Binding the empty prefix to NS makes it the default namespace, so every tag is
			// written without a prefix.
			s.setPrefix("", NS);
			s.startTag(NS, "gpx");
			s.attribute(null, "version", "1.1");
			s.attribute(null, "creator", "Marine Navigator");
			if (name != null) {
				s.startTag(NS, "metadata");
				text(s, "name", name);
				s.endTag(NS, "metadata");
			}
			if (wpts != null)
				for (GpsLocation p : wpts)
					point(s, "wpt", p);
			// An empty route list writes no rte element at all, not an empty one.
			if (rtepts != null && !rtepts.isEmpty()) {
				s.startTag(NS, "rte");
				text(s, "name", name);
				for (GpsLocation p : rtepts)
					point(s, "rtept", p);
				s.endTag(NS, "rte");
			}
			if (trkpts != null && !trkpts.isEmpty()) {
				s.startTag(NS, "trk");
				text(s, "name", name);
				// open records whether a trkseg is started. For [A, B, null, null, C] this gives
				// trkseg(A, B), then nothing for the second null, then trkseg(C); a leading null
				// opens no empty segment.
				boolean open = false;
				for (GpsLocation p : trkpts) {
					if (p == null) {
						if (open)
							s.endTag(NS, "trkseg");
						open = false;
						continue;
					}
					if (!open)
						s.startTag(NS, "trkseg");
					open = true;
					point(s, "trkpt", p);
				}
				// This closes the last segment when the list does not end with a null.
				if (open)
					s.endTag(NS, "trkseg");
				s.endTag(NS, "trk");
			}
			s.endTag(NS, "gpx");
			s.endDocument();
			// flush pushes the buffered text to the file but leaves the writer open for close.
			s.flush();
			return true;
		} catch (IOException e) {
			Log.w(logTag, "Cannot write " + file, e);
			return false;
		}
	}

	/**
	 * Joins the track files in dir, in name order (which is time order), into one track. Working
	 * copies, whose names start with "~", are skipped.
	 */
	public boolean writeTo(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return false;
		Arrays.sort(files, new FileNameComparator());
		ArrayList<GpsLocation> points = new ArrayList<GpsLocation>();
		LogSession session = null;
		for (File f : files) {
			if (f.getName().startsWith("~") || !f.isFile())
				continue;
			GpxReader reader = new GpxReader(f);
			// points is shared by all readers, so each file's points follow those of the file
			// before it; the last file whose header has a name supplies the session.
			LogSession s = reader.read(null, null, points);
			reader.close();
			if (s.name != null)
				session = s;
		}
		return write(session, null, null, points);
	}

	public void close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Log.w(logTag, "Cannot close " + file, e);
			}
			// Setting out to null makes a second close do nothing and makes a later write return
			// false.
			out = null;
		}
	}

	private static void text(XmlSerializer s, String tag, String value) throws IOException {
		if (value == null)
			return;
		s.startTag(NS, tag);
		s.text(value);
		s.endTag(NS, tag);
	}

	private static void point(XmlSerializer s, String tag, GpsLocation p) throws IOException {
		s.startTag(NS, tag);
		// BigDecimal.valueOf goes through Double.toString, and toPlainString removes the exponent:
		// 1.0E-5 becomes 0.000010.
		s.attribute(null, "lat", BigDecimal.valueOf(p.getLatitude()).toPlainString());
		s.attribute(null, "lon", BigDecimal.valueOf(p.getLongitude()).toPlainString());
		if (p.hasAltitude())
			text(s, "ele", BigDecimal.valueOf(p.getAltitude()).toPlainString());
		// A time of 0 counts as no timestamp.
		if (p.getTime() != 0)
			text(s, "time", formatTime(p.getTime()));
		Bundle extras = p.getExtras();
		// A missing extra gives null, and text then writes no element for it.
		if (extras != null) {
			text(s, "name", extras.getString("Name"));
			text(s, "cmt", extras.getString("Comment"));
			text(s, "desc", extras.getString("Description"));
			text(s, "sym", extras.getString("Symbol"));
		}
		s.endTag(NS, tag);
	}

	/**
	 * ISO 8601 in UTC; milliseconds only when there are any, e.g. 2020-05-01T12:00:00Z.
	 */
	static String formatTime(long time) {
		// The millisecond pattern is chosen only when time % 1000 is not 0: 1588334400250 is
		// written with .250, and 1588334400000 without a fraction.
		SimpleDateFormat format = new SimpleDateFormat(time % 1000 == 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'"
				: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}
