/*
 * Hex MD5 of text through hutool, using UTF-8 unless a charset name is given.
 */
package com.gardatra.utils;

import cn.hutool.crypto.digest.DigestUtil;

import java.nio.charset.StandardCharsets;

/**
 * MD5 摘要，输出小写十六进制
 */
public class Md5Utils {

    public static String md5Hex(String text) {
        // Fixing UTF-8 keeps the hash of non-ASCII text the same on every platform.
        return md5Hex(text, StandardCharsets.UTF_8.name());
    }

    public static String md5Hex(String text, String charset) {
        return DigestUtil.md5Hex(text, charset);
    }
}
