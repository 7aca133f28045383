/*
 * Stateless base class with a protected constructor, so only subclasses instantiate.
 */
package com.gardatra.event;

/**
 * 事件总线上传递的事件的基类。
 */
public abstract class Event {

    protected Event() {
    }
}
