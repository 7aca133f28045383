/*
 * Part of the local server that stands in for the outside servers the program talks to. One
 * incoming request: the original host (header X-Original-Host, "" for the server's own URLs),
 * method, path, query, headers and body (JSON or form).
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Call {
    public final HttpExchange exchange;
    public final String host;
    public final String method;
    public final String path;
    final Map<String, String> params = new HashMap<>();
    private byte[] body;
    private JSONObject json;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        String h = exchange.getRequestHeaders().getFirst("X-Original-Host");
        h = h == null ? "" : h.trim().toLowerCase().replaceAll(":\\d+$", "");
        // Requests to the server's own address (QR, content URLs) carry no original host.
        this.host = h.equals("127.0.0.1") || h.equals("localhost") ? "" : h;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getPath();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** Path segment named {name} in the route pattern. */
    public String param(String name) {
        return params.get(name);
    }

    public String query(String name) {
        return decodeForm(exchange.getRequestURI().getRawQuery()).get(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    /** JSON body; an empty body is an empty object. */
    public JSONObject json() throws IOException {
        if (json == null) {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            json = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        }
        return json;
    }

    /** application/x-www-form-urlencoded body. */
    public Map<String, String> form() throws IOException {
        return decodeForm(new String(body(), StandardCharsets.UTF_8));
    }

    /** The token of "Authorization: Bearer ...", or null. */
    public String bearer() {
        String a = header("Authorization");
        if (a == null) {
            return null;
        }
        a = a.trim();
        return a.regionMatches(true, 0, "Bearer", 0, 6) ? a.substring(6).trim() : a;
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
