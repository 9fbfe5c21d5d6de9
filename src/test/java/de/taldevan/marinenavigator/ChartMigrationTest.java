/*
 * Tests the copying and moving of charts between folders: ActivityUtil's copyFiles and moveFiles
 * called directly, the chart list's migrate menu for chart sets under MNX_ROOT, the offer at first
 * start to take over charts from the Lite app's folder, and moving charts from the storage root
 * into charts/Default. A chart counts as taken only when both its .MNX and the file 1 in its tile
 * folder are in place. Progress dialogs are checked for their maximum before they close and for
 * their count after.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChartMigrationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders and writes the text as UTF-8, replacing any existing file. The
     * other test classes use it for their text fixtures too.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Kiel and Fehmarn, each an .MNX with its tile folder. */
    static void twoCharts(File dir) throws IOException {
        for (String name : new String[] { "Kiel", "Fehmarn" }) {
            write(new File(dir, name + ".MNX"), ChartListTest.MNX);
            // Each tile folder holds a single file named 1, the one assertTaken checks.
            write(new File(dir, name + "/1"), "tiles");
        }
    }

    static void assertTaken(File dir, boolean taken) {
        // Both charts must match taken: if either chart's .MNX or tile file is missing, a check
        // that expects them present fails.
        for (String name : new String[] { "Kiel", "Fehmarn" })
            assertEquals(taken, new File(dir, name + ".MNX").isFile() && new File(dir, name + "/1").isFile());
    }

    /** Waits for the progress dialog to close and checks it counted all charts. */
    static void assertProgressDone(final ProgressDialog progress, int charts) throws InterruptedException {
        // The maximum is set before the work runs, so it can be checked while the dialog may still
        // be showing.
        assertEquals(charts, progress.getMax());
        ChartListTest.waitFor(() -> !progress.isShowing());
        assertEquals(charts, progress.getProgress());
    }

    @Test
    public void moveAndCopyTakeChartsWithTileFoldersButLeaveHeadersAndOtherFiles() throws IOException {
        for (boolean copy : new boolean[] { true, false }) {
            File src = tmp.newFolder(), dst = tmp.newFolder();
            twoCharts(src);
            write(new File(src, "Set.HDX"), "<chartSet/>");
            write(new File(src, "notes.txt"), "x");
            // Starting at 5, two charts bring the count to 7, which shows that each call adds to
            // the value it reads through getProgress instead of starting again from zero.
            final int[] count = { 5 }; // each call counts on from the listener's count
            ActivityUtil.ProgressListener listener = new ActivityUtil.ProgressListener() {
                public void onProgress(Integer p) { count[0] = p; }
                public Integer getProgress() { return count[0]; }
            };
            // Both calls return the number of charts taken, 2. The .HDX header and the text file
            // are not charts, so they stay behind even when moving.
            assertEquals(2, copy ? ActivityUtil.copyFiles(src, dst, listener) : ActivityUtil.moveFiles(src, dst, listener));
            assertEquals(7, count[0]);
            assertTaken(dst, true);
            assertTaken(src, copy);
            assertFalse(new File(dst, "Set.HDX").exists() || new File(dst, "notes.txt").exists());
            assertTrue(new File(src, "Set.HDX").exists() && new File(src, "notes.txt").exists());
        }
    }

    @Test
    public void chartListMenuMigratesMnxRootChartSetsWithProgress() throws Exception {
        // Two chart sets, Sea and Bay, sit under MNX_ROOT in the external storage directory, and
        // only Sea has a header.
        File set = new File(Environment.getExternalStorageDirectory(), "MNX_ROOT/Sea");
        twoCharts(set);
        twoCharts(new File(set.getParentFile(), "Bay"));
        write(new File(set, "Sea.HDX"), "<chartSet name=\"Sea\" activationUrl=\"http://charts.example/a\"/>");
        new File(ChartListTest.storage(), "charts/Default").mkdirs();
        new File(ChartListTest.storage(), "headers").mkdirs();
        // MNX_ROOT is on another volume here: the sets are copied when the storage has room
        ShadowStatFs.registerStats(ChartListTest.storage(), 1000, 1000, 1000);
        ChartList list = ChartListTest.openChartList(Start.launch());
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.migrate_chart)));
        MigrateChartSetsActivity migrate = Robolectric.buildActivity(MigrateChartSetsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The info text counts all four charts across both sets.
        assertTrue(((TextView) migrate.findViewById(R.id.migrate_info)).getText().toString().startsWith("4 charts in "));

        migrate.findViewById(R.id.migrate_now).performClick();
        assertProgressDone((ProgressDialog) ShadowDialog.getLatestDialog(), 4); // counted on across the sets
        assertTaken(new File(ChartListTest.storage(), "charts/Sea"), true);
        assertTaken(new File(ChartListTest.storage(), "charts/Bay"), true);
        // The header is placed in headers/ and loaded into the static header map under the set's
        // name.
        assertTrue(new File(ChartListTest.storage(), "headers/Sea.HDX").isFile());
        assertEquals("http://charts.example/a", MarineNavigator.getHeadersByName().get("Sea").activationUrl);
    }

    @Test
    public void liteAppChartsAreOfferedAtTheFirstStartAndCopiedOrMoved() throws Exception {
        // the Lite app's folder as MarineNavigator fixed it when the class was loaded (in an earlier test's storage)
        java.lang.reflect.Field liteDir = MarineNavigator.class.getDeclaredField("externalDataDir");
        // The field is private and static, so it is read by reflection.
        liteDir.setAccessible(true);
        File lite = (File) liteDir.get(null);
        twoCharts(lite);
        for (boolean copy : new boolean[] { true, false }) {
            // Deleting the app storage makes each launch a first start, so dialog 11 with the
            // offer is shown again.
            ActivityUtil.deleteRecursively(ChartListTest.storage()); // no app folder: the first start
            // On dialog 11, the positive button copies the Lite charts and the neutral button
            // moves them.
            MarineNavigator mn = Start.launch();
            ((AlertDialog) shadowOf(mn).getDialogById(11)).getButton(copy ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertProgressDone((ProgressDialog) ShadowDialog.getLatestDialog(), 2);
            assertEquals(copy ? "2 charts copied" : "2 charts moved", ShadowToast.getTextOfLatestToast());
            assertTaken(new File(ChartListTest.storage(), "charts/Default"), true);
            // After the copy round the Lite charts are still there, and after the move round they
            // are gone. The copy round runs first, so the move round still has charts to move.
            assertTaken(lite, copy);
            assertTrue(MarineNavigator.getChartsByName().containsKey("Kiel.MNX"));
        }
    }

    @Test
    public void oldLayoutChartsAreMovedIntoTheChartsFolderMadeAgain() throws Exception {
        // Charts lying directly in the storage root are the older layout, which the launch moves.
        twoCharts(ChartListTest.storage());
        Start.launch();
        ProgressDialog progress = null;
        // The last ProgressDialog among the dialogs shown is the migration's.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog)
                progress = (ProgressDialog) dialog;
        assertProgressDone(progress, 2);
        assertTaken(new File(ChartListTest.storage(), "charts/Default"), true);
        assertTaken(ChartListTest.storage(), false);
        // The tile folder is moved along with the chart and not left behind in the root.
        assertFalse(new File(ChartListTest.storage(), "Kiel").exists());
    }
}
