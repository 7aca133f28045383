/*
 * Part of the local server; stands in for the object storage (Aliyun OSS) that the 115 drive
 * uploads go to. get_token names this server as the endpoint, so aliyun-sdk-oss sends PutObject
 * here: PUT /<bucket>/<object> (an IP endpoint is addressed path-style) or PUT /<object> (a
 * custom domain). The request is checked as OSS does (temporary credentials, security token,
 * signature V1), the content stored as a Store blob, and the x-oss-callback carried out: its body
 * with ${bucket}, ${object}, ${etag}, ${size}, ${mimeType} and ${x:...} filled in goes to the
 * 115 upload callback, whose JSON answer is the PutObject answer (203 CallbackFailed if it can't
 * be reached). Answers carry ETag, x-oss-request-id and x-oss-hash-crc64ecma.
 */
package localserver;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Oss115 {
    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    private final Pan115Store db;
    private final Pan115 api;

    public Oss115(Pan115Store db, Pan115 api) {
        this.db = db;
        this.api = api;
    }

    public void register(Router r) {
        // Only object keys under u115/ reach this stub, by either route, while real OSS accepts a
        // PutObject for any key.
        r.add("", "PUT", "/{bucket}/u115/{key}", c -> put(c, c.param("bucket"), "u115/" + c.param("key")));
        r.add("", "PUT", "/u115/{key}", c -> put(c, Pan115.BUCKET, "u115/" + c.param("key")));
    }

    private Reply put(Call c, String bucket, String object) throws Exception {
        String requestId = db.files().randomHex(12).toUpperCase();
        if (!Pan115.BUCKET.equals(bucket)) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
        }
        String auth = c.header("Authorization");
        // Only the V1 header form is accepted here. Real OSS also takes V2 and V4 authorization
        // headers and signed URLs, which fall through to AccessDenied in this stub.
        Matcher m = auth == null ? null : Pattern.compile("^OSS ([^:]+):(.+)$").matcher(auth.trim());
        if (m == null || !m.matches()) {
            return error(403, "AccessDenied", "Authorization header is missing or invalid.", requestId);
        }
        Pan115Store.Sts sts = db.state().sts.get(m.group(1));
        if (sts == null) {
            return error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", requestId);
        }
        if (sts.expires_at < System.currentTimeMillis()) {
            return error(403, "SecurityTokenExpired", "The security token you provided has expired.", requestId);
        }
        if (!sts.token.equals(c.header("x-oss-security-token"))) {
            return error(403, "InvalidAccessKeyId", "The security token you provided is invalid.", requestId);
        }
        // This stub only signs the Date and Content-MD5 headers. Real OSS also answers
        // RequestTimeTooSkewed when Date is over 15 minutes off and InvalidDigest when Content-MD5
        // does not match the body.
        if (!signature(c, sts.secret, "/" + bucket + "/" + object).equals(m.group(2))) {
            return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.", requestId);
        }
        byte[] body = c.body();
        Pan115Store.OssObject o = new Pan115Store.OssObject();
        o.sha1 = db.files().putBlob(body);
        o.size = body.length;
        o.etag = DigestUtil.md5Hex(body).toUpperCase();
        db.state().objects.put(object, o);
        db.changed();
        db.saveIfDirty();

        Reply reply;
        String cbHeader = c.header("x-oss-callback");
        if (cbHeader == null) {
            reply = Reply.bytes("application/octet-stream", new byte[0]);
        } else {
            JSONObject cb = JSON.parseObject(new String(Base64.getDecoder().decode(cbHeader), StandardCharsets.UTF_8));
            String varHeader = c.header("x-oss-callback-var");
            JSONObject vars = varHeader == null ? new JSONObject() : JSON.parseObject(new String(Base64.getDecoder().decode(varHeader), StandardCharsets.UTF_8));
            boolean form = !"application/json".equalsIgnoreCase(cb.getString("callbackBodyType"));
            Map<String, String> system = Map.of("bucket", bucket, "object", object, "etag", o.etag, "size", String.valueOf(o.size),
                    "mimeType", c.header("Content-Type") == null ? "" : c.header("Content-Type"));
            StringBuilder filled = new StringBuilder();
            Matcher v = Pattern.compile("\\$\\{([^}]+)}").matcher(cb.getString("callbackBody") == null ? "" : cb.getString("callbackBody"));
            while (v.find()) {
                String name = v.group(1);
                String value = name.startsWith("x:") ? vars.getString(name) : system.get(name);
                value = value == null ? "" : form ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value;
                v.appendReplacement(filled, Matcher.quoteReplacement(value));
            }
            v.appendTail(filled);
            URI url = URI.create(cb.getString("callbackUrl") == null ? "" : cb.getString("callbackUrl"));
            boolean ours = Pan115.CALLBACK_PATH.equals(url.getPath()) && ("127.0.0.1".equals(url.getHost()) || "localhost".equals(url.getHost()))
                    && url.getPort() == c.exchange.getLocalAddress().getPort();
            // Real OSS posts the filled body to any callbackUrl and also sends JSON bodies. This
            // stub answers 203 CallbackFailed unless the URL is its own callback path on this port
            // and the body type is a form.
            if (!ours || !form) {
                reply = error(203, "CallbackFailed", "Error status : -1. The callback server could not be reached.", requestId);
            } else {
                JSONObject answer = api.callback(Call.decodeForm(filled.toString()));
                reply = Reply.bytes("application/json", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            }
        }
        reply.headers.put("ETag", "\"" + o.etag + "\"");
        reply.headers.put("x-oss-request-id", requestId);
        reply.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
        return reply;
    }

    /** Signature V1: Base64(HMAC-SHA1(secret, VERB\nContent-MD5\nContent-Type\nDate\n[x-oss- headers]resource)). */
    private static String signature(Call c, String secret, String resource) throws Exception {
        Map<String, String> oss = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : c.exchange.getRequestHeaders().entrySet()) {
            String k = e.getKey().toLowerCase();
            if (k.startsWith("x-oss-")) {
                oss.put(k, e.getValue().get(0).trim());
            }
        }
        StringBuilder s = new StringBuilder().append(c.method).append('\n')
                .append(nz(c.header("Content-MD5"))).append('\n')
                .append(nz(c.header("Content-Type"))).append('\n')
                .append(nz(c.header("Date"))).append('\n');
        oss.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
        s.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    /** CRC-64/ECMA-182 as OSS computes it (reflected, initial and final value all ones). */
    static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc = CRC_TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
        }
        return ~crc;
    }

    private static Reply error(int status, String code, String message, String requestId) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + Pan115.BUCKET + "</HostId>\n</Error>\n";
        Reply r = Reply.bytes("application/xml", xml.getBytes(StandardCharsets.UTF_8));
        r.status = status;
        r.headers.put("x-oss-request-id", requestId);
        return r;
    }
}
