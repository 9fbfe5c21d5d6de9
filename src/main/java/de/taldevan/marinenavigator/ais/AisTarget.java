package de.taldevan.marinenavigator.ais;

import android.location.Location;

import de.taldevan.marinenavigator.Chart;
import de.taldevan.marinenavigator.ChartPosition;
import de.taldevan.marinenavigator.GpsLocation;

import java.util.ArrayList;

/**
 * A vessel known by its MMSI: the last reported position (course and speed in m/s), its past
 * positions and its static data.
 */
public class AisTarget {
    public enum VesselClass { CLASS_A, CLASS_B }

    private static final int MAX_TRACK = 100;

    public final int mmsi;
    public VesselClass vesselClass;
    private GpsLocation reportedLocation;
    private AisMessages.ShipStaticData staticData;
    private final ArrayList<GpsLocation> track = new ArrayList<>();

    AisTarget(int mmsi) {
        this.mmsi = mmsi;
    }

    void update(AisMessages.PositionReport report) {
        vesselClass = report.type <= 3 ? VesselClass.CLASS_A : VesselClass.CLASS_B;
        GpsLocation location = new GpsLocation(report.longitude, report.latitude, report.course);
        location.setSpeed(report.speed * 1852f / 3600f);
        location.setTime(System.currentTimeMillis());
        reportedLocation = location;
        track.add(location);
        if (track.size() > MAX_TRACK)
            track.remove(0);
        if (report.staticData != null)
            setStaticData(report.staticData);
    }

    /** Type 24 comes in two parts: part A holds the name, part B the rest. */
    void setStaticData(AisMessages.ShipStaticData data) {
        if (data.part == 0 && staticData != null) {
            staticData.name = data.name;
        } else {
            if (data.part == 1)
                data.name = staticData != null ? staticData.name : "";
            staticData = data;
        }
    }

    public GpsLocation getReportedLocation() {
        return reportedLocation;
    }

    public GpsLocation getPosition() {
        return reportedLocation;
    }

    public ArrayList<ChartPosition> getTrack(Chart chart) {
        ArrayList<ChartPosition> positions = new ArrayList<>();
        for (GpsLocation location : track)
            positions.add(chart.geoToPixel(location));
        return positions;
    }

    public AisMessages.ShipStaticData getStaticData() {
        return staticData;
    }

    /**
     * Closest point of approach between this target and the own ship, both on straight courses:
     * {CPA in metres, TCPA in seconds}. A negative TCPA means the closest point lies behind.
     */
    public double[] getCpa(Location own) {
        GpsLocation reference = new GpsLocation(own);
        double distance = reference.distanceTo(reportedLocation);
        double bearing = Math.toRadians(reference.bearingTo(reportedLocation));
        double dx = distance * Math.sin(bearing);
        double dy = distance * Math.cos(bearing);
        double ownCourse = Math.toRadians(own.getBearing());
        double course = Math.toRadians(reportedLocation.getBearing());
        double vx = reportedLocation.getSpeed() * Math.sin(course) - own.getSpeed() * Math.sin(ownCourse);
        double vy = reportedLocation.getSpeed() * Math.cos(course) - own.getSpeed() * Math.cos(ownCourse);
        double v2 = vx * vx + vy * vy;
        double tcpa = v2 == 0 ? 0 : -(dx * vx + dy * vy) / v2;
        return new double[] {Math.hypot(dx + vx * tcpa, dy + vy * tcpa), tcpa};
    }
}
