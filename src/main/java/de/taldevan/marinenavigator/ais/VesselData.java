/*
 * Text panel for one AIS target: its name, MMSI, class, call sign, size, speed and course, and
 * relative to a reference its distance, bearing and CPA. The AisView calls show or hide.
 */
package de.taldevan.marinenavigator.ais;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import de.taldevan.marinenavigator.GpsLocation;

import java.util.Locale;

/**
 * Panel with the data of the selected or highlighted AIS target. show() runs on every draw of the
 * AisView, so the text is only replaced when it changes.
 */
public class VesselData extends TextView {

    public VesselData(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The padding is 6 by 4 dp, converted to pixels with the display density.
        setPadding((int) (6 * density), (int) (4 * density), (int) (6 * density), (int) (4 * density));
        setTextColor(Color.BLACK);
        setVisibility(GONE);
    }

    public void show(AisTarget target, GpsLocation reference, boolean highlighted) {
        GpsLocation location = target.getReportedLocation();
        AisMessages.ShipStaticData data = target.getStaticData();
        StringBuilder text = new StringBuilder();
        if (data != null && !data.getName().isEmpty())
            text.append(data.getName()).append('\n');
        // %09d pads the MMSI to nine digits; any class other than CLASS_A shows as "B".
        text.append(String.format(Locale.US, "MMSI %09d  %s", target.mmsi,
                target.vesselClass == AisTarget.VesselClass.CLASS_A ? "A" : "B"));
        if (data != null && !data.getCallSign().isEmpty())
            text.append("  ").append(data.getCallSign());
        // The size is shown only when the length is known: bow 80 + stern 20 and port 6 +
        // starboard 4 give "100 x 10 m".
        if (data != null && data.getToBow() + data.getToStern() > 0)
            text.append(String.format(Locale.US, "\n%d x %d m", data.getToBow() + data.getToStern(),
                    data.getToPort() + data.getToStarboard()));
        // m/s to knots: 6.17 m/s shows as 12.0 kn; %03.0f shows course 5.4 as "005".
        text.append(String.format(Locale.US, "\nSOG %.1f kn  COG %03.0f°",
                location.getSpeed() * 3600 / 1852, location.getBearing()));
        if (reference != null) {
            GpsLocation own = new GpsLocation(reference);
            double[] cpa = target.getCpa(reference);
            text.append(String.format(Locale.US, "\n%.2f NM  %03.0f°", own.distanceTo(location) / 1852,
                    own.bearingTo(location)));
            // CPA is shown only while it still lies ahead.
            if (cpa[1] > 0)
                text.append(String.format(Locale.US, "\nCPA %.2f NM  TCPA %.1f min", cpa[0] / 1852, cpa[1] / 60));
        }
        // contentEquals compares the new string with the current CharSequence.
        if (!text.toString().contentEquals(getText()))
            setText(text);
        // Alpha 208 lets the chart show through; red marks the highlighted target.
        setBackgroundColor(highlighted ? Color.argb(208, 255, 128, 128) : Color.argb(208, 255, 255, 255));
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
