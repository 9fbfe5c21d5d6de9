/*
 * Draws a waypoint symbol's shape once into a square bitmap in the symbol's colour and keeps it
 * for later calls. It also holds a visibility flag that can be changed at run time.
 */
package de.taldevan.marinenavigator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A waypoint symbol: a plain shape in one colour, and whether waypoints with it are shown.
 */
public class Symbol {
	enum Shape { CROSS, CIRCLE, SQUARE, TRIANGLE, DIAMOND }

	private final Shape shape;
	private final int colour;
	private Bitmap bitmap;
	private boolean visible;

	Symbol(Shape shape, int colour, boolean visible) {
		this.shape = shape;
		this.colour = colour;
		this.visible = visible;
	}

	/**
	 * Drawn once, 20 dp square.
	 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			// 20 dp in pixels. At density 2 this is 40 px, so h is 20.
			int size = Math.round(20 * Resources.getSystem().getDisplayMetrics().density);
			float h = size / 2f;
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(colour);
			Path path = new Path();
			switch (shape) {
			case CROSS:
				// The cross is drawn as two lines, so it needs a stroke width: 40/6 ≈ 6.7 px at 40
				// px.
				paint.setStrokeWidth(size / 6f);
				canvas.drawLine(h, 0, h, size, paint);
				canvas.drawLine(0, h, size, h, paint);
				// Cross, circle and square return at once. Only the triangle and the diamond go on
				// to close and fill the path.
				return bitmap;
			case CIRCLE:
				canvas.drawCircle(h, h, h, paint);
				return bitmap;
			case SQUARE:
				// An inset of one eighth on each side: 5 to 35 px at 40 px.
				canvas.drawRect(size / 8f, size / 8f, size * 7 / 8f, size * 7 / 8f, paint);
				return bitmap;
			case TRIANGLE:
				path.moveTo(h, 0);
				path.lineTo(size, size);
				path.lineTo(0, size);
				break;
			case DIAMOND:
				path.moveTo(h, 0);
				path.lineTo(size, h);
				path.lineTo(h, size);
				path.lineTo(0, h);
				break;
			}
			// Closing the path adds the last edge back to the start point before it is filled.
			path.close();
			canvas.drawPath(path, paint);
		}
		return bitmap;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
