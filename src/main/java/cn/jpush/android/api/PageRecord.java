/*
 * Immutable pair of a page name and its stay length in seconds.
 */
package cn.jpush.android.api;

/**
 * 一次页面停留：页面名称和停留秒数
 */
final class PageRecord {
    final String pageName;
    final long duration;

    PageRecord(String pageName, long duration) {
        this.pageName = pageName;
        this.duration = duration;
    }
}
