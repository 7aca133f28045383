/*
 * Static wrappers over hutool's HttpRequest that send a GET or a JSON-bodied POST and return the
 * response body as a string.
 */
package com.gardatra.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import cn.hutool.http.ContentType;
import cn.hutool.http.HttpRequest;

/**
 * 简单的HTTP请求（hutool），返回响应正文
 */
public class ApiClient {
    /**
     * Timeout in milliseconds, shared by both the GET and the POST.
     */
    private static final int TIMEOUT = 15000;

    public static String doGet(String url) {
        return HttpRequest.get(url).timeout(TIMEOUT).execute().body();
    }

    /**
     * 以JSON正文POST
     */
    public static String postBody(String url, Map<String, ?> params) {
        return HttpRequest.post(url).timeout(TIMEOUT)
                .body(JSON.toJSONString(params), ContentType.JSON.getValue())
                .execute().body();
    }
}
