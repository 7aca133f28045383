/*
 * OkHttp interceptor that sends each request once, reads its body as text, and reports any
 * non-empty JSON "message" field to BaseViewModel.MsgCenter before returning a rebuilt response.
 * Because reading the body string consumes it, a new body with the same content type and text is
 * attached so callers can still read it.
 */
package com.gardatra.request.feign.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.request.feign.BusinessException;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Pan115HttpInterceptor implements Interceptor {
    private static final Logger logger = Logger.getLogger("snail");
    public int maxRetry = 10;

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = null;
        String requestUrl = originalRequest.url().url().getPath();
        // Any failure from the chain, I/O errors included, is wrapped in BusinessException.
        try {
            response = chain.proceed(originalRequest);
        } catch ( Exception e ) {
            throw new BusinessException(e);
        }
        MediaType mediaType = response.body().contentType();
        String content = response.body().string();
        //业务代码异常
        messageProcess(requestUrl, response.code(), content);
        //返回一个新的body并修改一些属性
        Response responseNew = response.newBuilder()
                .code(response.code())
                .body(ResponseBody.create(mediaType, content))
                .build();
        return responseNew;
    }

    /**
     * 异常信息的处理
     */
    private int messageProcess(String requestUrl, Integer code, String msg) {
        // Bodies that are not JSON or fail to parse are silently skipped, so the response still
        // passes through unchanged.
        try {
            final JSONObject obj = JSON.parseObject(msg);
            if (obj != null && obj.containsKey("message") && StringUtils.isNotEmpty(obj.getString("message"))) {
                // Messages from /open/folder/get_info, matched case-insensitively, are neither
                // published nor logged.
                if (!"/open/folder/get_info".equalsIgnoreCase(requestUrl)) {
                    // Published under the "message" topic together with the HTTP status code.
                    BaseViewModel.MsgCenter.publish("message", code, obj.getString("message"));
                    logger.error(requestUrl + " code=" + code + " msg=" + msg);
                }
            }
        } catch (Exception e) {
        }
        return code;
    }
}
