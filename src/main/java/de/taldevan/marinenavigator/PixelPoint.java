package de.taldevan.marinenavigator;

import java.io.Serializable;

/**
 * A point in pixels, on the screen or on a chart raster.
 */
public class PixelPoint implements Serializable {
	public float x;
	public float y;
}
