package de.taldevan.marinenavigator;

import java.io.Serializable;

/**
 * A reference point of a BSB chart (REF/): a raster pixel and its location.
 */
public class ChartPoint implements Serializable {
	public ChartPosition pixel = new ChartPosition();
	public GpsLocation location = new GpsLocation();
}
