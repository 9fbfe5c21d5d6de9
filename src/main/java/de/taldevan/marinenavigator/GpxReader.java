package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a GPX file into lists of waypoints, route points and track points, as GpxWriter writes
 * them. A null in the track list marks the start of a further track segment.
 */
public class GpxReader {
	private static final String logTag = GpxReader.class.getName();
	private static final Pattern TIME = Pattern.compile(
			"(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?(Z|([+-])(\\d\\d):?(\\d\\d))?");

	private final File file;
	private InputStream in;

	public GpxReader(File file) {
		this.file = file;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			Log.w(logTag, "Cannot open " + file, e);
		}
	}

	/**
	 * Appends the points to the lists that are not null. The name of the metadata, route or track
	 * (the last one read) becomes the session's name; a track's name is also the name it was saved
	 * under. A missing or broken file adds nothing and gives an empty session, never null.
	 */
	public LogSession read(ArrayList<GpsLocation> wpts, ArrayList<GpsLocation> rtepts,
			ArrayList<GpsLocation> trkpts) {
		LogSession session = new LogSession();
		if (in == null)
			return session;
		ArrayList<GpsLocation> w = new ArrayList<GpsLocation>();
		ArrayList<GpsLocation> r = new ArrayList<GpsLocation>();
		ArrayList<GpsLocation> t = new ArrayList<GpsLocation>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			GpsLocation point = null;
			Bundle extras = null;
			int pointDepth = 0;
			String parent = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					int depth = parser.getDepth();
					if (tag.equals("wpt") || tag.equals("rtept") || tag.equals("trkpt")) {
						point = new GpsLocation(Double.parseDouble(parser.getAttributeValue(null, "lon")),
								Double.parseDouble(parser.getAttributeValue(null, "lat")));
						extras = new Bundle();
						pointDepth = depth;
					} else if (point != null) {
						if (depth != pointDepth + 1)
							continue;
						if (tag.equals("ele"))
							point.setAltitude(Double.parseDouble(parser.nextText().trim()));
						else if (tag.equals("time"))
							setTime(point, parser.nextText());
						else if (tag.equals("name"))
							extras.putString("Name", parser.nextText());
						else if (tag.equals("cmt"))
							extras.putString("Comment", parser.nextText());
						else if (tag.equals("desc"))
							extras.putString("Description", parser.nextText());
						else if (tag.equals("sym"))
							extras.putString("Symbol", parser.nextText());
					} else if (depth == 2) {
						parent = tag;
					} else if (tag.equals("trkseg")) {
						if (!t.isEmpty() && t.get(t.size() - 1) != null)
							t.add(null);
					} else if (depth == 3 && tag.equals("name")) {
						session.name = parser.nextText();
						if ("trk".equals(parent))
							session.fileName = session.name;
					}
				} else if (event == XmlPullParser.END_TAG && point != null && parser.getDepth() == pointDepth) {
					if (!extras.isEmpty())
						point.setExtras(extras);
					String tag = parser.getName();
					(tag.equals("wpt") ? w : tag.equals("rtept") ? r : t).add(point);
					point = null;
				}
			}
		} catch (Exception e) {
			Log.w(logTag, "Cannot read " + file, e);
			return new LogSession();
		}
		if (wpts != null)
			wpts.addAll(w);
		if (rtepts != null)
			rtepts.addAll(r);
		if (trkpts != null)
			trkpts.addAll(t);
		return session;
	}

	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Log.w(logTag, "Cannot close " + file, e);
			}
			in = null;
		}
	}

	/**
	 * ISO 8601 date and time, UTC unless an offset is given; a time in another form is skipped.
	 */
	private static void setTime(GpsLocation point, String text) {
		Matcher m = TIME.matcher(text.trim());
		if (!m.matches())
			return;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long time = c.getTimeInMillis();
		if (m.group(7) != null)
			time += Math.round(Double.parseDouble("0" + m.group(7)) * 1000);
		if (m.group(9) != null) {
			long offset = (Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11))) * 60000L;
			time += m.group(9).equals("+") ? -offset : offset;
		}
		point.setTime(time);
	}
}
