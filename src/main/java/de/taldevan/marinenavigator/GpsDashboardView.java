/*
 * Fills the text fields of the GPS dashboard page from the NavigationListener calls it receives,
 * and each call writes only its own fields. updateFix sets position, fix time, accuracy, course
 * and speed; setGpsStatus sets the satellite counts; the message calls set the status line;
 * setMarkPosition sets the marker. Heading mode and unit system are read from the preferences on
 * each fix, so a changed setting shows at the next fix. updateMarker and updateRoute leave the
 * page unchanged.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * GPS page of the dashboard: provider state, satellites used and in view, position, fix time,
 * accuracy, COG/SOG and the marker position. Marker and route figures are on the simple page.
 */
public class GpsDashboardView extends FrameLayout implements NavigationListener {

    private TextView statusText;
    private TextView satellitesText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView fixTimeText;
    private TextView accuracyText;
    private TextView cogText;
    private TextView sogText;
    private TextView markerText;

    /**
     * Hours, minutes and seconds of the fix, shown in the device's default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private SharedPreferences preferences;

    public GpsDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root adds the layout's views to this FrameLayout.
        View view = inflater.inflate(R.layout.dash_board_gps, this);

        statusText = (TextView) view.findViewById(R.id.gpsStatus);
        satellitesText = (TextView) view.findViewById(R.id.gpsSatellites);
        latitudeText = (TextView) view.findViewById(R.id.gpsLatitude);
        longitudeText = (TextView) view.findViewById(R.id.gpsLongitude);
        fixTimeText = (TextView) view.findViewById(R.id.gpsFixTime);
        accuracyText = (TextView) view.findViewById(R.id.gpsAccuracy);
        cogText = (TextView) view.findViewById(R.id.gpsCog);
        sogText = (TextView) view.findViewById(R.id.gpsSog);
        markerText = (TextView) view.findViewById(R.id.gpsMarker);
    }

    @Override
    public void updateFix(GpsLocation location, float declination) {
        // DashBoard replays a null position before the first fix.
        if (location != null) {
            latitudeText.setText(location.formatLatitude(Location.FORMAT_MINUTES));
            longitudeText.setText(location.formatLongitude(Location.FORMAT_MINUTES));
            fixTimeText.setText(timeFormat.format(new Date(location.getTime())));
            // Whole metres, e.g. an accuracy of 4.6 shows "5 m". String.format uses the default
            // locale here and for speed, so the decimal mark may be a comma.
            accuracyText.setText(location.hasAccuracy() ? String.format("%.0f m", location.getAccuracy()) : "--");
            if (location.hasBearing()) {
                // true or magnetic as on the simple page
                boolean absolute = !preferences.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
                // Magnetic course is bearing minus declination, wrapped into 0..359 by floorMod. A
                // bearing of 5 with declination 10 gives -5, shown as 355°, and width 3 pads a
                // course of 7 to "  7°".
                cogText.setText(String.format("%3d°", Math.floorMod(Math.round(location.getBearing() - (absolute ? 0 : declination)), 360)));
            } else {
                cogText.setText("---");
            }
            if (location.hasSpeed()) {
                // m/s in knots, km/h or mph as on the simple page
                switch (Integer.parseInt(preferences.getString("unit_systems", "0"))) {
                    case 0:
                    default:
                        // Example: 5 m/s is 18000 m per hour, which over 1852 m per nautical mile
                        // shows as 9.7 kn. The same speed shows as 18.0 km/h or 11.2 mph.
                        sogText.setText(String.format("%.1f kn", location.getSpeed() * 3600f / 1852f));
                        break;
                    case 1:
                        sogText.setText(String.format("%.1f km/h", location.getSpeed() * 3.6));
                        break;
                    case 2:
                        sogText.setText(String.format("%.1f mph", location.getSpeed() * 3600f / 1609.344f));
                        break;
                }
            } else {
                sogText.setText("--.-");
            }
        }
    }

    @Override
    public void showStatusMessage(String message) {
        statusText.setText(message);
    }

    @Override
    public void setGpsStatus(GpsStatus status) {
        // A null status leaves the last counts on screen.
        if (status != null) {
            int satcount = 0;
            int fixcount = 0;
            // Counted like the simple page: in view means SNR above 0.
            for (GpsSatellite sat : status.getSatellites()) {
                if (sat.getSnr() > 0) {
                    satcount++;
                    if (sat.usedInFix()) {
                        fixcount++;
                    }
                }
            }
            // Shown as used/in view, e.g. "4/7". A satellite used in the fix but with SNR 0 is
            // counted in neither number.
            satellitesText.setText(String.format("%d/%d", fixcount, satcount));
        }
    }

    @Override
    public void showNoFixMessage(String message) {
        statusText.setText(message);
        // Without a fix the satellite count reads "--" until the next status arrives.
        satellitesText.setText("--");
    }

    @Override
    public void updateMarker(float brg, float declination, float dist, long eta, String name) {
    }

    @Override
    public void setMarkPosition(GpsLocation mark) {
        // Latitude and longitude in degrees and minutes, separated by a space; null shows "---".
        markerText.setText(mark == null ? "---"
                : mark.formatLatitude(Location.FORMAT_MINUTES) + " " + mark.formatLongitude(Location.FORMAT_MINUTES));
    }

    @Override
    public void updateRoute(GpsLocation waypoint, float brg, float declination, float dist, String name, long eta) {
    }
}
