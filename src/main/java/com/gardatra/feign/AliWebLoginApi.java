/*
 * Fetches a login QR code from the web login host, then checks its scan status with the ck and t
 * values. Both replies come back as fastjson JSONObjects.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONObject;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

@Headers("Content-Type: application/json")
public interface AliWebLoginApi {
    @RequestLine("GET /newlogin/qrcode/generate.do?appName=aliyun_drive&fromSite=52&appName=aliyun_drive&appEntrance=web_default&_csrf_token=8iPG8rL8zndjoUQhrQnko5&umidToken=27f197668ac305a0a521e32152af7bafdb0ebc6c&isMobile=false&lang=zh_CN&returnUrl=&hsiz=1d3d27ee188453669e48ee140ea0d8e1&fromSite=52&bizParams=&_bx-v=2.5.3")
    JSONObject getAliWebQrCode();

    /**
     * A method-level form-encoded Content-Type is declared for the status check. ck and t are not
     * in the URL, so Feign hands them to the encoder as the body.
     */
    @RequestLine("POST /newlogin/qrcode/query.do?appName=aliyun_drive&fromSite=52&_bx-v=2.0.31")
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    JSONObject checkAliWebQrcode(@Param("ck") String ck,
                         @Param("t") String t);
}
