/*
 * Counts transferred bytes in slots of one tenth of the window. buffer adds to the slot for the
 * current time, and speed sums the ten completed slots before it, scaled to bytes per second. Both
 * methods lock the instance.
 */
package com.gardatra.utils;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 传输速度统计：按时间片累计字节数，速度为最近一个统计周期（不含当前时间片）内的字节数折算到每秒。
 * 周期分为10个时间片，例如周期1000ms时时间片为100ms。
 */
public class SpeedSession {
    private static final int SLOTS = 10;
    private final long slotMs;
    // 多一个槽位存放正在累计的当前时间片
    private final long[] bytes = new long[SLOTS + 1];
    private final long[] stamps = new long[SLOTS + 1];
    private final StringProperty speedStr = new SimpleStringProperty("");

    public SpeedSession(int windowMs) {
        // Windows under 10 ms still get 1 ms slots.
        this.slotMs = Math.max(1, windowMs / SLOTS);
    }

    public synchronized void buffer(int len) {
        long slot = System.currentTimeMillis() / slotMs;
        // Eleven slots hold ten completed ones while the current one fills; a reused index is
        // reset when its stamp is stale.
        int i = (int) (slot % bytes.length);
        if (stamps[i] != slot) {
            stamps[i] = slot;
            bytes[i] = 0;
        }
        bytes[i] += len;
    }

    /**
     * @return 每秒字节数
     */
    public synchronized long speed() {
        long current = System.currentTimeMillis() / slotMs;
        long sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (stamps[i] >= current - SLOTS && stamps[i] < current) {
                sum += bytes[i];
            }
        }
        // For example, a 1000 ms window gives slotMs 100, and 50,000 bytes in those ten slots give
        // 50000 × 1000 / 1000 = 50,000 B/s.
        return sum * 1000 / (slotMs * SLOTS);
    }

    /**
     * 生成如"下载：1.5 MB/s"的文本，同时更新speedStr属性（需在JavaFX线程调用）
     */
    public String getSpeedStr(String prefix) {
        String str = prefix + StringUtils.formatFileSize(speed()) + "/s";
        speedStr.set(str);
        return str;
    }

    public StringProperty speedStrProperty() {
        return speedStr;
    }
}
