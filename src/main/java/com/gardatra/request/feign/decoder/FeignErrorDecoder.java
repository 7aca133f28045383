package com.gardatra.request.feign.decoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.request.feign.BusinessException;
import com.gardatra.utils.StringUtils;

import feign.Response;
import feign.Util;
import feign.codec.Decoder;
import feign.codec.ErrorDecoder;

/**
 * Turns an error response into a BusinessException carrying the HTTP status and the body's
 * "message", or the status reason when the body has none.
 */
public class FeignErrorDecoder implements ErrorDecoder {
    private final Decoder decoder;

    public FeignErrorDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public Exception decode(String methodKey, Response response) {
        String message = response.reason();
        try {
            // The body is read once and handed on again, so it can still be parsed below.
            byte[] body = response.body() == null ? new byte[0] : Util.toByteArray(response.body().asInputStream());
            String text = new String(body, response.charset());
            String bodyMessage = null;
            try {
                FeignError error = (FeignError) decoder.decode(response.toBuilder().body(body).build(), FeignError.class);
                bodyMessage = error == null ? null : error.getMessage();
            } catch (Exception e) {
                // Gson cannot fill a Throwable subclass on Java 17: read the field with fastjson
                JSONObject obj = JSON.parseObject(text);
                bodyMessage = obj == null ? null : obj.getString("message");
            }
            if (StringUtils.isNotEmpty(bodyMessage)) {
                message = bodyMessage;
            }
        } catch (Exception e) {
            // body missing or not JSON: keep the reason
        }
        return new BusinessException(response.status(), message);
    }
}
