/*
 * Drives the main activity's upgrade_ais and update_app menu items under Robolectric and checks
 * the toast, billing info dialog and installer intent they lead to. Each test starts the activity
 * with Start.launch. tearDown clears the static BillingClient.recordedPurchases list and stops the
 * HTTP server that LicenseTest.startServer may have started, so neither purchases nor a running
 * server carry over into the next test. The update test serves a temporary folder and rewrites its
 * version file between two clicks, so one test covers both the no-update path and the
 * download-and-install path.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.a_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import de.taldevan.marinenavigator2oem.R;

/** AIS upgrade through the billing stand-in, and the app update from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BillingUpdateTest {

    @After
    public void tearDown() {
        // recordedPurchases is static, so a purchase added by one test would otherwise count as
        // owned in the next.
        BillingClient.recordedPurchases.clear();
        LicenseTest.stopServer();
    }

    @Test
    public void upgradeAisStartsThePurchaseFlowAndShowsItUnpaid() {
        MarineNavigator activity = Start.launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.upgrade_ais));
        // The purchase result is delivered through the main looper, so idling it runs that step
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AIS upgrade not purchased", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billingInfoShowsTheOwnedPurchase() {
        // With a purchase already recorded, the same menu item shows the billing info dialog
        // instead of starting a purchase.
        BillingClient.recordedPurchases.add(new a_2("ais", "GPA.1234", 0));
        MarineNavigator activity = Start.launch();
        shadowOf(activity).clickMenuItem(R.id.upgrade_ais);
        // The dialog fragment is added by a fragment transaction, and executing pending
        // transactions makes it findable by its tag at once.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog info = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("AIS_BILLING_INFO")).getDialog();
        assertTrue(info.isShowing());
        assertEquals("AIS Billing Info", shadowOf(info).getTitle().toString());
        // Only the prefix is compared, because the purchase time after it is formatted at run
        // time.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Product: ais\nOrder: GPA.1234\nPurchased: "));
    }

    @Test
    public void updateDownloadsNewerBuildStartsInstallerAndIsCleanedUpAtNextStart() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        // The fixed seed 3 gives the same 100000 bytes on each run, and after the download they
        // are compared byte for byte with the cached file.
        byte[] build = new byte[100000];
        new java.util.Random(3).nextBytes(build);
        Files.write(new File(folder, "MarineNavigator.apk").toPath(), build);
        // Served version 1 is expected to be no newer than the running build, so the first click
        // must end in the no-update toast and start no activity.
        Files.write(new File(folder, "version").toPath(), "1\n".getBytes());
        LicenseTest.startServer(folder);

        MarineNavigator activity = Start.launch();
        shadowOf(activity).clickMenuItem(R.id.update_app);
        // the start's own chart task may toast first
        ChartListTest.waitFor(() -> "No newer version available".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Raising the served version to 2 makes the second click download the APK and start the
        // installer.
        Files.write(new File(folder, "version").toPath(), "2\n".getBytes());
        shadowOf(activity).clickMenuItem(R.id.update_app);
        // The download runs in the background, so the test waits until an activity start has been
        // recorded before taking it.
        ChartListTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is passed to the installer as a content URI under the app's update authority,
        // not as a file path.
        assertEquals("content://de.taldevan.marinenavigator2oem.update/update/MarineNavigator.apk", install.getData().toString());
        File download = new File(activity.getCacheDir(), "MarineNavigator.apk");
        assertArrayEquals(build, Files.readAllBytes(download.toPath()));

        // Launching again deletes the APK left in the cache directory by the earlier download.
        Start.launch();
        assertFalse(download.exists());
    }
}
