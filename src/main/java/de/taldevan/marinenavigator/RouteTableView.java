/*
 * Shows a route's legs as a table whose rows hold a leg number, course, leg distance, total and
 * ETA, and links row taps to the route and the chart. bindRouteView supplies the route and builds
 * the adapter over its leg list, so it must run before setFocus, getRoutePointCount, refreshRoutes
 * or any tap. A tap moves the highlight, moves the route view's cursor to that leg and centers the
 * chart on the cursor. Units and heading mode are read from shared preferences each time a row is
 * drawn, so a changed setting shows on the next refresh.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RouteTableView extends FrameLayout {

    private RouteView routeView;
    public ListView routeList;
    private RoutePointAdapter pointAdapter;
    private SharedPreferences preferences;
    /**
     * Formats ETAs as hours and minutes in the device's default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm",
            Locale.US);
    /**
     * Values resolved from theme attributes in bindRouteView; getView passes them to getDrawable
     * as the backgrounds of unselected and selected rows.
     */
    private int normalBackground;
    private int focusBackground;
    private Context context;

    public RouteTableView(Context context) {
        super(context);
        this.context = context;
        initView();
    }
    public RouteTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public int getRoutePointCount() {
        return pointAdapter.getCount();
    }

    /**
     * Highlights the row at focus, redraws the rows so the highlight moves, and scrolls the list
     * to that row, which comes after a ListView header.
     */
    public void setFocus(int focus) {
        pointAdapter.selectedIndex = focus;
        pointAdapter.notifyDataSetChanged();
        // The header count is 1 when the header row sits inside the ListView and 0 when it is
        // placed above the list, so the same adapter index works in both layouts.
        routeList.setSelection(focus + routeList.getHeaderViewsCount());
    }

    private void initView() {
        
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dash_board_route, this);

        routeList = (ListView)findViewById(R.id.list_view);
        // The header reuses the row layout so its columns line up with the data rows. When the
        // preference is true, the header is inserted at the top of the wrapper layout, outside the
        // list. Otherwise it becomes a ListView header that scrolls with the rows and takes list
        // position 0.
        if (preferences.getBoolean("scroll_route_table_header", false)) {
            LinearLayout wrapperLayout = (LinearLayout)findViewById(R.id.linear_layout);
            wrapperLayout.addView(inflater.inflate(R.layout.list_route_point, wrapperLayout, false),0);
        } else {
            routeList.addHeaderView(inflater.inflate(R.layout.list_route_point, routeList, false));
        }

        routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (!preferences.getBoolean("scroll_route_table_header", false)) {
                    position--; // the header view is part of the list view, so skip it
                }

                // After the shift, a tap on the header gives -1 and is ignored. For example, the
                // third data row arrives as position 3 and becomes index 2.
                if (position >= 0) {
                    setFocus(position);
                    // The highlight, the route cursor and the chart center all use the same leg
                    // index, so they stay in step.
                    routeView.setCursor(position);

                    ScreenPoint cursor = routeView.getCursorPosition();
                    // When the route view reports no cursor position, the chart is not moved.
                    if (cursor != null) {
                        MarineNavigator.getChartView().centerAt(MarineNavigator.getChartView().screenToPosition(cursor));
                    }
                }
            }
        });
    }

    public void bindRouteView(RouteView routeView) {
        this.routeView = routeView;

        // The adapter works on the route view's own leg list, so changes to those legs appear
        // after refreshRoutes without binding again.
        pointAdapter = new RoutePointAdapter(context,
                R.id.route_point_index,
                routeView.legs);
        routeList.setAdapter(pointAdapter);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // resolveRefs is false, so data holds the attribute's value without following references;
        // the same TypedValue is reused for the second lookup.
        theme.resolveAttribute(R.attr.translucent_background_drawable, typedValue, false);
        normalBackground = typedValue.data;
        theme.resolveAttribute(R.attr.translucent_background_highlight_drawable, typedValue, false);
        focusBackground = typedValue.data;

    }


    /*
     * 
     * Refresh the route point table
     * 
     */

    public boolean refreshRoutes() {
        /*
         * Redraw the route point rows; returns whether the table has any entries
         */

        pointAdapter.notifyDataSetChanged();
        return pointAdapter.getCount() != 0;
    }

    /*
     * 
     * Adapter class for route chart route point table
     * 
     */

    private class RoutePointAdapter extends ArrayAdapter<RouteView.Leg> {

        public ArrayList<RouteView.Leg> points;
        private Context context;
        /**
         * -1 matches no position, so no row is highlighted until setFocus is called.
         */
        public int selectedIndex = -1;
        public RoutePointAdapter(Context context, int layoutId, ArrayList<RouteView.Leg> points) {
            super(context, layoutId, points);
            this.points = points;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View v = convertView;

            // Recycled rows are reused; the fields found below are overwritten for the new leg.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_route_point, null);

            }

            RouteView.Leg point = points.get(position);

            if (point != null) {

                TextView indexText = (TextView) v.findViewById(R.id.route_point_index);
                TextView courseText = (TextView) v.findViewById(R.id.route_point_course);
                TextView distanceText = (TextView) v.findViewById(R.id.route_point_distance);
                TextView totalText = (TextView) v.findViewById(R.id.route_point_total);
                TextView etaText = (TextView) v.findViewById(R.id.route_point_eta);

                if (indexText != null) {
                    // %3d right-aligns the number in three characters, e.g. 7 becomes "  7".
                    indexText.setText(String.format("%3d", point.index));
                }

                if (courseText != null) {
                    // Course is shown magnetic (bearing minus declination) unless HeadingMode
                    // names another mode. The wrap to 0-359 turns a rounded 360 into 0, e.g. 359.6
                    // becomes 0, and a negative difference into its course, e.g. 2 - 5 gives 357.
                    boolean absolute = !preferences.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
                    courseText.setText(String.format("%3d", 
                            Math.floorMod(Math.round(point.bearing - (!absolute ? point.declination : 0)), 360)));
                }

                // The unit preference is stored as a string: 1 selects kilometres, 2 statute
                // miles, and 0 or any other integer nautical miles. unitLength is the number of
                // metres per unit.
                String sunit = preferences.getString("unit_systems","0");
                int unit = Integer.parseInt(sunit);
                float unitLength;
                switch (unit) {
                    case 0:
                    default:
                        unitLength = 1852f;
                        break;
                    case 1:
                        unitLength = 1000f;
                        break;
                    case 2:
                        unitLength = 1609.344f;
                        break;
                }

                if (distanceText != null) {
                    float dis = point.legDistance;
                    // Fewer decimals as the value grows keep the text near five characters wide.
                    // With nautical miles, 5000 m shows as 2.700, 20000 m as 10.80 and 2,000,000 m
                    // as 1080.
                    if (dis < unitLength * 10f) {
                        distanceText.setText(String.format("%5.3f", dis / unitLength));
                    } 
                    else if (dis < unitLength * 100f) {
                        distanceText.setText(String.format("%5.2f", dis / unitLength));
                    }
                    else if (dis < unitLength * 1000f) {
                        distanceText.setText(String.format("%5.1f", dis / unitLength));
                    }
                    else {
                        distanceText.setText(String.format("%5.0f", dis / unitLength));
                    }
                }

                if (totalText != null) {
                    // Uses the same unit and decimal steps as the leg distance.
                    float dis = point.totalDistance;
                    if (dis < unitLength * 10f) {
                        totalText.setText(String.format("%5.3f", dis / unitLength));
                    } else if (dis < unitLength * 100f) {
                        totalText.setText(String.format("%5.2f", dis / unitLength));
                    } else if (dis < unitLength * 1000f) {
                        totalText.setText(String.format("%5.1f", dis / unitLength));
                    } else {
                        totalText.setText(String.format("%5.0f", dis / unitLength));
                    }
                }

                if (etaText != null) {
                    // eta is in seconds since the epoch, hence the factor 1000 to get
                    // milliseconds; a negative eta means none and shows dashes.
                    String eta = point.eta >= 0 ? timeFormat.format(new Date(1000L * point.eta)) : "--:--";
                    etaText.setText(eta);
                }

                // The background is set on every bind, because a recycled view may still carry the
                // highlight of another position.
                if (position == selectedIndex) {
                    v.setBackgroundDrawable(getResources().getDrawable(focusBackground));
                } else {
                    v.setBackgroundDrawable(getResources().getDrawable(normalBackground));
                }

            }

            return v;

        }

    }

}
