package com.gardatra.event;

import java.util.function.Consumer;

/**
 * 事件总线
 */
public interface EventBus {

    /**
     * 订阅事件
     *
     * @param eventClass 事件类型
     * @param handler    事件处理器
     * @param <T>        指定类型
     */
    <T extends Event> void subscribe(Class<? extends T> eventClass, Consumer<T> handler);

    /**
     * 取消订阅
     *
     * @param handler the handler to unregister
     */
    <T extends Event> void unsubscribe(Consumer<T> handler);

    /**
     * 取消订阅
     *
     * @param eventClass 事件类型
     * @param handler    订阅的事件处理器
     */
    <T extends Event> void unsubscribe(Class<? extends T> eventClass, Consumer<T> handler);

    /**
     * 发布事件
     *
     * @param event 事件
     */
    <T extends Event> void publish(T event);

}
