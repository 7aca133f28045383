/*
 * Part of the local server; stands in for the cloud drive's web sign-in: its passport
 * (passport.aliyundrive.com, the web QR login) and its token service (auth.aliyundrive.com,
 * refreshing web tokens). The QR carries a URL on this server; fetching it stands for the phone's
 * scan and confirmation (see Content), after which query.do answers CONFIRMED with the tokens.
 */
package localserver;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Map;

public class Passport {
    public static final String HOST = "passport.aliyundrive.com";
    public static final String AUTH_HOST = "auth.aliyundrive.com";

    private final Store store;
    private final String base;

    public Passport(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    public void register(Router r) {
        r.add(HOST, "GET", "/newlogin/qrcode/generate.do", c -> {
            Store.Qr q = store.newQr("web");
            JSONObject data = new JSONObject(true);
            data.put("t", q.t);
            data.put("ck", q.id);
            data.put("codeContent", base + "/qr/confirm/" + q.id);
            System.out.println("Web sign-in QR: fetch " + base + "/qr/confirm/" + q.id + " to scan it");
            data.put("resultCode", 100);
            return content(data);
        });
        r.add(HOST, "POST", "/newlogin/qrcode/query.do", c -> {
            Map<String, String> form = c.form();
            Store.Qr q = store.qrs.get(form.get("ck"));
            JSONObject data = new JSONObject(true);
            if (q == null || !q.kind.equals("web") || !q.t.equals(form.get("t")) || store.expired(q)) {
                data.put("qrCodeStatus", "EXPIRED");
            } else if (q.confirmed_at == 0) {
                data.put("qrCodeStatus", "NEW");
            } else {
                data.put("qrCodeStatus", "CONFIRMED");
                data.put("bizExt", bizExt(q));
            }
            data.put("resultCode", 100);
            return content(data);
        });

        r.add(AUTH_HOST, "POST", "/v2/account/token", c -> {
            String refresh = c.json().getString("refresh_token");
            Store.Account a = store.refreshAccount(refresh, "web_refresh");
            if (a == null) {
                throw ApiError.bad("InvalidParameter.RefreshToken", "The input parameter refresh_token is not valid.");
            }
            JSONObject o = new JSONObject(true);
            o.put("access_token", store.issue("web"));
            // The stub answers with the same refresh token it was given and keeps it valid, while
            // the real token service issues a new refresh token on each refresh.
            o.put("refresh_token", refresh);
            o.put("expires_in", store.expiresIn());
            o.put("token_type", "Bearer");
            o.put("user_id", a.user_id);
            o.put("user_name", a.user_name);
            o.put("nick_name", a.nick_name);
            o.put("avatar", a.avatar);
            o.put("default_drive_id", a.backup_drive_id);
            o.put("default_sbox_drive_id", "");
            o.put("device_id", a.device_id);
            return o;
        });
    }

    /** Base64 of the GBK bytes of {"pds_login_result": {...}}, as the program decodes it. */
    private String bizExt(Store.Qr q) {
        Store.Account a = store.account();
        JSONObject login = new JSONObject(true);
        login.put("accessToken", q.access_token);
        login.put("refreshToken", q.refresh_token);
        login.put("expiresIn", store.expiresIn());
        login.put("tokenType", "Bearer");
        login.put("userId", a.user_id);
        login.put("userName", a.user_name);
        login.put("nickName", a.nick_name);
        login.put("avatar", a.avatar);
        login.put("defaultDriveId", a.backup_drive_id);
        JSONObject biz = new JSONObject();
        biz.put("pds_login_result", login);
        return Base64.getEncoder().encodeToString(biz.toJSONString().getBytes(Charset.forName("GBK")));
    }

    private static JSONObject content(JSONObject data) {
        JSONObject content = new JSONObject(true);
        content.put("data", data);
        content.put("status", 0);
        content.put("success", true);
        JSONObject o = new JSONObject(true);
        o.put("content", content);
        o.put("hasError", false);
        return o;
    }
}
