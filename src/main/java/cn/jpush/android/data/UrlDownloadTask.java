/*
 * A download task that adds only a checksum string to the fields it inherits.
 */
package cn.jpush.android.data;

/**
 * 下载地址内容到缓存目录
 */
public class UrlDownloadTask extends DownloadTask {
    private static final long serialVersionUID = 1L;

    public String checksum;
}
