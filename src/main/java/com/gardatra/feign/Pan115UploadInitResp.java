/*
 * Maps the reply of an upload-initialisation call into a bean. parse reads the top-level state,
 * code and message, then copies the nested data block, including an inner callback object, into
 * fields. toString writes the bean back out as JSON. The getters and setters only read and write
 * those fields, so a parsed bean can still be adjusted before further use.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson2.JSON;

public class Pan115UploadInitResp {
    /**
     * 状态
     */
    boolean state = false;
    /**
     * 消息
     */
    String message = "";
    /**
     * 状态码
     */
    int code;
    /**
     * 提取码
     */
    String pick_code;
    /**
     * 上传状态
     */
    int status;
    /**
     * sign_key
     */
    String sign_key;
    /**
     * sign_check，需要计算的签名区间
     */
    String sign_check;
    /**
     * 文件 ID
     */
    String file_id;
    /**
     * 上传目标
     */
    String target;
    /**
     * bucket ==>用于 OSS 中指定 bucket
     */
    String bucket;
    /**
     * obj_key ==> 用于 OSS 中文件所在路径
     */
    String object;


    /**
     * 上传完毕后的回调
     */
    String callback;
    /**
     * 回调参数
     */
    String callback_var;

    @Override
    public String toString() {
        // Serialises with fastjson2 even though parse reads fastjson 1 objects. Because the fields
        // are package-private, the output is built from the public getters.
        return JSON.toJSONString(this);
    }

    /**
     * Returns null for a null input and also for any reply that makes a read throw, so the result
     * alone cannot tell a missing reply from a malformed one.
     */
    public static Pan115UploadInitResp parse (JSONObject obj) {
        if(obj == null)return null;
        try{
            Pan115UploadInitResp resp = new Pan115UploadInitResp();
            // state and code are unboxed into primitives, so if either key is missing the
            // NullPointerException lands in the catch and parse returns null rather than a
            // half-filled bean.
            boolean state = obj.getBoolean("state");
            resp.state = state;
            resp.code = obj.getInteger("code");
            resp.message = obj.getString("message");

            JSONObject data = obj.getJSONObject("data");
            if(data != null){
                // status is the only data field guarded by containsKey, because unboxing a missing
                // value into the int would throw and lose the whole reply; without the key it
                // stays 0.
                if((data.containsKey("status"))){
                    resp.status = data.getInteger("status");
                }
                // The string fields need no guard, since an absent key just leaves the field null.
                resp.pick_code = data.getString("pick_code");
                resp.sign_key = data.getString("sign_key");
                resp.sign_check = data.getString("sign_check");
                resp.file_id = data.getString("file_id");
                resp.target = data.getString("target");
                resp.bucket = data.getString("bucket");
                resp.object = data.getString("object");

                // callback and callback_var come from a nested object, and both stay null when
                // that object is absent.
                JSONObject callObj = data.getJSONObject("callback");
                if(null != callObj){
                    resp.callback = callObj.getString("callback");
                    resp.callback_var = callObj.getString("callback_var");
                }
            }
            return resp;
        }catch (Exception ex){
        }

        return null;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPick_code() {
        return pick_code;
    }

    public void setPick_code(String pick_code) {
        this.pick_code = pick_code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSign_key() {
        return sign_key;
    }

    public void setSign_key(String sign_key) {
        this.sign_key = sign_key;
    }

    public String getSign_check() {
        return sign_check;
    }

    public void setSign_check(String sign_check) {
        this.sign_check = sign_check;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getCallback_var() {
        return callback_var;
    }

    public void setCallback_var(String callback_var) {
        this.callback_var = callback_var;
    }
}
