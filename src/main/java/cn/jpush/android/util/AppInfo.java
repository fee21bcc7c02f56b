/*
 * A plain holder for an app's name, package, version name and version code.
 */
package cn.jpush.android.util;

public class AppInfo {
    public String name;
    public String packageName;
    public String versionName;
    public int versionCode;
}
