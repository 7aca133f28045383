/*
 * Static logging front end over one log4j logger named "snail". Text and objects are logged at
 * info, objects as pretty-printed fastjson JSON, and exceptions at error with their stack trace;
 * println bypasses log4j and writes a timestamped line to standard output.
 */
package com.gardatra.utils;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;

import org.apache.log4j.Logger;

public class LogUtils {
    private static final Logger logger = Logger.getLogger("snail");

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void println(String msg) {
        System.out.println(DateUtil.now() + ":" + msg);
    }

    public static void error(Exception e) {
        logger.error(e.getLocalizedMessage(), e);
    }

    public static void info(Object object) {
        logger.info(JSON.toJSONString(object, true));
    }
}
