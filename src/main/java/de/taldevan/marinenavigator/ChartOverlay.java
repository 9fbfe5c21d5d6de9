package de.taldevan.marinenavigator;

/**
 * A view over the chart that can take touches from the OverlayManager and show a cursor.
 * RouteView and AisView name the same three calls differently (onTouchDown/onTap,
 * onDrag/onScroll, stopCursor/clearSelection); each pair is one call, so an implementation
 * overrides one name of each pair and the other name reaches it.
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
	default boolean onTouchDown(int action, ScreenPoint p) {
		return onTap(action, p);
	}

	default boolean onTap(int pointerCount, ScreenPoint screen) {
		return onTouchDown(pointerCount, screen);
	}

	/**
	 * Scroll distances as GestureDetector gives them (last minus current finger position).
	 */
	default void onDrag(float dx, float dy) {
		onScroll(dx, dy);
	}

	default void onScroll(float x, float y) {
		onDrag(x, y);
	}

	default void stopCursor() {
		clearSelection();
	}

	default void clearSelection() {
		stopCursor();
	}
}
