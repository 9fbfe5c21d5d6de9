/*
 * Shows a fixed help text on the main screen's buttons and menu, in a TextView inside a ScrollView
 * that is built in code without a layout file.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Plain help text on the main screen's buttons and menu.
 */
public class Help extends Activity
{
    /**
     * The TextView shows this string without markup, so headings are plain lines and blank lines
     * set off the sections.
     */
    static final String TEXT = "MarineNavigator shows your position on nautical charts.\n\n"
            + "Buttons on the main screen\n"
            + "+ / - (lupes): zoom in / out. A long press switches to the next larger / smaller chart.\n"
            + "Compass: changes the chart orientation: true north (TN), chart up (CU), true course (TC), compass heading (CH).\n"
            + "Earth: opens the chart list. A long press switches automatic chart switching (A) or manual (M).\n"
            + "Scroll mode: follow the ship, follow the marker (when one is set) or scroll by hand.\n"
            + "Menu: opens the menu.\n"
            + "Dashboard: swipe to change between the simple, the route and the GPS display.\n"
            + "Long press on the chart: set or clear the marker, man over board, set a waypoint, edit route points.\n\n"
            + "Menu\n"
            + "Import chart: import BSB/KAP charts or a ZIP archive of them.\n"
            + "Add waypoint, Waypoints: create, list, open, save, show and delete waypoints.\n"
            + "Routing: create, open, save, edit and follow a route.\n"
            + "Track: start or stop logging, show, save and clear the track.\n"
            + "Upgrade AIS: buy the AIS upgrade, or show its purchase.\n"
            + "Settings: units, day/night display, logging, AIS and more.\n"
            + "Update app: download and install a newer version.\n"
            + "Help: this text.\n"
            + "Exit: stops logging and AIS reception and closes the app.\n";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate because it only takes effect when it is set
        // before any view is created.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The padding is given in pixels, not dp, so it looks narrower on dense screens.
        text.setPadding(24, 24, 24, 24);
        text.setText(TEXT);
        ScrollView scroll = new ScrollView(this);
        // A ScrollView takes one child, and the text scrolls once it is longer than the screen.
        scroll.addView(text);
        setContentView(scroll);
    }
}
