/*
 * Feign request interceptor that always replaces User-Agent with BaseViewModel.UserAgent. When the
 * request has no Authorization header and the shared userRecord holds an open access token, it
 * adds that token as a Bearer token.
 */
package com.gardatra.request.feign.interceptor;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class AliopenForwardedForInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate template) {
        template.removeHeader("User-Agent").header("User-Agent", BaseViewModel.UserAgent);

        if (!template.headers().containsKey("Authorization")) {
            if (BaseViewModel.userRecord != null && StringUtils.isNotEmpty(BaseViewModel.userRecord.getOpen_access_token())) {
                template.header("Authorization", new String[]{"Bearer " + BaseViewModel.userRecord.getOpen_access_token()});
            }
        }
    }

}
