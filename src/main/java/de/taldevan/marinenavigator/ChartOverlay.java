package de.taldevan.marinenavigator;

/**
 * A view over the chart that can take touches from the OverlayManager and show a cursor.
 */
public interface ChartOverlay {

	/**
	 * Screen point of the cursor, or null when no cursor is shown.
	 */
	ScreenPoint getCursorPosition();

	/**
	 * Action 0 is a plain touch, else the id of the context item that asked for it. Returns true
	 * when the overlay takes the touch and shows a cursor.
	 */
	boolean onTouchDown(int action, ScreenPoint p);

	/**
	 * Scroll distances as GestureDetector gives them (last minus current finger position).
	 */
	void onDrag(float dx, float dy);

	void stopCursor();
}
