/*
 * Answers whether a package is installed at or above a given version code, using the package
 * manager's lookup.
 */
package cn.jpush.android.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class InstallChecker {
    /**
     * 该包是否已安装且版本不低于version
     */
    public static boolean isInstalled(String packageName, int version, Context context) {
        // A null or empty name counts as not installed, without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Example: an installed versionCode 12 with version 12 gives true, and with 13 gives
            // false.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= version;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
