/*
 * Asks the package manager for this app's requested permissions and for a list of installed apps
 * with label, package name and version. Lookup failures are caught: the permission query returns
 * null, and the app list returns whatever it had built.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PackageUtils {
    public static String[] getRequestedPermissions(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Null when the app declares no permissions, and also when the package lookup fails.
            return pkgInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.lookupError();
        }
        return null;
    }

    /**
     * With includeSystemApps false, packages whose application flags include FLAG_SYSTEM are
     * skipped. Any exception stops the loop and returns the entries added before it, so the list
     * can be partial.
     */
    public static ArrayList<AppInfo> getInstalledApps(Context context, boolean includeSystemApps) {
        ArrayList<AppInfo> infoList = new ArrayList<AppInfo>();
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                if (!includeSystemApps && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                AppInfo appInfo = new AppInfo();
                appInfo.name = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                appInfo.packageName = packageInfo.packageName;
                appInfo.versionName = packageInfo.versionName;
                appInfo.versionCode = packageInfo.versionCode;
                infoList.add(appInfo);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Logger.debug();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug();
        }
        return infoList;
    }
}
