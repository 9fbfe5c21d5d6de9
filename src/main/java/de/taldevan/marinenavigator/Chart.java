package de.taldevan.marinenavigator;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A raster chart: the BSB header with its geo/pixel projection, drawn from 240 x 320 tiles in the
 * zips "1", "2", "4" and "8" of tileDirectory (entries "x-y", pixel offsets at that level), or
 * from the assets world/<level>/x-y for the built-in world chart. The .mnx file holds the BSB
 * text header; "HDX/<header file>" in it marks a chart with encrypted tiles.
 */
public class Chart extends BsbChart {
	private static final String logTag = Chart.class.getName();
	private static final int[] LEVELS = {1, 2, 4, 8};
	private static final int TILE_WIDTH = 240;
	private static final int TILE_HEIGHT = 320;

	public enum ChartStatus {
		IN_VIEW
	}

	public String name;
	public IntPair size;
	public double angle;
	public List<GpsLocation> boundary;
	public boolean wrapLongitude;
	public Projection projection2;
	public String projectionName;
	public String soundingUnits;
	public boolean calibrated;
	public boolean encrypted;
	public String fileName;
	public File mnxFile;
	public File tileDirectory;
	/**
	 * The latitude whose cosine is the ratio of the pixel lengths of equal north-south and
	 * east-west distances at the raster centre, as ShipOverlay divides north-south offsets by it:
	 * 0 on a Mercator chart, whose scale is the same in every direction.
	 */
	public double centerLatitude;
	public transient ChartStatus status;

	/**
	 * Pixels from locations and back. With WPX/WPY/PWX/PWY polynomials it uses them, else the
	 * scale, rotation and shift from Mercator coordinates to pixels that fits the REF points
	 * best. With wrap, negative longitudes count on from 180 to 360.
	 */
	public static class Projection implements Serializable {
		// pixel x + i y = a * (longitude - i mercator(latitude)) + b, in complex numbers
		private double ar, ai, br, bi;
		private Polynomial wpx, wpy, pwx, pwy;
		private double calibrationError;

		Projection(BsbChart chart, boolean wrap) {
			int n = chart.refPoints.size();
			double um = 0, vm = 0, xm = 0, ym = 0, sr = 0, si = 0, ss = 0;
			for (ChartPoint p : chart.refPoints) {
				um += lon(p.location.getLongitude(), wrap) / n;
				vm -= mercator(p.location.getLatitude()) / n;
				xm += p.pixel.x / n;
				ym += p.pixel.y / n;
			}
			for (ChartPoint p : chart.refPoints) {
				double du = lon(p.location.getLongitude(), wrap) - um;
				double dv = -mercator(p.location.getLatitude()) - vm;
				sr += (p.pixel.x - xm) * du + (p.pixel.y - ym) * dv;
				si += (p.pixel.y - ym) * du - (p.pixel.x - xm) * dv;
				ss += du * du + dv * dv;
			}
			ar = sr / ss;
			ai = si / ss;
			br = xm - (ar * um - ai * vm);
			bi = ym - (ai * um + ar * vm);
			if (chart.waypointX != null && chart.waypointY != null && chart.projectedWaypointX != null
					&& chart.projectedWaypointY != null) {
				wpx = chart.waypointX;
				wpy = chart.waypointY;
				pwx = chart.projectedWaypointX;
				pwy = chart.projectedWaypointY;
			}
			double sum = 0;
			for (ChartPoint p : chart.refPoints) {
				ChartPosition q = toPixel(lon(p.location.getLongitude(), wrap), p.location.getLatitude());
				sum += (q.x - p.pixel.x) * (q.x - p.pixel.x) + (q.y - p.pixel.y) * (q.y - p.pixel.y);
			}
			calibrationError = Math.sqrt(sum / n);
		}

		static double lon(double longitude, boolean wrap) {
			return wrap && longitude < 0 ? longitude + 360 : longitude;
		}

		static double mercator(double latitude) {
			return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
		}

		ChartPosition toPixel(double longitude, double latitude) {
			if (wpx != null)
				return new ChartPosition((float) wpx.evaluate(longitude, latitude), (float) wpy.evaluate(longitude, latitude));
			double v = -mercator(latitude);
			return new ChartPosition((float) (ar * longitude - ai * v + br), (float) (ai * longitude + ar * v + bi));
		}

		/**
		 * The longitude is not normalised: a wrapping chart gives 180..360 east of the 180th
		 * meridian.
		 */
		public GpsLocation toLocation(ChartPosition position) {
			if (pwx != null)
				return new GpsLocation(pwx.evaluate(position.x, position.y), pwy.evaluate(position.x, position.y));
			double dx = position.x - br, dy = position.y - bi, m = ar * ar + ai * ai;
			double v = -(dy * ar - dx * ai) / m;
			return new GpsLocation((dx * ar + dy * ai) / m, Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(v))) - Math.PI / 2));
		}

		/** Root mean square distance in pixels between the REF points and their projection. */
		public double getCalibrationError() {
			return calibrationError;
		}
	}

	/**
	 * Takes over the header values under the names the views read and fits the projection.
	 * False when the header has no raster size or fewer than two REF points.
	 */
	private boolean setup() {
		if (rasterSize.width <= 0 || rasterSize.height <= 0 || refPoints.size() < 2)
			return false;
		size = rasterSize;
		angle = skew;
		projectionName = projection;
		soundingUnits = units;
		calibrated = valid;
		encrypted = headerFile != null;
		projection2 = new Projection(this, false);
		Projection wrapped = new Projection(this, true);
		if (wrapped.calibrationError < projection2.calibrationError / 2) {
			projection2 = wrapped;
			wrapLongitude = true;
		}
		boundary = polygon;
		if (boundary.size() < 3) {
			// no PLY: the raster corners
			boundary = new ArrayList<GpsLocation>();
			for (int[] corner : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}})
				boundary.add(pixelToGeo(new ChartPosition(corner[0] * size.width, corner[1] * size.height)));
		}
		GpsLocation centre = pixelToGeo(new ChartPosition(size.width / 2f, size.height / 2f));
		// pixels per nautical mile east-west: 1 / cos(latitude) degrees of longitude span 60
		double lon = Projection.lon(centre.getLongitude(), wrapLongitude);
		double halfSpan = 0.5 / Math.cos(Math.toRadians(centre.getLatitude()));
		ChartPosition west = projection2.toPixel(lon - halfSpan, centre.getLatitude());
		ChartPosition east = projection2.toPixel(lon + halfSpan, centre.getLatitude());
		double eastWestScale = Math.hypot(east.x - west.x, east.y - west.y) / 60;
		centerLatitude = Math.toDegrees(Math.acos(Math.min(1, scaleAt(centre) / eastWestScale)));
		return true;
	}

	/** The built-in chart of the assets, e.g. "world.kap" with its tiles in assets/world. */
	public static Chart loadFromName(String assetName) {
		Chart chart = new Chart();
		chart.parseAsset(assetName);
		chart.name = assetName.substring(0, assetName.lastIndexOf('.'));
		chart.fileName = assetName;
		return chart.setup() ? chart : null;
	}

	/** An .mnx chart; its tiles are in the folder of the same base name beside it. */
	public static Chart loadFromFile(File file) {
		Chart chart = new Chart();
		try {
			chart.parseStream(new FileInputStream(file));
		} catch (IOException e) {
			Log.i(logTag, "Cannot read chart " + file);
			return null;
		}
		chart.name = file.getName().substring(0, file.getName().lastIndexOf('.'));
		chart.mnxFile = file;
		chart.tileDirectory = new File(file.getParentFile(), chart.name);
		chart.fileName = chart.headerFile != null ? chart.headerFile : file.getName();
		chart.fileSize = file.length();
		chart.lastModified = new Date(file.lastModified());
		return chart.setup() ? chart : null;
	}

	/** A new ChartPosition; its rotation is the location's bearing. */
	public ChartPosition geoToPixel(Location location) {
		ChartPosition position = projection2.toPixel(Projection.lon(location.getLongitude(), wrapLongitude), location.getLatitude());
		position.rotation = location.getBearing();
		return position;
	}

	public GpsLocation pixelToGeo(ChartPosition position) {
		GpsLocation location = projection2.toLocation(position);
		if (location.getLongitude() > 180)
			location.setLongitude(location.getLongitude() - 360);
		return location;
	}

	/** Chart pixels per nautical mile (one minute of latitude) at the location. */
	public double scaleAt(Location location) {
		double longitude = Projection.lon(location.getLongitude(), wrapLongitude);
		ChartPosition south = projection2.toPixel(longitude, location.getLatitude() - 0.5);
		ChartPosition north = projection2.toPixel(longitude, location.getLatitude() + 0.5);
		return Math.hypot(north.x - south.x, north.y - south.y) / 60;
	}

	/**
	 * angle minus the clockwise angle from the raster's up to true north at the position, so that
	 * angle - northAngleAt(p) turns the chart north up.
	 */
	public double northAngleAt(ChartPosition position) {
		GpsLocation location = projection2.toLocation(position);
		ChartPosition south = projection2.toPixel(location.getLongitude(), location.getLatitude() - 0.5);
		ChartPosition north = projection2.toPixel(location.getLongitude(), location.getLatitude() + 0.5);
		return angle - Math.toDegrees(Math.atan2(north.x - south.x, south.y - north.y));
	}

	/** The folder of the current chart set (pref ChartSetName) on the first storage. */
	private static File chartSetDirectory() {
		Context context = MarineNavigator.getAppContext();
		return new File(AppUtils.getStorageDirs(context)[0], "charts" + File.separator
				+ PreferenceManager.getDefaultSharedPreferences(context).getString("ChartSetName", "Default"));
	}

	/**
	 * Imports a BSB chart, the file archive or its zip entry: the raster becomes the tile zips and
	 * the text header the .mnx file (x.KAP gives x.mnx), registered in the chart map. Null when
	 * the chart is broken or the import was cancelled.
	 */
	public static Chart createChart(File archive, String entry, MarineNavigator.ImportWorker worker) {
		String base = new File(entry == null ? archive.getPath() : entry).getName();
		base = base.substring(0, base.lastIndexOf('.'));
		// written into ".import" first: a chart of the same name stays as it was until install
		File mnx = new File(chartSetDirectory(), ".import" + File.separator + base + ".mnx");
		File tiles = new File(chartSetDirectory(), ".import" + File.separator + base);
		ZipFile zip = null;
		InputStream in = null;
		try {
			if (entry == null) {
				in = new FileInputStream(archive);
			} else {
				zip = new ZipFile(archive);
				in = zip.getInputStream(zip.getEntry(entry));
			}
			in = new BufferedInputStream(in);
			// the text header ends at the first ^Z
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			for (int b = read(in); b != 0x1a; b = read(in))
				header.write(b);
			Chart chart = new Chart();
			chart.parseStream(new ByteArrayInputStream(header.toByteArray()));
			if (chart.setup()) {
				tiles.mkdirs();
				if (chart.writeTiles(in, tiles, worker)) {
					OutputStream out = new FileOutputStream(mnx);
					header.writeTo(out);
					out.close();
					return install(mnx, tiles);
				}
			}
		} catch (Exception e) {
			Log.i(logTag, "Cannot import chart " + base, e);
		} finally {
			close(in);
			close(zip);
		}
		ActivityUtil.deleteRecursively(tiles);
		mnx.delete();
		return null;
	}

	/**
	 * Takes over an .mnx entry of a zip with its tiles, the entries in the folder of the same base
	 * name beside it (".../X.MNX" with ".../X/1", ".../X/2", ...).
	 */
	public static Chart importChart(File archive, String entry, MarineNavigator.ImportWorker worker) {
		String prefix = entry.substring(0, entry.lastIndexOf('.')) + "/";
		File mnx = new File(chartSetDirectory(), ".import" + File.separator + new File(entry).getName());
		File tiles = new File(chartSetDirectory(), ".import" + File.separator + new File(prefix).getName());
		ZipFile zip = null;
		try {
			zip = new ZipFile(archive);
			tiles.mkdirs();
			List<ZipEntry> tileEntries = new ArrayList<ZipEntry>();
			for (ZipEntry e : Collections.list(zip.entries()))
				if (e.getName().startsWith(prefix) && !e.isDirectory())
					tileEntries.add(e);
			for (int i = 0; i < tileEntries.size() && !worker.isCancelled(); i++) {
				copy(zip.getInputStream(tileEntries.get(i)), new File(tiles, tileEntries.get(i).getName().substring(prefix.length())));
				sendProgress(worker, (i + 1) * 100 / tileEntries.size());
			}
			if (!worker.isCancelled()) {
				copy(zip.getInputStream(zip.getEntry(entry)), mnx);
				if (loadFromFile(mnx) != null)
					return install(mnx, tiles);
			}
		} catch (Exception e) {
			Log.i(logTag, "Cannot import chart " + entry, e);
		} finally {
			close(zip);
		}
		ActivityUtil.deleteRecursively(tiles);
		mnx.delete();
		return null;
	}

	/** Moves a chart imported into ".import" over the chart of the same name in the set. */
	private static Chart install(File mnx, File tiles) {
		File dir = chartSetDirectory(), old = new File(dir, tiles.getName());
		if (old.exists())
			ActivityUtil.deleteRecursively(old);
		tiles.renameTo(old);
		mnx.renameTo(new File(dir, mnx.getName()));
		return register(loadFromFile(new File(dir, mnx.getName())));
	}

	private static Chart register(Chart chart) {
		if (chart != null)
			MarineNavigator.getChartsByName().put(chart.mnxFile.getName(), chart);
		return chart;
	}

	/**
	 * Decodes the raster that follows the header's ^Z and writes the tiles of each level, a band
	 * of 320 level rows at a time; a level takes every level-th pixel of every level-th row.
	 * Progress is the number of tiles written. False when cancelled.
	 */
	private boolean writeTiles(InputStream in, File dir, MarineNavigator.ImportWorker worker) throws IOException {
		int width = size.width;
		int height = size.height;
		// ^Z is followed by NUL, then the bits per pixel
		int depth = read(in);
		if (depth == 0)
			depth = read(in);
		if (depth < 1 || depth > 7)
			throw new IOException("Bad bit depth " + depth);
		ZipOutputStream[] zips = new ZipOutputStream[LEVELS.length];
		byte[][] bands = new byte[LEVELS.length][];
		byte[] row = new byte[width];
		int tileCount = 0;
		try {
			for (int l = 0; l < LEVELS.length; l++) {
				zips[l] = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, String.valueOf(LEVELS[l])))));
				bands[l] = new byte[(width + LEVELS[l] - 1) / LEVELS[l] * TILE_HEIGHT];
			}
			for (int y = 0; y < height; y++) {
				readRow(in, depth, row);
				for (int l = 0; l < LEVELS.length; l++) {
					int level = LEVELS[l];
					if (y % level != 0)
						continue;
					int levelWidth = (width + level - 1) / level;
					int bandRow = y / level % TILE_HEIGHT;
					for (int x = 0; x < levelWidth; x++)
						bands[l][bandRow * levelWidth + x] = row[x * level];
					if (bandRow == TILE_HEIGHT - 1 || y + level >= height) {
						for (int x = 0; x < levelWidth; x += TILE_WIDTH) {
							zips[l].putNextEntry(new ZipEntry(x + "-" + (y / level - bandRow)));
							writePng(zips[l], bands[l], x, levelWidth, Math.min(TILE_WIDTH, levelWidth - x), bandRow + 1);
							zips[l].closeEntry();
							sendProgress(worker, ++tileCount);
						}
					}
				}
				if (worker.isCancelled())
					return false;
			}
		} finally {
			for (ZipOutputStream zip : zips)
				close(zip);
		}
		return true;
	}

	/**
	 * One BSB raster row: the row number (7 bits a byte, high bit set while more follow), then
	 * runs up to a 0 byte. A run's first byte holds the colour index above 7 - depth bits of the
	 * run length minus one; while the high bit is set, further bytes add 7 bits to the length.
	 */
	static void readRow(InputStream in, int depth, byte[] row) throws IOException {
		while ((read(in) & 0x80) != 0)
			;
		int x = 0;
		for (int b = read(in); b != 0; b = read(in)) {
			int color = (b & 0x7f) >> (7 - depth);
			int count = b & ((1 << (7 - depth)) - 1);
			while ((b & 0x80) != 0) {
				b = read(in);
				count = (count << 7) | (b & 0x7f);
			}
			Arrays.fill(row, Math.min(x, row.length), Math.min(x + count + 1, row.length), (byte) color);
			x += count + 1;
		}
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	/** A palette PNG of width x height pixels from pixels[offset + y * stride + x]. */
	private void writePng(OutputStream out, byte[] pixels, int offset, int stride, int width, int height) throws IOException {
		DataOutputStream png = new DataOutputStream(out);
		png.writeLong(0x89504e470d0a1a0aL);
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(chunk);
		data.writeInt(width);
		data.writeInt(height);
		data.write(new byte[] {8, 3, 0, 0, 0});
		writeChunk(png, "IHDR", chunk);
		for (int color : palette) {
			data.write(color >> 16);
			data.write(color >> 8);
			data.write(color);
		}
		writeChunk(png, "PLTE", chunk);
		DeflaterOutputStream deflater = new DeflaterOutputStream(chunk);
		for (int y = 0; y < height; y++) {
			deflater.write(0);
			deflater.write(pixels, offset + y * stride, width);
		}
		deflater.close();
		writeChunk(png, "IDAT", chunk);
		writeChunk(png, "IEND", chunk);
		png.flush();
	}

	private static void writeChunk(DataOutputStream out, String type, ByteArrayOutputStream data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data.toByteArray());
		out.writeInt(data.size());
		out.writeBytes(type);
		data.writeTo(out);
		out.writeInt((int) crc.getValue());
		data.reset();
	}

	private static void sendProgress(MarineNavigator.ImportWorker worker, int progress) {
		Handler handler = worker.getHandler();
		if (handler != null) {
			Message msg = handler.obtainMessage(1);
			Bundle b = new Bundle();
			b.putInt("progress", progress);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			Log.e(logTag, "Cannot close resources");
		}
	}
}
