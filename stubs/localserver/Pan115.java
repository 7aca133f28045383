/*
 * Part of the local server; stands in for the 115 drive: its passport (passportapi.115.com: PKCE
 * device-code sign-in, token refresh), its QR status service (qrcodeapi.115.com) and its open file
 * API (proapi.115.com: user info, list, folder info, download url, folder add, update, delete,
 * copy, move, recycle bin, search, upload init and OSS token), plus the URLs it hands out on this
 * server's own address: file content (/pan115/dl, bound to the User-Agent that asked for it, as
 * 115's are), thumbnails, the avatar and the upload callback that OSS calls (see Oss115).
 * Sign-in QRs are Store's QRs: fetching the URL a QR carries confirms it. Answers are
 * {state, code, message, data}; success answers carry no message.
 */
package localserver;

import static localserver.WebApi.empty;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Pan115 {
    public static final String PASSPORT = "passportapi.115.com";
    public static final String QRCODE = "qrcodeapi.115.com";
    public static final String PRO = "proapi.115.com";
    static final String BUCKET = "fhnfile";
    static final String CALLBACK_PATH = "/pan115/oss/callback";
    private static final Set<String> APPS = Set.of("exe", "apk", "msi", "dmg", "deb", "rpm", "ipa", "appimage", "pkg");

    /** A failed call: {state: false (0 on the passport), code, message, data: []}. */
    static class Fail extends RuntimeException {
        final Object state;
        final int code;

        Fail(Object state, int code, String message) {
            super(message);
            this.state = state;
            this.code = code;
        }

        JSONObject json() {
            JSONObject o = new JSONObject(true);
            o.put("state", state);
            o.put("code", code);
            o.put("message", getMessage());
            o.put("data", new JSONArray());
            return o;
        }
    }

    private final Store store;
    private final String base;
    private final Pan115Store db;
    /** code_challenge of each device-code sign-in, by uid (the Store QR id). */
    private final Map<String, String> challenges = new HashMap<>();

    public Pan115(Store store, String base) throws IOException {
        this.store = store;
        this.base = base;
        this.db = new Pan115Store(store);
    }

    public Pan115Store db() {
        return db;
    }

    private static Fail fail(int code, String message) {
        return new Fail(false, code, message);
    }

    private static Fail passFail(int code, String message) {
        return new Fail(0, code, message);
    }

    /** Runs a handler, turning a Fail into its answer and saving the 115 state afterwards. */
    private void add(Router r, String host, String method, String path, Router.Handler h) {
        r.add(host, method, path, c -> {
            try {
                return h.handle(c);
            } catch (Fail f) {
                return f.json();
            } finally {
                db.saveIfDirty();
            }
        });
    }

    private static JSONObject ok(Object state, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("state", state);
        o.put("code", 0);
        o.put("data", data);
        return o;
    }

    public void register(Router r) {
        // ------------------------------------------------------------ sign-in
        add(r, PASSPORT, "POST", "/open/authDeviceCode", c -> {
            Map<String, String> f = c.form();
            if (empty(f.get("client_id"))) {
                throw passFail(40140101, "client_id 不能为空");
            }
            if (empty(f.get("code_challenge")) || !"sha256".equalsIgnoreCase(f.get("code_challenge_method"))) {
                throw passFail(40140102, "code_challenge 参数错误");
            }
            challenges.keySet().removeIf(uid -> !store.qrs.containsKey(uid));
            Store.Qr q = store.newQr("115");
            challenges.put(q.id, f.get("code_challenge"));
            long time = q.created_at / 1000;
            JSONObject data = new JSONObject(true);
            data.put("uid", q.id);
            data.put("time", time);
            data.put("qrcode", base + "/qr/confirm/" + q.id);
            data.put("sign", sign(q.id, String.valueOf(time)));
            System.out.println("115 sign-in QR: fetch " + base + "/qr/confirm/" + q.id + " to scan it");
            return ok(1, data);
        });
        add(r, QRCODE, "GET", "/get/status", c -> {
            String uid = c.query("uid");
            Store.Qr q = uid == null ? null : store.qrs.get(uid);
            if (q == null || !q.kind.equals("115") || !sign(uid, c.query("time")).equals(c.query("sign"))) {
                throw passFail(40199001, "二维码无效");
            }
            if (store.expired(q) || q.code_used) {
                throw passFail(40199002, "二维码已过期");
            }
            JSONObject data = new JSONObject(true);
            data.put("status", q.confirmed_at > 0 ? 2 : 0);
            data.put("msg", q.confirmed_at > 0 ? "已确认登录" : "等待扫码");
            data.put("version", "1.0");
            return ok(1, data);
        });
        add(r, PASSPORT, "POST", "/open/deviceCodeToToken", c -> {
            Map<String, String> f = c.form();
            Store.Qr q = f.get("uid") == null ? null : store.qrs.get(f.get("uid"));
            if (q == null || !q.kind.equals("115") || q.confirmed_at == 0 || q.code_used) {
                throw passFail(40140105, "授权码无效或已使用");
            }
            String verifier = f.get("code_verifier");
            if (empty(verifier) || !Base64.getEncoder().encodeToString(DigestUtil.sha256(verifier)).equals(challenges.get(q.id))) {
                throw passFail(40140106, "code_verifier 校验失败");
            }
            q.code_used = true;
            challenges.remove(q.id);
            return ok(1, tokens());
        });
        add(r, PASSPORT, "POST", "/open/refreshToken", c -> {
            String refresh = c.form().get("refresh_token");
            Pan115Store.Token t = db.token(refresh);
            if (t == null || !t.kind.equals("refresh")) {
                throw passFail(40140116, "refresh_token 无效（已过期或者已经使用）");
            }
            db.revoke(refresh);
            return ok(1, tokens());
        });

        // ------------------------------------------------------------ account and files
        add(r, PRO, "GET", "/open/user/info", c -> {
            Pan115Store.Account a = user(c);
            JSONObject space = new JSONObject(true);
            long used = db.used();
            space.put("all_total", size(a.total_size));
            space.put("all_remain", size(Math.max(0, a.total_size - used)));
            space.put("all_use", size(used));
            JSONObject vip = new JSONObject(true);
            vip.put("level_name", a.vip_level);
            vip.put("expire", a.vip_expire);
            JSONObject data = new JSONObject(true);
            data.put("user_id", a.user_id);
            data.put("user_name", a.user_name);
            data.put("user_face_s", base + "/pan115/face");
            data.put("user_face_m", base + "/pan115/face");
            data.put("user_face_l", base + "/pan115/face");
            data.put("rt_space_info", space);
            data.put("vip_info", vip);
            return ok(true, data);
        });
        add(r, PRO, "GET", "/open/ufile/files", this::files);
        add(r, PRO, "GET", "/open/folder/get_info", c -> {
            user(c);
            Pan115Store.Node n = alive(c.query("file_id"));
            long[] usage = n.folder ? db.usage(n) : new long[]{n.size, 0, 0};
            JSONObject data = new JSONObject(true);
            data.put("count", usage[1]);
            data.put("size", formatSize(usage[0]));
            data.put("folder_count", usage[2]);
            data.put("play_long", 0);
            data.put("show_play_long", 0);
            data.put("ptime", n.ptime);
            data.put("utime", n.utime);
            data.put("is_share", "0");
            data.put("file_name", n.name);
            data.put("pick_code", n.pick_code);
            data.put("sha1", n.folder ? "" : n.sha1);
            data.put("is_mark", n.star ? "1" : "0");
            data.put("open_time", n.utime);
            data.put("file_category", n.folder ? "0" : "1");
            data.put("file_id", n.fid);
            JSONArray paths = new JSONArray();
            for (Pan115Store.Node p : db.ancestors(n)) {
                JSONObject o = new JSONObject(true);
                o.put("file_id", p.fid);
                o.put("file_name", p.name);
                paths.add(o);
            }
            data.put("paths", paths);
            return ok(true, data);
        });
        add(r, PRO, "POST", "/open/ufile/downurl", c -> {
            user(c);
            String ua = c.header("User-Agent") == null ? "" : c.header("User-Agent");
            JSONObject data = new JSONObject(true);
            for (String pc : list(c.form().get("pick_code"))) {
                Pan115Store.Node n = db.byPickCode(pc);
                if (n == null || !db.alive(n)) {
                    throw fail(50003, "文件不存在或已删除");
                }
                if (n.folder) {
                    throw fail(50028, "不能下载文件夹");
                }
                long t = System.currentTimeMillis() / 1000 + 6 * 3600;
                JSONObject url = new JSONObject(true);
                url.put("url", base + "/pan115/dl/" + n.pick_code + "?t=" + t + "&s=" + urlSign(n.pick_code, t, ua));
                JSONObject o = new JSONObject(true);
                o.put("file_name", n.name);
                o.put("file_size", n.size);
                o.put("pick_code", n.pick_code);
                o.put("sha1", n.sha1);
                o.put("url", url);
                data.put(n.fid, o);
            }
            return ok(true, data);
        });
        add(r, PRO, "POST", "/open/folder/add", c -> {
            user(c);
            Map<String, String> f = c.form();
            String name = f.get("file_name") == null ? "" : f.get("file_name").trim();
            checkName(name);
            Pan115Store.Node parent = folder(f.get("pid"));
            if (db.children(parent.fid).stream().anyMatch(n -> n.folder && n.name.equals(name))) {
                throw fail(20004, "该目录名称已存在。");
            }
            Pan115Store.Node n = db.addFolder(parent.fid, name);
            db.touch(parent);
            JSONObject data = new JSONObject(true);
            data.put("file_name", n.name);
            data.put("file_id", n.fid);
            return ok(true, data);
        });
        add(r, PRO, "POST", "/open/ufile/update", c -> {
            user(c);
            Map<String, String> f = c.form();
            Pan115Store.Node n = alive(f.get("file_id"));
            notRoot(n);
            String name = f.get("file_name") == null ? "" : f.get("file_name").trim();
            if (!name.isEmpty() && !name.equals(n.name)) {
                checkName(name);
                n.name = name;
                db.touch(n);
            }
            String star = f.get("star");
            if ("1".equals(star) || "0".equals(star)) {
                n.star = "1".equals(star);
                db.changed();
            }
            JSONObject data = new JSONObject(true);
            data.put("file_name", n.name);
            data.put("star", n.star ? "1" : "0");
            return ok(true, data);
        });
        add(r, PRO, "POST", "/open/ufile/delete", c -> {
            user(c);
            List<Pan115Store.Node> nodes = nodes(c.form().get("file_ids"));
            long now = System.currentTimeMillis() / 1000;
            for (Pan115Store.Node n : nodes) {
                n.trashed = true;
                n.dtime = now;
            }
            db.changed();
            return ok(true, new JSONArray());
        });
        add(r, PRO, "POST", "/open/ufile/copy", c -> {
            user(c);
            Map<String, String> f = c.form();
            Pan115Store.Node target = folder(f.get("pid"));
            List<Pan115Store.Node> nodes = nodes(f.get("file_id"));
            checkInto(target, nodes);
            for (Pan115Store.Node n : nodes) {
                if (!"1".equals(f.get("nodupli")) || db.children(target.fid).stream().noneMatch(k -> k.name.equals(n.name))) {
                    db.copy(n, target.fid);
                }
            }
            db.touch(target);
            return ok(true, new JSONArray());
        });
        add(r, PRO, "POST", "/open/ufile/move", c -> {
            user(c);
            Map<String, String> f = c.form();
            Pan115Store.Node target = folder(f.get("to_cid"));
            List<Pan115Store.Node> nodes = nodes(f.get("file_ids"));
            checkInto(target, nodes);
            for (Pan115Store.Node n : nodes) {
                n.pid = target.fid;
                db.changed();
            }
            db.touch(target);
            return ok(true, new JSONArray());
        });
        add(r, PRO, "GET", "/open/rb/list", c -> {
            user(c);
            List<Pan115Store.Node> bin = db.bin();
            int offset = intval(c.query("offset")), limit = limit(c.query("limit"), 40);
            JSONObject data = new JSONObject(true);
            for (Pan115Store.Node n : slice(bin, offset, limit)) {
                JSONObject o = new JSONObject(true);
                o.put("id", n.fid);
                o.put("file_name", n.name);
                o.put("type", n.folder ? "2" : "1");
                o.put("file_size", n.folder ? 0 : n.size);
                o.put("dtime", n.dtime);
                o.put("thumb_url", thumb(n));
                o.put("status", "2");
                o.put("cid", n.pid);
                Pan115Store.Node p = db.node(n.pid);
                o.put("parent_name", p == null ? "" : p.name);
                o.put("pick_code", n.pick_code);
                o.put("sha1", n.folder ? "" : n.sha1);
                o.put("ico", n.folder ? "" : Listing.extension(n.name));
                o.put("play_long", 0);
                data.put(n.fid, o);
            }
            JSONObject o = ok(true, data);
            o.put("count", bin.size());
            o.put("offset", offset);
            o.put("limit", limit);
            return o;
        });
        add(r, PRO, "POST", "/open/rb/revert", c -> {
            user(c);
            for (Pan115Store.Node n : binNodes(c.form().get("tid"))) {
                n.trashed = false;
                Pan115Store.Node p = db.node(n.pid);
                if (p == null || !db.alive(p)) {
                    n.pid = Pan115Store.ROOT;
                }
                db.changed();
            }
            return ok(true, new JSONArray());
        });
        add(r, PRO, "POST", "/open/rb/del", c -> {
            user(c);
            String tid = c.form().get("tid");
            for (Pan115Store.Node n : empty(tid) ? db.bin() : binNodes(tid)) {
                n.deleted = true;
                db.changed();
            }
            return ok(true, new JSONArray());
        });
        add(r, PRO, "GET", "/open/ufile/search", this::search);
        add(r, PRO, "GET", "/open/upload/get_token", c -> {
            user(c);
            Pan115Store.Sts s = new Pan115Store.Sts();
            String id = "STS." + store.randomHex(12);
            s.secret = store.randomHex(20);
            s.token = store.randomHex(48);
            s.expires_at = System.currentTimeMillis() + 3600 * 1000L;
            db.state().sts.values().removeIf(old -> old.expires_at < System.currentTimeMillis());
            db.state().sts.put(id, s);
            db.changed();
            JSONObject data = new JSONObject(true);
            data.put("endpoint", base);
            data.put("AccessKeyId", id);
            data.put("AccessKeySecret", s.secret);
            data.put("SecurityToken", s.token);
            data.put("Expiration", Instant.ofEpochMilli(s.expires_at).toString());
            return ok(true, data);
        });
        add(r, PRO, "POST", "/open/upload/init", this::uploadInit);

        // ------------------------------------------------------------ URLs handed out
        r.add("", "GET", "/pan115/dl/{pick}", c -> {
            String pick = c.param("pick"), t = c.query("t");
            String ua = c.header("User-Agent") == null ? "" : c.header("User-Agent");
            long until = t == null || !t.matches("\\d+") ? 0 : Long.parseLong(t);
            if (until < System.currentTimeMillis() / 1000 || !urlSign(pick, until, ua).equals(c.query("s"))) {
                Reply denied = Reply.bytes("text/plain;charset=UTF-8", "403 Forbidden: the link expired or was issued for another User-Agent".getBytes());
                denied.status = 403;
                return denied;
            }
            Pan115Store.Node n = db.byPickCode(pick);
            if (n == null || n.folder || !db.alive(n)) {
                throw ApiError.notFound("file");
            }
            return Reply.file(store.blob(n.sha1), Listing.mimeType(n.name), n.name, c.header("Range"));
        });
        r.add("", "GET", "/pan115/thumb/{pick}", c -> {
            Pan115Store.Node n = db.byPickCode(c.param("pick"));
            if (n == null || n.folder || !Listing.category(n.name).equals("image")) {
                throw ApiError.notFound("thumbnail");
            }
            return Reply.file(store.blob(n.sha1), Listing.mimeType(n.name), null, null);
        });
        r.add("", "GET", "/pan115/face", c -> Reply.bytes("image/png", Store.png(new java.awt.Color(220, 90, 60))));
        add(r, "", "POST", CALLBACK_PATH, c -> uploaded(c.form()));
        new Oss115(db, this).register(r);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject tokens() {
        JSONObject data = new JSONObject(true);
        data.put("access_token", db.issue("access"));
        data.put("refresh_token", db.issue("refresh"));
        data.put("expires_in", store.expiresIn());
        return data;
    }

    private Pan115Store.Account user(Call c) {
        Pan115Store.Token t = db.token(c.bearer());
        if (t == null || !t.kind.equals("access")) {
            throw fail(40140124, "access_token 校验失败（防篡改）");
        }
        if (t.expires_at < System.currentTimeMillis()) {
            throw fail(40140125, "access_token 校验失败（令牌过期）");
        }
        return db.state().account;
    }

    private String sign(String uid, String time) {
        return DigestUtil.sha1Hex(db.state().secret + ":" + uid + ":" + time);
    }

    private String urlSign(String pick, long until, String ua) {
        return DigestUtil.sha1Hex(db.state().secret + ":" + pick + ":" + until + ":" + ua).substring(0, 20);
    }

    /** As PHP's intval: leading digits, else 0. */
    static int intval(String s) {
        // A leading minus sign gives 0 here, whereas PHP's intval reads "-5" as -5. Digits past
        // the int range give Integer.MAX_VALUE, a 32-bit cap rather than PHP's 64-bit one.
        String d = s == null ? "" : s.trim().replaceFirst("^(\\d*).*$", "$1");
        try {
            return d.isEmpty() ? 0 : Integer.parseInt(d);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** A folder id as the API reads it: digits, anything else is the root. */
    static String cid(String s) {
        String d = s == null ? "" : s.trim().replaceFirst("^(\\d*).*$", "$1").replaceFirst("^0+(?=\\d)", "");
        return d.isEmpty() ? Pan115Store.ROOT : d;
    }

    private static int limit(String s, int dflt) {
        int n = intval(s);
        return n <= 0 ? dflt : Math.min(n, 1150);
    }

    /** The items from offset, at most limit of them. */
    private static <T> List<T> slice(List<T> list, int offset, int limit) {
        return list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
    }

    private static List<String> list(String ids) {
        List<String> list = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(id.trim());
            }
        }
        return list;
    }

    private static void checkName(String name) {
        if (name.isEmpty()) {
            throw fail(20001, "请输入名称");
        }
        if (name.contains("/") || name.contains("\\")) {
            throw fail(20002, "名称不能包含 / 或 \\");
        }
    }

    private static void notRoot(Pan115Store.Node n) {
        if (n.fid.equals(Pan115Store.ROOT)) {
            throw fail(20003, "不能操作根目录");
        }
    }

    /** A live node by id (the root included). */
    private Pan115Store.Node alive(String fid) {
        Pan115Store.Node n = db.node(fid);
        if (n == null || !db.alive(n)) {
            throw fail(50003, "文件不存在或已删除");
        }
        return n;
    }

    private Pan115Store.Node folder(String fid) {
        Pan115Store.Node n = db.node(cid(fid));
        if (n == null || !n.folder || !db.alive(n)) {
            throw fail(20018, "目录不存在或已删除");
        }
        return n;
    }

    /** Live nodes (not the root) of a comma list; fails if none is given or one is missing. */
    private List<Pan115Store.Node> nodes(String ids) {
        List<Pan115Store.Node> list = new ArrayList<>();
        for (String id : list(ids)) {
            Pan115Store.Node n = alive(id);
            notRoot(n);
            list.add(n);
        }
        if (list.isEmpty()) {
            throw fail(20005, "请选择文件");
        }
        return list;
    }

    private List<Pan115Store.Node> binNodes(String ids) {
        List<Pan115Store.Node> list = new ArrayList<>();
        for (String id : list(ids)) {
            Pan115Store.Node n = db.node(id);
            if (n == null || !n.trashed || db.gone(n)) {
                throw fail(50003, "回收站中没有该文件");
            }
            list.add(n);
        }
        if (list.isEmpty()) {
            throw fail(20005, "请选择文件");
        }
        return list;
    }

    private void checkInto(Pan115Store.Node target, List<Pan115Store.Node> nodes) {
        for (Pan115Store.Node n : nodes) {
            if (db.inside(target, n)) {
                throw fail(20006, "不能移动或复制到自身或其子目录");
            }
        }
    }

    private static JSONObject size(long bytes) {
        JSONObject o = new JSONObject(true);
        o.put("size", bytes);
        o.put("size_format", formatSize(bytes));
        return o;
    }

    /** "512B", "1.5KB", "1.21GB". */
    static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        String s = String.format(Locale.ROOT, "%.2f", v).replaceFirst("\\.?0+$", "");
        return s + units[u];
    }

    /** 115's category codes: 1 document, 2 image, 3 audio, 4 video, 5 archive, 6 application, 7 other. */
    static int type(String name) {
        switch (Listing.category(name)) {
            case "doc":
                return 1;
            case "image":
                return 2;
            case "audio":
                return 3;
            case "video":
                return 4;
            case "zip":
                return 5;
            default:
                return APPS.contains(Listing.extension(name)) ? 6 : 7;
        }
    }

    private String thumb(Pan115Store.Node n) {
        return !n.folder && Listing.category(n.name).equals("image") ? base + "/pan115/thumb/" + n.pick_code : "";
    }

    /** A node as ufile/files shows it. */
    private JSONObject item(Pan115Store.Node n) {
        JSONObject o = new JSONObject(true);
        o.put("fid", n.fid);
        o.put("aid", "1");
        o.put("pid", n.pid);
        o.put("fc", n.folder ? "0" : "1");
        o.put("fn", n.name);
        o.put("fco", "");
        o.put("ism", n.star ? "1" : "0");
        o.put("isp", "0");
        o.put("pc", n.pick_code);
        o.put("upt", n.utime);
        o.put("uet", n.utime);
        o.put("uppt", n.ptime);
        o.put("cm", 0);
        o.put("fdesc", n.desc == null ? "" : n.desc);
        o.put("ispl", "0");
        o.put("fl", new JSONArray());
        if (n.folder) {
            o.put("sha1", "");
            o.put("fs", 0);
        } else {
            o.put("sha1", n.sha1);
            o.put("fs", n.size);
            o.put("fta", "1");
            o.put("ico", Listing.extension(n.name));
            o.put("fatr", "0");
            o.put("isv", type(n.name) == 4 ? 1 : 0);
            o.put("def", 0);
            o.put("def2", 0);
            o.put("play_long", 0);
            String thumb = thumb(n);
            if (!thumb.isEmpty()) {
                o.put("thumb", thumb);
                o.put("uo", thumb);
            }
        }
        return o;
    }

    /** Sorts folders first, then by o (file_name, user_utime, user_ptime, file_size) and asc. */
    private static void sort(List<Pan115Store.Node> nodes, String o, boolean asc) {
        Comparator<Pan115Store.Node> by;
        if ("user_utime".equals(o)) {
            by = Comparator.comparingLong(n -> n.utime);
        } else if ("user_ptime".equals(o)) {
            by = Comparator.comparingLong(n -> n.ptime);
        } else if ("file_size".equals(o)) {
            by = Comparator.comparingLong(n -> n.size);
        } else {
            by = Comparator.comparing((Pan115Store.Node n) -> n.name, String.CASE_INSENSITIVE_ORDER);
        }
        Comparator<Pan115Store.Node> cmp = Comparator.comparingInt((Pan115Store.Node n) -> n.folder ? 0 : 1)
                .thenComparing(asc ? by : by.reversed())
                .thenComparing(n -> n.name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(n -> n.fid);
        nodes.sort(cmp);
    }

    // ---------------------------------------------------------------- list, search

    private Object files(Call c) {
        user(c);
        Pan115Store.Node folder = folder(c.query("cid"));
        boolean cur = !"0".equals(c.query("cur"));
        boolean showDir = !"0".equals(c.query("show_dir"));
        boolean star = "1".equals(c.query("star"));
        int type = intval(c.query("type"));
        String suffix = c.query("suffix");
        List<Pan115Store.Node> nodes = new ArrayList<>();
        for (Pan115Store.Node n : cur ? db.children(folder.fid) : db.descendants(folder.fid)) {
            boolean filtered = type > 0 || !empty(suffix);
            if (n.folder ? showDir && !filtered : (empty(suffix) || Listing.extension(n.name).equalsIgnoreCase(suffix)) && (type <= 0 || !empty(suffix) || type(n.name) == type)) {
                if (!star || n.star) {
                    nodes.add(n);
                }
            }
        }
        String o = empty(c.query("o")) ? "file_name" : c.query("o");
        boolean asc = !"0".equals(c.query("asc"));
        sort(nodes, o, asc);
        int offset = intval(c.query("offset")), limit = limit(c.query("limit"), 20);
        JSONArray data = new JSONArray();
        for (Pan115Store.Node n : slice(nodes, offset, limit)) {
            data.add(item(n));
        }
        JSONObject out = ok(true, data);
        out.put("count", nodes.size());
        out.put("cid", folder.fid);
        out.put("cur", cur ? 1 : 0);
        out.put("offset", offset);
        out.put("limit", limit);
        out.put("order", o);
        out.put("is_asc", asc ? 1 : 0);
        return out;
    }

    private Object search(Call c) {
        Pan115Store.Account a = user(c);
        String value = c.query("search_value");
        if (empty(value)) {
            throw fail(20021, "请输入搜索关键字");
        }
        String fc = c.query("fc");
        int type = intval(c.query("type"));
        String needle = value.toLowerCase(Locale.ROOT);
        List<Pan115Store.Node> nodes = new ArrayList<>();
        for (Pan115Store.Node n : db.descendants(Pan115Store.ROOT)) {
            if (!n.name.toLowerCase(Locale.ROOT).contains(needle) || "1".equals(fc) && !n.folder || "2".equals(fc) && n.folder
                    || type > 0 && (n.folder || type(n.name) != type)) {
                continue;
            }
            nodes.add(n);
        }
        nodes.sort(Comparator.comparingLong((Pan115Store.Node n) -> n.utime).reversed().thenComparing(n -> n.name));
        int offset = intval(c.query("offset")), limit = limit(c.query("limit"), 20);
        JSONArray data = new JSONArray();
        for (Pan115Store.Node n : slice(nodes, offset, limit)) {
            JSONObject o = new JSONObject(true);
            o.put("file_id", n.fid);
            o.put("user_id", a.user_id);
            o.put("sha1", n.folder ? "" : n.sha1);
            o.put("file_name", n.name);
            o.put("file_size", n.folder ? 0 : n.size);
            o.put("user_ptime", n.ptime);
            o.put("user_utime", n.utime);
            o.put("pick_code", n.pick_code);
            o.put("parent_id", n.pid);
            o.put("cid", n.pid);
            o.put("area_id", "1");
            o.put("is_private", 0);
            o.put("file_category", n.folder ? "0" : "1");
            o.put("ico", n.folder ? "" : Listing.extension(n.name));
            o.put("thumb_url", thumb(n));
            o.put("play_long", 0);
            data.add(o);
        }
        JSONObject out = ok(true, data);
        out.put("count", nodes.size());
        out.put("offset", offset);
        out.put("limit", limit);
        return out;
    }

    // ---------------------------------------------------------------- upload

    /**
     * upload/init: content the server already has is a rapid upload, after a sign check (status
     * 7, code 701: the SHA1 of a byte range, "start-end", sent back as sign_val with the
     * sign_key); other content goes to OSS (status 1, code 0: bucket, object and the callback that
     * files it when the object is stored).
     */
    private Object uploadInit(Call c) throws IOException {
        Pan115Store.Account a = user(c);
        Map<String, String> f = c.form();
        String name = f.get("file_name") == null ? "" : f.get("file_name").trim();
        checkName(name);
        String target = f.get("target") == null ? "" : f.get("target");
        if (!target.matches("U_1_\\d+")) {
            throw fail(10002, "target 参数错误");
        }
        Pan115Store.Node parent = folder(target.substring(4));
        String sha1 = f.get("fileid") == null ? "" : f.get("fileid").toUpperCase();
        long size = f.get("file_size") == null || !f.get("file_size").matches("\\d+") ? -1 : Long.parseLong(f.get("file_size"));
        if (!sha1.matches("[0-9A-F]{40}") || size < 0) {
            throw fail(10003, "fileid 或 file_size 参数错误");
        }
        JSONObject data = new JSONObject(true);
        data.put("target", target);
        java.nio.file.Path blob = store.blob(sha1);
        if (Files.exists(blob) && Files.size(blob) == size) {
            String signKey = f.get("sign_key");
            Pan115Store.Upload check = empty(signKey) ? null : db.state().uploads.get("sign:" + signKey);
            if (size > 0 && (check == null || !check.sha1.equals(sha1))) {
                long start = size <= 128 * 1024 ? 0 : store.randomInt((int) Math.min(Integer.MAX_VALUE, size - 128 * 1024));
                long end = Math.min(size - 1, start + 128 * 1024 - 1);
                Pan115Store.Upload u = new Pan115Store.Upload();
                u.sign_key = store.randomHex(20);
                u.sign_check = start + "-" + end;
                u.sha1 = sha1;
                u.created = System.currentTimeMillis();
                db.state().uploads.values().removeIf(old -> old.created < System.currentTimeMillis() - 3600 * 1000L);
                db.state().uploads.put("sign:" + u.sign_key, u);
                db.changed();
                data.put("status", 7);
                data.put("statuscode", 701);
                data.put("sign_key", u.sign_key);
                data.put("sign_check", u.sign_check);
                data.put("pick_code", "");
                data.put("file_id", "");
                JSONObject o = new JSONObject(true);
                o.put("state", true);
                o.put("code", 701);
                o.put("data", data);
                return o;
            }
            if (check != null) {
                String[] range = check.sign_check.split("-");
                long from = Long.parseLong(range[0]), to = Long.parseLong(range[1]);
                byte[] part = new byte[(int) (to - from + 1)];
                try (RandomAccessFile in = new RandomAccessFile(blob.toFile(), "r")) {
                    in.seek(from);
                    in.readFully(part);
                }
                if (!Pan115Store.sha1(part).equalsIgnoreCase(f.get("sign_val") == null ? "" : f.get("sign_val"))) {
                    throw fail(702, "sign_val 校验失败");
                }
                db.state().uploads.remove("sign:" + signKey);
            }
            Pan115Store.Node n = db.addFile(parent.fid, name, sha1, size, null);
            db.touch(parent);
            data.put("status", 2);
            data.put("statuscode", 0);
            data.put("pick_code", n.pick_code);
            data.put("file_id", n.fid);
            data.put("sign_key", "");
            data.put("sign_check", "");
            return ok(true, data);
        }
        Pan115Store.Upload u = new Pan115Store.Upload();
        u.object = "u115/" + store.randomHex(16);
        u.name = name;
        u.cid = parent.fid;
        u.sha1 = sha1;
        u.size = size;
        u.pick_code = db.newPickCode();
        u.created = System.currentTimeMillis();
        db.state().uploads.values().removeIf(old -> old.created < System.currentTimeMillis() - 24 * 3600 * 1000L);
        db.state().uploads.put(u.object, u);
        db.changed();
        JSONObject callback = new JSONObject(true);
        callback.put("callbackUrl", base + CALLBACK_PATH);
        callback.put("callbackBody", "bucket=${bucket}&object=${object}&etag=${etag}&size=${size}&file_name=${x:file_name}&target=${x:target}&user_id=${x:user_id}");
        JSONObject vars = new JSONObject(true);
        vars.put("x:file_name", name);
        vars.put("x:target", target);
        vars.put("x:user_id", a.user_id);
        JSONObject cb = new JSONObject(true);
        cb.put("callback", JSON.toJSONString(callback));
        cb.put("callback_var", JSON.toJSONString(vars));
        data.put("status", 1);
        data.put("statuscode", 0);
        data.put("pick_code", u.pick_code);
        data.put("file_id", "");
        data.put("sign_key", "");
        data.put("sign_check", "");
        data.put("bucket", BUCKET);
        data.put("object", u.object);
        data.put("callback", cb);
        return ok(true, data);
    }

    /** The upload callback (called by OSS once the object is stored): files the object in its folder. */
    JSONObject uploaded(Map<String, String> form) {
        Pan115Store.Upload u = db.state().uploads.get(form.get("object"));
        Pan115Store.OssObject stored = form.get("object") == null ? null : db.state().objects.get(form.get("object"));
        if (u == null || stored == null || !BUCKET.equals(form.get("bucket")) || !db.state().account.user_id.equals(form.get("user_id"))) {
            throw fail(10010, "上传任务不存在");
        }
        if (!stored.sha1.equals(u.sha1) || stored.size != u.size) {
            throw fail(10011, "文件校验失败：内容与 fileid/file_size 不符");
        }
        Pan115Store.Node parent = folder(u.cid);
        Pan115Store.Node n = db.addFile(parent.fid, u.name, stored.sha1, stored.size, u.pick_code);
        db.touch(parent);
        db.state().uploads.remove(u.object);
        db.changed();
        JSONObject data = new JSONObject(true);
        data.put("pick_code", n.pick_code);
        data.put("file_name", n.name);
        data.put("file_size", n.size);
        data.put("file_id", n.fid);
        data.put("thumb_url", thumb(n));
        data.put("sha1", n.sha1);
        data.put("aid", 1);
        data.put("cid", n.pid);
        return ok(true, data);
    }

    /** The callback as a Reply-producing call (used by Oss115 in-process). */
    JSONObject callback(Map<String, String> form) {
        try {
            return uploaded(form);
        } catch (Fail f) {
            return f.json();
        } finally {
            db.saveIfDirty();
        }
    }
}
