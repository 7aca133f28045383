/*
 * OkHttp interceptor that sends the request with a bounded retry, then replaces the response body
 * with text passed through SM2Util.decrypt. The body is read once as a string and rewrapped with
 * the original content type, so downstream readers see the decrypted content instead of the
 * consumed stream.
 */
package com.gardatra.request.feign.interceptor;

import com.ruoyi.common.utils.sm.SM2Util;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

public class GardatraHttpInterceptor implements Interceptor {

    @Override
    public Response intercept(@NotNull Chain chain) {
        Request originalRequest = chain.request();
        Response response = null;
        int errorNum = 0;
        // At most three attempts are made: each failure raises errorNum, and the third failure
        // (errorNum 3) is rethrown wrapped in a RuntimeException.
        while (errorNum <= 3) {
            try {
                response = chain.proceed(originalRequest);
                break;
            } catch (IOException e) {
                errorNum++;
                try {
                    // Only I/O failures pause 200 ms before the next attempt, and an interrupt
                    // during the pause is ignored.
                    Thread.sleep(200L);
                } catch (InterruptedException e2) {
                }
                if (errorNum >= 3) {
                    throw new RuntimeException(e);
                }
            } catch ( Exception e ) {
                errorNum++;
                if (errorNum >= 3) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (response != null) {
            try {
                MediaType mediaType = response.body().contentType();
                String content = null;
                // If decryption throws, content keeps the raw body text, so the rebuilt response
                // carries it undecrypted.
                try {
                    content = response.body().string();
                    //自定义解密
                    content = SM2Util.decrypt("YOUR_SM2_PRIVATE_KEY", content);
                } catch (IOException e) {
                    // A failed read escapes as UncheckedIOException, which the outer catch
                    // rethrows rather than swallowing.
                    throw new UncheckedIOException(e);
                }catch ( Exception e ) {
                }
                //返回一个新的body并修改一些属性
                Response responseNew = response.newBuilder()
                        .body(ResponseBody.create(mediaType, content))
                        .build();
                return responseNew;
            } catch (UncheckedIOException e) {
                throw e;
            } catch ( Exception ignored ) {

            }
        }
        return response;
    }
}
