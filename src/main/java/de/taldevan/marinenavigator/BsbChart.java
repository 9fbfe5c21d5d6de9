/*
 * Reads the text header of a BSB raster chart from a file, an asset or a stream into public
 * fields: title, raster size, scale, skew, projection, palette, reference points, editions,
 * coverage polygon, datum offset and polynomial coefficients. The protected no-arg constructor
 * sets defaults first. parseStream or parseAsset then wraps the bytes in an ISO-8859-1 reader for
 * parse. parse reads header lines until a 0x1a character or the end of the stream, dispatches on
 * the keyword before the first slash, and records extreme reference points as it goes. Afterwards
 * the polygon is shifted by the datum offset, and the chart is marked valid only when a scale and
 * at least two reference points were read.
 */
package de.taldevan.marinenavigator;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class BsbChart implements Serializable {
	/*-----------------------------------------------------------------------------------------
	 * variables and classes
	 *-----------------------------------------------------------------------------------------*/
	private static final String logTag = BsbChart.class.getName();
	/**
	 * Parses CED and NTM dates in MM/dd/yyyy form. It is transient and set only in the no-arg
	 * constructor, so a deserialized instance holds null here.
	 */
	private transient SimpleDateFormat dateFormat;

	/**
	 * Filled from DTM. parse divides both values by 3600 before adding them to polygon degrees, so
	 * they are treated as arc seconds.
	 */
	public class DatumOffset implements Serializable {
		double longitude = 0f;
		double latitude = 0f;
	}

	/*-----------------------------------------------------------------------------------------
	 * properties
	 *-----------------------------------------------------------------------------------------*/

	// bsb
	public String title;
	/**
	 * From BSB NU; a value that is not an integer gives 0.
	 */
	public int chartNumber;
	/**
	 * Stays -1 unless set outside parse.
	 */
	public long fileSize;
	/**
	 * Bit depth from IFM; transient, so it is not kept across serialization.
	 */
	public transient byte imageFormat;
	public int overlayType;
	/**
	 * Width and height from the RA entry of the BSB line.
	 */
	public IntPair rasterSize;
	public String units;

	/**
	 * From KNP SC; while it stays 0 the chart is never marked valid.
	 */
	public float scale;
	/**
	 * Also drives the rotation parse uses to rank reference points.
	 */
	public double skew; // =angle (degree)
	public String projection;
	/**
	 * ARGB colors indexed by the first RGB value; it has 128 slots.
	 */
	public transient int[] palette;
	/**
	 * Filled in file order from REF lines; at least two are needed for valid.
	 */
	public transient ArrayList<ChartPoint> refPoints;
	public Date lastModified;
	/**
	 * Set to true only at the end of parse.
	 */
	public Boolean valid;

	// polygon
	public ArrayList<GpsLocation> polygon;

	// header (.HDX) holding the key of encrypted tiles
	public String headerFile;

	// ntm
	public int ntmEdition;
	/**
	 * Stays -1 when NE has no ".sub" part.
	 */
	public int ntmEditionSubversion;
	/**
	 * Written by both CED ED and NTM ND, so whichever line comes last wins.
	 */
	public Date editionDate;

	// ced
	public int rasterEdition;
	/**
	 * Stays -1 when SE is absent or not an integer; rasterEdition behaves the same for RE.
	 */
	public int sourceEdition;

	// polynomials:
	// x and y pixel from lat,lon
	public Polynomial waypointX;
	/**
	 * Set to null when Polynomial.parse rejects the coefficients; the same holds for the other
	 * three polynomials.
	 */
	public Polynomial waypointY;
	// lat, lon from projected coordinates
	public Polynomial projectedWaypointX;
	public Polynomial projectedWaypointY;

	// dtm
	public DatumOffset datumOffset;

	// calculated
	public ChartPoint northmostPoint;
	/**
	 * Reference point with the lowest latitude; northmostPoint holds the highest.
	 */
	public ChartPoint southmostPoint;
	/**
	 * Holds the reference point with the largest skew-rotated distance. maxCornerPoint holds the
	 * one with the smallest; see the REF branch of parse.
	 */
	public ChartPoint minCornerPoint;
	public ChartPoint maxCornerPoint;

	/*-----------------------------------------------------------------------------------------
	 * init
	 *-----------------------------------------------------------------------------------------*/
	protected BsbChart() {
		// init parser
		this.dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		// init attributes
		this.fileSize = -1;
		// The fields from here on are the defaults parse overwrites. -1 marks an edition that was
		// not read.
		this.rasterSize = new IntPair();
		this.scale = 0f;
		this.skew = 0f;
		this.palette = new int[128];
		this.refPoints = new ArrayList<ChartPoint>();
		// Stays false unless parse finds a scale and two reference points.
		this.valid = false;
		this.polygon = new ArrayList<GpsLocation>();
		this.sourceEdition = -1;
		this.rasterEdition = -1;
		this.ntmEdition = -1;
		this.ntmEditionSubversion = -1;
		// All-zero offset, which makes parse skip the polygon shift.
		this.datumOffset = new DatumOffset();
	}

	/**
	 * Falls back to the platform charset if ISO-8859-1 cannot be used. It returns parse's result,
	 * which is always true.
	 */
	protected Boolean parseStream(InputStream stream) {
		InputStreamReader reader;

		try {
			reader = new InputStreamReader(stream, "ISO-8859-1");
		} catch (Exception e) {
			reader = new InputStreamReader(stream);
		}

		return this.parse(new BufferedReader(reader));
	}

	/**
	 * Returns false when no asset manager exists or the asset cannot be opened; otherwise it
	 * returns parse's result.
	 */
	protected Boolean parseAsset(String fileName) {

		// check asset manager
		AssetManager am = MarineNavigator.getAssetManager();
		if (am == null)
			return false;

		// open file
		InputStream stream;
		try {
			stream = MarineNavigator.getAssetManager().open(fileName);
		} catch (IOException e) {
			Log.i(BsbChart.logTag, String.format("Cannot open asset %s", fileName));
			return false;
		}

		InputStreamReader reader;
		try {
			reader = new InputStreamReader(stream, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(stream);
		}
		BufferedReader breader = new BufferedReader(reader);

		return this.parse(breader);
	}

	/**
	 * Returns true even when parsing stops on an exception, so callers must check valid. Fields
	 * read before a failure keep their values. The reader is closed on both the normal and the
	 * exception path.
	 */
	private Boolean parse(BufferedReader reader) {
		String line;
		// Start values sit beyond any real value, so the first REF point sets every extreme.
		double maxY = -90;
		double minY = 90;
		double minDistance = Double.MAX_VALUE;
		double maxDistance = -Double.MAX_VALUE;
		int charVal;
		String parameters[];
		String value[];
		ChartPoint point;
		// No rotation until KNP SK is read, so REF lines that come before KNP are ranked by plain
		// pixel x.
		double cosSkew = 1;
		double sinSkew = 0;
		try {

			// read and parse burst headers
			reader.mark(2);

			// At end of stream read returns -1. The reset that follows makes readLine return null,
			// which breaks the loop.
			while (reader.read() != 0x1a) {
				reader.reset();
				if ((line = reader.readLine()) == null)
					break;

				// remove empty lines
				if (line.length() == 0) {
					reader.mark(2);
					continue;
				}

				// remove comments
				if (line.charAt(0) == '!') {
					reader.mark(2);
					continue;
				}

				reader.mark(2);
				// Peeks the first character of the next line to detect a continuation.
				charVal = reader.read();

				// resolve line breaks by read next line
				while (charVal == 32) {
					reader.skip(3);
					line = line + "," + reader.readLine();
					reader.mark(2);
					charVal = reader.read();
				}

				// reset if new burst header
				if (charVal != -1)
					reader.reset();

				// parse header
				parameters = line.trim().split("/", 2);

				if (parameters[0].equals("BSB")) {
					// BSB/ = chart properties
					String[] subParameters = parameters[1].split(",(?=\\p{Upper}{2}=)");
					for (int i = 0; i < subParameters.length; i++) {
						value = subParameters[i].split("=", 2);
						if (value[0].equals("NA"))
							this.title = value[1];
						else if (value[0].equals("RA")) {
							value = value[1].split(",");
							this.rasterSize.width = Integer.parseInt(value[0].trim());
							this.rasterSize.height = Integer.parseInt(value[1].trim());
						} else if (value[0].equals("NU")) {
							try {
								this.chartNumber = Integer.parseInt(value[1].trim());
							} catch (Exception ee) {
								this.chartNumber = 0;
							}
						}
					}
				}

				else if (parameters[0].equals("KNP")) {
					// KNP/ = projection data and scale
					String[] subParameters = parameters[1].split(",(?=\\p{Upper}{2}=)");
					for (int i = 0; i < subParameters.length; i++) {
						value = subParameters[i].split("=", 2);
						if (value[0].equals("SC")) {
							this.scale = Float.parseFloat(value[1].trim());
						} else if (value[0].equals("SK")) {
							this.skew = Double.parseDouble(value[1].trim());
							// compute rotation matrix
							cosSkew = Math.cos(this.skew / 180 * Math.PI);
							sinSkew = Math.sin(this.skew / 180 * Math.PI);
						} else if (value[0].equals("PR")) {
							this.projection = value[1].trim().toUpperCase();
						} else if (value[0].equals("UN")) {
							this.units = value[1].trim().toUpperCase();
						}
					}
				}

				else if (parameters[0].equals("OST")) {
					// OST/ = overlay type
					this.overlayType = Integer.parseInt(parameters[1].trim());
				}

				else if (parameters[0].equals("IFM")) {
					// IFM/ = bit depth
					this.imageFormat = Byte.parseByte(parameters[1].trim());
				}

				else if (parameters[0].equals("RGB")) {
					// RGB/ = color palette
					value = parameters[1].split(",");
					// RGB/5,255,0,0 stores 0xFFFF0000 in palette[5]; alpha is always opaque.
					int color = (0xff << 24) | (Integer.parseInt(value[1].trim()) << 16) | (Integer.parseInt(value[2].trim()) << 8)
							| Integer.parseInt(value[3].trim());
					int pos = Integer.parseInt(value[0].trim());
					// An index of 128 or more throws, and the outer catch ends parsing.
					this.palette[pos] = color;
				}

				else if (parameters[0].equals("REF")) {
					// REF/ = reference points
					value = parameters[1].split(",");
					// REF fields are index, pixel x, pixel y, latitude, longitude; the index is
					// ignored.
					point = new ChartPoint();
					point.pixel.x = Integer.parseInt(value[1].trim());
					point.pixel.y = Integer.parseInt(value[2].trim());
					point.location.setLatitude(Double.parseDouble(value[3].trim()));
					point.location.setLongitude(Double.parseDouble(value[4].trim()));
					this.refPoints.add(point);

					// check chart borders
					// southmost point:
					if (point.location.getLatitude() < minY) {
						minY = point.location.getLatitude();
						this.southmostPoint = point;
					}

					// northmost point:
					if (point.location.getLatitude() > maxY) {
						maxY = point.location.getLatitude();
						this.northmostPoint = point;
					}

					// smallest rotated distance
					double distance = (point.pixel.x * cosSkew) + (point.pixel.y * sinSkew);
					if (distance < minDistance) {
						this.maxCornerPoint = point;
						minDistance = distance;
					}

					// largest rotated distance
					if (distance > maxDistance) {
						this.minCornerPoint = point;
						maxDistance = distance;
					}
				}

				else if (parameters[0].equals("CED")) {
					// CED/ = current edition
					String[] subParameters = parameters[1].split(",(?=\\p{Upper}{2}=)");
					for (int i = 0; i < subParameters.length; i++) {
						value = subParameters[i].split("=", 2);
						if (value[0].equals("SE")) {
							try {
								this.sourceEdition = Integer.parseInt(value[1].trim());
							} catch (NumberFormatException ee) {
								Log.i(BsbChart.logTag, String.format("source edition couldn't be converted: " + value[1]));
							}
						} else if (value[0].equals("RE")) {
							try {
								this.rasterEdition = Integer.parseInt(value[1].trim());
							} catch (NumberFormatException ee) {
								Log.i(BsbChart.logTag, String.format("rastern edition couldn't be converted: " + value[1]));
							}
						} else if (value[0].equals("ED")) {
							try {
								this.editionDate = dateFormat.parse(value[1]);
							} catch (ParseException ee) {
								Log.i(BsbChart.logTag, String.format("edition date couldn't be converted: " + value[1]));
							}
						}
					}
				}

				else if (parameters[0].equals("NTM")) {
					// NTM/ = notice to mariner
					String[] subParameters = parameters[1].split(",(?=\\p{Upper}{2}=)");
					for (int i = 0; i < subParameters.length; i++) {
						value = subParameters[i].split("=", 2);
						if (value[0].equals("NE")) {
							// "3.2" gives edition 3 and subversion 2, while "3" sets only the
							// edition.
							String[] versions = value[1].split("\\.");

							try {
								if (versions.length == 2) {
									this.ntmEdition = Integer.parseInt(versions[0].trim());
									this.ntmEditionSubversion = Integer.parseInt(versions[1].trim());
								} else if (versions.length == 1) {
									this.ntmEdition = Integer.parseInt(versions[0].trim());
								} else
									Log.i(BsbChart.logTag, "invalid parameter NE (NTM edition)");
							} catch (NumberFormatException ee) {
								// A failed conversion resets the edition to -1.
								this.ntmEdition = -1;
								Log.i(BsbChart.logTag, String.format("rastern edition couldn't be converted: " + value[1]));
							}
						} else if (value[0].equals("ND")) {
							try {
								this.editionDate = dateFormat.parse(value[1]);
							} catch (ParseException ee) {
								Log.i(BsbChart.logTag, String.format("ntm date couldn't be converted: " + value[1]));
							}
						}
					}
				}

				else if (parameters[0].equals("DTM")) {
					// DTM/ = datum parameter = offset to WGS84
					value = parameters[1].split(",");
					// DTM lists latitude first, then longitude.
					this.datumOffset = new DatumOffset();
					this.datumOffset.latitude = Double.parseDouble(value[0].trim());
					this.datumOffset.longitude = Double.parseDouble(value[1].trim());
				}

				else if (parameters[0].equals("PLY")) {
					// PLY/ = polygon points
					value = parameters[1].split(",");
					// Expects index, latitude, longitude. Other counts are logged and the point is
					// skipped.
					if (value.length == 3) {
						try {
							GpsLocation polygonPoint = new GpsLocation();
							polygonPoint.setLatitude(Double.parseDouble(value[1].trim()));
							polygonPoint.setLongitude(Double.parseDouble(value[2].trim()));
							this.polygon.add(polygonPoint);
						} catch (NumberFormatException ee) {
							Log.i(BsbChart.logTag, String.format("polygon point couldn't be converted: " + value[1] + "," + value[2]));
						}
					} else
						Log.i(BsbChart.logTag, String.format("polygon point with invalid numbers of parameters: " + parameters[1]));
				}

				else if (parameters[0].equals("HDX")) {
					// HDX/ = header file of an encrypted chart
					this.headerFile = parameters[1].trim();
				}

				else if (parameters[0].equals("WPX")) {
					// WPX/ = waypoints to define the lon to x relation
					value = parameters[1].split(",");
					// The first value sizes the polynomial. The whole array, including that value,
					// goes to Polynomial.parse.
					this.waypointX = new Polynomial(Integer.parseInt(value[0].trim()));
					if (!this.waypointX.parse(value, -1.0))
						this.waypointX = null;
				}

				else if (parameters[0].equals("WPY")) {
					// WPY/ = waypoints to define the lat to y relation
					value = parameters[1].split(",");
					this.waypointY = new Polynomial(Integer.parseInt(value[0].trim()));
					if (!this.waypointY.parse(value, -1.0))
						this.waypointY = null;
				}

				else if (parameters[0].equals("PWX")) {
					// PWX/ = waypoints to define the x to lon relation
					value = parameters[1].split(",");
					this.projectedWaypointX = new Polynomial(Integer.parseInt(value[0].trim()));
					if (!this.projectedWaypointX.parse(value, -1.0))
						this.projectedWaypointX = null;
				}

				else if (parameters[0].equals("PWY")) {
					// PWY/ = waypoints to define the y to lat relation
					value = parameters[1].split(",");
					this.projectedWaypointY = new Polynomial(Integer.parseInt(value[0].trim()));
					if (!this.projectedWaypointY.parse(value, -1.0))
						this.projectedWaypointY = null;
				}

				// Re-marks so the next loop test can peek one character and reset.
				reader.mark(2);
			}

			// close stream
			reader.close();

			// apply datumOffset to polygons, if any
			if (this.datumOffset != null) {
				// A non-zero DTM/3.6,-7.2 moves every polygon point by +0.001° latitude and
				// -0.002° longitude.
				if ((this.datumOffset.latitude != 0) || (this.datumOffset.longitude != 0)) {
					for (Iterator<GpsLocation> iterator = this.polygon.iterator(); iterator.hasNext();) {
						GpsLocation polygonPoint = iterator.next();
						polygonPoint.setLongitude(polygonPoint.getLongitude() + this.datumOffset.longitude / 3600);
						polygonPoint.setLatitude(polygonPoint.getLatitude() + this.datumOffset.latitude / 3600);
					}
				}
			}

		} catch (Exception e) {
			// Any exception, such as a bad number or a short value array, ends parsing here and
			// skips the datum shift.
			Log.i(BsbChart.logTag, "invalid BSB header");
			try {
				reader.close();
			} catch (IOException ioe) {
				Log.i(BsbChart.logTag, "cannot close BSB header");
			}
		}

		// check if important informations are missing
		if ((this.scale != 0) && (this.refPoints.size() >= 2))
			this.valid = true;

		// Always true; validity is reported only through valid.
		return true;
	}

	/*-----------------------------------------------------------------------------------------
	 * init
	 *-----------------------------------------------------------------------------------------*/
	public BsbChart(File file) {
		// Defaults must be set before parsing, because parse writes into the palette and lists
		// created there.
		this();

		try {
			// A missing file is logged and leaves the chart with its defaults and not valid. The
			// stream is closed by parse.
			this.parseStream(new FileInputStream(file));
		} catch (Exception e) {
			Log.i(BsbChart.logTag, "invalid BSB header");
		}
	}

	public BsbChart(InputStream stream) {
		this();

		// parse closes the caller's stream when it finishes.
		this.parseStream(stream);
	}
}
