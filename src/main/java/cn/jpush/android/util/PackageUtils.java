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
            PackageInfo pkgInfo = pkgManager.getPackageInfo(context.getPackageName(), 4096);
            String[] permissions = pkgInfo.requestedPermissions;
            return permissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.lookupError();
        }
        return null;
    }

    public static ArrayList<AppInfo> getInstalledApps(Context context, boolean isIncludeSysApps) {
        ArrayList infoList = new ArrayList();
        try {
            List packageInfos = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = (PackageInfo) packageInfos.get(i);
                if (!isIncludeSysApps && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                AppInfo packageBean = new AppInfo();
                packageBean.name = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                packageBean.packageName = packageInfo.packageName;
                packageBean.versionName = packageInfo.versionName;
                packageBean.versionCode = packageInfo.versionCode;
                infoList.add(packageBean);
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
