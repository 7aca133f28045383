package com.gardatra.feign;

import java.util.HashMap;
import java.util.Map;

/**
 * One sub-request of a /v2/batch call: the answer for it comes back under the same id.
 */
public class BatchRequest {
    private String id;
    private String method;
    private String url;
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> body = new HashMap<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
