package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChartActivationTest {

    static String header(String name, String url, UUID installId, String keyHex) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<chartSet name=\"" + name + "\" activationUrl=\"" + url + "\">"
                + "<token deviceId=\"" + new UUID(1, 2) + "\"/>"
                + (installId == null ? "" : "<activation installId=\"" + installId + "\"/>")
                + (keyHex == null ? "" : "<keyInfo algorithm=\"AES\" key=\"" + keyHex + "\"/>") + "</chartSet>";
    }

    static ActivationResponse read(String text) {
        HeaderReader reader = new HeaderReader(new ByteArrayInputStream(text.getBytes()));
        ActivationResponse header = reader.read();
        reader.close();
        return header;
    }

    @Test
    public void headerParsing() {
        UUID install = UUID.randomUUID();
        ActivationResponse header = read(header("Sea", "http://charts.example/a", install, "000102030405060708090a0b0c0d0e0f"));
        assertEquals("Sea", header.name);
        assertEquals("http://charts.example/a", header.activationUrl);
        assertEquals(new UUID(1, 2), header.token.deviceId);
        assertEquals(install, header.activation.installId);
        assertEquals(16, header.keyInfo.key.getEncoded().length);
        assertEquals(15, header.keyInfo.key.getEncoded()[15]);
        assertEquals("AES", header.keyInfo.key.getAlgorithm());

        header = read("<chartSet name=\"Sea\" activationUrl=\"http://x\"/>");
        assertNull(header.token);
        assertNull(header.activation);
        assertNull(header.keyInfo.key);

        assertNull(read("not xml"));
        assertNull(read("<other/>"));
        assertNull(read("<chartSet><token deviceId=\"no uuid\"/></chartSet>"));
        assertNull(new HeaderReader(new File("/no/such.HDX")).read());
    }

    @Test
    public void encryptedChartWithActivatedHeaderShowsItsTiles() throws Exception {
        byte[] keyBytes = new byte[16];
        new java.util.Random(7).nextBytes(keyBytes);
        StringBuilder keyHex = new StringBuilder();
        for (byte b : keyBytes) {
            keyHex.append(String.format("%02x", b));
        }
        Bitmap tile = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);

        File storage = ChartListTest.storage();
        ChartListTest.chart("Default", "Secret", "HDX/Secret.HDX\n");
        for (int level : new int[] { 1, 2, 4, 8 }) {
            File zip = new File(storage, "charts/Default/Secret/" + level);
            zip.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (int col = 0; col <= 2 / level; col++) {
                    for (int row = 0; row <= 2 / level; row++) {
                        byte[] iv = new byte[16];
                        new java.util.Random(col * 10 + row).nextBytes(iv);
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
                        out.putNextEntry(new ZipEntry(col * 240 + "-" + row * 320));
                        StringBuilder ivHex = new StringBuilder();
                        for (byte b : iv) {
                            ivHex.append(String.format("%02X", b));
                        }
                        out.write((ivHex + "\r\n").getBytes("US-ASCII"));
                        out.write(cipher.doFinal(png.toByteArray()));
                        out.closeEntry();
                    }
                }
            }
        }
        UUID install = AppUtils.getInstallUuid(RuntimeEnvironment.getApplication());
        ChartMigrationTest.write(new File(storage, "headers/Secret.HDX"),
                header("Secret", "http://charts.example/a", install, keyHex.toString()));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BSBChartFileName", "Secret.MNX").commit();

        Start.launch();
        final ChartView chartView = MarineNavigator.getChartView();
        assertEquals("Secret", chartView.getChart().name);
        assertTrue(chartView.getChart().encrypted);
        final Bitmap screen = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888);
        ChartListTest.waitFor(() -> {
            chartView.draw(new Canvas(screen));
            return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) == Color.GREEN;
        });
    }
}
