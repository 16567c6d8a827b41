/*
 * Exercises downloading and installing from MainActivity's list against a TestServer catalogue
 * with one app, com.example.pos at version 5, served as both a stable and a beta APK. Each test
 * clicks a button in the first row and then checks the progress dialog, the installer intent
 * started for result with a content URI from the app's FileProvider, or the error reported when
 * the download or the installer launch fails. setUp waits for the list and discards the permission
 * request MainActivity starts first, so the next activity started for result should be the
 * installer.
 */
package cz.jalrato.fikupdater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private TestServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it resolved in a static cache, but each test has other external dirs
        final Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = new TestServer();
        server.serve("/marketplace.json", 200, "[" + server.app("Pos", "com.example.pos", 5, ",\"apk_url_beta\":\"" + server.url("/Pos-beta.apk") + "\"") + "]");
        server.serve("/Pos.apk", 200, "stable apk");
        server.serve("/Pos-beta.apk", 200, "beta apk");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the catalogue row is on screen, so click can find it.
        Launcher.rows(activity);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Clicks the view with this id inside the first row of the list.
     */
    private void click(int id) {
        ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(id).performClick();
    }

    // The installer started with the downloaded file, whose content it returns
    private String installed() throws Exception {
        // The download runs in the background, so the helper polls until the installer has been
        // started.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        final Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The downloaded file is expected at fik-tmp.apk in the external cache, exposed under the
        // provider's cache root.
        assertEquals("content://cz.jalrato.fikupdater.fileprovider/cache/fik-tmp.apk", intent.getData().toString());
        // The read grant lets the installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), "fik-tmp.apk").toPath()));
    }

    @Test
    public void downloadsAndInstallsTheApp() throws Exception {
        click(R.id.downloadButton);
        // The progress dialog shows as soon as the click starts the download and should be closed
        // once the installer starts.
        assertTrue(activity.pd.isShowing());
        assertEquals("stable apk", installed());
        assertFalse(activity.pd.isShowing());
    }

    @Test
    public void installsTheBetaOnceConfirmed() throws Exception {
        click(R.id.betaButton);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.beta_install), shadowOf(dialog).getTitle().toString());
        // Confirming the dialog starts the download of the beta APK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("beta apk", installed());
    }

    @Test
    public void showsTheErrorAndInstallsNothingWhenTheDownloadFails() throws Exception {
        // Replacing the stable APK's answer after setUp makes its download return 404.
        server.serve("/Pos.apk", 404, "Not Found");
        click(R.id.downloadButton);
        // The progress dialog stays open, its message becomes the error text, and no installer is
        // started.
        TestServer.waitFor(() -> "uriFile is null".equals(shadowOf(activity.pd).getMessage()));
        assertTrue(activity.pd.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void tellsOfAMissingInstallerWithoutCrashing() throws Exception {
        // Only a viewer of file links is there, and Android 7 and later refuse such links from an app that targets them
        final ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(activity.getExternalCacheDir(), "fik-tmp.apk")), "application/vnd.android.package-archive"), viewer);
        // With activity checking on, startActivity throws when the intent resolves to no activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        StrictMode.enableDeathOnFileUriExposure();
        click(R.id.downloadButton);
        // This exact toast text shows the launch failure was caught and reported rather than
        // crashing the activity.
        TestServer.waitFor(() -> "Error launching installer (3)".equals(ShadowToast.getTextOfLatestToast()));
        // The StrictMode VM policy is process-wide, so it is turned off again before other tests
        // run.
        StrictMode.disableDeathOnFileUriExposure();
    }
}
