package de.taldevan.marinenavigator;

/**
 * A point in view (screen) pixels.
 */
public class ScreenPoint extends PixelPoint {

	public ScreenPoint() {
	}

	public ScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
