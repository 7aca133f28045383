/*
 * Part of the local server; stands in for the cloud drive's web API (api.aliyundrive.com): the
 * user's album drive and VIP list, file list/search/get, /v2/batch with its sub-requests (search,
 * move, copy, trash, delete, update, get), paths and folder sizes, recycle bin, file recovery,
 * starred list, albums, recently saved from shares, device session. Every call needs a valid web
 * access token (401 AccessTokenInvalid/AccessTokenExpired otherwise).
 */
package localserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class WebApi {
    public static final String HOST = "api.aliyundrive.com";

    /**
     * An operation that runs on its own URL and/or as a /v2/batch sub-request (url, body): a Reply,
     * or any object answered as JSON with status 200 (see Reply.of).
     */
    public interface Op {
        Object run(Call call, JSONObject body) throws Exception;
    }

    private final Store store;
    private final Listing listing;
    private final Map<String, Op> batchOps = new HashMap<>();

    public WebApi(Store store, Listing listing) {
        this.store = store;
        this.listing = listing;
    }

    /** Lets other parts answer more /v2/batch sub-request URLs. */
    public void addBatchOp(String url, Op op) {
        batchOps.put(url, op);
    }

    /** The operation answering a /v2/batch sub-request URL, or null. */
    public Op batchOp(String url) {
        return batchOps.get(url);
    }

    public void register(Router r) {
        post(r, "/adrive/v1/user/albums_info", (c, b) -> {
            JSONObject data = new JSONObject(true);
            data.put("driveId", store.account().album_drive_id);
            data.put("driveName", "alibum");
            JSONObject o = new JSONObject(true);
            o.put("code", "200");
            o.put("message", "success");
            o.put("data", data);
            return Reply.json(o);
        });
        post(r, "/business/v1.0/users/vip/info", (c, b) -> {
            Store.Account a = store.account();
            JSONArray list = new JSONArray();
            if (!"member".equals(a.vip_identity)) {
                JSONObject v = new JSONObject(true);
                v.put("name", (a.vip_identity + " " + a.vip_level).trim());
                v.put("code", a.vip_identity);
                v.put("expire", a.vip_expire);
                list.add(v);
            }
            JSONObject o = new JSONObject(true);
            o.put("identity", a.vip_identity);
            o.put("level", a.vip_level);
            o.put("vipList", list);
            return Reply.json(o);
        });
        post(r, "/users/v1/users/device/create_session", (c, b) -> {
            String device = c.header("x-device-id");
            if (device != null && !device.isEmpty()) {
                store.account().device_id = device;
                store.changed();
            }
            JSONObject o = new JSONObject(true);
            o.put("result", true);
            o.put("success", true);
            return Reply.json(o);
        });

        post(r, "/adrive/v3/file/list", (c, b) -> Reply.json(listing.list(b)));
        post(r, "/adrive/v3/file/search", this::search);
        post(r, "/v2/file/get", this::get);
        post(r, "/v2/batch", this::batch);
        post(r, "/adrive/v1/file/get_path", this::path);
        post(r, "/adrive/v1/file/get_folder_size_info", this::folderSize);
        post(r, "/v2/file/list_by_custom_index_key", (c, b) -> {
            String drive = b.getString("drive_id"), type = b.getString("type");
            return Reply.json(listAll(n -> n.drive_id.equals(drive) && n.starred && (empty(type) || type.equals(n.type)),
                    b, b.getString("order_by"), b.getString("order_direction")));
        });
        post(r, "/adrive/v2/file/recentSaveFileFromShare", (c, b) ->
                Reply.json(listAll(n -> n.share_id != null, b, "created_at", "DESC")));
        post(r, "/adrive/v2/file/getLatestShareSaveTime", (c, b) -> {
            long latest = store.all().stream().filter(n -> n.share_id != null && !store.deleted(n))
                    .mapToLong(n -> n.created_at).max().orElse(0);
            JSONObject o = new JSONObject(true);
            o.put("latest_save_time", latest == 0 ? "" : Listing.iso(latest));
            return Reply.json(o);
        });

        post(r, "/v2/recyclebin/list", (c, b) -> {
            String drive = b.getString("drive_id");
            return Reply.json(Listing.page(listing.json(store.all().stream().filter(n -> n.drive_id.equals(drive) && n.trashed && !store.deleted(n)).toList()),
                    b, "gmt_deleted", "DESC"));
        });
        post(r, "/v2/recyclebin/restore", (c, b) -> {
            store.restore(store.get(b.getString("drive_id"), b.getString("file_id")));
            return Reply.json(new JSONObject());
        });
        post(r, "/v2/recyclebin/clear", (c, b) -> {
            store.clearBin(b.getString("drive_id"));
            JSONObject o = new JSONObject(true);
            o.put("drive_id", b.getString("drive_id"));
            return Reply.json(o);
        });
        post(r, "/adrive/v1/file/listDeleted", (c, b) -> {
            String drive = b.getString("drive_id");
            return Reply.json(Listing.page(listing.json(store.all().stream().filter(n -> n.drive_id.equals(drive) && n.deleted).toList()),
                    b, "gmt_cleaned", "DESC"));
        });
        post(r, "/adrive/v1/file/resumeDeleted", (c, b) -> {
            JSONArray done = new JSONArray();
            for (JSONObject f : list(b, "resume_file_list")) {
                Store.Node n = store.find(f.getString("drive_id"), f.getString("file_id"));
                if (n != null && n.deleted) {
                    done.add(listing.json(store.resume(n)));
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("file_list", done);
            return Reply.json(o);
        });

        post(r, "/adrive/v1/album/list", (c, b) -> {
            List<JSONObject> items = new ArrayList<>();
            store.albums().forEach(a -> items.add(album(a)));
            return Reply.json(Listing.page(items, b, empty(b.getString("order_by")) ? "updated_at" : b.getString("order_by"), b.getString("order_direction")));
        });
        post(r, "/adrive/v1/album/list_files", (c, b) -> {
            String category = b.getString("category");
            List<JSONObject> items = new ArrayList<>();
            for (Store.AlbumEntry e : store.album(b.getString("album_id")).files) {
                Store.Node n = store.find(e.drive_id, e.file_id);
                if (n != null && store.alive(n) && (empty(category) || Set.of(category.split(",")).contains(Listing.category(n.name)))) {
                    JSONObject o = listing.json(n);
                    o.put("joined_at", Listing.iso(e.joined_at));
                    items.add(o);
                }
            }
            return Reply.json(Listing.page(items, b, empty(b.getString("order_by")) ? "joined_at" : b.getString("order_by"),
                    empty(b.getString("order_direction")) ? "DESC" : b.getString("order_direction")));
        });
        post(r, "/adrive/v1/album/add_files", (c, b) -> {
            Store.Album a = store.album(b.getString("album_id"));
            JSONArray added = new JSONArray();
            for (JSONObject f : list(b, "drive_file_list")) {
                Store.Node n = store.get(f.getString("drive_id"), f.getString("file_id"));
                if (store.addToAlbum(a, n)) {
                    added.add(listing.json(n));
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("file_list", added);
            return Reply.json(o);
        });
        post(r, "/adrive/v1/album/create", (c, b) -> Reply.json(album(store.createAlbum(b.getString("name"), b.getString("description")))));
        post(r, "/adrive/v1/album/update", (c, b) ->
                Reply.json(album(store.updateAlbum(store.album(b.getString("album_id")), b.getString("name"), b.getString("description")))));
        post(r, "/adrive/v1/album/delete", (c, b) -> {
            store.deleteAlbum(store.album(b.getString("album_id")));
            return Reply.json(new JSONObject());
        });

        addBatchOp("/file/search", this::search);
        addBatchOp("/file/get", this::get);
        addBatchOp("/file/update", (c, b) -> update(store, listing, b, null));
        addBatchOp("/file/move", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            store.move(n, or(b.getString("to_drive_id"), n.drive_id), b.getString("to_parent_file_id"), b.getString("check_name_mode"));
            return Reply.json(Listing.ids(n.drive_id, n.file_id));
        });
        addBatchOp("/file/copy", (c, b) -> {
            Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
            Store.Node copy = store.copy(n, or(b.getString("to_drive_id"), n.drive_id), b.getString("to_parent_file_id"), b.getBooleanValue("auto_rename"));
            return Reply.json(201, Listing.ids(copy.drive_id, copy.file_id));
        });
        addBatchOp("/recyclebin/trash", (c, b) -> {
            store.trash(store.get(b.getString("drive_id"), b.getString("file_id")));
            return Reply.json(204, new JSONObject());
        });
        addBatchOp("/file/delete", (c, b) -> {
            store.delete(store.get(b.getString("drive_id"), b.getString("file_id")));
            return Reply.json(204, new JSONObject());
        });
    }

    /** A POST route on this host that needs a web access token. */
    void post(Router r, String path, Op op) {
        post(r, store, HOST, "web", path, op);
    }

    /** A POST route on the host that needs a valid access token of the kind (web or open); the op gets the JSON body. */
    static void post(Router r, Store store, String host, String kind, String path, Op op) {
        r.add(host, "POST", path, c -> {
            store.user(c.bearer(), kind);
            return op.run(c, c.json());
        });
    }

    /**
     * Renames (name, check_name_mode; defaultMode when that is empty, null = a name clash is
     * allowed) and stars (starred, if given) a file; answers the file.
     */
    static Reply update(Store store, Listing listing, JSONObject b, String defaultMode) {
        Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
        store.rename(n, b.getString("name"), or(b.getString("check_name_mode"), defaultMode));
        if (b.get("starred") != null) {
            store.star(n, b.getBooleanValue("starred"));
        }
        return Reply.json(listing.json(n));
    }

    private Reply batch(Call c, JSONObject b) {
        JSONArray responses = new JSONArray();
        for (JSONObject req : list(b, "requests")) {
            Op op = batchOps.get(req.getString("url"));
            Reply res;
            try {
                JSONObject body = req.getJSONObject("body");
                res = op != null ? Reply.of(op.run(c, body == null ? new JSONObject() : body))
                        : Reply.error(404, "NotFound.Url", "No such batch url: " + req.getString("url"));
            } catch (Exception e) {
                res = Reply.of(e);
            }
            JSONObject o = new JSONObject(true);
            o.put("id", req.getString("id"));
            o.put("status", res.status);
            o.put("body", res.json);
            if (res.status >= 400) {
                o.put("message", ((JSONObject) res.json).getString("message"));
            }
            responses.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("responses", responses);
        return Reply.json(o);
    }

    /** Search over live files of drive_id or drive_id_list; query as in FileQuery. */
    private Reply search(Call c, JSONObject b) {
        List<String> drives = b.containsKey("drive_id_list") ? b.getJSONArray("drive_id_list").toJavaList(String.class) : List.of(or(b.getString("drive_id"), ""));
        Predicate<JSONObject> query = FileQuery.parse(b.getString("query"));
        List<JSONObject> items = new ArrayList<>();
        for (Store.Node n : store.all()) {
            if (drives.contains(n.drive_id) && !n.file_id.equals("root") && store.alive(n)) {
                JSONObject o = listing.json(n);
                if (query.test(o)) {
                    items.add(o);
                }
            }
        }
        JSONObject page = Listing.page(items, b, b.getString("order_by"), "ASC");
        page.put("total_count", items.size());
        return Reply.json(page);
    }

    private Reply get(Call c, JSONObject b) {
        return Reply.json(listing.json(store.get(b.getString("drive_id"), b.getString("file_id"))));
    }

    /** The folders from the item up to (not including) the root, item first. */
    private Reply path(Call c, JSONObject b) {
        JSONArray items = new JSONArray();
        for (Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id")); n != null && !n.file_id.equals("root"); n = store.parent(n)) {
            items.add(listing.json(n));
        }
        JSONObject o = new JSONObject(true);
        o.put("items", items);
        return Reply.json(o);
    }

    private Reply folderSize(Call c, JSONObject b) {
        Store.Node top = store.get(b.getString("drive_id"), b.getString("file_id"));
        long size = 0, files = 0, folders = 0;
        for (Store.Node n : store.subtree(top)) {
            if (n != top && store.alive(n)) {
                if (n.folder()) {
                    folders++;
                } else {
                    files++;
                    size += n.size;
                }
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("size", size);
        o.put("file_count", files);
        o.put("folder_count", folders);
        o.put("display_summary", files + " 个文件，" + folders + " 个文件夹");
        return Reply.json(o);
    }

    private JSONObject listAll(Predicate<Store.Node> test, JSONObject b, String orderBy, String direction) {
        return Listing.page(listing.json(store.all().stream().filter(n -> !n.file_id.equals("root") && store.alive(n) && test.test(n)).toList()),
                b, orderBy, direction);
    }

    private JSONObject album(Store.Album a) {
        JSONObject o = new JSONObject(true);
        o.put("album_id", a.album_id);
        o.put("name", a.name);
        o.put("description", a.description);
        o.put("owner", store.account().user_id);
        o.put("image_count", a.files.stream().filter(e -> {
            Store.Node n = store.find(e.drive_id, e.file_id);
            return n != null && store.alive(n);
        }).count());
        o.put("created_at", a.created_at);
        o.put("updated_at", a.updated_at);
        return o;
    }

    private static List<JSONObject> list(JSONObject b, String key) {
        JSONArray a = b.getJSONArray(key);
        return a == null ? List.of() : a.toJavaList(JSONObject.class);
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String or(String s, String otherwise) {
        return empty(s) ? otherwise : s;
    }
}
