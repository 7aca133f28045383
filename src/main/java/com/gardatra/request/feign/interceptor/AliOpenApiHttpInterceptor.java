/*
 * OkHttp interceptor for open API calls that resends a request while the status is 429 or 401,
 * then rewrites the response with a buffered body and a mapped status. On 429 it waits 600 ms and
 * resends the original request. On 401 it calls TokenUtils.refreshToken(BaseViewModel.userRecord,
 * 2), waits 1 s and resends with an Authorization header built from the shared userRecord's open
 * access token. A last loop handles mixed 429 and 401 answers, reads the body and passes it to
 * messageProcess, which turns some error statuses into 200 and publishes other error messages on
 * BaseViewModel.MsgCenter. The updateRecord video path skips all of this.
 */
package com.gardatra.request.feign.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.feign.TokenUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AliOpenApiHttpInterceptor implements Interceptor {
    private static final Logger logger = org.apache.log4j.Logger.getLogger("snail");
    /**
     * Bounds each retry loop, at 10 tries.
     */
    public int maxRetry = 10;

    /**
     * 拦截器：429限速时等待重试，401时刷新token后重试
     *
     * @param chain
     * @return
     * @throws IOException
     */
    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = null;
        String requestUrl = "";

        try {
            // I/O failures from the chain leave this method as an unchecked RuntimeException, not
            // as the declared IOException.
            response = chain.proceed(originalRequest);
            requestUrl = originalRequest.url().url().getPath();
            // Responses from this path come back as sent, with no retry and no body rewrite.
            if ("/adrive/v1.0/openFile/video/updateRecord".equalsIgnoreCase(requestUrl)) {
                return response;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        int retryNum = 0;
        // Each pass closes the old response before resending; with maxRetry 10 the request is sent
        // at most 11 times, with about 6 s of waiting.
        while (response != null && response.code() == 429 && retryNum < this.maxRetry) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                // Only this loop turns an interruption into InterruptedIOException; the later
                // waits just restore the flag and go on.
                response.close();
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            retryNum++;
            response.close();
            try {
                response = chain.proceed(originalRequest);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        //accessToken过期时刷新token重试，最多maxRetry次
        retryNum = 0;
        while (response != null && response.code() == 401 && retryNum < this.maxRetry) {
            try {
                TokenUtils.refreshToken(BaseViewModel.userRecord, 2);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            retryNum++;
            // 带着新的token重试
            Request.Builder builder = chain.request().newBuilder().removeHeader("Authorization");
            // chain.request() is the original request, so all its other headers stay; if the
            // refreshed token is empty, the resend goes out with no Authorization header.
            if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getOpen_access_token())) {
                builder.addHeader("Authorization", "Bearer " + BaseViewModel.userRecord.getOpen_access_token());
            }
            response.close();
            try {
                response = chain.proceed(builder.build());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // The content type is taken here and reused for the rebuilt body, even if a later resend
        // answers with a different one.
        MediaType mediaType = response.body().contentType();
        String content = "";
        int code = 200;

        boolean success = false;
        retryNum = 0;
        // Leaves once a body is read with a code other than 429 or 401, or after maxRetry tries.
        // A failed read or parse resends the original request after 500 ms.
        while ((!success || response.code() == 429 || response.code() == 401) && retryNum < this.maxRetry) {
            try {
                if (response.code() == 429) {
                    retryNum++;
                    response.close();
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // A RuntimeException from this resend, or from the 401 resend below, is caught
                    // by the outer catch, which pauses and resends the original request.
                    try {
                        response = chain.proceed(originalRequest);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else if (response.code() == 401) {
                    retryNum++;
                    response.close();
                    try {
                        TokenUtils.refreshToken(BaseViewModel.userRecord, 2);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    Request.Builder builder = chain.request().newBuilder().removeHeader("Authorization");
                    if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getOpen_access_token())) {
                        builder.addHeader("Authorization", "Bearer " + BaseViewModel.userRecord.getOpen_access_token());
                    }
                    try {
                        response = chain.proceed(builder.build());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // string() consumes the body, which is why the response has to be rebuilt with
                    // a new body at the end.
                    content = response.body().string();
                    // messageProcess parses the body before it checks the status, so a body that
                    // fastjson rejects throws even on 200 and is handled in the catch like a
                    // failed read.
                    code = messageProcess(requestUrl, response.code(), content);
                    success = true;
                }
            } catch (Exception e) { //content = response.body().string() 异常
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
                retryNum++;
                response.close();
                try {
                    response = chain.proceed(originalRequest);
                } catch (IOException ez) {
                    throw new RuntimeException(ez);
                }
            }
        }

        if (!success) {
            // If no read succeeded within maxRetry tries, the last response is returned untouched,
            // with its own status and body.
            return response;
        }

        // Example: a 400 whose JSON code is PreHashMatched comes back as 200 with the same body
        // text.
        Response responseNew = response.newBuilder()
                .code(code)
                .body(ResponseBody.create(mediaType, content))
                .build();
        return responseNew;
    }

    /**
     * 消息的特殊处理， 实例业务返回码
     *
     * @param requestUrl 请求的路径
     * @param code      响应中的错误码
     * @param msg       响应的json content
     * @return 处理后的响应码
     */
    private int messageProcess(String requestUrl, Integer code, String msg) {

        JSONObject obj = JSON.parseObject(msg);
        if (code == null || code == 200) {
            return code;
        }
        logger.error(requestUrl + " code=" + code + " msg=" + msg);

        // The two 400 cases become 200, and the 500 and 403 cases keep their status without
        // publishing anything. Every other status publishes the body's message field when that
        // field is present.
        if (code == 400 && "PreHashMatched".equalsIgnoreCase(obj.getString("code"))) {
            //content-sha1 秒传
            code = 200;
        }
        else if (code == 400 && "NotFound.VideoPreviewInfo".equalsIgnoreCase(obj.getString("code"))) {
            //没有视频预览信息
            code = 200;
        }
        else if (code == 500 && "RpcException".equalsIgnoreCase(obj.getString("code"))) {
            //服务器异常
        }
        else if (code == 403 && "A403JK".equalsIgnoreCase(obj.getString("code"))) {
            //文件已删除显示异常的json
        }
        else {
            // Example: a 404 with {"code":"X","message":"m"} publishes ("message", 404, "m") and
            // returns 404.
            if (obj.containsKey("message")) {
                BaseViewModel.MsgCenter.publish("message", code, obj.getString("message"));
            }
        }
        return code;
    }

}
