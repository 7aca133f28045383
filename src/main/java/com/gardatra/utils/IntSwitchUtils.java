/*
 * Reads and sets single bits of an int used as a set of flags.
 */
package com.gardatra.utils;

/**
 * 用一个int的各个二进制位记录开关，index为位序号（0起）
 */
public class IntSwitchUtils {

    public static boolean check(int value, int index) {
        return ((value >> index) & 1) == 1;
    }

    public static int add(int value, int index) {
        // add(5, 1) gives 5 | 2 = 7.
        return value | (1 << index);
    }
}
