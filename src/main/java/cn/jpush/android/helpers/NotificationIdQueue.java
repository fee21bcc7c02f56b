/*
 * A process-wide first-in-first-out queue of shown notification ids, kept in a static
 * ConcurrentLinkedQueue so several threads can offer and poll without locking.
 */
package cn.jpush.android.helpers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 已显示通知的ID，按显示顺序
 */
public final class NotificationIdQueue {
    private static final Queue<Integer> ids = new ConcurrentLinkedQueue<Integer>();

    /**
     * 取出最早的ID，队列为空时返回0
     */
    public static Integer poll() {
        Integer id = ids.poll();
        // 0 doubles as the empty marker, so loops that drain the queue stop at the first 0
        // returned.
        return id == null ? 0 : id;
    }

    public static void add(int id) {
        ids.offer(id);
    }

    public static boolean contains(int id) {
        return ids.contains(id);
    }

    public static int size() {
        return ids.size();
    }
}
