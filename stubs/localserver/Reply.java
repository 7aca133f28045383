/*
 * Part of the local server that stands in for the outside servers the program talks to. One
 * answer: JSON, raw bytes, or a stored file served with HTTP Range (206 + Content-Range).
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {
    public int status = 200;
    /** The JSON payload of a JSON answer (read by /v2/batch for its sub-answers). */
    public Object json;
    String type;
    byte[] data;
    Path file;
    long from, length;
    final Map<String, String> headers = new LinkedHashMap<>();

    public static Reply json(Object o) {
        return json(200, o);
    }

    public static Reply json(int status, Object o) {
        Reply r = new Reply();
        r.status = status;
        r.json = o == null ? new JSONObject() : o;
        r.type = "application/json;charset=UTF-8";
        r.data = JSON.toJSONString(r.json).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** What a handler returned: a Reply as it is, anything else as JSON with status 200. */
    public static Reply of(Object out) {
        return out instanceof Reply r ? r : json(out);
    }

    /** A failed handler's answer: an ApiError's status, code and message, else 500 InternalError. */
    public static Reply of(Exception e) {
        if (e instanceof ApiError a) {
            return error(a.status, a.code, a.getMessage());
        }
        return error(500, "InternalError", String.valueOf(e));
    }

    public static Reply error(int status, String code, String message) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("message", message);
        return json(status, o);
    }

    public static Reply bytes(String type, byte[] data) {
        Reply r = new Reply();
        r.type = type;
        r.data = data;
        return r;
    }

    /** A file, whole or the part named by a Range header ("bytes=a-b", "bytes=a-", "bytes=-n"). */
    public static Reply file(Path path, String type, String name, String range) throws IOException {
        Reply r = new Reply();
        long size = Files.size(path);
        r.type = type;
        r.file = path;
        r.length = size;
        r.headers.put("Accept-Ranges", "bytes");
        if (name != null) {
            r.headers.put("Content-Disposition", "inline; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        if (range != null && range.trim().startsWith("bytes=")) {
            // Only the first range of a multi-range request is served, as a single 206 part; an
            // HTTP server that honours several ranges answers with a multipart/byteranges body
            // instead.
            String spec = range.trim().substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            long first, last = size - 1;
            try {
                String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
                if (a.isEmpty()) {
                    first = Math.max(0, size - Long.parseLong(b));
                } else {
                    first = Long.parseLong(a);
                    if (!b.isEmpty()) {
                        last = Math.min(Long.parseLong(b), size - 1);
                    }
                }
            } catch (RuntimeException e) {
                first = size;
            }
            if (first >= size || first > last) {
                Reply bad = bytes("text/plain", new byte[0]);
                bad.status = 416;
                bad.headers.put("Content-Range", "bytes */" + size);
                return bad;
            }
            r.status = 206;
            r.from = first;
            r.length = last - first + 1;
            r.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + size);
        }
        return r;
    }

    void send(HttpExchange ex) throws IOException {
        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", type);
        long n = file != null ? length : data.length;
        boolean noBody = n == 0 || status == 204 || "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (noBody && n > 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
        }
        ex.sendResponseHeaders(status, noBody ? -1 : n);
        if (noBody) {
            return;
        }
        try (OutputStream out = ex.getResponseBody()) {
            if (file == null) {
                out.write(data);
                return;
            }
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                in.seek(from);
                byte[] buf = new byte[64 * 1024];
                long left = length;
                while (left > 0) {
                    int k = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (k < 0) {
                        break;
                    }
                    out.write(buf, 0, k);
                    left -= k;
                }
            }
        }
    }
}
