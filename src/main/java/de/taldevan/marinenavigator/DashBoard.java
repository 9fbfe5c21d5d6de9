/*
 * Hosts one of three dashboard views, GPS, simple or route table, and switches between them by
 * horizontal swipe or by call. Position, GPS status, mark, marker and waypoint updates go to the
 * active view and are cached, so a newly shown GPS or simple view is refilled from the cache. In
 * route mode activeView is null, so every update setter ignores its input and leaves the cache
 * unchanged until another mode is chosen. Touches are watched in onInterceptTouchEvent for swipes
 * while the children still receive them.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DashBoard extends FrameLayout
{
    public static enum ViewMode
    {
        GPS,
        SIMPLE,
        ROUTE
    }

    private Context                context;
    private GpsDashboardView       gpsView;
    private SimpleDashboardView    simpleView;
    private RouteTableView         routeView;
    /**
     * The view that gets live updates; null while the route table is shown.
     */
    private NavigationListener     activeView;
    private ViewMode               viewMode      = ViewMode.SIMPLE;

    /**
     * Set by setGpsDescription and cleared by setSimpleDescription; it chooses which message a
     * view switch shows.
     */
    private boolean                hasGpsStatus  = false;
    private GpsStatus              gpsStatus;
    private GpsLocation            shipPosition;
    private float                  declination;
    private GpsLocation            markPosition;
    private boolean                hasWaypoint;
    private GpsLocation            waypoint;
    private float                  waypointBearing;
    private float                  waypointDeclination;
    private float                  waypointDistance;

    private float                  markerBearing;
    private float                  markerDeclination;
    private float                  markerDistance;
    private String                 markerTitle;
    private long                   markerTime;

    private String                 waypointName;
    private long                   waypointTime;

    private float touchStartX;

    private float touchStartY;

    /**
     * Makes each gesture switch views at most once.
     */
    private boolean                swiping;
    private float                  density;

    /**
     * All three views are built at once with the same attributes, but only the simple view is
     * added.
     */
    public DashBoard(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        gpsView = new GpsDashboardView(context, attrs);
        simpleView = new SimpleDashboardView(context, attrs);
        routeView = new RouteTableView(context, attrs);
        activeView = simpleView;

        addView((View) activeView);
        this.density = this.getResources().getDisplayMetrics().density;
    }

    /**
     * Forward order is SIMPLE, GPS, ROUTE, then back to SIMPLE; backward is the reverse. From GPS,
     * next gives ROUTE, or SIMPLE when the route has no points.
     */
    public void cycleViewMode(final boolean next)
    {
        ViewMode newMode;

        switch (viewMode)
        {
            case GPS:
                newMode = (next ? ViewMode.ROUTE : ViewMode.SIMPLE);
                break;

            case ROUTE:
                newMode = (next ? ViewMode.SIMPLE : ViewMode.GPS);
                break;

            case SIMPLE:
                newMode = (next ? ViewMode.GPS : ViewMode.ROUTE);
                break;

            default:
                newMode = ViewMode.SIMPLE;
                break;
        }

        // Skip the route view when it has no points
        if(newMode == ViewMode.ROUTE && routeView.getRoutePointCount() == 0)
        {
            newMode = (next ? ViewMode.SIMPLE : ViewMode.GPS);
        }

        setViewMode(newMode);
    }

    public void setGpsDescription(final String message)
    {
        if (activeView != null)
        {
            hasGpsStatus = true;
            // Cleared so a view switch shows a status message, not an old satellite status.
            gpsStatus = null;
            activeView.showStatusMessage(message);
        }
    }

    public RouteTableView getDashBoardRoute()
    {
        return this.routeView;
    }

    public ViewMode getViewMode()
    {
        return viewMode;
    }

    public boolean onInterceptTouchEvent(final MotionEvent event)
    {
        // Fed to the swipe logic here, then passed on to the children.
        onTouchEvent(event);

        // Just dispatch the event to the children
        return false;
    }

    public boolean onTouchEvent(final MotionEvent event)
    {
        // Keeps the low bits of the action code, dropping the pointer index bits.
        final int action = event.getAction() & 0xf;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                swiping = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!swiping)
                {
                    // The move must be mostly horizontal and longer than 10 dp, 20 px at density
                    // 2; moving left goes to the next mode.
                    if (Math.abs(touchStartX - event.getX()) > Math.abs(touchStartY - event.getY()) && Math.abs(touchStartX - event.getX()) > 10.0f * density)
                    {
                        cycleViewMode(touchStartX - event.getX() > 0);
                        swiping = true;
                    }
                }
                break;
        }

        // Returns true so the rest of the gesture keeps arriving here.
        return true;
    }

    public void setGpsStatus(final GpsStatus newStatus)
    {
        if (activeView != null)
        {
            gpsStatus = newStatus;
            activeView.setGpsStatus(newStatus);
        }
    }

    public void setMarkPosition(final GpsLocation position)
    {
        // Ignored while a waypoint is active.
        if (activeView != null && !hasWaypoint)
        {
            markPosition = position;
            activeView.setMarkPosition(position);
        }
    }

    public void setRouteHeader(final RouteView header)
    {
        // A fresh route table replaces the old one on every call, even with a null header.
        routeView = new RouteTableView(context);

        if (header != null)
        {
            routeView.bindRouteView(header);
        }

        // Only swapped onto the screen if the route table is showing; otherwise it appears on the
        // next switch.
        if (viewMode == ViewMode.ROUTE)
        {
            removeAllViews();
            addView(routeView);
        }
    }

    public void setShipPosition(final GpsLocation position)
    {
        if (activeView != null)
        {
            shipPosition = position;

            // Declination is worked out for the fix at the current time, with altitude 0 when the
            // fix has none.
            final GeomagneticField field = new GeomagneticField(
                (float) position.getLatitude(),
                (float) position.getLongitude(),
                (position.hasAltitude() ? (float) position.getAltitude() : 0.0f),
                System.currentTimeMillis());

            declination = field.getDeclination();
            activeView.updateFix(position, declination);
        }
    }

    public void setViewMode(final ViewMode newMode)
    {
        // For GPS and SIMPLE, the new view gets the cached status, fix, mark, marker and waypoint
        // before it is added.
        switch (newMode)
        {
            case GPS:
                viewMode = ViewMode.GPS;
                activeView = gpsView;

                if (hasGpsStatus)
                {
                    if (gpsStatus != null)
                    {
                        activeView.setGpsStatus(gpsStatus);
                    }
                    else
                    {
                        // showStatusMessage follows setGpsDescription, while showNoFixMessage
                        // follows setSimpleDescription or no message at all.
                        activeView.showStatusMessage(LocationHub.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                    }
                }
                else
                {
                    activeView.showNoFixMessage(LocationHub.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                }

                activeView.updateFix(shipPosition, declination);
                activeView.setMarkPosition(markPosition);
                activeView.updateMarker(markerBearing, markerDeclination, markerDistance, markerTime, markerTitle);
                activeView.updateRoute(waypoint, waypointBearing, waypointDeclination, waypointDistance, waypointName, waypointTime);

                removeAllViews();
                addView(gpsView);
                break;

            case ROUTE:
                viewMode = ViewMode.ROUTE;
                // The route table is refreshed on entry and gets no cached GPS data.
                routeView.refreshRoutes();
                activeView = null;

                removeAllViews();
                addView(routeView);
                break;

            case SIMPLE:

                viewMode = ViewMode.SIMPLE;
                activeView = simpleView;

                if (hasGpsStatus)
                {
                    if (gpsStatus != null)
                    {
                        activeView.setGpsStatus(gpsStatus);
                    }
                    else
                    {
                        activeView.showStatusMessage(LocationHub.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                    }
                }
                else
                {
                    activeView.showNoFixMessage(LocationHub.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                }

                activeView.updateFix(shipPosition, declination);
                activeView.setMarkPosition(markPosition);
                activeView.updateMarker(markerBearing, markerDeclination, markerDistance, markerTime, markerTitle);
                activeView.updateRoute(waypoint, waypointBearing, waypointDeclination, waypointDistance, waypointName, waypointTime);

                removeAllViews();
                addView(simpleView);
                break;
        }

        // Null in route mode, where the newly added route table is not invalidated.
        if (activeView != null)
        {
            ((View)activeView).invalidate();
        }
    }

    public void setSimpleDescription(final String message)
    {
        if (activeView != null)
        {
            // Cleared so a view switch shows the no-fix message path.
            hasGpsStatus = false;
            gpsStatus = null;
            activeView.showNoFixMessage(message);
        }
    }

    public void setWaypoint(final GpsLocation waypoint, final float bearing, final float declination, final float legDistance, final String name, final float totalDistance, final long timeToGo)
    {
        if (activeView != null)
        {
            if (name != null)
            {
                // A non-null name marks a waypoint as active. A null name clears the flag and the
                // cached name, so the next view switch replays no waypoint.
                hasWaypoint = true;
                // The total distance, not the leg distance, is cached and shown.
                this.waypoint = waypoint;
                waypointBearing = bearing;
                waypointDeclination = declination;
                waypointName = name;
                waypointDistance = totalDistance;
                waypointTime = timeToGo;
                activeView.updateRoute(waypoint, bearing, declination, totalDistance, name, timeToGo);
            }
            else
            {
                hasWaypoint = false;
                waypointName = null;
                activeView.updateRoute(null, 0.0f, 0.0f, 0.0f, null, 0);
            }
        }
    }

    public void setMarkerInfo(final float bearing, final float declination, final float distance, final long timeToGo, final String title)
    {
        if (activeView != null)
        {
            if (title != null)
            {
                // Cached so a later switch to GPS or simple view shows the same marker.
                markerBearing = bearing;
                markerDeclination = declination;
                markerDistance = distance;
                markerTitle = title;
                markerTime = timeToGo;
                activeView.updateMarker(bearing, declination, distance, timeToGo, title);
            }
            else
            {
                // A null title zeroes the shown values but keeps timeToGo, and clears the cached
                // title, so the next view switch replays no marker.
                markerTitle = null;
                activeView.updateMarker(0.0f, 0.0f, 0.0f, timeToGo, title);
            }
        }
    }
}
