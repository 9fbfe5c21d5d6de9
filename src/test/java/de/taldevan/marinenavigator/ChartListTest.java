/*
 * Tests the chart list, the chart set chooser and the import list, and holds the helpers the other
 * test classes use. Charts are written as .MNX text under charts/<set> in the app's external files
 * dir, and then MarineNavigator is launched. started turns the activity that was started for a
 * result into a Robolectric activity, so its rows can be read and clicked, and its result is
 * handed back with receiveResult. waitFor is used wherever work runs on background threads or the
 * main looper's clock has to advance.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChartListTest {
    /** A calibrated chart header (the .MNX text) covering 54-55 N, 10-11 E. */
    static final String MNX = "VER/3.0\nBSB/NA=Test,NU=1,RA=480,640,DU=254\n"
            + "KNP/SC=50000,GD=WGS84,PR=MERCATOR,PP=54.5,PI=UNKNOWN,SP=UNKNOWN,SK=0.0,TA=90,UN=METERS,SD=UNKNOWN,DX=1,DY=1\n"
            + "REF/1,0,0,55.0,10.0\nREF/2,480,0,55.0,11.0\nREF/3,0,640,54.0,10.0\nREF/4,480,640,54.0,11.0\n"
            + "PLY/1,55.0,10.0\nPLY/2,55.0,11.0\nPLY/3,54.0,11.0\nPLY/4,54.0,10.0\n";

    static File storage() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static File chart(String set, String name, String extraLines) throws IOException {
        // write creates the set folder. extraLines are appended to the header text, for example an
        // HDX line naming the chart set's header file.
        return ChartMigrationTest.write(new File(storage(), "charts/" + set + "/" + name + ".MNX"), MNX + extraLines);
    }

    /** Lets background tasks run while the main looper's clock advances, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round advances the main looper's clock by 100 ms and
        // sleeps 10 ms of real time so background threads can progress, which allows about 30 s of
        // looper time before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A last idle runs whatever the final background step posted before the condition is
        // checked once more.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The activity that from started for a result, built with the intent it was started with. */
    static <T extends Activity> T started(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // setup takes the activity through create, start and resume with the recorded intent, so
        // its views exist and can be queried.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    static ChartList openChartList(MarineNavigator mn) {
        mn.findViewById(R.id.earth).performClick();
        // Request code 2 is the one the earth button starts ChartList with.
        return started(mn, ChartList.class, 2);
    }

    /** The rows as "name|data". */
    static List<String> rows(Activity list) {
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row view comes straight from the adapter, so no layout pass is needed to read
            // its two text fields.
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.folder_filename)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.folder_data)).getText());
        }
        return rows;
    }

    /** Clicks a row and returns the result the activity finished with. */
    static Intent click(Activity list, int position) {
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The row view, position and id (the position again) are passed as a real click would pass
        // them, and the list must then finish with RESULT_OK.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        return shadowOf(list).getResultIntent();
    }

    static boolean contextItem(Activity list, int itemId, final int position) {
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The menu item reports an AdapterContextMenuInfo for the given position, as a long press
        // on that row would.
        return list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(listView, position, position);
            }
        });
    }

    @Test
    public void earthButtonListsChartsPicksOneAndDeletesOne() throws Exception {
        File fehmarn = chart("Default", "Fehmarn", "");
        chart("Default", "Kiel", "");
        MarineNavigator mn = Start.launch();
        ChartView chartView = MarineNavigator.getChartView();

        ChartList list = openChartList(mn);
        // Before Kiel is shown, only the world row is marked in view.
        assertEquals("[Fehmarn|, Kiel|, world|in view]", rows(list).toString());
        Intent result = click(list, 1);
        assertEquals("Kiel.MNX", result.getStringExtra("chart_name"));
        // Handing the list's result back to the main activity switches the chart view to Kiel.
        shadowOf(mn).receiveResult(new Intent(mn, ChartList.class), Activity.RESULT_OK, result);
        assertEquals("Kiel", chartView.getChart().name);

        list = openChartList(mn);
        // Once Kiel is shown, Fehmarn is in view as well, because both charts are made from the
        // same MNX and cover the same area.
        assertEquals("[Fehmarn|in view, Kiel|in view, world|in view]", rows(list).toString());
        // Deleting a chart removes its .MNX file and its entry in the static chart map.
        assertTrue(contextItem(list, R.id.delete_chart, 0));
        assertFalse(fehmarn.exists() || MarineNavigator.getChartsByName().containsKey("Fehmarn.MNX"));
        // the chart shown is deleted: back on the main screen the world chart is shown
        assertTrue(contextItem(list, R.id.delete_chart, 0));
        assertEquals("[world|in view]", rows(list).toString());
        shadowOf(mn).receiveResult(new Intent(mn, ChartList.class), Activity.RESULT_CANCELED, null);
        assertEquals("world", chartView.getChart().name);
    }

    @Test
    public void chartSetIsCreatedChosenWithItsChartsAndDeleted() throws Exception {
        final ChartList list = openChartList(Start.launch());
        TextView chartSet = (TextView) list.findViewById(R.id.chart_set);
        assertEquals("Chart set: Default", chartSet.getText().toString());
        chartSet.performClick();
        ChartSetChooser chooser = started(list, ChartSetChooser.class, 1);

        // The create item opens a dialog that asks for the new set's name.
        assertTrue(chooser.onOptionsItemSelected(new RoboMenuItem(R.id.create_chartset)));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(0)).setText("Baltic");
        // The name goes into the dialog's EditText, which has id 0, and the positive button
        // creates the charts/Baltic folder.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(storage(), "charts/Baltic").isDirectory());
        chart("Baltic", "Kiel", "");
        // Regaining window focus makes the chooser rebuild its rows, so the chart written after
        // the set was created is counted.
        chooser.onWindowFocusChanged(true);
        assertEquals("[Baltic|1 chart, Default|0 charts]", rows(chooser).toString());

        // Picking Baltic stores it as ChartSetName, and the chart list then reloads its charts in
        // the background.
        shadowOf(list).receiveResult(new Intent(list, ChartSetChooser.class), Activity.RESULT_OK, click(chooser, 0));
        assertEquals("Baltic", PreferenceManager.getDefaultSharedPreferences(list).getString("ChartSetName", null));
        waitFor(() -> rows(list).contains("Kiel|"));
        assertEquals("Chart set: Baltic", chartSet.getText().toString());

        // Deleting the set removes its folder together with the Kiel chart inside it.
        assertTrue(contextItem(chooser, R.id.delete_chartset, 0));
        assertFalse(new File(storage(), "charts/Baltic").exists());
        assertEquals("[Default|0 charts]", rows(chooser).toString());
    }

    @Test
    public void importListFindsKapFilesInTheChosenFolder() throws Exception {
        MarineNavigator mn = Start.launch();
        mn.onOptionsItemSelected(new RoboMenuItem(R.id.import_chart));
        ImportList importList = started(mn, ImportList.class, 1);

        File folder = new File(storage(), "downloads");
        File kap = ChartMigrationTest.write(new File(folder, "Kiel.KAP"), MNX);
        ChartMigrationTest.write(new File(folder, "notes.txt"), "x");
        ChartMigrationTest.write(new File(folder, "more.zip"), "x");
        // set_path starts PathChooser, and its result, with the folder in the Path extra, is
        // handed back directly.
        importList.findViewById(R.id.set_path).performClick();
        Intent pathIntent = shadowOf(importList).peekNextStartedActivityForResult().intent;
        assertEquals(PathChooser.class.getName(), pathIntent.getComponent().getClassName());
        shadowOf(importList).receiveResult(pathIntent, Activity.RESULT_OK, new Intent().putExtra("Path", folder.getPath()));
        // Only the .KAP and .zip files are listed, and notes.txt is left out.
        assertEquals("[Kiel.KAP|, more.zip|]", rows(importList).toString());
        // The clicked row's full file path comes back in the file_to_import extra.
        assertEquals(kap.getPath(), click(importList, 0).getStringExtra("file_to_import"));
    }
}
