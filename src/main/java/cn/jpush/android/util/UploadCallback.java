/*
 * A single callback through which an upload reports its integer result code.
 */
package cn.jpush.android.util;

public interface UploadCallback {
    void onResult(int code);
}
