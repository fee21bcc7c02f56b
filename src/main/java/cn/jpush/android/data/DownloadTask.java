/*
 * Serializable message and download state, so a task can travel inside an Intent extra; subclasses
 * add the fields for each kind of download. The is*Task methods test the runtime subclass, so a
 * plain DownloadTask answers false to all three.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/**
 * 推送消息及其下载任务，随Intent传递
 */
public class DownloadTask implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String messageId;
    public String overrideMessageId;
    public String message;
    public String title;
    public String extras;
    public String appPackageName;
    public String imagePath;
    public String url;
    public String downloadResult;
    public int messageType;
    public int builderId;
    public int flagType;
    // 剩余的下载次数，-1表示尚未确定
    public int remainingTimes = 3;
    /**
     * Alerts and the notification are on unless turned off; every other flag starts false.
     */
    public boolean alertEnabled = true;
    public boolean notificationEnabled = true;
    public boolean richPush;
    public boolean cancelled;
    public boolean reportReceived;
    public boolean autoRestart;
    public boolean succeeded;
    public boolean completed;

    public String getUrl() {
        return url;
    }

    public boolean isRichPush() {
        return richPush;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isAppTask() {
        return this instanceof AppDownloadTask;
    }

    public boolean isFileTask() {
        return this instanceof FileDownloadTask;
    }

    public boolean isUrlTask() {
        return this instanceof UrlDownloadTask;
    }
}
