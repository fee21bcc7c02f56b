/*
 * Measures how long pages or activities stay visible and groups these durations into sessions kept
 * in a cached JSON report. Start calls set the tracking flag, record the start time and queue a
 * task on a single-thread executor. End calls turn the elapsed time into a PageRecord and queue
 * another task. The static helpers checkNewSession and saveSessionRecords take the manager and a
 * context. From the gap since the last end time they decide whether a new session begins, then
 * merge, persist or submit records through instance fields that lock serializes within those
 * helpers.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.AppConfig;
import cn.jpush.android.util.DeviceInfo;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.PreferenceStore;
import cn.jpush.android.util.ProcessInfo;
import cn.jpush.android.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面会话统计管理类，单例实现
 */
public class PageSessionManager {
  /**
   * Created lazily by getInstance with double-checked locking; volatile lets other threads see a
   * fully constructed object.
   */
  private static volatile PageSessionManager instance = null;
  private WeakReference<JSONObject> cachedReportRef = null;
  /**
   * One worker thread, so queued tasks run one at a time in the order they were submitted.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  private PageSessionManager() {
  } // 单例模式，私有化构造方法

  // 页面会话的相关参数
  private String currentPage = null;
  String sessionId = null;
  ArrayList<PageRecord> pageRecords = new ArrayList<PageRecord>();
  /**
   * Largest gap, in seconds, between a previous end and the next start that still counts as the
   * same session; checkNewSession multiplies it by 1000 to compare with millisecond times.
   */
  long sessionTimeoutSecs = 30;// 30s
  /**
   * Wall-clock milliseconds of the latest start and end; durations divide their difference by
   * 1000.
   */
  long startTime = 0L, endTime = 0L;
  /**
   * Set by checkNewSession; saveSessionRecords restores cached records only when this is false.
   */
  boolean isNewSession = false;
  /**
   * True until the first checkNewSession, which then compares against the end time persisted in
   * preferences instead of the in-memory endTime.
   */
  boolean firstRun = true;
  /**
   * Cleared by the first saveSessionRecords call, so cached records are merged into pageRecords at
   * most once.
   */
  boolean firstCollect = true;// 第一次获取时的处理标记
  /**
   * Shared by the page and activity pairs: a start while already tracking is rejected, and so is
   * an end while not tracking.
   */
  private boolean tracking = false; // 是否开启页面追踪
  private boolean enabled = true; // 是否开启统计采集功能

  public final boolean isEnabled() {
    return enabled;
  }

  /* 页面采集的相关定义 */
  public final void setSessionTimeout(final long secs) {
    // Read at the next checkNewSession comparison; it does not touch a session already in
    // progress.
    sessionTimeoutSecs = secs;
  }

  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * 获取该类的实例
   *
   * @return PageSessionManager
   */
  public static PageSessionManager getInstance() {
    if (instance == null) {
      synchronized (PageSessionManager.class) {
        if (instance == null) {
          instance = new PageSessionManager();
        }
      }
    }
    return instance;
  }

  /**
   * 页面开始采集，需和onPageEnd配对使用
   *
   * @param context Context
   * @param page    String
   */
  public final void onPageStart(final Context context, final String page) {
    if (tracking) {
      Logger.error(strings[6], strings[5]);
      return;
    } // 不能连续调用该方法两次，为避免异常状况，在这里处理下
    tracking = true;

    currentPage = page;
    startTime = System.currentTimeMillis();
    try {
      executor.execute(new StartPageTask(this, context));
    } catch (final Exception e) {
    }
  }

  /**
   * 页面停止采集，参数为当前页面的名称，需和onPageStart配对使用
   *
   * @param context Context
   * @param page    String
   */
  public final void onPageEnd(final Context context, final String page) {
    if (!tracking) {
      Logger.error(strings[6], strings[22]);
      return;
    }
    tracking = false;

    // An end for a different page than the one started still clears tracking but records nothing,
    // so the next start is accepted.
    if (currentPage != null && currentPage.equals(page)) {
      endTime = System.currentTimeMillis(); // 记录页面结束时间
      // Integer division truncates, so 1999 ms becomes 1 second.
      final long diff = (endTime - startTime) / 1000;
      final PageRecord pageRecord = new PageRecord(currentPage, diff);
      pageRecords.add(pageRecord);
      try {
        executor.execute(new EndPageTask(this, context));
      } catch (final Exception e) {
      }
    } else {
      Logger.error(strings[6], strings[23]);
    }
  }

  public static boolean debugEnabled = false;
  public static boolean activityPaused = false;

  /**
   * 以Activity为单位进行统计和采集，和onActivityPause配对使用。
   *
   * @param context Activity
   */
  public final void onActivityResume(final Context context) {
    // Rejects a disabled manager or a null or Application context, and throws if no frame on the
    // stack with this method name belongs to an Activity subclass.
    if (!checkContext(context, strings[9])) {
      return;
    }

    // Set before the tracking check, so it becomes true even when the call is rejected.
    debugEnabled = true;

    if (tracking) {
      Logger.error(strings[6], strings[10]);
      return;
    }
    tracking = true;

    startTime = System.currentTimeMillis();
    // The page key is the activity's class name, which onActivityPause compares against.
    currentPage = context.getClass().getName();

    try {
      executor
          .execute(new ActivityStartTask(this, context));
    } catch (final Exception e) {
    }
  }

  /**
   * 以Activity为单位进行统计和采集，和onActivityResume配对使用。
   *
   * @param context Activity
   */
  public final void onActivityPause(final Context context) {
    if (!checkContext(context, strings[8])) {
      return;
    }

    activityPaused = true;

    if (!tracking) {
      Logger.error(strings[6], strings[7]);
      return;
    }
    tracking = false;

    // Only a pause for the same activity class that was resumed produces a record; otherwise
    // tracking is still cleared.
    if (currentPage != null && currentPage.equals(context.getClass().getName())) {
      endTime = System.currentTimeMillis(); // 记录页面结束时间
      final long diff = (endTime - startTime) / 1000;
      final PageRecord pageRecord = new PageRecord(currentPage, diff);
      pageRecords.add(pageRecord);
      // Kept so saveSessionRecords can work out the session length when no start time was
      // persisted.
      lastStartTime = startTime; // 记录上一次页面停留的开始时间
      try {
        executor
            .execute(new ActivityEndTask(this, context));
      } catch (final Exception e) {
      }
    } else {
      Logger.info();
    }
  }

  long lastStartTime = 0L;

  /**
   * 结束当前正在追踪的页面并记录其停留时长。
   *
   * @param context Activity
   */
  public final void onActivityStop(final Context context) {
    // Unlike pause, this skips the context check and the name match and closes whatever page is
    // tracked; every exception is swallowed.
    try {
      if (currentPage == null || !tracking) {
        return;
      }
      tracking = false;

      endTime = System.currentTimeMillis(); // 记录结束时间
      final long diff = (endTime - startTime) / 1000;
      final PageRecord pageRecord = new PageRecord(currentPage, diff);
      pageRecords.add(pageRecord);
      try {
        executor
            .execute(new StopTask(this, context));
      } catch (final Exception e) {
      }
    } catch (final Exception e) {
    }
  }

  /**
   * The cheap checks run first, so a disabled manager or a null or Application context returns
   * false, with logging, before the stack walk. A failed stack walk throws SecurityException
   * instead of returning.
   */
  private boolean checkContext(final Context context, final String methodName) {
    if (!enabled) {
      Logger.info();
      return false;
    } else if (context == null) {
      Logger.info();
      return false;
    } else if (context instanceof Application) {
      Logger.error(strings[6], strings[20] + methodName);
      return false;
    }
    if (!isCalledFromActivity(methodName)) {
      throw new SecurityException(strings[21]);
    }
    return true;
  }

  static final String[] strings;

  static {
    final String[] decoded = new String[24];
    final String[] encoded = new String[] {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    };
    // Each character is XORed with a key chosen by its position modulo 5, cycling through 6, 9,
    // 31, 123 and 78; position 7 uses 31 because 7 % 5 = 2. The interned results fill strings by
    // index.
    for (int i = 0; i < encoded.length; i++) {
      final char[] charArray = encoded[i].toCharArray();
      for (int j = 0; j < charArray.length; j++) {
        int key;
        switch (j % 5) {
          case 0:
            key = 6;
            break;
          case 1:
            key = 9;
            break;
          case 2:
            key = 31;
            break;
          case 3:
            key = 123;
            break;
          default:
            key = 78;
            break;
        }
        charArray[j] = (char) (charArray[j] ^ key);
      }
      decoded[i] = new String(charArray).intern();
    }
    strings = decoded;

    PageSessionManager.instance = null;
    PageSessionManager.debugEnabled = false;
    PageSessionManager.activityPaused = false;
  }

  /**
   * Stores the first two elements of the split process-info string under two report keys;
   * JSONException from put propagates to the caller.
   */
  private static void putProcessInfo(final JSONObject jsonObject) throws JSONException {
        final String info = ProcessInfo.getInfo();
        final String first = info.split("")[0];
        final String second = info.split("")[1];
        jsonObject.put(strings[14], first);
        jsonObject.put(strings[15], second);
    }
    
  /**
   * Persists startTime and hashes the device id and the tag (each only if non-empty) followed by
   * the timestamp into a session id, which is saved at once. A JSON report with process info,
   * client id and session id is then returned, or null if AppConfig is not initialized or a put
   * fails; the id stays stored even then.
   */
  private JSONObject buildReport(final Context context, final long timestamp) {
    PreferenceStore.getInstance().putLong(context, strings[4],
        startTime);
    final StringBuilder sb = new StringBuilder();
    final String deviceId = DeviceInfo.getDeviceId(context);
    if(!StringUtils.isEmpty(deviceId)){
       sb.append(deviceId);
    }
    final String tag = DeviceInfo.getTag();
    if(!StringUtils.isEmpty(tag)){
        sb.append(tag);
     }
    this.sessionId = DeviceInfo.hash(sb.append(timestamp).toString());
    PreferenceStore.getInstance()
        .putString(context, strings[3], this.sessionId);

    final JSONObject jsonObject = new JSONObject();
    try {
      if (!AppConfig.isInitialized()) {
        Logger.warn();
        return null;
      }
      putProcessInfo(jsonObject);
      jsonObject.put(strings[2], AppConfig.getClientId());
      jsonObject.put(strings[3], this.sessionId);
      jsonObject.put(strings[1], strings[0]);
      return jsonObject;
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * In-memory copy of the cached report file, loaded lazily by getCachedReport and set to null
   * after submission.
   */
  JSONObject reportCache;

  /**
   * 获取缓存的页面采集报文
   *
   * @return JSONObject
   */
  final JSONObject getCachedReport(final Context context) {
    // Reads the file only while the cache is null, so a null read result makes the next call read
    // again.
    if (reportCache == null) {
      reportCache = JsonCache
          .readFile(context, strings[13]);
    }
    return reportCache;
  }

  Object lock = new Object();

  /**
   * Walks the current stack. For each frame whose method name matches, it loads the frame's class
   * and climbs its superclass chain, returning true at the first class whose direct superclass is
   * Activity. Any failure while loading a class returns false.
   */
  private static boolean isCalledFromActivity(final String methodName) {
    final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    if (stackTrace.length >= 2) {
      try {
        for (final StackTraceElement element : stackTrace) {
          if (element.getMethodName().equals(methodName)) {
            // The climb ends when it reaches a class whose superclass is null.
            for (Class<?> clazz = Class.forName(element.getClassName()); clazz.getSuperclass() != null; clazz = clazz.getSuperclass()) {
              if (clazz.getSuperclass() == Activity.class) {
                return true;
              }
            }
          }
        }
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /**
   * 判断是否开始新的会话；新会话时生成报文并连同缓存的报文一起提交，否则恢复上次的会话ID。
   */
  static void checkNewSession(final PageSessionManager manager, final Context context) {
    if (!AppConfig.isInitialized()) {
      Logger.warn();
      return;
    }
    boolean newSession = true;
    // On the first run the start is compared with the persisted end time, and -1 means none is
    // stored, which forces a new session. With a 30-second timeout, lastEnd 100000 and start
    // 125000, diff is 25000 ≤ 30000, so the session continues.
    if (manager.firstRun) {
      manager.firstRun = false;
      Logger.debug();
      final long lastEnd = PreferenceStore.getInstance().getLong(context, strings[11], -1L);
      final long diff = manager.startTime - lastEnd;
      if (lastEnd != -1L && diff <= manager.sessionTimeoutSecs * 1000L) {
        newSession = false;
      }
    } else if (manager.startTime - manager.endTime <= manager.sessionTimeoutSecs * 1000L) {
      newSession = false;
    }
    manager.isNewSession = newSession;
    if (manager.isNewSession) {
      Logger.debug();
      final JSONArray array = new JSONArray();
      final JSONObject report = manager.buildReport(context, manager.startTime);
      if (report != null) {
        array.put(report);
      }
      JSONObject cached;
      // Under the lock, a non-empty cached report is tagged, the file is cleared, and the cache
      // and records are reset, so one cached report is submitted only once.
      synchronized (manager.lock) {
        cached = manager.getCachedReport(context);
        if (cached != null && cached.length() > 0) {
          try {
            cached.put(strings[1], strings[12]);
            cached.put(strings[2], AppConfig.getClientId());
          } catch (Exception e) {
          }
          JsonCache.writeFile(context, strings[13], null);
          manager.reportCache = null;
          manager.pageRecords = new ArrayList<PageRecord>();
        }
      }
      // Uses the local reference taken under the lock, after reportCache has been reset.
      if (cached != null && cached.length() > 0) {
        array.put(cached);
      }
      // Submits the new report and the old cached one together; the array is empty if buildReport
      // returned null and there was no cache.
      JsonCache.submitCache(context, array);
      return;
    }
    // A continuing session reuses the session id that buildReport stored earlier.
    manager.sessionId = PreferenceStore.getInstance().getString(context, strings[3], null);
  }

  /**
   * 保存页面停留记录，合并缓存中的记录并写回缓存报文。
   */
  static void saveSessionRecords(final PageSessionManager manager, final Context context) {
    // With a null context nothing is saved.
    if (context != null) {
      synchronized (manager.lock) {
        // The strings[11] value is what checkNewSession reads on its first run to measure the gap.
        PreferenceStore.getInstance().putLong(context, strings[11], manager.endTime);
        PreferenceStore.getInstance().putLong(context, strings[18], manager.endTime);
        if (manager.firstCollect) {
          manager.firstCollect = false;
          JSONArray cachedRecords;
          // On the first save in a continuing session, records from the cached report are placed
          // ahead of the in-memory ones.
          if (!manager.isNewSession && manager.getCachedReport(context) != null
              && (cachedRecords = manager.getCachedReport(context).optJSONArray(strings[16])) != null) {
            final ArrayList<PageRecord> list = new ArrayList<PageRecord>();
            for (int i = 0; i < cachedRecords.length(); i++) {
              try {
                final JSONObject item = cachedRecords.optJSONObject(i);
                Iterator<String> iterator;
                // Each cached item is an object mapping a page name to a duration; only its first
                // key is read, and an item that fails to parse is logged and skipped.
                if (item != null && (iterator = item.keys()).hasNext()) {
                  final String pageName = iterator.next();
                  final long duration = item.getLong(pageName);
                  list.add(new PageRecord(pageName, duration));
                }
              } catch (Exception e) {
                e.getMessage();
                Logger.error();
              }
            }
            list.addAll(manager.pageRecords);
            manager.pageRecords = new ArrayList<PageRecord>();
            manager.pageRecords.addAll(list);
          }
        }
        JSONObject report = manager.getCachedReport(context);
        if (report == null) {
          report = new JSONObject();
        }
        final JSONArray array = new JSONArray();
        for (int i = 0; i < manager.pageRecords.size(); i++) {
          final PageRecord pageRecord = manager.pageRecords.get(i);
          final JSONObject item = new JSONObject();
          try {
            item.put(pageRecord.pageName, pageRecord.duration);
            array.put(item);
          } catch (JSONException e) {
          }
        }
        // The records array is written only when non-empty, so an empty list leaves any array
        // already in the cached report.
        if (array.length() > 0) {
          try {
            report.put(strings[16], array);
          } catch (JSONException e) {
          }
        }
        if (report.length() > 0) {
          try {
            final long savedStart = PreferenceStore.getInstance().getLong(context, strings[4], 0L);
            // Session duration defaults to 10 seconds. With no persisted start (0), it uses
            // endTime minus lastStartTime in seconds when positive and persists lastStartTime.
            // Otherwise it uses endTime minus the saved start, for example (1045000 − 1000000) /
            // 1000 = 45.
            long duration = 10L;
            if (savedStart == 0L) {
              final long diff = manager.endTime - manager.lastStartTime;
              if (diff > 0L) {
                duration = diff / 1000L;
              }
              PreferenceStore.getInstance().putLong(context, strings[4], manager.lastStartTime);
            } else {
              duration = (manager.endTime - savedStart) / 1000L;
            }
            report.put(strings[19], duration);
            report.put(strings[2], AppConfig.getClientId());
            report.put(strings[3], manager.sessionId);
            putProcessInfo(report);
          } catch (Exception e) {
          }
          manager.reportCache = report;
          if (manager.reportCache != null) {
            try {
              // Passes the report's byte length, encoded with the charset named by strings[17], to
              // trimCache before the file is written.
              JsonCache.trimCache(context, manager.reportCache.toString().getBytes(strings[17]).length);
            } catch (UnsupportedEncodingException e) {
            } catch (Exception e) {
              e.getMessage();
              Logger.error();
            }
          }
          // Runs only when the report has at least one key, so an empty report never overwrites
          // the file.
          JsonCache.writeFile(context, strings[13], report);
        }
      }
    }
  }
}
