/*
 * Feign request interceptor that always replaces User-Agent with BaseViewModel.UserAgent. When the
 * shared userRecord holds a web access token, it also adds the Bearer token, x-signature and
 * x-device-id headers from BaseViewModel, skipping any value that is empty.
 */
package com.gardatra.request.feign.interceptor;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class AliWebForwardedForInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate template) {
        // Removing the header first makes this a replacement, since Feign's header call adds
        // values to an existing header.
        template.removeHeader("User-Agent").header("User-Agent", BaseViewModel.UserAgent);

        // 已登录时附加web token、签名和设备id
        if (BaseViewModel.userRecord != null && StringUtils.isNotEmpty(BaseViewModel.userRecord.getWeb_access_token())) {
            // An Authorization header already set on the request is kept.
            if (!template.headers().containsKey("Authorization")) {
                template.header("Authorization", new String[]{"Bearer " + BaseViewModel.userRecord.getWeb_access_token()});
            }
            if (StringUtils.isNotEmpty(BaseViewModel.webSignature)) {
                template.header("x-signature", new String[]{BaseViewModel.webSignature});
            }
            if (StringUtils.isNotEmpty(BaseViewModel.webDeviceId)) {
                template.header("x-device-id", new String[]{BaseViewModel.webDeviceId});
            }
        }
    }

}
