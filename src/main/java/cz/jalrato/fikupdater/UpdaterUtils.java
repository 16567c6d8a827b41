/*
 * Reports whether the current process or its caller holds INSTALL_PACKAGES; it never asks for the
 * permission.
 */
package cz.jalrato.fikupdater;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class UpdaterUtils {
    public static boolean isInstallPackagePermissionEnabled(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
    }
}
