package de.taldevan.marinenavigator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoom-out button. Shows the number of smaller scale charts at the position.
 */
public class ZoomOutView extends ZoomInView {

	public ZoomOutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomOutView(Context context) {
		super(context);
	}
}
