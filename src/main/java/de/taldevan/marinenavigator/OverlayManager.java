package de.taldevan.marinenavigator;

import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import de.taldevan.marinenavigator2oem.R;

/**
 * Takes the touches on the chart and the clicks on the buttons around it. A tap goes to the chart
 * overlays until one shows a cursor; that overlay is then active and gets the drags. Otherwise a
 * drag pans the chart, two fingers zoom it and a long press opens the context menu at the pressed
 * point. The scroll mode decides what the chart follows. When a drag or pinch ends and after a
 * lupe step the chart is chosen anew for the place shown (ChartView.centerOnMidScreen).
 */
public class OverlayManager implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

	public enum ScrollMode {
		FollowShip, FollowMarker, Manual
	}

	private final MarineNavigator activity;
	private final ChartView chartView;
	private final NavigationView navigationView;
	private final ImageView scrollModeView;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final Handler handler = new Handler();

	private ScrollMode scrollMode;
	private ChartOverlay activeOverlay;
	/**
	 * Context item id the active overlay was opened with; 0 for a plain selection.
	 */
	private int activeAction;
	private boolean userInteracting = false;
	/**
	 * True once the chart moved or zoomed under the finger, till the finger is lifted.
	 */
	private boolean chartMoved = false;
	/**
	 * Screen point of the last touch, where context items act.
	 */
	private ScreenPoint pressPoint;

	private final Runnable follow = new Runnable() {
		@Override
		public void run() {
			GpsLocation target = null;
			if (scrollMode == ScrollMode.FollowShip) {
				target = navigationView.ownShip.getLocation();
			} else if (scrollMode == ScrollMode.FollowMarker && navigationView.marker.isVisible()) {
				target = navigationView.marker.getLocation();
			}
			if (target != null) {
				chartView.centerOnLocation(target);
			}
		}
	};

	/**
	 * Runs before the chart is set, so the restored scroll mode is applied by the next fix or
	 * setScrollMode.
	 */
	public OverlayManager(MarineNavigator activity) {
		this.activity = activity;
		chartView = (ChartView) activity.findViewById(R.id.chart_view);
		navigationView = (NavigationView) activity.findViewById(R.id.navigation_view);
		scrollModeView = (ImageView) activity.findViewById(R.id.scroll_mode);
		gestureDetector = new GestureDetector(activity, new GestureListener());
		scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
		navigationView.setOnTouchListener(this);
		for (int id : new int[] {R.id.lupe_plus, R.id.lupe_minus, R.id.compass, R.id.compass_scale, R.id.scroll_mode, R.id.earth, R.id.menu}) {
			activity.findViewById(id).setOnClickListener(this);
		}
		for (int id : new int[] {R.id.lupe_plus, R.id.lupe_minus, R.id.earth}) {
			activity.findViewById(id).setOnLongClickListener(this);
		}
		scrollMode = ScrollMode.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("ScrollMode", ScrollMode.FollowShip.name()));
		showScrollMode();
	}

	public ScrollMode getScrollMode() {
		return scrollMode;
	}

	/**
	 * The chart moves to the followed ship or marker after delay milliseconds, at once for 0.
	 */
	public void setScrollMode(ScrollMode mode, int delay) {
		scrollMode = mode;
		showScrollMode();
		handler.removeCallbacks(follow);
		if (delay > 0) {
			handler.postDelayed(follow, delay);
		} else {
			follow.run();
		}
	}

	private void showScrollMode() {
		switch (scrollMode) {
			case FollowShip:
				scrollModeView.setImageResource(R.drawable.ship);
				break;
			case FollowMarker:
				scrollModeView.setImageResource(R.drawable.marker);
				break;
			default:
				scrollModeView.setImageResource(R.drawable.scroll_mode);
				break;
		}
	}

	/**
	 * False while an overlay edits at a cursor, which is a screen point that must not move with
	 * the chart.
	 */
	public boolean isAutoUpdate() {
		return activeAction == 0;
	}

	/**
	 * True while a finger is on the chart.
	 */
	public boolean isUserInteracting() {
		return userInteracting;
	}

	public ChartOverlay getActiveOverlay() {
		return activeOverlay;
	}

	public void setActiveOverlay(ChartOverlay overlay, int action) {
		if (activeOverlay != null && activeOverlay != overlay) {
			activeOverlay.stopCursor();
		}
		activeOverlay = overlay;
		activeAction = action;
		// Made active without a cursor of its own (the AIS collision highlight): clearing its
		// selection starts the cursor of a highlighted vessel.
		if (overlay.getCursorPosition() == null) {
			overlay.stopCursor();
		}
	}

	public void closeActiveOverlay() {
		if (activeOverlay != null) {
			ChartOverlay overlay = activeOverlay;
			activeOverlay = null;
			activeAction = 0;
			overlay.stopCursor();
		}
	}

	/**
	 * After a menu action: an overlay whose cursor has gone is no longer active.
	 */
	public void refresh() {
		if (activeOverlay != null && activeOverlay.getCursorPosition() == null) {
			activeOverlay = null;
			activeAction = 0;
		}
	}

	/**
	 * A newly shown chart stays in view: no overlay, no following.
	 */
	public void reset() {
		closeActiveOverlay();
		setScrollMode(ScrollMode.Manual, 0);
	}

	/**
	 * Items of the context menu that MarineNavigator does not handle itself act at the pressed
	 * point. Null when the menu closed without a choice.
	 */
	public void handleContextItem(MenuItem item) {
		// The touch that opened the menu may not end on the chart.
		userInteracting = false;
		if (item == null || pressPoint == null) {
			return;
		}
		int id = item.getItemId();
		if (id == R.id.set_marker) {
			navigationView.marker.setTarget(pressPoint);
			if (scrollMode == ScrollMode.FollowMarker) {
				follow.run();
			}
		} else if (id == R.id.set_waypoint) {
			GpsLocation location = chartView.getChart().pixelToGeo(chartView.screenToPosition(pressPoint));
			Intent intent = new Intent(activity, EditWayPoint.class);
			intent.putExtra("Longitude", location.getLongitude());
			intent.putExtra("Latitude", location.getLatitude());
			// a new waypoint, not an edited one
			activity.editedWayPoint = null;
			activity.startActivityForResult(intent, 4);
		} else if (id == R.id.prepend_routepoint || id == R.id.append_routepoint || id == R.id.insert_routepoint
				|| id == R.id.move_routepoint || id == R.id.delete_routepoint) {
			RouteView routeView = (RouteView) activity.findViewById(R.id.route_view);
			if (routeView.onTouchDown(id, new ScreenPoint(pressPoint.x, pressPoint.y))) {
				setActiveOverlay(routeView, id);
			}
		}
	}

	/**
	 * Ends an edit at the cursor when the finger is lifted: a prepended or appended route point is
	 * added there, an inserted or moved one is already in place.
	 */
	private void finishEdit() {
		RouteView routeView = (RouteView) activity.findViewById(R.id.route_view);
		if (activeOverlay == routeView) {
			ScreenPoint cursor = routeView.getCursorPosition();
			if (activeAction == R.id.prepend_routepoint) {
				routeView.prependWaypoint(chartView.getChart().pixelToGeo(chartView.screenToPosition(cursor)));
			} else if (activeAction == R.id.append_routepoint) {
				routeView.appendWaypoint(chartView.getChart().pixelToGeo(chartView.screenToPosition(cursor)));
			} else {
				routeView.markEdited();
			}
		}
		closeActiveOverlay();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			userInteracting = true;
			pressPoint = new ScreenPoint(event.getX(), event.getY());
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			userInteracting = false;
			if (activeAction != 0) {
				finishEdit();
			}
			if (chartMoved) {
				chartMoved = false;
				chartView.centerOnMidScreen();
			}
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// During an edit the lifted finger only ends it.
			if (activeAction != 0) {
				return true;
			}
			ScreenPoint p = new ScreenPoint(e.getX(), e.getY());
			// top overlay first
			for (int id : new int[] {R.id.ais_view, R.id.route_view}) {
				View overlay = activity.findViewById(id);
				if (overlay.getVisibility() == View.VISIBLE && ((ChartOverlay) overlay).onTouchDown(0, p)) {
					setActiveOverlay((ChartOverlay) overlay, 0);
					return true;
				}
			}
			closeActiveOverlay();
			// a tap on a shown waypoint opens it for editing
			WayPointsView wayPointsView = (WayPointsView) activity.findViewById(R.id.way_points_view);
			if (wayPointsView.getVisibility() == View.VISIBLE) {
				wayPointsView.editWayPointAt(p);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (scaleDetector.isInProgress() || e2.getPointerCount() > 1) {
				return true;
			}
			if (activeOverlay != null) {
				activeOverlay.onDrag(distanceX, distanceY);
			}
			if (activeAction == 0) {
				// Moving the chart by hand ends following.
				if (scrollMode != ScrollMode.Manual) {
					setScrollMode(ScrollMode.Manual, 0);
				}
				chartView.panBy(distanceX, distanceY);
				chartMoved = true;
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (activeAction == 0) {
				pressPoint = new ScreenPoint(e.getX(), e.getY());
				navigationView.showContextMenu();
			}
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			chartView.setPinchStartScale(detector.getCurrentSpan(), new ScreenPoint(detector.getFocusX(), detector.getFocusY()));
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			chartMoved = true;
			ScreenPoint pivot = new ScreenPoint(detector.getFocusX(), detector.getFocusY());
			if (scrollMode == ScrollMode.FollowShip) {
				// The centre stays on the ship.
				chartView.applyPinchZoom(detector.getCurrentSpan(), pivot);
				chartView.setPinchStartScale(detector.getCurrentSpan(), pivot);
			} else {
				chartView.pinchZoom(detector.getCurrentSpan(), pivot);
			}
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.lupe_plus || id == R.id.lupe_minus) {
			chartView.stepZoom(id == R.id.lupe_plus);
			chartView.centerOnMidScreen();
		} else if (id == R.id.compass_scale) {
			// MAGNETIC and TRUE in turn; the dashboard shows its courses again in the new mode
			CompassScaleView scale = (CompassScaleView) v;
			scale.setHeadingMode(scale.getHeadingMode() == CompassScaleView.HeadingMode.MAGNETIC
					? CompassScaleView.HeadingMode.TRUE : CompassScaleView.HeadingMode.MAGNETIC);
			DashBoard dashBoard = (DashBoard) activity.findViewById(R.id.dashboard);
			dashBoard.setViewMode(dashBoard.getViewMode());
		} else if (id == R.id.compass) {
			// TN, CU, TC, CH and round again
			switch (chartView.getChartOrientation()) {
				case TRUE_NORTH:
					chartView.setChartOrientation(ChartView.ChartOrientation.CHART_UP);
					break;
				case CHART_UP:
					chartView.setChartOrientation(ChartView.ChartOrientation.TRUE_COURSE);
					break;
				case TRUE_COURSE:
					chartView.setChartOrientation(ChartView.ChartOrientation.COMPASS_HEADING);
					break;
				default:
					chartView.setChartOrientation(ChartView.ChartOrientation.TRUE_NORTH);
					break;
			}
		} else if (id == R.id.scroll_mode) {
			// FollowShip, FollowMarker (only with a marker shown), Manual and round again
			if (scrollMode == ScrollMode.FollowShip && navigationView.marker.isVisible()) {
				setScrollMode(ScrollMode.FollowMarker, 0);
			} else if (scrollMode == ScrollMode.Manual) {
				setScrollMode(ScrollMode.FollowShip, 0);
			} else {
				setScrollMode(ScrollMode.Manual, 0);
			}
		} else if (id == R.id.earth) {
			activity.startActivityForResult(new Intent(activity, ChartList.class), 2);
		} else if (id == R.id.menu) {
			activity.openOptionsMenu();
		}
	}

	/**
	 * A long press on a zoom button goes to the neighbour chart it counts; on the earth button it
	 * toggles automatic chart switching.
	 */
	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		if (id == R.id.lupe_plus) {
			chartView.switchToNeighbourChart(true);
		} else if (id == R.id.lupe_minus) {
			chartView.switchToNeighbourChart(false);
		} else {
			chartView.toggleSwitchMode();
		}
		return true;
	}
}
