/*
 * Download task with the extra fields an app-package download carries; showNotification starts
 * true, the other flags false, and the strings null until set.
 */
package cn.jpush.android.data;

/**
 * 下载并安装应用的任务
 */
public class AppDownloadTask extends DownloadTask {
    private static final long serialVersionUID = 1L;

    public String packageName;
    public String targetPackageName;
    public int targetVersion;
    public String checksum;
    public String apkPath;
    public boolean hasSource;
    public String source;
    public boolean showNotification = true;
    public boolean autoInstall;
}
