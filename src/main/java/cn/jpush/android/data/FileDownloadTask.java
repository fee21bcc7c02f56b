/*
 * File download task that adds a filePath string.
 */
package cn.jpush.android.data;

/**
 * 下载文件到应用的子目录，完成后可打开
 */
public class FileDownloadTask extends DownloadTask {
    private static final long serialVersionUID = 1L;

    public String filePath;
}
