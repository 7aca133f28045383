/*
 * Keeps a per-key list of listeners in a concurrent map and calls them synchronously on publish.
 * Copy-on-write lists let subscribe or clearNeededMessages run while a publish is iterating. That
 * iteration sees the list as it was when the publish began.
 */
package com.gardatra.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息中心：按key订阅与发布。发布时在发布者线程上依次同步调用该key的所有订阅者，
 * 单个订阅者抛出的异常只记录日志，不影响其他订阅者和发布者。
 */
public class DefaultNotificationCenter {

    @FunctionalInterface
    public interface MessageListener {
        void onMessage(String key, Object... payload);
    }

    private static class Subscription {
        final boolean needClear;
        final MessageListener listener;

        Subscription(boolean needClear, MessageListener listener) {
            this.needClear = needClear;
            this.listener = listener;
        }
    }

    /**
     * Lists are never removed, so a key emptied by clearNeededMessages keeps an empty list.
     */
    private final Map<String, List<Subscription>> subscriptions = new ConcurrentHashMap<>();

    public void subscribe(String key, MessageListener listener) {
        subscribe(false, key, listener);
    }

    /**
     * @param needClear 为true的订阅在clearNeededMessages时移除（随用户切换重建的界面使用）
     */
    public void subscribe(boolean needClear, String key, MessageListener listener) {
        // computeIfAbsent creates the list atomically, so concurrent first subscribers share one
        // list; adding the same listener twice makes it run twice per publish.
        subscriptions.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(new Subscription(needClear, listener));
    }

    /**
     * 是否已有该key的订阅者
     */
    public boolean hasMessage(String key) {
        List<Subscription> list = subscriptions.get(key);
        // A key whose subscribers have all been cleared reports false.
        return list != null && !list.isEmpty();
    }

    public void publish(String key, Object... payload) {
        List<Subscription> list = subscriptions.get(key);
        if (list == null) {
            // Publishing a key with no subscribers does nothing.
            return;
        }
        for (Subscription subscription : list) {
            try {
                subscription.listener.onMessage(key, payload);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * 移除所有needClear为true的订阅
     */
    public void clearNeededMessages() {
        for (List<Subscription> list : subscriptions.values()) {
            list.removeIf(subscription -> subscription.needClear);
        }
    }
}
