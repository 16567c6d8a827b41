/*
 * Shows a catalog of installable apps fetched as JSON and lets the user download and install one.
 * onCreate sets up the list and then runs these steps in order: set a bundled wallpaper, mark the
 * device as provisioned, request runtime permissions, schedule a repeating broadcast alarm, post
 * device and Wi-Fi details to a webhook, and load the catalog. Network work runs on RxJava's io
 * scheduler, and results are applied on the main thread. The adapter, progress bar, no-connection
 * view and progress dialog are shared state, and only those main-thread steps touch them.
 * Selecting an item downloads its APK behind a progress dialog, then tries several installer
 * intents in turn until one starts.
 */
package cz.jalrato.fikupdater;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.jalrato.fikupdater.Receivers.AlarmReceiver;
import cz.jalrato.fikupdater.adapters.ApplicationRecyclerAdapter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements ApplicationRecyclerAdapter.OnApplicationSelected {
    /**
     * Backs the list. Each fetchMarketplaceJson call clears and refills it, and its click
     * callbacks come back to this activity through OnApplicationSelected.
     */
    public ApplicationRecyclerAdapter adp;
    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private ViewGroup noConnectionViewGroup;

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 304;
    /**
     * Used together with the fixed ALARM_RUN action, so every onCreate builds an equal
     * PendingIntent and AlarmManager replaces the earlier alarm instead of adding a second one.
     */
    public static final int FIK_ALARM_REQUEST_CODE = 183;

    /**
     * Request code sent with the runtime permission request in checkPermissions.
     */
    private static final int RC_PERM = 506;

    public static final String TAG = "MainActivity";
    /**
     * Download dialog. At most one is kept: downloadApk dismisses the old one before creating
     * another, and a failed catalog load dismisses it too.
     */
    ProgressDialog pd;

    /**
     * Changes the system-wide locale by reflection on the hidden activity-manager service: it
     * reads the current configuration, swaps in the locale, marks it as user-set and pushes it
     * back. Any failure, such as an absent hidden API or a missing permission, is only logged, so
     * callers cannot tell whether it took effect.
     */
    public static void change_setting(Locale param) {
        try {
            @SuppressLint("SoonBlockedPrivateApi") Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");  // 1
            Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);  // 2 & 3
            Object configuration = am.getClass().getMethod("getConfiguration").invoke(am); // 4
            configuration.getClass().getDeclaredField("locale").set(configuration, param); // 5
            configuration.getClass()
                    .getDeclaredField("userSetLocale")
                    .setBoolean(configuration, true); // 6
            am.getClass()
                    .getMethod("updateConfiguration", Configuration.class)
                    .invoke(am, configuration); // 7
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error");
            e.printStackTrace();
        }
    }

    /**
     * Opens the updater web page in a browser with query parameters: this app's version code, the
     * installed POS package's version code (0 when it is not installed), the device serial and
     * name, and the SDK level.
     */
    public static void openWebUpdater(final Context context) {
        long fikVersionCode = 0;
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.eetterminal.pos", 0);
            // From Android P the long version code is read; earlier levels only have the int
            // field.
            if (pInfo != null) fikVersionCode = VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pInfo.getLongVersionCode() : pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e, "Error");
        }

        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("www.shopvendor.example")
                .appendPath("updater");
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so version 42 is
        // always sent as "42".
        uriBuilder.appendQueryParameter("updater", String.format(Locale.ENGLISH, "%d", BuildConfig.VERSION_CODE));
        uriBuilder.appendQueryParameter("fik", String.format(Locale.ENGLISH, "%d", fikVersionCode));
        uriBuilder.appendQueryParameter("dev_serial", String.format("%s", Build.SERIAL));
        uriBuilder.appendQueryParameter("dev_device", Build.DEVICE);
        uriBuilder.appendQueryParameter("app_sdk", String.format(Locale.ENGLISH, "%d", VERSION.SDK_INT));
        uriBuilder.appendQueryParameter("utm_campaign", "fik-updater");
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uriBuilder.build());
        // No new-task flag is added, so the context passed in needs to be an Activity.
        context.startActivity(browserIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.versionTextView)).setText(BuildConfig.VERSION_NAME);

        // Cancel the update-service notification
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is a string resource id reused as the notification id, so it must match the id
        // the notification was posted with.
        notificationManager.cancel(R.string.update_service_notification);

        progressBar = findViewById(R.id.progresbar);
        noConnectionViewGroup = findViewById(R.id.no_connection);

        // The spinner stays until fetchMarketplaceJson's result or error handler hides it.
        progressBar.setVisibility(View.VISIBLE);
        noConnectionViewGroup.setVisibility(View.GONE);

        mRecyclerView = findViewById(R.id.recyclerView);
        adp = new ApplicationRecyclerAdapter(this);
        adp.setOnItemClickListener(this);
        mRecyclerView.setAdapter(adp);

        // Normal and small screens get a single column; large and extra-large screens get a
        // three-column grid.
        if (!isLargeDevice()) {
            final LinearLayoutManager lm = new LinearLayoutManager(this);
            lm.setSmoothScrollbarEnabled(true);
            mRecyclerView.setLayoutManager(lm);
        } else {
            final GridLayoutManager lm = new GridLayoutManager(this, 3);
            lm.setSmoothScrollbarEnabled(true);
            mRecyclerView.setLayoutManager(lm);
        }
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Wallpaper
        setupWallpaper();
        // Check runtime for all runtime permissions
        checkPermissions();
        // Setup repeating internal alarm
        setupAlarmManager();
        // Report device and usage info to the webhook
        updateAppVersion();
        // Runs last because it reads adp, progressBar and noConnectionViewGroup, which are all
        // assigned above.
        fetchMarketplaceJson();
    }

    /**
     * Decodes the bundled asset image and sets it as the system wallpaper on every onCreate. The
     * inner catch logs a missing or unreadable asset; the outer catch logs any other failure, such
     * as a SecurityException from the wallpaper manager.
     */
    private void setupWallpaper() {
        try {
            final WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            try {
                final InputStream wallpaperStream = getAssets().open("jalrato-wallpaper.jpg");
                Bitmap jalratoWallpaperBitmap = BitmapFactory.decodeStream(wallpaperStream);
                wallpaperStream.close();
                myWallpaperManager.setBitmap(jalratoWallpaperBitmap);
            } catch (IOException e) {
                Timber.tag(TAG).e(e,"Unable to find wallpaper");
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Setting wallpaper error");
        }
    }

    /**
     * First, only when WRITE_SECURE_SETTINGS is held, it writes the global and secure flags that
     * mark the device as provisioned and setup as complete. It then checks a list of runtime
     * permissions that grows with the SDK level: storage and phone state always, the
     * foreground-service permission from P, and media read permissions from Android 13.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            try {
                Settings.Global.putInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
                Settings.Secure.putInt(getContentResolver(), "user_setup_complete", 1);
                Timber.tag(TAG).d("Setting set as provisioned");
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Error putting settings");
            }
        } else {
            Timber.tag(TAG).d("No permissions to set secure settings");
        }

        final List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        // Once one permission is missing, the whole list is requested in one call and the loop
        // stops. The system grants already-held permissions without prompting again.
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Timber.tag(TAG).w("Permission " + permission + " not granted");
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), RC_PERM);
                break;
            }
        }
    }

    /**
     * Schedules AlarmReceiver to get the ALARM_RUN action about every 30 minutes, the first time
     * about 5 seconds from now. RTC does not wake a sleeping device, so delivery waits until it is
     * awake, and the inexact timing lets the system batch alarms.
     */
    private void setupAlarmManager() {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // 60 * 30 seconds * 1000 = 1,800,000 ms, which is 30 minutes.
        final Long interval = (60 * 30) * 1000L;
        final Long triggerAt = new GregorianCalendar().getTimeInMillis() + 1000 * 6;

        final Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction("cz.jalrato.intent.action.ALARM_RUN");

        final Calendar currentCal = new GregorianCalendar();
        currentCal.setTimeInMillis(System.currentTimeMillis());

        final Calendar nextDay = new GregorianCalendar();
        nextDay.add(Calendar.DAY_OF_YEAR, currentCal.get(Calendar.DAY_OF_YEAR));
        nextDay.set(Calendar.HOUR_OF_DAY, 18);
        nextDay.set(Calendar.MINUTE, 32);
        nextDay.set(Calendar.SECOND, currentCal.get(Calendar.SECOND));
        nextDay.set(Calendar.MILLISECOND, currentCal.get(Calendar.MILLISECOND));
        nextDay.set(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH));
        nextDay.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));

        // FLAG_IMMUTABLE is accepted on every level and required from Android 12; the receiver
        // needs no fill-in extras, so immutable is enough.
        alarmManager.setInexactRepeating(AlarmManager.RTC, new Date().getTime() + 1000 * 5, interval, PendingIntent.getBroadcast(this, FIK_ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Goes through a fixed list of store, dialer, contacts, messaging and Play services packages
     * and enables any that the package manager reports as disabled. Any exception, including
     * NameNotFoundException for a package that is not installed, falls back to running "pm enable"
     * as a shell command.
     */
    @SuppressLint("WorldReadableFiles")
    private void enableGoogleApps() {
        String[] packages = {"com.android.vending", "com.android.soundrecorder", "com.android.contacts", "com.android.mms", "com.android.dialer", "com.google.android.gms"};

        for (String packageName : packages) {
            try {
                final PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null && !packageInfo.applicationInfo.enabled) {
                    Timber.tag(TAG).d("Package " + packageName + " is disabled");
                    // Needs the privileged permission to change component enabled state; without
                    // it this throws and the shell fallback below runs.
                    getPackageManager().setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Timber.tag(TAG).d("Package successfully enabled A: " + packageName);
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Package exception found " + packageName);
                try {
                    // exec only starts the process and its exit status is not read, so the log
                    // line after it only means the command was launched.
                    Runtime.getRuntime().exec("pm enable " + packageName);
                    Timber.tag(TAG).d("Package successfully enabled B: " + packageName);
                } catch (Exception ex) {
                    Timber.tag(TAG).e("Error installing using pm install");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts a JSON snapshot of device identity, Wi-Fi state and open counters to a webhook on the
     * io scheduler. The counters live in private preferences: open_times counts the weeks in which
     * a post succeeded, open_week holds the last such week, and first_open stays true until the
     * first success. They are read here, before the request, so the background lambda works on
     * that snapshot.
     */
    private void updateAppVersion() {
        final SharedPreferences preferences = getSharedPreferences("cz.jalrato.fikupdater", Context.MODE_PRIVATE);
        final Calendar c = Calendar.getInstance();
        // Example: last success in week 10, now week 11 gives open_fresh true and open_times + 1
        // after a 200 reply. A second open in week 11 sends false and leaves the count as it is.
        // WEEK_OF_YEAR restarts every year, so the same week number a year later counts as not
        // fresh.
        final int currentWeekNumber = c.get(Calendar.WEEK_OF_YEAR);
        final int openTimesCount = preferences.getInt("open_times", 0);
        final int lastOpenWeek = preferences.getInt("open_week", -1);
        final boolean isFirstOpen = preferences.getBoolean("first_open", true);

        Observable
                .fromCallable(() -> {
                    // A system property named fik.webhook.url overrides the endpoint; otherwise
                    // the built-in default is used.
                    final URL url = new URL(System.getProperty("fik.webhook.url", "https://api.shopvendor.example/prod/private/webooks/universal?source=fik-updater"));
                    final HttpURLConnection conn =
                            (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept","application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.connect();

                    final JSONObject jsonParam = new JSONObject();
                    // Placeholder only; the SDK branch below always overwrites the serial.
                    jsonParam.put("serial", Build.SERIAL);
                    jsonParam.put("open_times", openTimesCount);
                    jsonParam.put("open_fresh", lastOpenWeek != currentWeekNumber);
                    jsonParam.put("first_open", isFirstOpen);
                    jsonParam.put("dev_manufacturer", Build.MANUFACTURER);
                    jsonParam.put("dev_board", Build.BOARD);
                    jsonParam.put("dev_brand", Build.BRAND);
                    jsonParam.put("dev_product", Build.PRODUCT);
                    jsonParam.put("updater_version_code", BuildConfig.VERSION_CODE);
                    jsonParam.put("updater_version_name", BuildConfig.VERSION_NAME);
                    // From O the serial comes from Build.getSerial, which needs READ_PHONE_STATE
                    // and can still throw a SecurityException. The markers "NO-PERM" and "NO-SEC"
                    // tell the server which of the two cases blocked it.
                    if (VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                          jsonParam.put("serial", Build.getSerial());
                        } catch (SecurityException e) {
                          jsonParam.put("serial", "NO-SEC");
                          Timber.tag(TAG).w("Unable to read serial");
                        }
                      } else {
                        jsonParam.put("serial", "NO-PERM");
                      }
                    } else {
                        jsonParam.put("serial", Build.SERIAL);
                    }

                    // The application context is used so the Wi-Fi service is not tied to this
                    // activity's lifetime.
                    final WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiMgr != null) {
                        final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        if (wifiInfo != null) {
                            jsonParam.put("wifi_rssi", wifiInfo.getRssi());
                            if (wifiInfo.getBSSID() != null) jsonParam.put("wifi_bssid", wifiInfo.getBSSID().toLowerCase());
                            // formatIpAddress turns the int address into dotted form, for example
                            // 192.168.1.20.
                            jsonParam.put("wifi_ip", Formatter.formatIpAddress(wifiInfo.getIpAddress()));
                            // getSSID wraps UTF-8 names in double quotes, so a name reported as
                            // "Shop" in quotes is sent as Shop.
                            if (wifiInfo.getSSID() != null) jsonParam.put("wifi_ssid", wifiInfo.getSSID().replace("\"", ""));
                        }
                    }

                    final String str = jsonParam.toString();
                    final DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.write(str.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();

                    // Only HTTP 200 updates the counters. After a failed or non-200 post, the next
                    // open sends the same values again.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("open_week", currentWeekNumber);
                        editor.putBoolean("first_open", false);
                        if (lastOpenWeek != currentWeekNumber) {
                            editor.putInt("open_times", openTimesCount + 1);
                        }
                        editor.apply();

                    }

                    Timber.tag(TAG).i(String.valueOf(conn.getResponseCode()));
                    Timber.tag(TAG).i(conn.getResponseMessage());
                    conn.disconnect();
                    return conn.getResponseMessage();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(throwable -> {
                    Timber.tag(TAG).e("Updating webhook error");
                    return Observable.empty();
                })
                .subscribe();
    }

    /**
     * Public with a View parameter so it can be bound as an onClick handler from a layout; it
     * reruns the catalog fetch.
     */
    public void onRepeatButton(View view) {
        fetchMarketplaceJson();
    }

    /**
     * Clears the list, shows the spinner and loads the catalog array through
     * DownloaderMultiTask.getJson on the io scheduler. It then builds an ApplicationModel for each
     * entry on the main thread. A null array means the catalog could not be loaded, and the
     * no-connection view is shown. An entry reaches the adapter only if it has a name, passes the
     * language check when lang_support is present, and fits the SDK range.
     */
    public void fetchMarketplaceJson() {
        Timber.tag(TAG).d("downloadAllApps()");
        adp.clear();

        noConnectionViewGroup.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Observable
                .fromCallable(DownloaderMultiTask::getJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(existingApps -> {
                    // Cleared again on the main thread so that when fetches overlap, such as two
                    // quick retries, each result replaces the list instead of adding to it.
                    adp.clear();

                    if (existingApps == null) {
                        noConnectionViewGroup.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        Timber.tag(TAG).e("Could not fetch JSON");
                        findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
                        if (pd != null && pd.isShowing()) pd.dismiss();
                        return null;
                    }

                    mRecyclerView.setVisibility(View.VISIBLE);
                    noConnectionViewGroup.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    for (int i = 0; i < existingApps.length(); i++) {
                        try {
                            JSONObject app = existingApps.getJSONObject(i);
                            // Read before the name check, so an entry without "version" throws
                            // here and is skipped by the catch below.
                            int json_vers_code = app.getInt("version");
                            ApplicationModel model = new ApplicationModel();
                            if (app.has("name")) {
                                // Stays 0 when the package is not installed, so any positive
                                // catalog version marks the entry as needing an install.
                                int versionInstalled = 0;
                                model.name = app.getString("name");
                                model.package_name = app.getString("package_name");
                                model.version_name = app.getString("version_name");
                                model.version_code = app.getInt("version");
                                model.apk_url = app.getString("apk_url");
                                model.image = app.getString("image");
                                model.company = app.getString("company");

                                if (app.has("max_sdk")) model.max_sdk = app.getInt("max_sdk");
                                if (app.has("min_sdk")) model.min_sdk = app.getInt("min_sdk");
                                if (app.has("apk_url_beta")) model.apk_url_beta = app.getString("apk_url_beta");
                                if (app.has("lang_support")) {
                                    final JSONArray languages = app.getJSONArray("lang_support");
                                    // One listed entry has to be "all" or match the device language or country
                                    boolean canInstall = false;
                                    for (int y = 0; y < languages.length(); y++) {
                                        final String locale = languages.getString(y);
                                        // Exact, case-sensitive match. On a device with language
                                        // "cs" and country "CZ", the list ["CZ"] matches through
                                        // the country, while ["sk"] skips the entry.
                                        if (locale.equals("all") || locale.equals(Locale.getDefault().getLanguage()) || locale.equals(Locale.getDefault().getCountry())) {
                                            canInstall = true;
                                            break;
                                        }
                                    }
                                    if (!canInstall) continue;
                                }

                                Timber.tag(TAG).d("Got JSON: %s", model);

                                PackageInfo pInfo = null;
                                try {
                                    pInfo = getPackageManager().getPackageInfo(app.getString("package_name"), 0);
                                    if (pInfo != null) {
                                        versionInstalled = pInfo.versionCode;
                                        model.installed = true;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    Timber.tag(TAG).i("App not installed: %s", model.package_name);
                                }
                                // A catalog version of 0 never flags an update. Catalog 120
                                // against installed 118 flags one; catalog 5 with nothing
                                // installed also flags one.
                                if (json_vers_code != 0 && json_vers_code > versionInstalled) {
                                    model.require_update = true;
                                    Timber.tag(TAG).i("Version %s JSON: %d vs. %d", model.package_name, json_vers_code, versionInstalled);
                                }

                                // Filter on SDK versions
                                if (Build.VERSION.SDK_INT >= model.min_sdk && Build.VERSION.SDK_INT <= model.max_sdk) {
                                    adp.addItem(model);
                                } else {
                                    Timber.tag(TAG).i("Skipping %s due to SDK version", model.package_name);
                                }
                            }
                        } catch (Exception e) {
                            // A missing required key or a wrong type drops only that entry; the
                            // rest of the array is still processed.
                            e.printStackTrace();
                        }
                    }
                    return null;
                })
                .onErrorResumeNext(throwable -> {
                    Timber.tag(TAG).e(throwable, "Error fetching JSON");
                    progressBar.setVisibility(View.GONE);
                    noConnectionViewGroup.setVisibility(View.VISIBLE);
                    return Observable.empty();
                })
                .subscribe((aVoid) -> {
                    // One full refresh after the whole array has been processed, including the
                    // null-array case, where it shows the cleared list.
                    adp.notifyDataSetChanged();
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if (item.getItemId() == R.id.action_update) {
            // The update action opens the updater web page; the home item is consumed and does
            // nothing.
            openWebUpdater(this);
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows a horizontal dialog with a range of 0–100 and downloads the APK through
     * DownloaderApkTask on the io scheduler, updating the dialog from the progress callback. On
     * the main thread it then tries installers in order. Devices whose model starts with "V1-" go
     * straight to a file URI intent. The rest first try startInstallActivityNew, and if that
     * returns false, a content URI ACTION_VIEW intent. Any exception leads to the file URI intent,
     * and then to a toast.
     */
    public void downloadApk(String url) {
        Timber.tag(TAG).d("Downloading apk %s", url);
        if (pd != null) pd.dismiss();
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.title_progress_checking);
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.show();


        URL urlApk;
        try {
            urlApk = new URL(url);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked from this method to its caller on the main
            // thread, after the dialog is already showing.
            throw new RuntimeException(e);
        }
        DownloaderApkTask.downloadApkObservable(this, urlApk, progress -> {
            // Progress values are expected in 0–100 to match setMax above.
            pd.setProgress(progress);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(throwable -> {
                    pd.setProgress(100);
                    pd.setTitle("Download error: ");
                    pd.setMessage(throwable.toString());
                    return Observable.empty();
                })
                .subscribe(filePath -> {
                    // A null result also leaves the dialog open, showing a message instead of
                    // starting an installer.
                    if (filePath == null) {
                        pd.setMessage("uriFile is null");
                        return;
                    }
                    pd.dismiss();
                    Timber.tag(TAG).i("Installing on model=%s brand=%s manufacturer=%s sdk=%d", Build.MODEL, Build.MANUFACTURER, Build.BRAND, VERSION.SDK_INT);

                    try {
                        // Fallback for Orange V1
                        if (Build.MODEL != null && Build.MODEL.startsWith("V1-")) {
                            startInstallForOrangeV1(filePath);
                            return;
                        }

                        // If first succeeded, done
                        if (startInstallActivityNew(this, filePath, 0)) return;

                        final Uri uriFile = FileProvider.getUriForFile(this, "cz.jalrato.fikupdater.fileprovider", filePath);
                        final Intent appIntentNew = new Intent(Intent.ACTION_VIEW).setDataAndType(uriFile, "application/vnd.android.package-archive");

                        // This intent carries no grant flag, so read and write access to the
                        // content URI is granted to each activity that can handle it.
                        final List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(appIntentNew, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            final String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        // First fallback
                        Timber.tag(TAG).i("Using manual install procedure for %s", filePath.getAbsolutePath());
                        startActivity(appIntentNew);
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Launching Installer error (D)");
                        try {
                            // File URIs passed to another app throw FileUriExposedException from N
                            // when the app targets N or higher; that RuntimeException is caught
                            // here and turned into the toast.
                            startInstallForOrangeV1(filePath);
                        } catch (RuntimeException fallbackException) {
                            Timber.tag(TAG).e(e, "Launching Installer error (E)");
                            Toast.makeText(this, "Error launching installer (3)", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Starts a viewer for the APK through a plain file URI. It throws ActivityNotFoundException
     * when nothing handles the intent.
     */
    private void startInstallForOrangeV1(File filePath) throws ActivityNotFoundException {
        final Intent appIntentOld = new Intent(Intent.ACTION_VIEW);
        appIntentOld.setDataAndType(
                Uri.fromFile(filePath),
                "application/vnd.android.package-archive");
        startActivity(appIntentOld);
    }

    /**
     * Masks the size bits of screenLayout; only the LARGE and XLARGE classes count as large.
     */
    public boolean isLargeDevice() {
        return ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    @Override
    public void onApplicationSelected(final ApplicationModel application) {
        // The regular selection installs the stable APK URL.
        downloadApk(application.apk_url);
    }

    @Override
    public void onBetaSelected(final ApplicationModel application) {
        // Asks for confirmation first; only the positive button downloads the beta URL, and
        // dismissing the dialog does nothing.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.beta_install);
        builder.setMessage(R.string.beta_install_desc);
        builder.setPositiveButton(R.string.install, (dialog, which) -> {
            downloadApk(application.apk_url_beta);
        });
        builder.show();
    }

    /**
     * Returns whether an installer was started. Below N it hands off to startInstallActivity and
     * always returns true. From N it sends ACTION_INSTALL_PACKAGE with a readable content URI and
     * asks for the result, which arrives in onActivityResult under requestCode. It returns false
     * only when no activity handles the intent, so the caller can try another path. Other
     * exceptions, such as FileProvider rejecting a file outside its configured paths, propagate to
     * the caller.
     */
    public static boolean startInstallActivityNew(@NonNull Activity activity, @NonNull File apkfile, final int requestCode) {
        Timber.tag(TAG).i("startInstallActivityNew() sdk=%d path=%s", VERSION.SDK_INT, apkfile.getAbsoluteFile());
        final Uri uriFile = FileProvider.getUriForFile(activity, "cz.jalrato.fikupdater.fileprovider", apkfile);
        final Intent intent = new Intent();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uriFile);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

            startInstallActivity(activity, apkfile);

            return true;

        } else {
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uriFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            try {
                activity.startActivityForResult(intent, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                Timber.tag(TAG).e(e, "ActivityNotFoundException");
                return false;
            }
        }
    }

    /**
     * Opens the APK with ACTION_VIEW on a FileProvider URI, granting access to each matching
     * activity. On any exception it retries with a plain file URI, and exceptions from that second
     * attempt propagate to the caller.
     */
    public static void startInstallActivity(@NonNull Activity activity, File file) {
        try {
            Uri uriFile = FileProvider.getUriForFile(activity, "cz.jalrato.fikupdater.fileprovider", file);
            Intent appIntentNew = new Intent(Intent.ACTION_VIEW).setDataAndType(uriFile, "application/vnd.android.package-archive");
            // The flag covers the activity that ends up handling the intent; the explicit grants
            // below also cover every activity that could.
            appIntentNew.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(appIntentNew, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            activity.startActivity(appIntentNew);
        } catch (Exception e) {
            Intent appIntentOld = new Intent(Intent.ACTION_VIEW);
            appIntentOld.setDataAndType(
                    Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            activity.startActivity(appIntentOld);
        }
    }
}
