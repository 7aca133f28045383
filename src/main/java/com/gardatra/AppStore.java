/*
 * Holds process-wide static values: the version name, HTTP log level, key material, token lifetime
 * and upload encryption flag. The current token sits behind a getter and setter, and randomIcon
 * picks a Feather icon.
 */
package com.gardatra;

import feign.Logger;

import java.util.Random;

import org.kordamp.ikonli.feather.Feather;

/**
 * 存储项目属性
 */
public class AppStore {
    public static final String versionName = "1.4.2";
    public static Logger.Level HTTP_LOG_LEV = Logger.Level.NONE; //HTTP日志级别，多用途调试

    //客户端证书
    public static final String pubKey = "046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6";
    public static final String priKey = "YOUR_PRIVATE_KEY";
    public static String SM4Key = "YOUR_SM4_KEY";
    public static String SM4Iv = "YOUR_SM4_IV";
    /**
     * 60 * 60 * 32 = 115200 seconds, which is 32 hours.
     */
    public static long ExpireSecond = 60 * 60 * 32;

    public final static int gardatraEncBytes = 93820200;

    protected final static Random RANDOM = new Random();

    private static String token;

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        AppStore.token = token;
    }

    public static Feather randomIcon() {
        // The bound passed to nextInt is exclusive, so the index always falls inside the Feather
        // enum, and each constant is equally likely.
        return Feather.values()[RANDOM.nextInt(Feather.values().length)];
    }
    public static boolean EncryptionUpload = true;


}
