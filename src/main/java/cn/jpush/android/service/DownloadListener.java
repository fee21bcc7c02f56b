/*
 * Callbacks through which a download reports its byte progress, its saved path, or a failure
 * state.
 */
package cn.jpush.android.service;

public interface DownloadListener {
    void onProgress(long downloadedBytes, long totalBytes);

    void onSuccess(String path, boolean alreadyThere);

    void onFailure(int state);
}
