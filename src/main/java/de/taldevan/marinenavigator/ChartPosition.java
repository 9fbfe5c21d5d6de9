package de.taldevan.marinenavigator;

/**
 * A point in chart raster pixels. Chart.geoToPixel sets rotation to the location's bearing
 * (degrees clockwise from north).
 */
public class ChartPosition extends PixelPoint {
	public float rotation;

	public ChartPosition() {
	}

	public ChartPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
