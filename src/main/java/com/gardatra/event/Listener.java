package com.gardatra.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 事件监听器，标注在方法上
 */
@Target(ElementType.METHOD)
public @interface Listener {
}
