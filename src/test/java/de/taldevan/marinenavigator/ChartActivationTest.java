/*
 * Checks chart set activation: HeaderReader's parsing of .HDX headers, the unlock dialog's posting
 * of a code to the activation server, and the decryption of an encrypted chart's tiles with the
 * key held in an activated header. header builds the XML that the tests write to disk, and read
 * parses it back, so its element and attribute names must match what HeaderReader expects. Files
 * are placed with the storage and chart helpers of ChartListTest and the write helper of
 * ChartMigrationTest, and background work is awaited with ChartListTest.waitFor.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.taldevan.marinenavigator2oem.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChartActivationTest {

    /**
     * The token always carries device id new UUID(1, 2), and the activation and keyInfo elements
     * are left out when installId or keyHex is null. Values are pasted in unescaped, so they must
     * not contain quotes or angle brackets.
     */
    static String header(String name, String url, UUID installId, String keyHex) {
        return "<chartSet name=\"" + name + "\" activationUrl=\"" + url + "\">"
                + "<token deviceId=\"" + new UUID(1, 2) + "\"/>"
                + (installId == null ? "" : "<activation installId=\"" + installId + "\"/>")
                + (keyHex == null ? "" : "<keyInfo algorithm=\"AES\" key=\"" + keyHex + "\"/>") + "</chartSet>";
    }

    static ActivationResponse read(String text) {
        // Reads from an in-memory copy of the text and closes the reader before returning, because
        // the caller only needs the parsed header.
        HeaderReader reader = new HeaderReader(new ByteArrayInputStream(text.getBytes()));
        ActivationResponse header = reader.read();
        reader.close();
        return header;
    }

    @Test
    public void headerParsing() {
        UUID install = UUID.randomUUID();
        ActivationResponse header = read(header("Sea", "http://charts.example/a", install, "000102030405060708090a0b0c0d0e0f"));
        assertEquals("http://charts.example/a", header.activationUrl);
        assertEquals(new UUID(1, 2), header.token.deviceId);
        assertEquals(install, header.activation.installId);
        // The hex key counts up one byte at a time, so its last byte, at index 15, is 15.
        assertEquals(15, header.keyInfo.key.getEncoded()[15]);
        assertEquals("AES", header.keyInfo.key.getAlgorithm());

        header = read("<chartSet name=\"Sea\" activationUrl=\"http://x\"/>");
        // Without a keyInfo element the header still has a keyInfo object whose key is null, while
        // token and activation are null.
        assertTrue(header.token == null && header.activation == null && header.keyInfo.key == null);

        // Text that is not XML, a different root element, a device id that is not a UUID and a
        // missing file all give null rather than an exception.
        assertNull(read("not xml"));
        assertNull(read("<other/>"));
        assertNull(read("<chartSet><token deviceId=\"no uuid\"/></chartSet>"));
        assertNull(new HeaderReader(new File("/no/such.HDX")).read());
    }

    @Test
    public void unlockDialogPostsTheCodeToTheActivationServerWhichRefuses() throws Exception {
        // The HDX line ties the chart to the Locked.HDX header written next, whose activation
        // belongs to a random install.
        ChartListTest.chart("Locked", "Kiel", "HDX/Locked.HDX\n");
        // activated by another install: the activation is dropped, so the set must be unlocked
        File hdx = ChartMigrationTest.write(new File(ChartListTest.storage(), "headers/Locked.HDX"),
                header("Locked", "http://charts.example/activate", UUID.randomUUID(), null));
        // Kept so the end of the test can show that the refused activation leaves the header file
        // unchanged.
        String before = new String(Files.readAllBytes(hdx.toPath()));
        // Selecting the Locked set as the current chart set makes the chart list show the unlock
        // button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ChartSetName", "Locked").commit();
        ChartList list = ChartListTest.openChartList(Start.launch());
        View unlock = list.findViewById(R.id.unlock_chart_set);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("activation");
        EditText code = (EditText) dialog.getView().findViewById(R.id.unlockCode);
        // A seven-character code is refused before any request is made, and the dialog stays added
        // for another try.
        code.setText("1234567");
        dialog.getView().findViewById(R.id.submit).performClick();
        assertEquals("unlock code too short", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        // the header's address is kept; the JVM proxy setting leads to the stand-in on this machine
        stubs.HttpStandIn server = new stubs.HttpStandIn(0, null);
        // The JVM's HTTP proxy properties send the request for the header's activation address to
        // the local server on the port it reports.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        try {
            code.setText("ABCD-1234");
            dialog.getView().findViewById(R.id.submit).performClick();
            ChartListTest.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("chart set activation failed"));
        } finally {
            // The properties are cleared in finally, so later tests in the same JVM do not send
            // their HTTP requests through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
        // The toast includes the server's 403 status after the general failure line.
        assertEquals("chart set activation failed\nwrong activation server response (403)", ShadowToast.getTextOfLatestToast());
        assertEquals(before, new String(Files.readAllBytes(hdx.toPath())));
    }

    @Test
    public void encryptedChartWithActivatedHeaderShowsItsTiles() throws Exception {
        // The key comes from the fixed seed 7, and the IV is left zero-filled to match the 32 zero
        // hex digits written before each tile.
        byte[] key = new byte[16], iv = new byte[16];
        new java.util.Random(7).nextBytes(key);
        // One 240 x 320 green tile is compressed to PNG and encrypted with AES/CBC/PKCS5Padding,
        // and the result is reused for every entry of every level.
        Bitmap tile = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(png.toByteArray());

        File storage = ChartListTest.storage();
        ChartListTest.chart("Default", "Secret", "HDX/Secret.HDX\n");
        // Because 2 / level is integer division, level 1 gets columns and rows 0..2, level 2 gets
        // 0..1, and levels 4 and 8 get only 0. Entry names are the tile's pixel offsets, such as
        // 480-640.
        for (int level : new int[] { 1, 2, 4, 8 }) {
            File zip = new File(storage, "charts/Default/Secret/" + level);
            zip.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (int col = 0; col <= 2 / level; col++) {
                    for (int row = 0; row <= 2 / level; row++) {
                        // 32 hex characters of IV, two bytes skipped, then the encrypted PNG
                        out.putNextEntry(new ZipEntry(col * 240 + "-" + row * 320));
                        // The CRLF after the hex digits is the two bytes that are skipped.
                        out.write(("00000000000000000000000000000000\r\n").getBytes("US-ASCII"));
                        out.write(encrypted);
                    }
                }
            }
        }
        // The header is given this install's own UUID, so it counts as activated on this device
        // and its key is used.
        UUID install = AppUtils.getInstallUuid(RuntimeEnvironment.getApplication());
        // Formatting an unsigned BigInteger with %032x gives exactly 32 hex digits for the 16-byte
        // key, with leading zeros kept.
        ChartMigrationTest.write(new File(storage, "headers/Secret.HDX"), header("Secret", "http://charts.example/a", install,
                String.format("%032x", new BigInteger(1, key))));
        // Secret.MNX is set as the chart to open at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BSBChartFileName", "Secret.MNX").commit();

        // animations off: the chart is placed at once
        android.provider.Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        Start.launch();
        final ChartView chartView = MarineNavigator.getChartView();
        assertEquals("Secret", chartView.getChart().name);
        assertTrue(chartView.getChart().encrypted);
        final Bitmap screen = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888);
        // Tiles are decrypted and decoded in the background, so the view is redrawn until its
        // centre pixel turns green.
        ChartListTest.waitFor(() -> {
            chartView.draw(new Canvas(screen));
            return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) == Color.GREEN;
        });
    }
}
