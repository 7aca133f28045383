/*
 * Part of the local server; stands in for the cloud drive's open platform API (openapi.alipan.com):
 * the open-platform QR status, user drive/space/VIP info, file list/get/create folder/update
 * (rename, star)/trash, play records and the recently played videos. Every call but the QR status
 * needs a valid open access token (401 AccessTokenInvalid/AccessTokenExpired otherwise).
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

        post(r, "/adrive/v1.0/user/getDriveInfo", (c, b) -> {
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
        post(r, "/adrive/v1.0/user/getSpaceInfo", (c, b) -> {
            long used = store.all().stream().filter(n -> !n.folder() && !store.deleted(n)).mapToLong(n -> n.size).sum();
            JSONObject space = new JSONObject(true);
            space.put("used_size", used);
            space.put("total_size", store.account().total_size);
            JSONObject o = new JSONObject(true);
            o.put("personal_space_info", space);
            return Reply.json(o);
        });
        post(r, "/business/v1.0/user/getVipInfo", (c, b) -> {
            Store.Account a = store.account();
            JSONObject o = new JSONObject(true);
            o.put("identity", a.vip_identity);
            o.put("level", a.vip_level);
            o.put("expire", a.vip_expire);
            o.put("thirdPartyVip", a.third_party_vip);
            o.put("thirdPartyVipExpire", a.third_party_vip_expire);
            return Reply.json(o);
        });

        post(r, "/adrive/v1.0/openFile/list", (c, b) -> Reply.json(listing.list(b)));
        post(r, "/adrive/v1.0/openFile/get", (c, b) -> Reply.json(listing.json(store.get(b.getString("drive_id"), b.getString("file_id")))));
        post(r, "/adrive/v1.0/openFile/create", (c, b) -> {
            if (!"folder".equals(b.getString("type"))) {
                throw ApiError.bad("InvalidParameter.Type", "Only folders can be created.");
            }
            Store.Node n = store.addFolder(b.getString("drive_id"), b.getString("parent_file_id"), b.getString("name"), b.getString("check_name_mode"));
            JSONObject o = listing.json(n);
            o.put("file_name", n.name);
            return Reply.json(o);
        });
        post(r, "/adrive/v1.0/openFile/update", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            store.rename(n, b.getString("name"), WebApi.or(b.getString("check_name_mode"), "refuse"));
            if (b.get("starred") != null) {
                store.star(n, b.getBooleanValue("starred"));
            }
            return Reply.json(listing.json(n));
        });
        post(r, "/adrive/v1.0/openFile/recyclebin/trash", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            store.trash(n);
            JSONObject o = new JSONObject(true);
            o.put("drive_id", n.drive_id);
            o.put("file_id", n.file_id);
            o.put("async_task_id", "");
            return Reply.json(o);
        });
        post(r, "/adrive/v1.0/openFile/video/updateRecord", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            store.playRecord(n, number(b.getString("play_cursor")), number(b.getString("duration")));
            JSONObject o = new JSONObject(true);
            o.put("domain_id", "bj29");
            o.put("drive_id", n.drive_id);
            o.put("file_id", n.file_id);
            o.put("name", n.name);
            o.put("updated_at", Listing.iso(n.last_played));
            return Reply.json(o);
        });
        post(r, "/adrive/v1.1/openFile/video/recentList", (c, b) -> {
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
    private void post(Router r, String path, WebApi.Op op) {
        r.add(HOST, "POST", path, c -> {
            store.user(c.bearer(), "open");
            return op.run(c, c.json());
        });
    }
}
