/*
 * Checks the first screen that Start.launch brings up when no preferences are given. The chart
 * view must be the one that getChartView returns, be laid out, and show the chart named world. The
 * dashboard must be visible, the five buttons must show images, and the AIS fragment must be
 * attached.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

    @Test
    public void startShowsWorldChartDashboardAndButtonsBehindLicenceDialog() {
        MarineNavigator activity = Start.launch();

        ChartView chartView = (ChartView) activity.findViewById(R.id.chart_view);
        assertTrue(chartView == MarineNavigator.getChartView() && chartView.isShown() && chartView.getWidth() > 0);
        assertEquals("world", chartView.getChart().name);
        assertTrue(activity.findViewById(R.id.dashboard) instanceof DashBoard);
        assertTrue(activity.findViewById(R.id.dashboard).isShown());
        for (int id : new int[] { R.id.menu, R.id.lupe_plus, R.id.lupe_minus, R.id.compass, R.id.earth }) {
            ImageView button = (ImageView) activity.findViewById(id);
            assertTrue(button.isShown() && button.getDrawable() != null);
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.ais_fragment));

        // The latest dialog is taken to be the licence dialog, and it must still be showing above
        // the screen checked before.
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertTrue(shadowOf(licence).getMessage().toString().startsWith("OEM License required"));
    }
}
