package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowToast;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChartMigrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** An old-layout chart: a.MNX with its tile folder a/1, plus a header and an unrelated file. */
    private File oldCharts(String name) throws IOException {
        File dir = tmp.newFolder(name);
        write(new File(dir, "a.MNX"), "mnx");
        write(new File(dir, "a/1"), "tiles");
        write(new File(dir, "b.mnx"), "mnx");
        write(new File(dir, "Set.HDX"), "<chartSet name=\"Set\"/>");
        write(new File(dir, "notes.txt"), "x");
        return dir;
    }

    private static class Counter implements ActivityUtil.ProgressListener {
        int progress;
        public void onProgress(Integer p) { progress = p; }
        public Integer getProgress() { return progress; }
    }

    @Test
    public void moveAndCopyTakeChartsWithTileFoldersButLeaveHeadersAndOtherFiles() throws IOException {
        for (boolean copy : new boolean[] { true, false }) {
            File src = oldCharts(copy ? "copySrc" : "moveSrc");
            File dst = tmp.newFolder(copy ? "copyDst" : "moveDst");
            Counter counter = new Counter();
            counter.progress = 5; // counting goes on from the listener's count
            int n = copy ? ActivityUtil.copyFiles(src, dst, counter) : ActivityUtil.moveFiles(src, dst, counter);
            assertEquals(2, n);
            assertEquals(7, counter.progress);
            assertTrue(new File(dst, "a.MNX").isFile() && new File(dst, "b.mnx").isFile());
            assertEquals(5, new File(dst, "a/1").length());
            assertFalse(new File(dst, "Set.HDX").exists() || new File(dst, "notes.txt").exists());
            assertEquals(copy, new File(src, "a.MNX").exists());
            assertEquals(copy, new File(src, "a/1").exists());
            assertTrue(new File(src, "Set.HDX").exists() && new File(src, "notes.txt").exists());
        }
        assertEquals(0, ActivityUtil.moveFiles(tmp.newFolder("empty"), tmp.newFolder("empty2"), new Counter()));
    }

    /** Two charts with tiles in a folder. */
    static void twoCharts(File dir) throws IOException {
        for (String name : new String[] { "Kiel", "Fehmarn" }) {
            write(new File(dir, name + ".MNX"), ChartListTest.MNX);
            write(new File(dir, name + "/1"), "tiles");
        }
    }

    static ProgressDialog progressDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog)
                return (ProgressDialog) dialog;
        return null;
    }

    static void assertTaken(File dir) {
        for (String name : new String[] { "Kiel", "Fehmarn" })
            assertTrue(new File(dir, name + ".MNX").isFile() && new File(dir, name + "/1").isFile());
    }

    @Test
    public void chartListMenuMigratesMnxRootChartSetsWithProgress() throws Exception {
        File set = new File(Environment.getExternalStorageDirectory(), "MNX_ROOT/Sea");
        twoCharts(set);
        write(new File(set, "Sea.HDX"), "<chartSet name=\"Sea\" activationUrl=\"http://charts.example/activate\"/>");
        new File(ChartListTest.storage(), "charts/Default").mkdirs();
        new File(ChartListTest.storage(), "headers").mkdirs();
        ChartList list = ChartListTest.openChartList(Start.launch());
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.migrate_chart)));
        MigrateChartSetsActivity migrate = Robolectric.buildActivity(MigrateChartSetsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) migrate.findViewById(R.id.migrate_info)).getText().toString().startsWith("2 charts in "));

        migrate.findViewById(R.id.migrate_now).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, progress.getMax());
        ChartListTest.waitFor(() -> !progress.isShowing());
        assertEquals(2, progress.getProgress());
        assertTaken(new File(ChartListTest.storage(), "charts/Sea"));
        assertTrue(new File(ChartListTest.storage(), "headers/Sea.HDX").isFile());
        assertEquals("http://charts.example/activate", MarineNavigator.getHeadersByName().get("Sea").activationUrl);
    }

    @Test
    public void liteAppChartsAreCopiedWithProgress() throws Exception {
        File lite = new File(Environment.getExternalStorageDirectory(), "Android/data/de.taldevan.marinenavigator/files");
        twoCharts(lite);
        new File(ChartListTest.storage(), "charts/Default").mkdirs();
        MarineNavigator mn = Start.launch();
        mn.showDialog(11);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, progress.getMax());
        ChartListTest.waitFor(() -> !progress.isShowing());
        assertEquals(2, progress.getProgress());
        assertEquals("2 charts copied", ShadowToast.getTextOfLatestToast());
        assertTaken(new File(ChartListTest.storage(), "charts/Default"));
        assertTaken(lite);
        assertTrue(MarineNavigator.getChartsByName().containsKey("Kiel.MNX"));
    }

    @Test
    public void oldLayoutChartsAreMovedIntoTheChartsFolderMadeAgain() throws Exception {
        twoCharts(ChartListTest.storage());
        Start.launch();
        ProgressDialog progress = progressDialog();
        assertEquals(2, progress.getMax());
        assertFalse(progress.isShowing());
        assertEquals(2, progress.getProgress());
        assertTaken(new File(ChartListTest.storage(), "charts/Default"));
        assertFalse(new File(ChartListTest.storage(), "Kiel.MNX").exists() || new File(ChartListTest.storage(), "Kiel").exists());
    }
}
