/*
 * Robolectric tests of the OEM licence check at startup. Start.launch opens the activity, which
 * shows a dialog asking for a builder code; enterBuilderCode fills the dialog's EditText, presses
 * the positive button and runs the main looper so the resulting toast and finish become visible. A
 * code that passes the local checks leads to an HTTP request, which startServer routes through the
 * JVM proxy settings to a local HttpStandIn, undone after each test by tearDown. A token stored in
 * default shared preferences is checked on launch; the tests show a refused token leaves the
 * dialog up rather than closing the app.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.HttpStandIn;

/** OEM licence: dialog 14 at start, the builder code rules, the signed request, the token rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LicenseTest {

    /**
     * Shared by the static helpers so other test classes can start and stop the same server; null
     * means no server is running.
     */
    static HttpStandIn server;

    /** Starts the HTTP stand-in and points the JVM proxy at it; the app keeps its own URLs. */
    static void startServer(File updateFolder) throws Exception {
        // Port 0 is passed and the port actually used is read back with getPort for the proxy
        // setting.
        server = new HttpStandIn(0, updateFolder);
        // http.proxyHost and http.proxyPort are standard JVM properties honoured by
        // HttpURLConnection for plain http URLs, so requests reach the local server without the
        // app changing its URLs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so the proxy properties cannot leak into later
        // tests in the same JVM.
        stopServer();
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            // Resetting to null makes a second call a no-op and lets the properties be cleared
            // only when a server was started.
            server = null;
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** The licence dialog that is showing, asking for a builder code. */
    static AlertDialog licenceDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checking the exact message makes the helper fail if some other dialog is on top.
        assertEquals("OEM License required.\nEnter builder code to retrieve license!", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    static void enterBuilderCode(String code) {
        // The dialog's custom view is cast directly to EditText, so the helper assumes the view is
        // the text field itself.
        AlertDialog dialog = licenceDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains queued main-thread work so the toast and the activity's finish caused by the
        // click have happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shortOrInvalidBuilderCodeClosesTheApp() {
        MarineNavigator activity = Start.launch();
        // A 4-character code fails the length check; the 8-character code with letters below
        // passes the length but fails validation.
        enterBuilderCode("1234");
        assertEquals("Builder Code too short", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A fresh launch is needed because the first activity is already finishing.
        activity = Start.launch();
        enterBuilderCode("xx345678");
        assertEquals("Invalid Builder Code", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedRequestIsRefusedAndTheAppCloses() throws Exception {
        startServer(Files.createTempDirectory("update").toFile());
        MarineNavigator activity = Start.launch();
        enterBuilderCode("12345678");
        // The licence request completes asynchronously, so the test polls until the activity
        // starts finishing.
        ChartListTest.waitFor(activity::isFinishing);
        String toast = ShadowToast.getTextOfLatestToast();
        // startsWith allows extra text after the reason; the reason must name this device's id.
        assertTrue(toast, toast.startsWith("Invalid license resonse.\nDENIED\nno licence for builder code 12 on device "
                + DeviceInfo.getInstance(activity).getDeviceId()));
        // A denied request must not leave a stored token.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("token"));
    }

    /** A well-formed token for this device, valid until tomorrow, made outside the app with the key that the
     *  id-bits derivation once gave for the token (8 bytes 00, 8 bytes FF). */
    static String token(UUID device) throws Exception {
        // Bytes 0 to 7 stay zero and bytes 8 to 15 are set to 0xFF, because Arrays.fill's end
        // index 16 is exclusive.
        byte[] key = new byte[16];
        Arrays.fill(key, 8, 16, (byte) -1);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // Expiry is in seconds since the epoch, 86400 seconds (one day) from now.
        long expiry = System.currentTimeMillis() / 1000 + 86400;
        // The plaintext is four newline-terminated fields, with the device UUID second and the
        // expiry third.
        byte[] raw = cipher.doFinal(("x\n" + device + "\n" + expiry + "\n1\n").getBytes("UTF-8"));
        // Same prefix-colon-Base64 shape as the malformed token in the test below; NO_WRAP keeps
        // the Base64 on one line.
        return "00000000000000000000000000000000:" + Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    @Test
    public void malformedTokenAndTokenMadeOutsideTheAppAreRefused() throws Exception {
        UUID thisDevice = DeviceInfo.getInstance(RuntimeEnvironment.getApplication()).getDeviceId();
        // The first token has the right shape but a payload built without the app; the second is
        // the one built by token().
        for (String token : new String[] { "00000000000000000000000000000000:bm90IGEgdG9rZW4=", token(thisDevice) }) {
            // commit writes synchronously, so the token is in preferences before the activity
            // starts and reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("token", token).commit();
            MarineNavigator activity = Start.launch();
            // A refused token falls back to the builder-code dialog, and the app stays open.
            licenceDialog();
            assertFalse(activity.isFinishing());
        }
    }
}
