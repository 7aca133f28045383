/*
 * Feign logger whose log method is empty, so any Feign log output routed through it is dropped.
 */
package com.gardatra.request.feign;

import feign.Logger;

public class MyLogger extends Logger {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("snail");

    // 不输出feign日志
    @Override
    protected void log(String configKey, String format, Object... args) {
    }

}
