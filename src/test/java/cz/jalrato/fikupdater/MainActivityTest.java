/*
 * Launches MainActivity under Robolectric against a fresh TestServer in each test and checks what
 * the launch does. It covers the catalogue list and how entries are filtered by installed state,
 * language and SDK range, the no-connection view and its retry, the usage report POSTed to the
 * webhook and kept in preferences, the web updater link in the menu, the provisioning settings and
 * permission requests, and the wallpaper. Most tests wait on background work through
 * TestServer.waitFor or Launcher.rows.
 */
package cz.jalrato.fikupdater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * setup() creates, starts and resumes the activity and makes it visible, so its launch work
     * begins at once.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsTheCatalogueWithItsFiltersAndButtonStates() throws Exception {
        // An installed com.example.old at versionCode 1 makes the catalogue's version 2 an update.
        final PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.old";
        installed.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The icon the first row's image view should end up showing.
        server.serve("/Pos.png", 200, Files.readAllBytes(Paths.get("stubs/data/pos.png")));
        // Six entries but only three rows are expected: those with a cs/de language list, max_sdk
        // 20 and min_sdk 36 are left out, while Old, whose list includes en, stays.
        server.serve("/marketplace.json", 200, "[" + String.join(",",
                server.app("Pos", "com.example.pos", 5, ",\"apk_url_beta\":\"" + server.url("/Pos-beta.apk") + "\""),
                server.app("Updater", "cz.jalrato.fikupdater", 136, ""),
                server.app("Old", "com.example.old", 2, ",\"lang_support\":[\"cs\",\"en\"]"),
                server.app("German", "com.example.de", 1, ",\"lang_support\":[\"cs\",\"de\"]"),
                server.app("Legacy", "com.example.legacy", 1, ",\"max_sdk\":20"),
                server.app("Future", "com.example.future", 1, ",\"min_sdk\":36")) + "]");

        final MainActivity activity = launch();
        // The header shows the updater's own version name.
        assertEquals("1.36", ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString());
        // Pos is not installed, so Download; Updater is this app at catalogue version 136, equal
        // to its own, so Up to date and disabled; Old is installed at 1 against 2, so Update.
        assertEquals(Arrays.asList(
                "Pos | Jalrato | 5.0 | Download | beta",
                "Updater | Jalrato | 136.0 | Up to date (disabled) | no beta",
                "Old | Jalrato | 2.0 | Update | no beta"), Launcher.rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.no_connection).getVisibility());
        final ImageView image = ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.imageView);
        // Polls until the image load replaces the placeholder with the served icon, recognised by
        // its top-left pixel.
        TestServer.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFEF6C00);
    }

    @Test
    public void showsNoConnectionOnAnErrorAndFetchesAgainOnRetry() throws Exception {
        // Status 500 with a valid body, so the error status alone has to bring up the
        // no-connection view.
        server.serve("/marketplace.json", 500, "[" + server.app("Pos", "com.example.pos", 5, "") + "]");
        final MainActivity activity = launch();
        final ViewGroup noConnection = activity.findViewById(R.id.no_connection);
        TestServer.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);

        // Success is served before the retry, so the second fetch fills the list.
        server.serve("/marketplace.json", 200, "[" + server.app("Pos", "com.example.pos", 5, "") + "]");
        // The second child of the no-connection view is clicked as its retry control.
        noConnection.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Pos | Jalrato | 5.0 | Download | no beta"), Launcher.rows(activity));
        assertEquals(View.GONE, noConnection.getVisibility());
    }

    @Test
    public void reportsUsageToTheWebhook() throws Exception {
        // The preferences the app keeps its usage counters in.
        final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("cz.jalrato.fikupdater", Context.MODE_PRIVATE);
        launch();
        // Waits until the first launch has stored its counters before starting the second, so the
        // second report sees them.
        TestServer.waitFor(() -> !preferences.getBoolean("first_open", true));
        launch();
        // One POST is expected per launch.
        TestServer.waitFor(() -> server.posts.size() == 2);
        final JSONObject first = new JSONObject(server.posts.get(0));
        final JSONObject second = new JSONObject(server.posts.get(1));
        assertTrue(first.getBoolean("first_open"));
        assertTrue(first.getBoolean("open_fresh"));
        assertEquals(0, first.getInt("open_times"));
        // No phone permission is granted in this test, and the expected serial is NO-PERM.
        assertEquals("NO-PERM", first.getString("serial"));
        assertEquals(136, first.getInt("updater_version_code"));
        assertEquals("1.36", first.getString("updater_version_name"));
        assertFalse(second.getBoolean("first_open"));
        assertFalse(second.getBoolean("open_fresh"));
        // The second report carries the count stored after the first launch.
        assertEquals(1, second.getInt("open_times"));
        assertEquals(1, preferences.getInt("open_times", 0));
        // The stored week is the current week of the year.
        assertEquals(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), preferences.getInt("open_week", -1));
    }

    @Test
    public void storesNothingWhenTheWebhookFails() throws Exception {
        // Only the webhook fails here; the catalogue path is unserved and gets 404 anyway.
        server.serve("/hook", 500, "");
        launch();
        TestServer.waitFor(() -> server.posts.size() == 1);
        // An extra second lets any late write land before checking that nothing was stored.
        Thread.sleep(1000);
        // An empty map means not even first_open was written.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cz.jalrato.fikupdater", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void opensTheWebUpdaterFromTheMenu() {
        final MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        final Uri uri = intent.getData();
        // Compared without its query, so only the parameters checked below matter.
        assertEquals("https://www.shopvendor.example/updater", uri.buildUpon().clearQuery().toString());
        assertEquals("136", uri.getQueryParameter("updater"));
        assertEquals("0", uri.getQueryParameter("fik"));
        // 35 is the SDK level these tests run at.
        assertEquals("35", uri.getQueryParameter("app_sdk"));
        assertEquals("fik-updater", uri.getQueryParameter("utm_campaign"));
        assertNotNull(uri.getQueryParameter("dev_serial"));
        assertNotNull(uri.getQueryParameter("dev_device"));
    }

    @Test
    public void setsProvisioningAndRequestsMissingPermissions() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Only WRITE_SECURE_SETTINGS is granted, so the app can write the provisioning flags but
        // still has to ask for phone state and media images.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        final MainActivity activity = launch();
        // Both provisioning flags are expected to be 1 after launch.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "user_setup_complete"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_IMAGES)));
    }

    @Test
    public void setsTheWallpaperFromTheAsset() {
        launch();
        // A system wallpaper bitmap set during launch shows the asset was decoded and applied.
        assertNotNull(shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
