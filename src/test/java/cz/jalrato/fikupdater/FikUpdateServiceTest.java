/*
 * Drives FikUpdateService under Robolectric against a TestServer catalogue, with one app,
 * com.example.pos at versionCode 1, installed in the shadow package manager. One test starts
 * MainActivity, fires the alarm it scheduled, takes the service start that follows and runs the
 * check against a newer catalogue version, expecting one notification that names the app and opens
 * MainActivity, and none once MainActivity opens again. The other test starts the service directly
 * against an equal version and expects no notification.
 */
package cz.jalrato.fikupdater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FikUpdateServiceTest {
    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        final PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.pos";
        installed.versionCode = 1;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // The label the test expects at the end of the notification text.
        installed.applicationInfo.nonLocalizedLabel = "Point of Sale";
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    @After
    public void tearDown() {
        server.close();
    }

    // The service's check against a catalogue that lists com.example.pos at this version
    private void check(Intent start, int catalogueVersion) throws Exception {
        // A catalogueVersion above the installed 1 should lead to a notification, and a version
        // equal to it to none.
        server.serve("/marketplace.json", 200, "[" + server.app("Pos", "com.example.pos", catalogueVersion, "") + "]");
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(FikUpdateService.class, start).create().startCommand(0, 1);
        // The service's "Scheduled" toast is taken as the sign that the check has finished.
        TestServer.waitFor(() -> "Scheduled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void alarmStartsTheCheckThatNotifiesOfAnUpdate() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Fails with a NullPointerException unless MainActivity's setup scheduled an alarm; its
        // PendingIntent is then fired by hand.
        final PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        alarm.send();
        alarm.send(); // it repeats
        // Polls until a service start has been recorded, then takes the earliest one.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FikUpdateService.class.getName(), start.getComponent().getClassName());

        check(start, 2);
        assertEquals(1, shadowOf(notificationManager).size());
        final Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The text is the resource string, a space, then the installed app's label.
        assertEquals(app.getString(R.string.update_service_notification_content) + " Point of Sale", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Opening MainActivity again is expected to clear the notification.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void postsNothingWhenEveryAppIsCurrent() throws Exception {
        // Version 1 equals the installed versionCode, so no app counts as outdated.
        check(new Intent(app, FikUpdateService.class), 1);
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
