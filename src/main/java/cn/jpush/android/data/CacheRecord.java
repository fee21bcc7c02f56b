/*
 * Read-only view of one row of request statistics. Its package-private fields are set by
 * ReportStore.readRecord from a cursor, so code outside the package can only read them through the
 * getters. The counts are exactly as stored, with nothing derived.
 */
package cn.jpush.android.data;

/**
 * 一类请求的统计：次数和快、中、慢的次数
 */
public class CacheRecord {
    String key;
    String deviceId;
    String appKey;
    String tag;
    String requestType;
    int flagTotal;
    int count;
    int fastCount;
    int mediumCount;
    int slowCount;
    int errorCount;

    public String getKey() {
        return key;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTag() {
        return tag;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getFlagTotal() {
        return flagTotal;
    }

    public int getCount() {
        return count;
    }

    public int getFastCount() {
        return fastCount;
    }

    public int getMediumCount() {
        return mediumCount;
    }

    public int getSlowCount() {
        return slowCount;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
