package com.gardatra.request.feign.decoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.utils.StringUtils;

import feign.Response;
import feign.Util;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Decodes a response body with fastjson: the text itself for String, a JSONArray or JSONObject
 * for those types, any other type mapped from the JSON. No body, or an empty one, gives null.
 */
public class FastjsonDecoder implements Decoder {
    @Override
    public Object decode(Response response, Type type) throws IOException {
        if (response.body() == null) {
            return null;
        }
        String body = Util.toString(response.body().asReader(response.charset()));
        if (String.class.equals(type)) {
            return body;
        }
        if (StringUtils.isEmpty(body)) {
            return null;
        }
        if (JSONArray.class.equals(type)) {
            return JSON.parseArray(body);
        }
        if (JSONObject.class.equals(type)) {
            return JSON.parseObject(body);
        }
        return JSON.parseObject(body, type);
    }
}
