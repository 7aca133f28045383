/*
 * Part of the local server; stands in for the program's own backend (app-backend.example): the
 * open-platform QR (getQrcode, loginByCode), open token refresh, server parameters (getParam, from
 * settings.json "params") and the update check (checkUpdate). Requests carry "sign", SM2
 * ciphertext of JSON for a key nobody here holds, so the answers are made without reading it:
 * loginByCode exchanges the most recently confirmed open QR, refreshToken refreshes the local
 * account once loginByCode has issued it a refresh token, getParam tells the asked key by the
 * ciphertext's size. Replies are plain JSON.
 */
package localserver;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class Backend {
    public static final String HOST = "app-backend.example";
    /** SM2 ciphertext = 65-byte point + 32-byte digest + the plain text. */
    private static final int SM2_OVERHEAD = 97;

    private final Store store;
    private final String base;

    public Backend(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    public void register(Router r) {
        r.add(HOST, "POST", "/api/gardatra/getQrcode", c -> {
            Store.Qr q = store.newQr("open");
            JSONObject o = new JSONObject(true);
            o.put("qrCodeUrl", base + "/qr/image/" + q.id);
            o.put("sid", q.id);
            System.out.println("Open sign-in QR: fetch " + base + "/qr/confirm/" + q.id + " to scan it");
            return o;
        });
        r.add(HOST, "POST", "/api/gardatra/loginByCode", c -> {
            Store.Qr q = store.takeConfirmedOpenQr();
            if (q == null) {
                JSONObject o = new JSONObject();
                o.put("msg", "没有已确认的授权二维码");
                return Reply.json(400, o);
            }
            return openTokens();
        });
        r.add(HOST, "POST", "/api/gardatra/refreshToken", c -> {
            if (store.heldRefreshToken("open_refresh") == null) {
                throw ApiError.bad("InvalidParameter.RefreshToken", "The input parameter refresh_token is not valid.");
            }
            return openTokens();
        });
        r.add(HOST, "POST", "/api/gardatra/getParam", c -> {
            JSONObject params = store.settings().getJSONObject("params");
            String key = askedKey(c.form().get("sign"), params);
            if (key == null) {
                throw new ApiError(404, "NotFound.Param", "No parameter has the asked key.");
            }
            return params.getJSONObject(key);
        });
        r.add(HOST, "POST", "/api/gardatra/checkUpdate", c -> {
            Map<String, String> form = c.form();
            JSONObject s = store.settings();
            String latest = s.getString("latest_version");
            JSONObject o = new JSONObject(true);
            o.put("config_value", latest == null || latest.isEmpty() ? form.getOrDefault("app_version", "") : latest);
            o.put("remark", s.getString("update_notes"));
            return o;
        });
    }

    private JSONObject openTokens() {
        JSONObject o = new JSONObject(true);
        o.put("access_token", store.issue("open"));
        o.put("refresh_token", store.refreshToken("open_refresh"));
        o.put("expires_in", store.expiresIn());
        o.put("token_type", "Bearer");
        return o;
    }

    /**
     * The key whose {"key":"<key>"} is as long as the plain text inside the sign (hex or Base64
     * SM2 ciphertext), or null when no key is.
     */
    static String askedKey(String sign, JSONObject params) {
        String s = sign == null ? "" : sign.trim();
        int bytes = s.matches("[0-9a-fA-F]+") ? s.length() / 2 : Base64.getMimeDecoder().decode(s).length;
        int plain = bytes - SM2_OVERHEAD;
        for (String key : params.keySet()) {
            if (("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8).length == plain) {
                return key;
            }
        }
        return null;
    }
}
