/*
 * Records uncaught exceptions, and exceptions handed to it directly, into a JSON array kept in one
 * app-private file, and uploads that array. For each exception it reloads the stored array and
 * merges the new throwable into it. An exact stack-trace match raises that entry's count and time;
 * anything else becomes a new entry with device and package details. It then deletes the file and
 * writes the merged array back. Uploads build their payload with createReportJson under
 * acquireLock, which pairs an in-process ReentrantLock with a file lock so only one sender works
 * at a time. Each successful acquireLock must be followed by releaseLock.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.AppConfig;
import cn.jpush.android.util.DeviceInfo;
import cn.jpush.android.util.DeviceInfoReporter;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared handler; register installs it as the process-wide default uncaught exception
 * handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    Context context;
    /**
     * Created eagerly at class load; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static CrashHandler instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Checked by uncaughtException and handleException; enable and disable flip it and also
     * replace the stored context.
     */
    public boolean enabled = true;
    /**
     * The thread lock guards fileLock and lockStream, which acquireLock fills and releaseLock
     * releases and closes.
     */
    private Lock lock = new ReentrantLock();
    private FileLock fileLock;
    private FileOutputStream lockStream;

    private CrashHandler() {
    }

    /**
     * Names filled once at class load and used by index as JSON keys and file names throughout the
     * class.
     */
    private static final String[] strings = new String[18];

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Entries are decoded in order, so strings[i] always comes from encoded[i].
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // 字符串解密
    private static String decode(String encoded) {
        // XORs each character with one of five fixed keys picked by its position modulo 5, then
        // interns the result; applying the same transform twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public final void register(Context context) {
        this.context = context;
        // The earlier handler is captured only once, so a second register call does not record
        // this handler as its own predecessor.
        if (this.defaultHandler == null) {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public final void enable(Context context) {
        this.context = context;
        this.enabled = true;
    }

    public final void disable(Context context) {
        this.context = context;
        this.enabled = false;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // When enabled, the crash is merged into the stored file and a ReportSender thread tries
        // to upload it before the exception is passed on.
        if (this.enabled) {
            Logger.info();
            JSONArray collectReport = collectReport(context, throwable, "");
            // The merged array already holds every loaded entry, so removing the file before
            // rewriting it loses nothing.
            CrashHandler.deleteReports(context);
            CrashHandler.saveReports(context, collectReport);
            ReportSender reportSender = new ReportSender(this);
            reportSender.start();
            try {
                // Waits at most 2000 ms for the upload; an interruption just ends the wait early.
                reportSender.join(2000L);
            } catch (InterruptedException ignored) {
            }
        } else {
            Logger.info();
        }
        // 交给原来的默认异常处理器处理
        if (defaultHandler != this) {
            defaultHandler.uncaughtException(thread, throwable);
        }
        throw new RuntimeException(throwable);
    }

    /**
     * Same merge-and-store path as a crash but with no upload; does nothing while disabled or
     * before any context is set.
     */
    public final void handleException(Throwable throwable, String str) {
        if (!this.enabled || this.context == null) {
            return;
        }
        JSONArray collectReport = collectReport(this.context, throwable, str);
        CrashHandler.deleteReports(this.context);
        CrashHandler.saveReports(this.context, collectReport);
    }

    private static void saveReports(Context context, JSONArray data) {
        String dataStr = data.toString();
        // Nothing is written for a null context; write errors are swallowed, so a failed save
        // leaves no file at all.
        if (dataStr == null || dataStr.length() <= 0 || context == null)
            return;

        FileOutputStream out = null;
        try {
            out = context.openFileOutput(strings[0], Context.MODE_PRIVATE);
            out.write(dataStr.getBytes());
            out.flush();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            JsonCache.closeQuietly(out);
        }
    }

    /**
     * Returns null when the file is absent, empty or unparseable, because any exception leaves
     * jsonArray unset; reads in 1024-byte chunks.
     */
    private static JSONArray loadReports(Context context) {
        File file = new File(context.getFilesDir(), strings[0]);

        if (!file.exists()) {
            return null;
        }
        JSONArray jsonArray = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(strings[0]);
            byte[] data = new byte[1024];
            int len = 0;
            StringBuffer contentBuf = new StringBuffer();
            while ((len = fis.read(data)) != -1) {
                contentBuf.append(new String(data, 0, len));
            }
            if (contentBuf.toString().length() > 0) {
                jsonArray = new JSONArray(contentBuf.toString());
            }
        } catch (Exception e) {
        } finally {
            JsonCache.closeQuietly(fis);
        }

        return jsonArray;
    }

    public static void deleteReports(Context context) {
        if (context == null) {
            Logger.debug();
            return;
        }

        // Removes the stored report file; a null context is only logged.
        File file = new File(context.getFilesDir(), strings[0]);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Uses the full printed stack trace as the identity of an exception. Example: three stored
     * entries with a match at index 1 whose count is 2: the count becomes 3, its time is
     * refreshed, and the entry is moved to the end, so the array stays at length 3, ordered from
     * least to most recently seen.
     */
    private JSONArray buildReport(Context context, JSONArray reports,Throwable throwable, String description) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stackTrace = sw.toString();

        if (reports == null) {
            reports = new JSONArray();
        }

        JSONObject matchedReport = null;
        int matchedReportIndex = 0;
        // When the split yields several parts, the summary shrinks to the last part ending in
        // strings[10] or strings[8]; otherwise the whole text is kept.
        String summary = description + throwable.toString();
        try {
            String regex="";
            String[] parts = summary.split(regex);
            if(parts.length>1){
                for(int j=parts.length-1;j>=0;j--){
                    if(parts[j].endsWith(strings[10])||parts[j].endsWith(strings[8])){
                        summary=parts[j];
                        break;
                    }
                }
            }
        } catch (NullPointerException ignored) {
        } catch (PatternSyntaxException ignored) {
        }
        // Any JSONException or missing package info ends this block early, and the array is
        // returned with whatever had been added by then.
        try {
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.optJSONObject(i);
                // 如果堆栈相同则算作同一异常

                if (report != null && stackTrace.equals(report.getString(strings[11]))) {
                    matchedReport = report;
                    matchedReportIndex = i;
                    // 更新异常次数和上次发生的时间
                    int count = report.getInt(strings[13]);
                    count++;
                    report.put(strings[13], count);
                    report.put(strings[12], System.currentTimeMillis());
                    break;
                }
            }

            if (matchedReport != null) {
                // Rebuilding without the matched index and then appending moves the updated entry
                // to the end.
                reports = CrashHandler.removeReport(reports, matchedReportIndex);
                reports.put(matchedReport);
            } else {
                // 若不匹配则添加新异常数据
                matchedReport = new JSONObject();
                matchedReport.put(strings[12], System.currentTimeMillis());
                matchedReport.put(strings[11], stackTrace);

                matchedReport.put(strings[9], summary);

                matchedReport.put(strings[13], 1);
                if ((this.context != null) || (context != null)) {
                    matchedReport.put(strings[7], DeviceInfo.collect(context));
                }

                if (this.context != null) {
                    PackageManager pm = this.context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(this.context
                            .getPackageName(), PackageManager.GET_ACTIVITIES);
                    if (pi != null) {
                        // A null versionName falls back to strings[15]; the version code is stored
                        // as a string.
                        String versionName = pi.versionName == null ? strings[15] : pi.versionName;
                        String versionCode = pi.versionCode + "";
                        matchedReport.put(strings[16], versionName);
                        matchedReport.put(strings[14], versionCode);
                    }
                }
                reports.put(matchedReport);
            }
        } catch (JSONException e) {
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return reports;
    }

    private JSONArray collectReport(Context context, Throwable t,
            String description) {
        return buildReport(context, loadReports(context), t, description);
    }

    /**
     * Copies every element except the one at index; an out-of-range index yields a full copy, and
     * null input returns null.
     */
    private static JSONArray removeReport(JSONArray data, int index) {
        if (data == null)
            return null;

        JSONArray newReports = new JSONArray();

        for (int i = 0; i < data.length(); i++) {
            if (i != index) {
                try {
                    newReports.put(data.get(i));
                } catch (JSONException e) {
                }
            }
        }

        return newReports;
    }

    public final void sendReports(Context context) {
        if (context == null) {
            Logger.debug();
            return;
        }

        // Only uploads when reporting is enabled in AppConfig.
        if (!AppConfig.isReportEnabled()) {
            return;
        }

        // If another thread or process holds the lock, nothing is sent and the file stays for a
        // later attempt.
        if (acquireLock(context)) {

            JSONObject reportJson = createReportJson(context);
            if (reportJson != null) {
                // The file is deleted as soon as the payload is handed to submitSingleCache,
                // without waiting for any upload result.
                JsonCache.submitSingleCache(context, reportJson);
                CrashHandler.deleteReports(context);
            }

            releaseLock();
        } else {
            Logger.info();
        }
    }

    /**
     * 创建上报错误报告的JSON
     */
    public static JSONObject createReportJson(final Context context) {
        // Returns null when nothing is stored so callers skip sending; exceptions are swallowed,
        // so a partly filled object can be returned.
        JSONArray reports = CrashHandler.loadReports(context);
        if (reports == null) {
            return null;
        }

        JSONObject reportJson = new JSONObject();
        try {
            reportJson.put(strings[3], reports);
            reportJson.put(strings[2], AppConfig.getAppKey());
            reportJson.put(strings[6], strings[5]);
            reportJson.put(strings[4], DeviceInfo.collect(context));
            Map<String, String> deviceInfo = DeviceInfoReporter
                    .collectDeviceInfo(context);
            JSONObject deviceInfoJson = new JSONObject(deviceInfo);
            if ((deviceInfoJson != null) && deviceInfoJson.length() > 0) {
                reportJson.put(strings[1], deviceInfoJson);
            }
        } catch (JSONException ignored) {
        } catch (Exception ignored) {
        }
        return reportJson;
    }

    /**
     * Both steps are non-blocking: the thread lock first, then an exclusive lock on the
     * strings[17] file, which also shuts out other processes. A failed file lock is undone through
     * releaseLock, which also unlocks the thread lock just taken; if the thread lock is busy,
     * neither lock is touched and false is returned.
     */
    final boolean acquireLock(Context context) {
        if (context == null) {
            Logger.debug();
            return false;
        }

        boolean locked = false;
        if (this.lock.tryLock()) {
            try {
                // 创建加IO锁
                this.lockStream = context.openFileOutput(strings[17],
                        Context.MODE_PRIVATE);
                this.fileLock = this.lockStream.getChannel()
                        .tryLock();
                if (this.fileLock != null) {
                    locked = true;
                }
            } catch (IOException ignored) {
            }
            if (!locked) {
                releaseLock();
            }
        }

        return locked;
    }

    /**
     * Only the thread holding the lock may call this, since ReentrantLock.unlock throws otherwise;
     * the file lock is released before its stream is closed.
     */
    final void releaseLock() {
        try {
            // 释放加IO锁，关闭锁文件并解锁
            if (this.fileLock != null) {
                this.fileLock.release();
            }
        } catch (IOException ignored) {
        }
        JsonCache.closeQuietly(this.lockStream);
        this.lock.unlock();
    }

    /**
     * Handler that was the default before register replaced it; stays null until register runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
}
