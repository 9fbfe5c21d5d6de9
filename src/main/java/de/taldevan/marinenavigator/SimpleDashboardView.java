/*
 * Drives a compact dashboard from navigation callbacks, with course and speed over ground, a
 * time/status field, a marker panel and a route panel. The time field is shared: updateFix puts
 * the clock there, while showStatusMessage, showNoFixMessage, and setGpsStatus with no satellite
 * in the fix, put status text there and blank course and speed. The marker panel is hidden by the
 * status calls and by updateMarker without a name, and it is shown again only by updateMarker with
 * a name; the route panel follows updateRoute in the same way. Heading mode and unit system are
 * read from shared preferences on each call.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimpleDashboardView extends FrameLayout implements NavigationListener {

    private TextView cogText;
    private TextView sogText;
    private TextView sogUnitText;
    private TextView timeText;
    private TextView timeLabel;
    private TextView timeUnitText;
    private LinearLayout bearingLayout;
    private TextView bearingText;
    private TextView distanceText;
    private TextView distanceUnitText;
    private TextView markerEtaText;
    
    private LinearLayout routeLayout;
    private TextView routeBearingText;
    private TextView routeDistanceText;
    private TextView routeDistanceUnitText;
    private TextView routeEtaText;

    /**
     * Clock and ETA times as hours and minutes in the device's default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm",
            Locale.US);

    private SharedPreferences preferences;

    public SimpleDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, so the lookups below search its new children. The
        // ids must exist in it, since the fields are used without null checks.
        View view = inflater.inflate(R.layout.dash_board_simple, this);

        cogText = (TextView)view.findViewById(R.id.cogValue);
        sogText = (TextView)view.findViewById(R.id.sogValue);
        sogUnitText = (TextView)view.findViewById(R.id.sogUnit);
        
        timeText = (TextView)view.findViewById(R.id.timeValue);
        timeUnitText = (TextView)view.findViewById(R.id.timeUnit);
        timeLabel = (TextView)view.findViewById(R.id.time);
        
        bearingLayout = (LinearLayout)view.findViewById(R.id.bearing);
        bearingText = (TextView)view.findViewById(R.id.brgValue);
        distanceText = (TextView)view.findViewById(R.id.disValue);
        distanceUnitText = (TextView)view.findViewById(R.id.disUnit);
        markerEtaText = (TextView)view.findViewById(R.id.markerEtaValue);
        
        routeLayout = (LinearLayout)view.findViewById(R.id.route);
        routeBearingText = (TextView)view.findViewById(R.id.brgRteValue);
        routeDistanceText = (TextView)view.findViewById(R.id.totalValue);
        routeDistanceUnitText = (TextView)view.findViewById(R.id.totalUnit);
        routeEtaText = (TextView)view.findViewById(R.id.etaValue);
                
        // Puts the clock in the field so it holds a time before the first fix arrives.
        timeText.setText(timeFormat.format(new Date(System.currentTimeMillis())));
        
        // Hidden until updateRoute is called with a route name.
        routeLayout.setVisibility(View.GONE);
    }

    @Override
    public void updateFix(GpsLocation location, float declination) {
        
        if (location != null) {

            // Course and speed keep their last text when the fix lacks them.
            if (location.hasBearing()) {
                // Show true or magnetic direction as configured
                boolean absolute = !preferences.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
                // Rounded before the wrap to 0-359, so 359.7 shows as 0 and 2 - 4.6 as 357.
                cogText.setText(String.format("%3d", 
                        Math.floorMod(Math.round(location.getBearing() - (absolute ? 0 : declination)), 360)));
            }
            // getSpeed is in metres per second. For example, 5 m/s gives 5 * 3600 / 1852 = 9.7 kn,
            // 18.0 km/h or 11.2 mph.
            if (location.hasSpeed()) {
                String sunit = preferences.getString("unit_systems","0");
                int unit = Integer.parseInt(sunit);
                // Unit 1 is km/h, 2 is mph, and 0 or any other integer is knots.
                switch (unit) {
                    case 0:
                    default:
                        sogText.setText(String.format("%.1f", location.getSpeed()*3600f/1852f));
                        sogUnitText.setText("kn");
                        break;
                    case 1:
                        sogText.setText(String.format("%.1f", location.getSpeed()*3.6));
                        sogUnitText.setText("km/h");
                        break;
                    case 2:
                        sogText.setText(String.format("%.1f", location.getSpeed()*3600f/1609.344f));
                        sogUnitText.setText("mph");
                        break;
                }
            
            }
            // Every fix restores the clock and its labels, overwriting any status text left by the
            // status methods.
            timeText.setText(timeFormat.format(new Date(System.currentTimeMillis())));
            timeUnitText.setText("loc");
            timeLabel.setText("TIME");
        }
    }

    @Override
    public void showStatusMessage(String message) {
        timeText.setText(message);
        timeUnitText.setText("GPS");
        timeLabel.setText("STAT");
        // Course and speed are blanked so that values from the last fix are not shown next to a
        // status message.
        cogText.setText("---");
        sogText.setText("--.-");
        bearingLayout.setVisibility(View.GONE);
    }

    @Override
    public void setGpsStatus(GpsStatus status) {
        if (status != null) {
            int satcount = 0;
            int fixcount = 0;
            for (GpsSatellite sat : status.getSatellites()) {
                // Satellites with an SNR of zero or less are not counted as seen, and only seen
                // satellites can be counted as used.
                if (sat.getSnr() > 0) {
                    satcount++;
                    if (sat.usedInFix()) {
                        fixcount++;
                    }
                }
                
            }
            // The field is changed only while no satellite is used in a fix; once any is used,
            // updateFix keeps the clock there. For example, 7 seen and none used shows " 7/0".
            if (fixcount == 0) {
                timeText.setText(String.format("%2d/%d", satcount,fixcount));
                timeUnitText.setText("view");
                timeLabel.setText("used");
                cogText.setText("---");
                sogText.setText("--.-");
                bearingLayout.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void showNoFixMessage(String message) {
        timeText.setText(message);
        timeUnitText.setText("GPS");
        timeLabel.setText("STAT");
        cogText.setText("---");
        sogText.setText("--.-");
        bearingLayout.setVisibility(View.GONE);
    }

    @Override
    public void updateMarker(float brg, float declination, float dist, long eta, String name) {
        // A null name means there is no active marker and hides the panel.
        if (name != null) {
            boolean absolute = !preferences.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
            // Math.round runs before the wrap. In magnetic mode, brg 10 with declination 3 shows "
            // 7", and brg 1 with declination 3 gives -2, which wraps to 358.
            bearingText.setText(String.format("%3d", 
                    Math.floorMod(Math.round(brg - (absolute ? 0 : declination)), 360)));
            
            float unitLength;
            String sunit = preferences.getString("unit_systems","0");
            int unit = Integer.parseInt(sunit);
            // Sets the metres per unit and the unit label together, so the number and its label
            // match.
            switch (unit) {
                case 0:
                default:
                    unitLength = 1852f;
                    distanceUnitText.setText("nm");
                    break;
                case 1:
                    unitLength = 1000f;
                    distanceUnitText.setText("km");
                    break;
                case 2:
                    unitLength = 1609.344f;
                    distanceUnitText.setText("mi");
                    break;
            }

            // Uses the same steps as the route table: below 10 units three decimals, below 100
            // two, below 1000 one, otherwise none. For example, 500 m in km shows 0.500.
            if (dist < unitLength * 10f) {
                distanceText.setText(String.format("%5.3f", dist / unitLength));
            } else if (dist < unitLength * 100f) {
                distanceText.setText(String.format("%5.2f", dist / unitLength));
            } else if (dist < unitLength * 1000f) {
                distanceText.setText(String.format("%5.1f", dist / unitLength));
            } else {
                distanceText.setText(String.format("%5.0f", dist / unitLength));
            }
            // eta is in seconds since the epoch; a negative value means unknown and shows dashes.
            String etaText = eta < 0 ? "--:--" : timeFormat.format(new Date(1000L * eta));
            markerEtaText.setText(etaText);
            bearingLayout.setVisibility(View.VISIBLE);
        } else {
            bearingLayout.setVisibility(View.GONE);
        }
    }

    
    @Override
    public void setMarkPosition(GpsLocation mark) {
        // Not  implemented
    }

    @Override
    public void updateRoute(GpsLocation waypoint, float brg, float declination, float dist, String name, long eta) {
        // Works like updateMarker but fills the route panel and its own unit label.
        if (name != null) {
            boolean absolute = !preferences.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
            routeBearingText.setText(String.format("%3d", 
                    Math.floorMod(Math.round(brg - (absolute ? 0 : declination)), 360)));

            float unitLength;
            String sunit = preferences.getString("unit_systems","0");
            int unit = Integer.parseInt(sunit);
            switch (unit) {
                case 0:
                default:
                    unitLength = 1852f;
                    routeDistanceUnitText.setText("nm");
                    break;
                case 1:
                    unitLength = 1000f;
                    routeDistanceUnitText.setText("km");
                    break;
                case 2:
                    unitLength = 1609.344f;
                    routeDistanceUnitText.setText("mi");
                    break;
            }

            // For example, 15000 m in statute miles is 9.32 units, which is below 10 and shows as
            // 9.321.
            if (dist < unitLength * 10f) {
                routeDistanceText.setText(String.format("%5.3f", dist / unitLength));
            } else if (dist < unitLength * 100f) {
                routeDistanceText.setText(String.format("%5.2f", dist / unitLength));
            } else if (dist < unitLength * 1000f) {
                routeDistanceText.setText(String.format("%5.1f", dist / unitLength));
            } else {
                routeDistanceText.setText(String.format("%5.0f", dist / unitLength));
            }
            String etaText = eta < 0 ? "--:--" : timeFormat.format(new Date(1000L * eta));
            routeEtaText.setText(etaText);
            routeLayout.setVisibility(View.VISIBLE);
        } else {
            routeLayout.setVisibility(View.GONE);
        }
    }
}
