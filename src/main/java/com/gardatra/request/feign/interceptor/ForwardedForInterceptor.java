/*
 * Feign request interceptor that adds AppStore.getToken() as the Authorization header of each
 * request, with no Bearer prefix.
 */
package com.gardatra.request.feign.interceptor;

import com.gardatra.AppStore;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class ForwardedForInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate template) {
        template.header("Authorization", AppStore.getToken());
    }

}
