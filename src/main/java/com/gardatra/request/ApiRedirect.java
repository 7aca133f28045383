package com.gardatra.request;

import cn.hutool.http.GlobalInterceptor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * The setting -Dgardatra.api=http://HOST:PORT sends every request for an outside host to that
 * address instead, path and query kept, with the original host in the header X-Original-Host.
 * Loopback addresses are left alone. Unset, nothing changes.
 */
public class ApiRedirect {

    /** For the OkHttp clients the program builds. */
    public static final Interceptor OKHTTP = chain -> {
        Request request = chain.request();
        HttpUrl to = redirect(request.url());
        if (to == null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().url(to).header("X-Original-Host", request.url().host()).build());
    };

    static {
        GlobalInterceptor.INSTANCE.addRequestInterceptor(request -> {
            HttpUrl url = HttpUrl.parse(request.getUrl());
            HttpUrl to = url == null ? null : redirect(url);
            if (to != null) {
                request.header("X-Original-Host", url.host());
                request.setUrl(to.toString());
            }
        });
    }

    /** The address to use instead of url, or null to leave it as it is. */
    private static HttpUrl redirect(HttpUrl url) {
        String setting = System.getProperty("gardatra.api");
        if (setting == null || url.host().equals("localhost") || url.host().startsWith("127.")) {
            return null;
        }
        HttpUrl api = HttpUrl.get(setting);
        return url.newBuilder().scheme(api.scheme()).host(api.host()).port(api.port()).build();
    }
}
