package de.taldevan.marinenavigator;

/**
 * A point in view (screen) pixels.
 */
public class ChartPoint2 extends PixelPoint {

	public ChartPoint2() {
	}

	public ChartPoint2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
