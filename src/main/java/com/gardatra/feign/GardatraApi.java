package com.gardatra.feign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * Feign client where each call is a form-encoded POST carrying one encrypted sign field.
 * checkUpdate also sends the device type, sign type and app version as separate fields, with
 * "decvice_type" spelled as in the refresh payload.
 */
@Headers({"Content-Type: application/x-www-form-urlencoded"})
public interface GardatraApi {
    /**
     * 获取阿里开放平台登陆二维码
     *
     * @param sign 签名
     * @return 登陆二维码
     */
    @RequestLine("POST /api/gardatra/getQrcode")
    JSONObject getAliOpenQrCode(@Param("sign") String sign);

    /**
     * 通过code生成阿里开放平台登陆信息
     *
     * @param sign 签名
     * @return 登陆信息
     */
    @RequestLine("POST /api/gardatra/loginByCode")
    JSONObject loginOpenByCode(@Param("sign") String sign);

    /**
     * 通过refresh_token刷新阿里开放平台系统token
     *
     * @param sign 签名
     * @return 登陆信息
     */
    @RequestLine("POST /api/gardatra/refreshToken")
    JSONObject refreshOpenToken(@Param("sign") String sign);

    /**
     * 获取服务器端配置参数
     *
     * @param sign 签名
     * @return 配置参数
     */
    @RequestLine("POST /api/gardatra/getParam")
    JSONObject getParam(@Param("sign") String sign);

    /**
     * 获取服务器端配置
     *
     * @param sign 签名
     * @return 配置
     */
    @RequestLine("POST /api/gardatra/getSetting")
    JSONObject getSetting(@Param("sign") String sign);

    /**
     * 获取所有服务器端配置参数
     *
     * @param sign 签名
     * @return 配置列表
     */
    @RequestLine("POST /api/gardatra/getAllSettings")
    JSONArray getAllSettings(@Param("sign") String sign);

    /**
     * 保存配置参数
     *
     * @param sign 签名
     * @return 保存结果
     */
    @RequestLine("POST /api/gardatra/putSetting")
    JSONObject putSetting(@Param("sign") String sign);

    /**
     * 检查更新
     *
     * @param sign 签名
     * @return 更新信息
     */
    @RequestLine("POST /api/gardatra/checkUpdate")
    public JSONObject checkUpdate(@Param("sign") String sign, @Param("decvice_type") String deviceType, @Param("sign_type") String signType, @Param("app_version") String appVersion);
}
