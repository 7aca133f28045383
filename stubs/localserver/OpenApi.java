/*
 * Part of the local server; stands in for the cloud drive's open platform API (openapi.alipan.com):
 * the open-platform QR status, user drive/space/VIP info, file list/get/update (rename, star)/trash,
 * play records and the recently played videos (openFile/create, folders included, is Transfer's).
 * Every call but the QR status needs a valid open access token (401 AccessTokenInvalid/
 * AccessTokenExpired otherwise).
 */
package localserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;

public class OpenApi {
    public static final String HOST = "openapi.alipan.com";

    private final Store store;
    private final Listing listing;

    public OpenApi(Store store, Listing listing) {
        this.store = store;
        this.listing = listing;
    }

    public void register(Router r) {
        r.add(HOST, "GET", "/oauth/qrcode/{sid}/status", c -> {
            Store.Qr q = store.qrs.get(c.param("sid"));
            JSONObject o = new JSONObject(true);
            // A QR whose code was exchanged is spent.
            if (q == null || !q.kind.equals("open") || store.expired(q) || q.code_used) {
                o.put("status", "QRCodeExpired");
            } else if (q.confirmed_at > 0) {
                o.put("status", "LoginSuccess");
                o.put("authCode", q.auth_code);
            } else {
                o.put("status", "WaitLogin");
            }
            return o;
        });

        post(r, store, "/adrive/v1.0/user/getDriveInfo", (c, b) -> {
            Store.Account a = store.account();
            JSONObject o = new JSONObject(true);
            o.put("user_id", a.user_id);
            o.put("name", a.nick_name);
            o.put("user_name", a.user_name);
            o.put("nick_name", a.nick_name);
            o.put("avatar", a.avatar);
            o.put("phone", a.phone);
            o.put("default_drive_id", a.backup_drive_id);
            o.put("resource_drive_id", a.resource_drive_id);
            o.put("backup_drive_id", a.backup_drive_id);
            return Reply.json(o);
        });
        post(r, store, "/adrive/v1.0/user/getSpaceInfo", (c, b) -> {
            long used = store.used();
            JSONObject space = new JSONObject(true);
            space.put("used_size", used);
            space.put("total_size", store.account().total_size);
            JSONObject o = new JSONObject(true);
            o.put("personal_space_info", space);
            return Reply.json(o);
        });
        post(r, store, "/business/v1.0/user/getVipInfo", (c, b) -> {
            Store.Account a = store.account();
            JSONObject o = new JSONObject(true);
            o.put("identity", a.vip_identity);
            o.put("level", a.vip_level);
            o.put("expire", a.vip_expire);
            o.put("thirdPartyVip", a.third_party_vip);
            o.put("thirdPartyVipExpire", a.third_party_vip_expire);
            return Reply.json(o);
        });

        post(r, store, "/adrive/v1.0/openFile/list", (c, b) -> Reply.json(listing.list(b)));
        post(r, store, "/adrive/v1.0/openFile/get", (c, b) -> Reply.json(listing.json(store.get(b.getString("drive_id"), b.getString("file_id")))));
        post(r, store, "/adrive/v1.0/openFile/update", (c, b) -> WebApi.update(store, listing, b, "refuse"));
        post(r, store, "/adrive/v1.0/openFile/recyclebin/trash", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            store.trash(n);
            JSONObject o = new JSONObject(true);
            o.put("drive_id", n.drive_id);
            o.put("file_id", n.file_id);
            // This stub always answers an empty async_task_id and trashes folders at once, while
            // the open platform may hand back a task id for a folder and trash it in the
            // background.
            o.put("async_task_id", "");
            return Reply.json(o);
        });
        post(r, store, "/adrive/v1.0/openFile/video/updateRecord", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            store.playRecord(n, number(b.getString("play_cursor")), number(b.getString("duration")));
            JSONObject o = Listing.ids(n.drive_id, n.file_id);
            o.put("name", n.name);
            o.put("updated_at", Listing.iso(n.last_played));
            return Reply.json(o);
        });
        post(r, store, "/adrive/v1.1/openFile/video/recentList", (c, b) -> {
            List<JSONObject> items = listing.json(store.all().stream()
                    .filter(n -> n.last_played > 0 && "video".equals(Listing.category(n.name)) && store.alive(n))
                    .sorted(Comparator.comparingLong((Store.Node n) -> n.last_played).reversed()).toList());
            JSONObject o = new JSONObject(true);
            o.put("items", items);
            o.put("next_marker", "");
            return Reply.json(o);
        });
    }

    private static Double number(String s) {
        try {
            return s == null || s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw ApiError.bad("InvalidParameter", "Not a number: " + s);
        }
    }

    /** A POST route on this host that needs an open access token. */
    static void post(Router r, Store store, String path, WebApi.Op op) {
        WebApi.post(r, store, HOST, "open", path, op);
    }
}
