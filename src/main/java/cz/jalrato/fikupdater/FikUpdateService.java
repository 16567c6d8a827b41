/*
 * Runs an update check as a started service. It waits 10 seconds, downloads the catalogue, and
 * compares each entry's "version" with the installed versionCode of its package_name. It posts a
 * notification for each installed app that is out of date, then stops itself and shows a toast on
 * the main thread. The check runs on a one-thread scheduled executor that lives as long as the
 * service. mNM is set in onCreate, which Android calls before onStartCommand, so showNotification
 * can use it. LocalBinder gives clients bound in the same process direct access to the instance.
 */
package cz.jalrato.fikupdater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class FikUpdateService extends Service {
    public static final String TAG = FikUpdateService.class.getSimpleName();
    private static final long DELAY_INTERVAL_SECONDS = 10;

    public static final int NOTIFICATION = 2131099678;
    private boolean active = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * With one thread, several start commands queue their checks and run them one after another.
     */
    private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);
    private NotificationManager mNM;

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command schedules another delayed check. By default
        // ScheduledThreadPoolExecutor still runs delayed tasks that are already queued after
        // shutdown().
        mExecutor.schedule(() -> {
            Timber.tag(TAG).d("onStartCommand() delayed");
            try {
                // If getJson returns null, length() throws. The outer catch logs that, and the
                // service still stops.
                JSONArray appData = DownloaderMultiTask.getJson();
                for (int i = 0; i < appData.length(); i++) {
                    JSONObject appEntry = appData.getJSONObject(i);

                    // A missing package_name throws outside the inner try, so it ends the whole
                    // loop instead of skipping just one entry.
                    final String packageName = appEntry.getString("package_name");
                    try {
                        // A missing "version" key or an app that is not installed (getPackageInfo
                        // throws) lands in the inner catch. That entry is logged and the loop
                        // continues.
                        int versionCodeRemote = appEntry.getInt("version");
                        PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
                        if (pInfo != null) {
                            int versionCode = pInfo.versionCode;
                            // For example, remote 120 against installed 115 posts a notification;
                            // equal or lower versions only log the comparison.
                            if (versionCodeRemote > versionCode) {
                                // show notification, needs to update
                                int icon = 0;
                                ApplicationInfo info = getPackageManager().getApplicationInfo(pInfo.packageName, PackageManager.GET_META_DATA);
                                String applicationLabel = getPackageManager().getApplicationLabel(info).toString();
                                showNotification(icon, applicationLabel);
                            }
                            Timber.tag(TAG).i("Version compared %d vs %d", versionCodeRemote, versionCode);
                        }
                    } catch (Exception ex) {
                        // application not found
                        Timber.tag(TAG).e("Package " + packageName + " not found");
                    }
                }
            } catch (Exception ex) {
                Timber.tag(TAG).e(ex, "Error checking for JSON");
            }
            // The service stops after one check, even though it returned START_STICKY.
            stopSelf();
            // A Toast must be shown from a looper thread, so it is posted to the main looper from
            // the executor thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "Scheduled", Toast.LENGTH_SHORT).show());
        }, DELAY_INTERVAL_SECONDS, TimeUnit.SECONDS);
        active = true;
        // START_STICKY asks the system to recreate the service if it is killed. Recreation calls
        // onStartCommand again, which schedules a new check.
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
        active = false;
    }

    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public class LocalBinder extends Binder {
        public FikUpdateService getService() {
            Timber.tag(FikUpdateService.TAG).d("getService()");
            return FikUpdateService.this;
        }
    }

    public void showNotification(int iconId, String applicationName) {
        CharSequence contentTitle = getText(R.string.update_service_notification_title);
        CharSequence tickerText = getText(R.string.update_service_notification);
        CharSequence contentText = getText(R.string.update_service_notification_content) + " " + applicationName;
        // The notification id is fixed to a string resource id, so each call replaces the previous
        // one and only the last out-of-date app stays visible. iconId is passed as the small
        // icon's level, and tapping the notification opens MainActivity.
        mNM.notify(R.string.update_service_notification,
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name, iconId)
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                        .build());
    }

}
