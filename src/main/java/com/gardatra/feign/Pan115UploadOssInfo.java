package com.gardatra.feign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Temporary OSS credentials from the 115 upload get_token answer, used to put the file into the
 * bucket named by the upload-init answer.
 */
public class Pan115UploadOssInfo {
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    /**
     * Reads {state, data: {endpoint, AccessKeyId, AccessKeySecret, SecurityToken}};
     * data may also come as a one-element array. Returns null for a null answer, a false state,
     * no data, or any read that throws.
     */
    public static Pan115UploadOssInfo parse(JSONObject obj) {
        if (obj == null) return null;
        try {
            if (!obj.getBooleanValue("state")) {
                return null;
            }
            Object dataObj = obj.get("data");
            JSONObject data = dataObj instanceof JSONArray ? ((JSONArray) dataObj).getJSONObject(0) : obj.getJSONObject("data");
            if (data == null) {
                return null;
            }
            Pan115UploadOssInfo info = new Pan115UploadOssInfo();
            info.endpoint = data.getString("endpoint");
            info.accessKeyId = data.getString("AccessKeyId");
            info.accessKeySecret = data.getString("AccessKeySecret");
            info.securityToken = data.getString("SecurityToken");
            return info;
        } catch (Exception ex) {
        }
        return null;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
