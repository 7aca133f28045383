/*
 * Feign request interceptor that removes any User-Agent header from each outgoing request and sets
 * the shared BaseViewModel.UserAgent value instead.
 */
package com.gardatra.request.feign.interceptor;

import com.gardatra.view.BaseViewModel;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class GardatraForwardedForInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate template) {
        //替换User-Agent
        template.removeHeader("User-Agent").header("User-Agent", BaseViewModel.UserAgent);
    }
}
