/*
 * Orders GPS locations by distance from the geographic point at the chart's screen centre,
 * captured once at construction, so sorting puts the nearest first.
 */
package de.taldevan.marinenavigator;

import java.util.Comparator;

public class DistanceComparator implements Comparator<GpsLocation> {
	
	GpsLocation origin;
	
	DistanceComparator() {
        this.origin = MarineNavigator.getChartView().getChart().pixelToGeo(MarineNavigator.getChartView().getMidScreenPosition());
}
	
	@Override
	public int compare(GpsLocation o1, GpsLocation o2) {
        return Float.compare(origin.distanceTo(o1), origin.distanceTo(o2));
	}
}
