/*
 * Encodes bytes as standard padded Base64 text with the JDK encoder.
 */
package com.gardatra.utils;

import java.util.Base64;

public class Base64Utils {

    /**
     * 标准Base64编码（带填充）
     */
    public static String encodeToString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
