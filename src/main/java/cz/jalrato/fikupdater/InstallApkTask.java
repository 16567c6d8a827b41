/*
 * Installs the first APK given by running "pm install -r -d <path>" as a child process. -r
 * replaces an existing install and -d allows a lower version code. The task returns true only when
 * pm exits with 0. The permission check above it only writes to the log.
 */
package cz.jalrato.fikupdater;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class InstallApkTask extends AsyncTask<File, Void, Boolean> {
    private static final String TAG = InstallApkTask.class.getSimpleName();
    private final Context context;

    public InstallApkTask(Context context) {
        this.context = context;
    }

    /**
     * Only apkFiles[0] is used. An empty array throws inside the try below and returns false.
     */
    public Boolean doInBackground(File... apkFiles) {
        if (!UpdaterUtils.isInstallPackagePermissionEnabled(this.context)) {
            Log.d(TAG, "Install Package Permissions is Disabled");

        } else {
            Log.d(TAG, "Install Package Permissions is Enabled");
        }
        try {
            // install through the package manager shell command
            String cmd = String.format("pm install -r -d %s", apkFiles[0].getAbsolutePath());
            Log.i(TAG, "Executing " + cmd);
            Process res = Runtime.getRuntime().exec(cmd);
            // waitFor blocks the background thread until pm finishes.
            int pmExitValue = res.waitFor();
            Log.i(TAG, "Executing result=" + pmExitValue);
            return pmExitValue == 0;
        } catch (Exception ex) {
            Log.e(TAG, "Error installing using pm install");
            return false;
        }
    }
}
