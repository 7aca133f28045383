/*
 * Formats and parses dates with a new SimpleDateFormat on each call. It turns timestamp strings
 * into relative labels by checking, in order: under a minute, under an hour, same calendar day,
 * yesterday, and same year.
 */
package com.gardatra.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式化与解析
 */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return StringUtils.formateTime(date, pattern);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        // A fresh formatter per call avoids sharing SimpleDateFormat across threads; parsing is
        // lenient by default.
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * 将"yyyy-MM-dd HH:mm:ss"格式的本地时间显示为友好文本：刚刚、N分钟前、N小时前、昨天 HH:mm、
     * 今年内 MM-dd HH:mm，更早为 yyyy-MM-dd。无法解析的文本原样返回。
     */
    public static String prettyDateFormat(String time) {
        Date date;
        try {
            date = parseDate(time, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            return time;
        }
        // diff is negative for future times, so those skip the first three cases.
        long diff = System.currentTimeMillis() - date.getTime();
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (diff >= 0 && diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff >= 0 && diff < 60 * 60 * 1000L) {
            // A diff of 125000 ms gives "2分钟前".
            return diff / (60 * 1000L) + "分钟前";
        }
        boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        // Only reached once an hour has passed, so the result runs from 1 to 23; 3.5 hours gives
        // 3.
        if (diff >= 0 && sameYear && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return diff / (60 * 60 * 1000L) + "小时前";
        }
        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day from now handles the year boundary: on 1 January, yesterday is 31
        // December of the previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Compared by calendar day, not by a 24-hour span.
        if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + formatDate(date, "HH:mm");
        }
        if (sameYear) {
            return formatDate(date, "MM-dd HH:mm");
        }
        return formatDate(date, "yyyy-MM-dd");
    }
}
