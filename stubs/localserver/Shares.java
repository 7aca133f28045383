/*
 * Part of the local server; stands in for the cloud drive's share services: share links (create,
 * list, update, cancel, also as /v2/batch sub-requests), opening a link anonymously (get_by_anonymous,
 * get_share_token, list_by_share with x-share-token), saving from a link (batch /file/copy with
 * share_id: real copies, marked with the share so recentSaveFileFromShare lists them), the list of
 * links saved from (recent_copy_list, batch_delete_copy_records) and quick transfers
 * (/adrive/v1/share/*). Links, quick transfers and save records are kept in <data>/shares.json;
 * share tokens live in memory for two hours. The program's publisher share (fqu79Z2dBbu, opened
 * once a day for update.txt) is seeded in a drive of its own.
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Shares {
    public static final String URL = "https://www.alipan.com/s/", QUICK_URL = "https://www.alipan.com/t/";
    private static final long TOKEN_LIFE = 7200 * 1000L, QUICK_LIFE = 24 * 3600 * 1000L;
    private static final String PUBLISHER_SHARE = "fqu79Z2dBbu";
    private static final String ID_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A share link; expires_at 0 = never. status: enabled or canceled. */
    public static class Link {
        public String share_id, share_pwd = "", drive_id, share_name, creator, status = "enabled";
        public List<String> file_id_list = new ArrayList<>();
        public long created_at, updated_at, expires_at;
        public long preview_count, save_count, download_count, access_count;
    }

    public static class FileRef {
        public String drive_id, file_id;
    }

    /** A quick transfer (快传): its files, valid for a day. */
    public static class Quick {
        public String share_id, share_name;
        public List<FileRef> files = new ArrayList<>();
        public long created_at, expires_at;
    }

    /** A link this account saved files from: first and latest save. */
    public static class Saved {
        public String share_id;
        public long first_saved, last_saved;
    }

    public static class State {
        public Map<String, Link> links = new LinkedHashMap<>();
        public Map<String, Quick> quick = new LinkedHashMap<>();
        public Map<String, Saved> saved = new LinkedHashMap<>();
    }

    private record Token(String share_id, long expires_at) {
    }

    private final Store store;
    private final Listing listing;
    private final WebApi web;
    private final Path file;
    private final Map<String, Token> tokens = new HashMap<>();
    private final State state;

    public Shares(Store store, Listing listing, WebApi web) throws IOException {
        this.store = store;
        this.listing = listing;
        this.web = web;
        this.file = store.dir().resolve("shares.json");
        state = Files.exists(file) ? JSON.parseObject(Files.readString(file), State.class) : new State();
        if (!state.links.containsKey(PUBLISHER_SHARE)) {
            seedPublisherShare();
        }
    }

    /**
     * The program's publisher share, which it opens once a day (AliWebApiUtils.checkUpdateTxt): the
     * folder it names, holding update.txt, in a drive of another owner.
     */
    private void seedPublisherShare() {
        String drive = "1000";
        store.addFolderWithId(drive, "", "root", "root");
        Store.Node folder = store.addFolderWithId(drive, "root", "6404064af38c71856a7e4f93a22ff3dd581d5b65", "更新说明");
        if (store.children(drive, folder.file_id).stream().noneMatch(n -> n.name.equals("update.txt"))) {
            store.addFile(drive, folder.file_id, "update.txt", "更新说明见程序的版本检查。\n".getBytes(StandardCharsets.UTF_8));
        }
        Link l = new Link();
        l.share_id = PUBLISHER_SHARE;
        l.drive_id = drive;
        l.file_id_list.add(folder.file_id);
        l.share_name = folder.name;
        l.creator = "publisher";
        l.created_at = l.updated_at = folder.created_at;
        state.links.put(l.share_id, l);
        save();
        store.saveIfDirty();
    }

    /** Registered after WebApi: takes over batch /file/copy for copies that name a share_id. */
    public void register(Router r) {
        web.post(r, "/adrive/v2/share_link/create", (c, b) -> Reply.json(json(create(b))));
        web.post(r, "/adrive/v3/share_link/list", (c, b) -> {
            String creator = b.getString("creator");
            boolean canceled = b.getBooleanValue("include_canceled");
            List<JSONObject> items = new ArrayList<>();
            for (Link l : state.links.values()) {
                if ((WebApi.empty(creator) || creator.equals(l.creator)) && (canceled || !l.status.equals("canceled"))) {
                    items.add(json(l));
                }
            }
            return Reply.json(Listing.page(items, b, b.getString("order_by"), b.getString("order_direction")));
        });
        web.post(r, "/adrive/v2/share_link/update", this::update);
        web.addBatchOp("/share_link/update", this::update);
        web.addBatchOp("/share_link/cancel", (c, b) -> {
            Link l = link(b.getString("share_id"));
            l.status = "canceled";
            l.updated_at = System.currentTimeMillis();
            tokens.values().removeIf(t -> t.share_id.equals(l.share_id));
            save();
            return Reply.json(204, new JSONObject());
        });

        // Opening a link needs no sign-in; its files need the share token.
        r.add(WebApi.HOST, "POST", "/v2/share_link/get_by_anonymous", c -> {
            Link l = open(c.json().getString("share_id"));
            l.access_count++;
            save();
            JSONArray infos = new JSONArray();
            for (Store.Node n : shared(l)) {
                JSONObject o = new JSONObject(true);
                o.put("type", n.type);
                o.put("file_id", n.file_id);
                o.put("file_name", n.name);
                infos.add(o);
            }
            JSONObject o = new JSONObject(true);
            o.put("share_id", l.share_id);
            o.put("share_name", l.share_name);
            o.put("share_title", l.share_name);
            o.put("expiration", l.expires_at == 0 ? "" : Listing.iso(l.expires_at));
            o.put("updated_at", Listing.iso(l.updated_at));
            o.put("creator_id", l.creator);
            // This stub always names this account as the sharer, even for the seeded publisher
            // share whose creator is "publisher"; the real service names the link's owner.
            o.put("creator_name", store.account().nick_name);
            o.put("display_name", store.account().nick_name);
            o.put("avatar", store.account().avatar);
            o.put("has_pwd", !l.share_pwd.isEmpty());
            o.put("file_count", infos.size());
            o.put("file_infos", infos);
            return Reply.json(o);
        });
        r.add(WebApi.HOST, "POST", "/v2/share_link/get_share_token", c -> {
            JSONObject b = c.json();
            Link l = open(b.getString("share_id"));
            if (!l.share_pwd.isEmpty() && !l.share_pwd.equals(WebApi.or(b.getString("share_pwd"), "").trim())) {
                throw ApiError.bad("InvalidResource.SharePwd", "The resource share_pwd is not valid. Please check.");
            }
            String token = store.randomHex(24);
            long now = System.currentTimeMillis();
            tokens.values().removeIf(x -> x.expires_at < now);
            tokens.put(token, new Token(l.share_id, now + TOKEN_LIFE));
            l.preview_count++;
            save();
            JSONObject o = new JSONObject(true);
            o.put("share_token", token);
            o.put("expire_time", Listing.iso(now + TOKEN_LIFE));
            o.put("expires_in", TOKEN_LIFE / 1000);
            return Reply.json(o);
        });
        r.add(WebApi.HOST, "POST", "/adrive/v2/file/list_by_share", c -> {
            JSONObject b = c.json();
            Link l = byToken(c, b.getString("share_id"));
            String parent = WebApi.or(b.getString("parent_file_id"), "root");
            List<Store.Node> nodes;
            if (parent.equals("root")) {
                nodes = shared(l);
            } else {
                Store.Node folder = inShare(l, parent);
                if (!folder.folder()) {
                    throw ApiError.notFound("parent folder");
                }
                nodes = store.children(folder.drive_id, folder.file_id);
            }
            List<JSONObject> items = new ArrayList<>();
            for (Store.Node n : nodes) {
                JSONObject o = listing.json(n);
                o.put("share_id", l.share_id);
                items.add(o);
            }
            return Reply.json(Listing.page(items, b, WebApi.or(b.getString("order_by"), "name"), b.getString("order_direction")));
        });

        WebApi.Op plainCopy = web.batchOp("/file/copy");
        web.addBatchOp("/file/copy", (c, b) -> b.containsKey("share_id") ? copy(c, b) : plainCopy.run(c, b));
        web.post(r, "/adrive/v2/share_link/recent_copy_list", (c, b) -> {
            List<JSONObject> items = new ArrayList<>();
            for (Saved s : state.saved.values()) {
                Link l = state.links.get(s.share_id);
                if (l == null) {
                    continue;
                }
                JSONObject o = json(l);
                o.remove("share_pwd");
                o.put("status", status(l));
                o.put("gmt_created", Listing.iso(s.last_saved));
                o.put("first_saved_at", Listing.iso(s.first_saved));
                items.add(o);
            }
            return Reply.json(Listing.page(items, b, WebApi.or(b.getString("order_by"), "gmt_created DESC"), "DESC"));
        });
        web.post(r, "/adrive/v2/share_link/batch_delete_copy_records", (c, b) -> {
            JSONArray ids = b.getJSONArray("share_ids");
            if (ids != null) {
                ids.forEach(id -> state.saved.remove(String.valueOf(id)));
                save();
            }
            return Reply.json(new JSONObject());
        });

        web.post(r, "/adrive/v1/share/create", (c, b) -> {
            Quick q = new Quick();
            JSONArray list = b.getJSONArray("drive_file_list");
            for (JSONObject f : list == null ? List.<JSONObject>of() : list.toJavaList(JSONObject.class)) {
                Store.Node n = alive(f.getString("drive_id"), f.getString("file_id"));
                FileRef ref = new FileRef();
                ref.drive_id = n.drive_id;
                ref.file_id = n.file_id;
                q.files.add(ref);
                q.share_name = q.share_name == null ? n.name : q.share_name;
            }
            if (q.files.isEmpty()) {
                throw ApiError.bad("InvalidParameter.DriveFileList", "The input parameter drive_file_list is not valid.");
            }
            if (q.files.size() > 1) {
                q.share_name += " 等" + q.files.size() + "个文件";
            }
            q.share_id = newId();
            q.created_at = System.currentTimeMillis();
            q.expires_at = q.created_at + QUICK_LIFE;
            state.quick.put(q.share_id, q);
            save();
            return Reply.json(json(q));
        });
        web.post(r, "/adrive/v1/share/list", (c, b) -> {
            List<JSONObject> items = new ArrayList<>();
            state.quick.values().forEach(q -> items.add(json(q)));
            return Reply.json(Listing.page(items, b, WebApi.or(b.getString("order_by"), "created_at"), WebApi.or(b.getString("order_direction"), "DESC")));
        });
        web.post(r, "/adrive/v1/share/cancel", (c, b) -> {
            if (state.quick.remove(b.getString("share_id")) == null) {
                throw new ApiError(404, "NotFound.Share", "The resource share cannot be found.");
            }
            save();
            return Reply.json(new JSONObject());
        });
    }

    private Link create(JSONObject b) {
        String drive = b.getString("drive_id");
        JSONArray ids = b.getJSONArray("file_id_list");
        Link l = new Link();
        for (Object id : ids == null ? List.of() : ids) {
            Store.Node n = alive(drive, String.valueOf(id));
            l.file_id_list.add(n.file_id);
            l.share_name = l.share_name == null ? n.name : l.share_name;
        }
        if (l.file_id_list.isEmpty()) {
            throw ApiError.bad("InvalidParameter.FileIdList", "The input parameter file_id_list is not valid.");
        }
        l.share_id = newId();
        l.drive_id = drive;
        l.creator = store.account().user_id;
        l.share_name = WebApi.or(b.getString("share_name"), l.share_name);
        l.share_pwd = WebApi.or(b.getString("share_pwd"), "");
        l.expires_at = expiry(b.getString("expiration"));
        l.created_at = l.updated_at = System.currentTimeMillis();
        state.links.put(l.share_id, l);
        save();
        return l;
    }

    private Reply update(Call c, JSONObject b) {
        Link l = link(b.getString("share_id"));
        if (l.status.equals("canceled")) {
            throw ApiError.bad("ShareLink.Cancelled", "The resource share_link has been cancelled.");
        }
        l.share_name = WebApi.or(b.getString("share_name"), l.share_name);
        if (b.containsKey("share_pwd")) {
            l.share_pwd = WebApi.or(b.getString("share_pwd"), "");
        }
        if (b.containsKey("expiration")) {
            l.expires_at = expiry(b.getString("expiration"));
        }
        l.updated_at = System.currentTimeMillis();
        save();
        return Reply.json(json(l));
    }

    /** Copies a file or folder of a share (checked against x-share-token) into the account's drive. */
    private Reply copy(Call c, JSONObject b) {
        Link l = byToken(c, b.getString("share_id"));
        Store.Node n = inShare(l, b.getString("file_id"));
        String toDrive = b.getString("to_drive_id"), toParent = b.getString("to_parent_file_id");
        long used = store.used();
        long size = store.subtree(n).stream().filter(x -> !x.folder() && store.alive(x)).mapToLong(x -> x.size).sum();
        if (used + size > store.account().total_size) {
            throw ApiError.bad("QuotaExhausted.Drive", "The drive has exhausted its quota.");
        }
        Store.Node copy = store.copy(n, toDrive, toParent, b.getBooleanValue("auto_rename"));
        copy.share_id = l.share_id;
        store.changed();
        long now = System.currentTimeMillis();
        Saved s = state.saved.computeIfAbsent(l.share_id, k -> {
            Saved x = new Saved();
            x.share_id = k;
            x.first_saved = now;
            return x;
        });
        s.last_saved = now;
        l.save_count++;
        save();
        return Reply.json(201, Listing.ids(copy.drive_id, copy.file_id));
    }

    private Link link(String id) {
        Link l = id == null ? null : state.links.get(id);
        if (l == null) {
            throw new ApiError(404, "NotFound.ShareLink", "The resource share_link cannot be found.");
        }
        return l;
    }

    /** A link that can be opened: not canceled, not expired. */
    private Link open(String id) {
        Link l = link(id);
        if (l.status.equals("canceled")) {
            throw ApiError.bad("ShareLink.Cancelled", "The resource share_link has been cancelled.");
        }
        if (expired(l.expires_at)) {
            throw ApiError.bad("ShareLink.Expired", "The resource share_link has expired.");
        }
        return l;
    }

    /** The link the request's x-share-token opens; it must be the one named. */
    private Link byToken(Call c, String shareId) {
        Token t = tokens.get(WebApi.or(c.header("x-share-token"), ""));
        if (t == null || t.expires_at < System.currentTimeMillis() || !t.share_id.equals(shareId)) {
            throw new ApiError(403, "ShareLinkTokenInvalid", "The share token is invalid or expired.");
        }
        return open(shareId);
    }

    /** The shared files and folders that are still alive. */
    private List<Store.Node> shared(Link l) {
        List<Store.Node> list = new ArrayList<>();
        for (String id : l.file_id_list) {
            Store.Node n = store.find(l.drive_id, id);
            if (n != null && store.alive(n)) {
                list.add(n);
            }
        }
        return list;
    }

    /** A live node that is a shared item or lies below one; else 404. */
    private Store.Node inShare(Link l, String fileId) {
        Store.Node n = store.find(l.drive_id, fileId);
        if (n != null && store.alive(n)) {
            for (Store.Node p = n; p != null; p = store.parent(p)) {
                if (l.file_id_list.contains(p.file_id)) {
                    return n;
                }
            }
        }
        throw ApiError.notFound("file");
    }

    private Store.Node alive(String drive, String id) {
        Store.Node n = store.get(drive, id);
        if (!store.alive(n) || n.file_id.equals("root")) {
            throw ApiError.notFound("file");
        }
        return n;
    }

    private static boolean expired(long expiresAt) {
        return expiresAt != 0 && expiresAt < System.currentTimeMillis();
    }

    /** RFC 3339 time (e.g. 2024-05-01T23:59:59.000+08:00) to epoch ms; empty = never. */
    private static long expiry(String s) {
        if (WebApi.empty(s)) {
            return 0;
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw ApiError.bad("InvalidParameter.Expiration", "The input parameter expiration is not valid.");
        }
    }

    private static String status(Link l) {
        return l.status.equals("enabled") && expired(l.expires_at) ? "expired" : l.status;
    }

    private String newId() {
        String id = store.randomString(ID_CHARS, 11);
        return state.links.containsKey(id) || state.quick.containsKey(id) ? newId() : id;
    }

    private JSONObject json(Link l) {
        JSONObject o = new JSONObject(true);
        o.put("share_id", l.share_id);
        o.put("share_pwd", l.share_pwd);
        o.put("drive_id", l.drive_id);
        o.put("file_id", l.file_id_list.get(0));
        o.put("file_id_list", l.file_id_list);
        o.put("expiration", l.expires_at == 0 ? "" : Listing.iso(l.expires_at));
        o.put("expired", expired(l.expires_at));
        o.put("gmt_created", Listing.iso(l.created_at));
        o.put("gmt_modified", Listing.iso(l.updated_at));
        o.put("created_at", Listing.iso(l.created_at));
        o.put("updated_at", Listing.iso(l.updated_at));
        o.put("description", "");
        o.put("share_name", l.share_name);
        o.put("name", l.share_name);
        o.put("share_url", URL + l.share_id);
        o.put("creator", l.creator);
        o.put("status", l.status);
        o.put("category", "file");
        o.put("preview_count", l.preview_count);
        o.put("browse_count", l.access_count);
        o.put("access_count", l.access_count);
        o.put("save_count", l.save_count);
        o.put("download_count", l.download_count);
        // The report and video preview counts are fixed at 0 in this stub, while the real service
        // reports the link's own counts.
        o.put("report_count", 0);
        o.put("video_preview_count", 0);
        return o;
    }

    private JSONObject json(Quick q) {
        JSONObject o = new JSONObject(true);
        o.put("share_id", q.share_id);
        o.put("share_name", q.share_name);
        o.put("name", q.share_name);
        o.put("share_url", QUICK_URL + q.share_id);
        o.put("drive_file_list", q.files);
        o.put("expiration", Listing.iso(q.expires_at));
        o.put("expired", expired(q.expires_at));
        o.put("created_at", Listing.iso(q.created_at));
        o.put("updated_at", Listing.iso(q.created_at));
        return o;
    }

    private void save() {
        Store.writeJson(file, state);
    }
}
