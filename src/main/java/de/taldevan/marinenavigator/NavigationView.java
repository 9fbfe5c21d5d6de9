package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.util.AttributeSet;
import android.view.View;

import de.taldevan.marinenavigator2oem.R;

import java.util.Date;

/**
 * Chart overlay with the own ship and the marker. Fixes, GPS states and marker changes are passed
 * on to the DashBoard.
 */
public class NavigationView extends View {

	/**
	 * The own ship at the last fix.
	 */
	public class OwnShip extends ShipOverlay {

		OwnShip() {
			super(R.drawable.ship);
		}

		@Override
		public void setLocation(GpsLocation location) {
			super.setLocation(location);
			if (location != null) {
				gpsData.valid = true;
				gpsData.position = location;
				dashBoard.setShipPosition(location);
				updateMarker();
			}
		}

		public void showProviderEnabled(String state) {
			dashBoard.setGpsDescription(state);
		}

		public void showProviderDisabled(String state) {
			gpsData.valid = false;
			dashBoard.setSimpleDescription(state);
		}

		public void setGpsStatus(GpsStatus status) {
			dashBoard.setGpsStatus(status);
		}
	}

	/**
	 * The marker. Bearing, distance and ETA from the own ship go to the dashboard whenever the
	 * marker is set, shown or hidden.
	 */
	public class Marker extends ShipOverlay {

		Marker() {
			super(R.drawable.marker);
		}

		@Override
		public void setLocation(GpsLocation location) {
			super.setLocation(location);
			updateMarker();
		}

		@Override
		public void setTarget(ScreenPoint point) {
			super.setTarget(point);
			updateMarker();
		}

		@Override
		protected void hide() {
			super.hide();
			updateMarker();
		}

		@Override
		protected void show() {
			super.show();
			updateMarker();
		}
	}

	/**
	 * The last fix for TrackView: valid from a fix until the provider is disabled.
	 */
	public class GpsData {
		private boolean valid = false;
		private GpsLocation position;

		public boolean isValid() {
			return valid;
		}

		public Date getDate() {
			return new Date(position.getTime());
		}

		public GpsLocation getPosition() {
			return position;
		}
	}

	public final GpsData gpsData = new GpsData();
	public final OwnShip ownShip;
	public final Marker marker;

	private ChartView chartView;
	private DashBoard dashBoard;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ownShip = new OwnShip();
		marker = new Marker();
	}

	/**
	 * Runs after the layout is set, so the dashboard is found here.
	 */
	public void setChartView(ChartView chartView) {
		this.chartView = chartView;
		dashBoard = (DashBoard) ((Activity) getContext()).findViewById(R.id.dashboard);
	}

	/**
	 * Any cursor of a chart overlay is cleared.
	 */
	public void resetSelection() {
		((MarineNavigator) getContext()).getOverlayManager().closeActiveOverlay();
	}

	/**
	 * The cached chart pixels belong to the previous chart.
	 */
	public void onChartChanged() {
		ownShip.refresh();
		marker.refresh();
		invalidate();
	}

	private void updateMarker() {
		GpsLocation ship = ownShip.getLocation();
		GpsLocation mark = marker.getLocation();
		if (marker.isVisible()) {
			dashBoard.setMarkPosition(mark);
			if (ship != null) {
				float distance = ship.distanceTo(mark);
				GeomagneticField field = new GeomagneticField((float) ship.getLatitude(), (float) ship.getLongitude(),
						ship.hasAltitude() ? (float) ship.getAltitude() : 0f, System.currentTimeMillis());
				// epoch seconds at the current speed over ground, -1 without speed
				long eta = ship.hasSpeed() && ship.getSpeed() > 0f
						? System.currentTimeMillis() / 1000 + (long) (distance / ship.getSpeed()) : -1;
				dashBoard.setMarkerInfo(ship.bearingTo(mark), field.getDeclination(), distance, eta, "Marker");
			}
		} else {
			dashBoard.setMarkPosition(null);
			dashBoard.setMarkerInfo(0f, 0f, 0f, -1, null);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing to draw on before the chart is set.
		if (chartView == null)
			return;
		marker.draw(canvas);
		ownShip.draw(canvas);
	}
}
