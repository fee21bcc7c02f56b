/*
 * Orders files newest first by lastModified, so after sorting the oldest file is last.
 */
package cn.jpush.android.util;

import java.io.File;
import java.util.Comparator;

/**
 * 按修改时间从新到旧排序，排在最后的是最旧的文件
 */
public final class FileTimeComparator implements Comparator<File> {
    @Override
    public int compare(File first, File second) {
        // Swapping the arguments reverses Long.compare's ascending order.
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
