/*
 * OkHttp interceptor for web API calls that resends a request on rate limits, expired tokens and
 * invalid device signatures, then rewrites the response with a buffered body and a mapped status.
 * On 429 it waits 1 s and resends the original request. On 401 it refreshes through
 * TokenUtils.refreshToken(BaseViewModel.userRecord, 1) and resends with the shared userRecord's
 * web token, stopping once a refresh reports success but the answer is still 401. On a 400 for
 * DeviceSessionSignatureInvalid it asks AliWebApiUtils for a new device id and resends with the
 * current webSignature and webDeviceId. The last loop reads the body, maps the status through
 * messageProcess and may tag the JSON with the request id; chain failures that are not retried
 * surface as BusinessException.
 */
package com.gardatra.request.feign.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.TokenUtils;
import com.gardatra.request.feign.BusinessException;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.MsgDialog;

import java.io.IOException;

import javafx.application.Platform;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AliWebHttpInterceptor implements Interceptor {
    private static final Logger logger = org.apache.log4j.Logger.getLogger("snail");
    public int maxRetry = 10;

    /**
     * 拦截器：429限速时等待重试，401时刷新token后重试，签名失效时重建设备id后重试
     *
     * @param chain
     * @return
     * @throws IOException
     */
    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // The id comes from a request header that is also sent to the server unchanged; it is
        // copied into JSON bodies at the end.
        String requestId = originalRequest.header("gardatra_request_id");

        Response response = null;
        String requestUrl = "";

        try {
            requestUrl = originalRequest.url().url().getPath();
            response = chain.proceed(originalRequest);
        } catch (Exception e) {
            // BusinessException(Exception) gives code 2 and the cause's localized message.
            throw new BusinessException(e);
        }

        int retryNum = 0;
        // The post-increment tests the count before raising it, so with maxRetry 10 there are at
        // most 10 resends, 1 s apart.
        while (response != null && response.code() == 429 && retryNum++ < this.maxRetry) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            response.close();
            try {
                response = chain.proceed(originalRequest);
            } catch (Exception e) {
                throw new BusinessException(e);
            }
        }

        //accessToken过期时刷新token重试，最多maxRetry次
        retryNum = 0;
        while (response != null && response.code() == 401 && retryNum < this.maxRetry) {
            boolean refreshSuccess = false; //刷新成功后仍401则停止重试
            try {
                refreshSuccess = TokenUtils.refreshToken(BaseViewModel.userRecord, 1);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            retryNum++;
            // 带着新的token重试
            Request.Builder builder = chain.request().newBuilder().removeHeader("Authorization");
            if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getWeb_access_token())) {
                builder.addHeader("Authorization", "Bearer " + BaseViewModel.userRecord.getWeb_access_token());
            }
            response.close();
            try {
                response = chain.proceed(builder.build());
                // Reading the body for this message consumes it, and the response is still 401, so
                // the last loop below enters its 401 branch and refreshes again.
                if (refreshSuccess && response.code() == 401) {
                    BaseViewModel.MsgCenter.publish("message", 401, response.body().string());
                    break;
                }
            } catch (Exception e) {
                throw new BusinessException(e);
            }
        }

        // Taken once here and used for the rebuilt body, whatever later resends return.
        MediaType mediaType = response.body().contentType();
        String content = "";

        retryNum = 0;
        while (response != null && response.code() == 400 && retryNum < this.maxRetry) {
            // Peeking leaves the body unread, so the final loop can still read it.
            content = response.peekBody(Long.MAX_VALUE).string();
            // A rejected refresh token ends the loop at once, and so does any other 400 body.
            if (content.indexOf("InvalidParameter.RefreshToken") != -1) {
                break;
            } else if (content.indexOf("DeviceSessionSignatureInvalid") != -1) {
                AliWebApiUtils.createXDeviceId();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                retryNum++;
                // 带着新的deviceid重试
                Request.Builder builder = chain.request().newBuilder().removeHeader("x-signature").removeHeader("x-device-id");
                // The builder above starts from chain.request(), the original request, so this
                // resend carries the original Authorization header, not one set by the 401 loop.
                if (StringUtils.isNotEmpty(BaseViewModel.webSignature)) {
                    builder.addHeader("x-signature", BaseViewModel.webSignature);
                }
                if (StringUtils.isNotEmpty(BaseViewModel.webDeviceId)) {
                    builder.addHeader("x-device-id", BaseViewModel.webDeviceId);
                }
                response.close();
                try {
                    response = chain.proceed(builder.build());
                } catch (Exception e) {
                    throw new BusinessException(e);
                }
            } else {
                break;
            }
        }
        // The peeked text is dropped; the loop below reads the body again.
        content = "";
        int code = 200;

        boolean success = false;
        retryNum = 0;
        // Leaves once a body is read with a code other than 429 or 401, when a refreshed token
        // still gets 401, or after maxRetry tries.
        while ((!success || response.code() == 429 || response.code() == 401) && retryNum < this.maxRetry) {
            try {
                if (response.code() == 429) {
                    retryNum++;
                    response.close();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    try {
                        // A BusinessException from this or the other resends inside the try is
                        // caught by the outer catch, which pauses 500 ms and resends the original
                        // request.
                        response = chain.proceed(originalRequest);
                    } catch (Exception e) {
                        throw new BusinessException(e);
                    }
                } else if (response.code() == 401) {
                    retryNum++;
                    response.close();
                    boolean refreshSuccess = false; //刷新成功后仍401则停止重试
                    try {
                        refreshSuccess = TokenUtils.refreshToken(BaseViewModel.userRecord, 1);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    Request.Builder builder = chain.request().newBuilder().removeHeader("Authorization");
                    if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getWeb_access_token())) {
                        builder.addHeader("Authorization", "Bearer " + BaseViewModel.userRecord.getWeb_access_token());
                    }
                    try {
                        response = chain.proceed(builder.build());
                        // The 401 body becomes the final content and the loop exits with success
                        // set, so the caller gets a rebuilt 401 response.
                        if (refreshSuccess && response.code() == 401) {
                            content = response.body().string();
                            BaseViewModel.MsgCenter.publish("message", 401, content);
                            code = 401;
                            success = true;
                            break;
                        }
                    } catch (Exception e) {
                        throw new BusinessException(e);
                    }
                } else {
                    // Reading consumes the body, so the response is rebuilt with this text at the
                    // end.
                    content = response.body().string();
                    code = messageProcess(requestUrl, response.code(), content);
                    if (StringUtils.isNotEmpty(requestId)) { // 对于返回json的异步回调结果,增加一个请求id
                        try {
                            // A body that is not a JSON object stays unchanged, since any failure
                            // here is ignored. For {"a":1} and id r1, the result also holds
                            // "gardatra_request_id":"r1".
                            JSONObject obj = JSON.parseObject(content);
                            obj.put("gardatra_request_id", requestId);
                            content = obj.toJSONString();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    if (requestUrl.equalsIgnoreCase("/v2/archive/status") || requestUrl.equalsIgnoreCase("/v2/archive/list")) {
                        code = 200; //解压接口的错误码不回传
                    }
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
                } catch (Exception ez) {
                    // A failure of this resend is not caught again and leaves the method as
                    // BusinessException.
                    throw new BusinessException(ez);
                }
            }
        }

        if (!success) {
            // If no read succeeded within maxRetry tries, the last response is returned untouched.
            return response;
        }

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

        // A body that is empty or not a JSON object keeps its status code.
        JSONObject obj = null;
        try {
            obj = JSON.parseObject(msg);
        } catch (Exception e) {
        }
        // A 200 returns before logging, even when the body was not JSON.
        if (code == null || code == 200) {
            return code;
        }
        logger.error(requestUrl + " code=" + code + " msg=" + msg);
        if (obj == null) {
            return code;
        }

        String error = "";
        String errorCode = "";
        // errorCode stays empty when the body has no code field, so only the message lookup below
        // applies.
        if (obj.containsKey("code")) {
            errorCode = obj.getString("code");
        }
        // Each named code leaves error empty, so these cases reach the empty-text check below and
        // return 200; a 500 RpcException, for example, comes back as 200.
        if ("A403JK".equalsIgnoreCase(errorCode)) {
            //忽略文件已删除显示异常的json
        } else if ("DeviceSessionSignatureInvalid".equalsIgnoreCase(errorCode)) {
            AliWebApiUtils.createXDeviceId();
        } else if ("QuotaExhausted.Drive".equalsIgnoreCase(errorCode)) {
            // The dialogs are queued with Platform.runLater because JavaFX controls must be shown
            // on the application thread, not on the thread running this interceptor.
            Platform.runLater(() -> new MsgDialog(BaseViewModel.modalPaneTop,
                    "空间不足", "空间容量已不足，无法完成相关操作！请清理空间文件或者进行扩容。").show());
        } else if ("UserNotVip".equalsIgnoreCase(errorCode)) {
            Platform.runLater(() -> new MsgDialog(BaseViewModel.modalPaneTop,
                    "权限不足", "此功能需要会员身份，请升级到会员后再试一试。").show());
        } else if (code == 500 && "RpcException".equalsIgnoreCase(errorCode)) {
            //服务器异常
        } else {
            if (obj.containsKey("display_message")) {
                error = obj.getString("display_message");
            } else if (obj.containsKey("message")) {
                error = obj.getString("message");
            } else if (obj.containsKey("msg")) {
                error = obj.getString("msg");
            }
        }
        // Two known English texts are published as Chinese messages instead, and the recycle-bin
        // text is not published at all.
        if ("share_link file count limit exceeded".equalsIgnoreCase(error)) {
            BaseViewModel.MsgCenter.publish("message", code, "待分享的文件过多，无法分享");
        } else if ("The resource share_pwd is not valid. Please check.".equalsIgnoreCase(error)) {
            BaseViewModel.MsgCenter.publish("message", code, "提取码错误，请检查");
        } else if ("This operation is forbidden for file in the recycle bin. File is in the recycle bin".equalsIgnoreCase(error)) {
            //回收站中的文件不做提示
        } else {
            if (StringUtils.isEmpty(error)) {
                // Example: a 404 body {"code":"X"} with no message field returns 200 and publishes
                // nothing.
                return 200; //无错误信息时视为成功
            }
            BaseViewModel.MsgCenter.publish("message", code, error);
        }
        return code;
    }

}
