/*
 * Tests Chart and the code around it: the world chart's calibration, geo/pixel conversion
 * including across the 180th meridian, Polynomial parsing, decoding a BSB raster into tiles,
 * cancelling the tile loader, importing .KAP and .ZIP files through the menu, skipping and
 * cancelling imports, and reloading charts from charts/cash after a restart. kap builds a BSB
 * chart in memory from a known colour pattern, so decoded tiles can be checked pixel by pixel
 * against color and RGB. Imports go through importThroughMenu, which drives ImportList and hands
 * its result to MarineNavigator. Background work is awaited with this class's own waitFor, which
 * idles the looper without advancing its clock and allows up to 1500 rounds.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChartTest {
    /**
     * Palette colours by index. The pattern uses only indexes 1 to 3, so index 0 is never drawn.
     */
    private static final int[] RGB = {0, 0xff0000, 0x008000, 0x0000ff};

    /** Test pattern of colour indexes 1..3; every 50th row is one run of colour 3. */
    private static int color(int x, int y) {
        // Outside every 50th row, the index steps every 7 pixels across and every 5 rows down. For
        // example, x = 14 and y = 5 give 1 + (2 + 1) % 3 = 1.
        return y % 50 == 0 ? 3 : 1 + (x / 7 + y / 5) % 3;
    }

    private static double mercator(double lat) {
        // Mercator ordinate in degrees, ln(tan(45 deg + lat / 2)), so it is in the same units as
        // longitude.
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
    }

    /**
     * A Mercator BSB chart of w x h pixels, north-west corner at lat0/lon0, east edge at lon1
     * (lon1 > 180 crosses the 180th meridian), with rows rows of raster (fewer = broken).
     */
    static byte[] kap(String title, int w, int h, double lat0, double lon0, double lon1, int rows) throws IOException {
        // Square pixels fix the south edge: the chart spans h * (lon1 - lon0) / w degrees of
        // Mercator ordinate, and 2 atan(e^y) - 90 deg turns the bottom ordinate back into a
        // latitude. For 600 x 400 pixels from 10 to 12 E, that is 1.33 degrees of ordinate below
        // 55 N.
        double lat1 = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mercator(lat0) - h * (lon1 - lon0) / w))) - Math.PI / 2);
        // REF and PLY lines take the east edge as a longitude from -180 to 180, so 186 is written
        // as -174.
        double east = lon1 > 180 ? lon1 - 360 : lon1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The KNP continuation line starts with spaces. IFM/2 sets a depth of two bits, which
        // matches the colour in bits 6-5 of each run byte.
        StringBuilder s = new StringBuilder(String.format(Locale.US,
                "! test chart\r\nBSB/NA=%s,NU=1,RA=%d,%d,DU=254\r\nKNP/SC=50000,GD=WGS84,PR=MERCATOR,PP=0\r\n    SK=0.0,UN=FATHOMS\r\nIFM/2\r\n", title, w, h));
        // Each RGB line splits the 24-bit palette entry into its red, green and blue bytes. For
        // example, 0x008000 gives 0,128,0.
        for (int i = 1; i < 4; i++)
            s.append(String.format("RGB/%d,%d,%d,%d\r\n", i, RGB[i] >> 16, RGB[i] >> 8 & 0xff, RGB[i] & 0xff));
        // The corners run clockwise from the north-west, each as pixel x, pixel y, latitude and
        // longitude.
        double[][] corners = {{0, 0, lat0, lon0}, {w, 0, lat0, east}, {w, h, lat1, east}, {0, h, lat1, lon0}};
        for (int i = 0; i < 4; i++)
            s.append(String.format(Locale.US, "REF/%d,%d,%d,%.8f,%.8f\r\n", i + 1, (int) corners[i][0], (int) corners[i][1], corners[i][2], corners[i][3]));
        for (int i = 0; i < 4; i++)
            s.append(String.format(Locale.US, "PLY/%d,%.8f,%.8f\r\n", i + 1, corners[i][2], corners[i][3]));
        out.write(s.toString().getBytes("ISO-8859-1"));
        // 0x1a ends the text header and a zero byte follows it. The depth 2 is then repeated
        // before the raster starts.
        out.write(new byte[] {0x1a, 0, 2});
        // Only the first rows rows are written, so a smaller value gives a truncated raster, and 0
        // gives a chart with a header only.
        for (int y = 0; y < rows; y++) {
            // Row numbers start at 1 and fit in one byte up to 127. Larger numbers take a high
            // byte flagged with 0x80 and a low seven-bit byte, so row 200 gives 0x81, 0x48.
            if (y + 1 < 128) out.write(y + 1);
            else { out.write(0x80 | (y + 1) >> 7); out.write((y + 1) & 0x7f); }
            for (int x = 0; x < w; ) {
                // A run grows while the next pixel has the same index and stops at the row's end.
                // A full 500-pixel row of colour 3 has n - 1 = 499 and is written as 0xE3, 0x73.
                int n = 1;
                while (x + n < w && color(x + n, y) == color(x, y)) n++;
                // colour in bits 6-5, run length - 1 in bits 4-0 and, past 31, in a second byte
                if (n - 1 < 32) out.write(color(x, y) << 5 | (n - 1));
                else { out.write(0x80 | color(x, y) << 5 | (n - 1) >> 7); out.write((n - 1) & 0x7f); }
                x += n;
            }
            // A zero byte ends each row.
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Creates the parent folders and replaces any existing file with the given bytes.
     */
    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of idling the main looper and sleeping 10 ms, about 15 s of real time
        // before the final assert fails.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Menu import_chart, then the file's row in ImportList, whose result goes back to MarineNavigator. */
    private static void importThroughMenu(MarineNavigator activity, String fileName) {
        // The menu item starts ImportList, which is then built from the recorded intent.
        shadowOf(activity).clickMenuItem(R.id.import_chart);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(ImportList.class, started).setup().get();
        ListView view = ((ImportList) list).getListView();
        // The position is searched by file name, so a name that is not in the list runs past the
        // adapter's end.
        int position = 0;
        while (!((File) view.getAdapter().getItem(position)).getName().equals(fileName)) position++;
        shadowOf(view).performItemClick(position);
        // The list's result code and intent are handed back as if the platform had delivered them.
        shadowOf(activity).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** The lengths of a chart's .mnx and tile zips. */
    private static String files(Chart chart) {
        // Lengths are compared instead of contents, which is enough to show that a failed import
        // did not rewrite the files.
        StringBuilder lengths = new StringBuilder().append(chart.mnxFile.length());
        for (String level : new String[] {"1", "2", "4", "8"})
            lengths.append(' ').append(new File(chart.tileDirectory, level).length());
        return lengths.toString();
    }

    @Test
    public void worldChartAtStartIsCalibratedAlongItsGraticule() {
        MarineNavigator activity = Start.launch();
        Chart world = MarineNavigator.getChartView().getChart();
        // The chart shown is the same object as the chart map's world.kap entry.
        assertSame(MarineNavigator.getChartsByName().get("world.kap"), world);
        assertEquals("world", world.name);
        assertTrue(world.calibrated && !world.wrapLongitude && world.mnxFile == null && world.tileDirectory == null);
        assertEquals(0.0, world.projection2.getCalibrationError(), 0.01);
        // graticule of world.kap: 960 x 744 pixels, 180W..180E, 80N..80S, equator at row 372
        ChartPosition p = world.geoToPixel(new GpsLocation(90, 0));
        assertEquals(720, p.x, 0.01);
        assertEquals(372, p.y, 0.01);
        assertEquals(0, world.geoToPixel(new GpsLocation(0, 79.984948)).y, 0.01);
        // At start the screen centre is on 0 N, 0 E.
        GpsLocation centre = world.pixelToGeo(MarineNavigator.getChartView().getMidScreenPosition());
        assertEquals(0, centre.getLatitude(), 0.01);
        assertEquals(0, centre.getLongitude(), 0.01);
        assertEquals(0, world.northAngleAt(p), 1e-6);
        assertEquals("METERS", world.soundingUnits);
    }

    @Test
    public void geoPixelRoundTripWrapAndScale() throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "charttest" + System.nanoTime());
        // Passing rows = 0 gives a chart with a header only, which is enough for calibration.
        Chart chart = Chart.loadFromFile(write(new File(dir, "m.mnx"), kap("M", 600, 400, 55, 10, 12, 0)));
        GpsLocation fix = new GpsLocation(11.3, 54.6, 45f);
        ChartPosition p = chart.geoToPixel(fix);
        // Each call returns a new ChartPosition that carries the location's rotation.
        assertNotSame(p, chart.geoToPixel(fix));
        assertEquals(45f, p.rotation, 0);
        GpsLocation back = chart.pixelToGeo(p);
        assertEquals(11.3, back.getLongitude(), 1e-5);
        assertEquals(54.6, back.getLatitude(), 1e-5);
        // outside the chart as well
        assertEquals(-20.0, chart.pixelToGeo(chart.geoToPixel(new GpsLocation(-20, 70))).getLongitude(), 1e-4);
        // 300 pixels a degree of longitude: 5 per nautical mile at the equator, twice that at 60N
        assertEquals(5.0, chart.scaleAt(new GpsLocation(11, 0)), 1e-3);
        // 1 / cos 60 = 2, so at 60 N a nautical mile covers twice as many pixels.
        assertEquals(10.0, chart.scaleAt(new GpsLocation(11, 60)), 1e-2);
        // Mercator: a nautical mile has the same pixels north-south and east-west, as for 0 deg
        assertEquals(0, chart.centerLatitude, 1);
        assertEquals(0, chart.northAngleAt(p), 1e-3);
        assertEquals("m", chart.name);
        assertEquals(new File(dir, "m"), chart.tileDirectory);
        assertTrue(chart.calibrated && !chart.encrypted);

        // across the 180th meridian: 178E..174W
        Chart wrap = Chart.loadFromFile(write(new File(dir, "w.mnx"), kap("W", 800, 400, -15, 178, 186, 0)));
        assertTrue(wrap.wrapLongitude);
        ChartPosition west = wrap.geoToPixel(new GpsLocation(179, -16));
        ChartPosition east = wrap.geoToPixel(new GpsLocation(-179, -16));
        // 179 E is one degree east of 178 E, which gives 100. 179 W is 181 and gives 300.
        assertEquals(100, west.x, 0.01);
        assertEquals(300, east.x, 0.01);
        assertEquals(-179, wrap.pixelToGeo(east).getLongitude(), 1e-4);
        // The projection itself returns 181 rather than -179, and pixelToGeo wraps it.
        assertTrue(wrap.projection2.toLocation(east).getLongitude() > 180);
        // 2 degrees west of 179W along the parallel is 179E
        assertEquals(179, new GpsLocation(-179, -16).offsetLocation(270, (float) (2 * 111195 * Math.cos(Math.toRadians(16)))).getLongitude(), 0.01);
        ActivityUtil.deleteRecursively(dir);

        Polynomial poly = new Polynomial(2);
        // After the first field, the six coefficients evaluated at (2, 3) give 1 + 2x + 3y + 4x² +
        // 5xy + 6y² = 114.
        assertTrue(poly.parse("2,1,2,3,4,5,6".split(","), -1.0));
        assertEquals(1 + 2 * 2 + 3 * 3 + 4 * 4 + 5 * 6 + 6 * 9, poly.evaluate(2, 3), 1e-9);
        // A non-numeric coefficient or too few fields makes parse return false.
        assertFalse(new Polynomial(2).parse("2,1,2,x,4,5,6".split(","), -1.0));
        assertFalse(new Polynomial(2).parse("2,1,2".split(","), -1.0));
    }

    @Test
    public void rasterIsDecodedIntoPaletteTilesOfFourLevels() throws Exception {
        Start.launch();
        File kap = write(new File(MarineNavigator.getAppContext().getExternalFilesDir(null), "in/raster.kap"), kap("Raster", 500, 700, 40, 0, 1, 700));
        // The tile zips are read right after this call, so createChart must have written them
        // before returning.
        Chart chart = Chart.createChart(kap, null, new MarineNavigator.ImportWorker(null, new ImportState()));
        assertNotNull(chart);
        // Each entry is a level followed by a tile's x and y offsets. Tiles are at most 240 x 320
        // and edge tiles are cut: level 2 is 250 x 350 pixels, so tile 0-320 is 240 x 30.
        int[][] levels = {{1, 240, 320}, {2, 0, 320}, {8, 0, 0}};
        for (int[] level : levels) {
            try (ZipFile zip = new ZipFile(new File(chart.tileDirectory, String.valueOf(level[0])))) {
                BufferedImage tile = ImageIO.read(zip.getInputStream(zip.getEntry(level[1] + "-" + level[2])));
                // Level sizes round up, so level 8 of 500 x 700 is 63 x 88.
                int width = (500 + level[0] - 1) / level[0], height = (700 + level[0] - 1) / level[0];
                assertEquals(Math.min(240, width - level[1]), tile.getWidth());
                assertEquals(Math.min(320, height - level[2]), tile.getHeight());
                // A level-n pixel must equal the source pixel at n times its coordinates, so
                // downscaling picks source pixels rather than blending them.
                for (int y = 0; y < tile.getHeight(); y++)
                    for (int x = 0; x < tile.getWidth(); x++)
                        assertEquals(RGB[color((level[1] + x) * level[0], (level[2] + y) * level[0])], tile.getRGB(x, y) & 0xffffff);
            }
        }
    }

    /** The files under dir that this process holds open. */
    private static String openFiles(File dir) throws IOException {
        StringBuilder open = new StringBuilder();
        // /proc/self/fd lists each open descriptor as a symbolic link to its target, so this check
        // depends on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = java.nio.file.Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(dir.getCanonicalPath())) open.append(target).append(' ');
            } catch (IOException gone) {
                // closed meanwhile
            }
        }
        return open.toString();
    }

    @Test
    public void cancelledTileLoaderLeavesNoTileZipOpen() throws Exception {
        Start.launch();
        ChartView chartView = MarineNavigator.getChartView();
        // 3 x 3 tiles: cancelled within the spiral of level 1; one tile: cancelled at the coarse level 2
        for (int[] size : new int[][] {{700, 900}, {200, 300}}) {
            File kap = write(new File(chartView.getContext().getExternalFilesDir(null), "in/t" + size[0] + ".kap"),
                    kap("T" + size[0], size[0], size[1], 50, 1, 1.5, size[1]));
            Chart chart = Chart.createChart(kap, null, new MarineNavigator.ImportWorker(null, new ImportState()));
            chartView.setChartAt(chart, null, 1f);
            // Waits for the tile task started by the chart change, so only the loader made below
            // has the zips open.
            waitFor(() -> org.robolectric.util.ReflectionHelpers.getStaticField(ChartView.class, "tileTask") == null);
            ChartView.ChartTileLoader loader = new ChartView.ChartTileLoader(chartView);
            // Cancelled before doInBackground runs, the loader must return false and leave none of
            // the tile zips open.
            loader.cancel(false);
            assertFalse(loader.doInBackground());
            assertEquals("", openFiles(chart.tileDirectory));
        }
    }

    @Test
    public void kapAndZipOfTwoAreImportedThroughMenuAndBrokenKapFails() throws Exception {
        MarineNavigator activity = Start.launch();
        File folder = new File(activity.getExternalFilesDir(null), "bsb");
        // bsb_root makes the import list show this folder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("bsb_root", folder.getPath()).commit();
        write(new File(folder, "harbour.KAP"), kap("Harbour", 300, 200, 54.5, 10, 10.2, 200));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "two.ZIP")))) {
            for (String name : new String[] {"a.kap", "sub/b.KAP"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(kap(name, 250, 250, 50, 1, 1.5, 250));
            }
            // an .mnx chart with its tiles is taken over as it is
            zip.putNextEntry(new ZipEntry("c.MNX"));
            zip.write(kap("c", 250, 250, 50, 2, 2.5, 0));
            zip.putNextEntry(new ZipEntry("c/1"));
            zip.write(new byte[] {1, 2, 3});
        }
        // Only 120 of the 200 rows are written, so the raster ends early.
        write(new File(folder, "broken.KAP"), kap("Broken", 300, 200, 54.5, 10, 10.2, 120));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "new.ZIP")))) {
            zip.putNextEntry(new ZipEntry("harbour.kap"));
            zip.write(kap("Harbour", 300, 200, 54.5, 10, 10.2, 120));
        }
        ChartView chartView = MarineNavigator.getChartView();
        File set = new File(activity.getExternalFilesDir(null), "charts/Default");

        importThroughMenu(activity, "harbour.KAP");
        waitFor(() -> "harbour".equals(chartView.getChart().name));
        // Imported charts go into charts/Default as lower-case .mnx files with tile levels up to
        // 8.
        assertTrue(new File(set, "harbour.mnx").isFile() && new File(set, "harbour/8").isFile());
        GpsLocation centre = chartView.getChart().pixelToGeo(chartView.getMidScreenPosition());
        // The view is centred on the new chart, which spans 10 to 10.2 E.
        assertEquals(10.1, centre.getLongitude(), 0.01);
        Chart harbour = chartView.getChart();
        String files = files(harbour);

        importThroughMenu(activity, "two.ZIP");
        // c.MNX keeps its name, and its tile file is copied unchanged at 3 bytes.
        waitFor(() -> MarineNavigator.getChartsByName().containsKey("c.MNX"));
        assertTrue(MarineNavigator.getChartsByName().containsKey("a.mnx") && MarineNavigator.getChartsByName().containsKey("b.mnx"));
        assertEquals(3, new File(set, "c/1").length());
        // Dialog 0 is the import dialog, and it closes when the batch is done.
        waitFor(() -> shadowOf(activity).getDialogById(0) == null); // the batch is done

        importThroughMenu(activity, "broken.KAP");
        waitFor(() -> "Unable to import chart: broken.KAP".equals(ShadowToast.getTextOfLatestToast()));
        // A failed import removes its partial .mnx file and tile folder.
        assertFalse(new File(set, "broken.mnx").exists() || new File(set, "broken").exists());

        // a broken new edition leaves the chart it was to replace as it was
        importThroughMenu(activity, "new.ZIP");
        waitFor(() -> "Unable to import chart: harbour.kap".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(harbour, chartView.getChart());
        assertSame(harbour, MarineNavigator.getChartsByName().get("harbour.mnx"));
        assertEquals(files, files(harbour));
    }

    @Test
    public void skipOneAndCancelStopTheImport() throws Exception {
        MarineNavigator activity = Start.launch();
        // the start's chart loading is done (it would put in its own instance of the chart made below)
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(activity, "chartLoadTask") == null);
        File folder = new File(activity.getExternalFilesDir(null), "bsb");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("bsb_root", folder.getPath()).commit();
        // big enough that its import still runs when the dialog's button is clicked
        byte[] big = kap("Big", 8000, 3000, 50, 1, 2, 3000);
        write(new File(folder, "big.KAP"), big);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "two.ZIP")))) {
            zip.putNextEntry(new ZipEntry("big.kap"));
            zip.write(big);
            zip.putNextEntry(new ZipEntry("small.kap"));
            zip.write(kap("Small", 250, 250, 50, 1, 1.5, 250));
        }
        // an earlier "big" that the skipped and the cancelled import were to replace
        Chart old = Chart.createChart(write(new File(activity.getExternalFilesDir(null), "in/big.kap"), kap("Old", 250, 250, 50, 1, 1.5, 250)), null,
                new MarineNavigator.ImportWorker(null, new ImportState()));
        // Records old's file lengths before the imports, so the test can show they leave it
        // untouched.
        String files = files(old);

        // Once the import is running, Skip One drops big.kap and goes on with small.kap.
        importThroughMenu(activity, "two.ZIP");
        ((AlertDialog) shadowOf(activity).getDialogById(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Skip One
        waitFor(() -> shadowOf(activity).getDialogById(0) == null);
        assertTrue(MarineNavigator.getChartsByName().containsKey("small.mnx"));
        assertSame(old, MarineNavigator.getChartsByName().get("big.mnx"));
        assertEquals(files, files(old));

        // Cancel stops the whole import and leaves old in place.
        importThroughMenu(activity, "big.KAP");
        ((AlertDialog) shadowOf(activity).getDialogById(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Cancel
        waitFor(() -> shadowOf(activity).getDialogById(0) == null);
        assertSame(old, MarineNavigator.getChartsByName().get("big.mnx"));
        assertEquals(files, files(old));
    }

    @Test
    public void chartsAreLoadedFromCacheAfterRestartWithLastChartPositionAndZoom() throws Exception {
        // The controller is kept so the activity can be paused, stopped and destroyed later.
        ActivityController<MarineNavigator> controller = Robolectric.buildActivity(MarineNavigator.class).setup();
        // the start's chart loading is done (onDestroy writes charts/cash only then)
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(controller.get(), "chartLoadTask") == null);
        File kap = write(new File(controller.get().getExternalFilesDir(null), "in/x.KAP"), kap("X", 300, 300, 30, -60, -59, 300));
        Chart x = Chart.createChart(kap, null, new MarineNavigator.ImportWorker(null, new ImportState()));
        waitFor(() -> MarineNavigator.getChartsByName().get("x.mnx") == x);
        // Zoom 2 and the centre at 100,120 must still be there after the restart.
        MarineNavigator.getChartView().setChartAt(x, new ChartPosition(100, 120), 2f);
        // onDestroy writes the chart map to charts/cash.
        controller.pause().stop().destroy();
        assertTrue(new File(controller.get().getExternalFilesDir(null), "charts/cash").isFile());

        // a new process: the chart map starts empty
        MarineNavigator.setChartsByName(new ConcurrentHashMap<String, Chart>());
        MarineNavigator restarted = Robolectric.buildActivity(MarineNavigator.class).setup().get();
        // onCreate reopens the last chart from its file; the chart loading then puts in the cached one
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(restarted, "chartLoadTask") == null);
        Chart cached = MarineNavigator.getChartsByName().get("x.mnx");
        assertNull(cached.refPoints); // transient: read from charts/cash, not parsed again
        // world.kap is still in the map alongside the cached chart.
        assertTrue(MarineNavigator.getChartsByName().containsKey("world.kap"));
        waitFor(() -> MarineNavigator.getChartView().getChart() == cached);
        assertEquals(2f, MarineNavigator.getChartView().getZoom(), 0);
        assertEquals(100, MarineNavigator.getChartView().getMidScreenPosition().x, 0);
        assertEquals(120, MarineNavigator.getChartView().getMidScreenPosition().y, 0);
    }
}
