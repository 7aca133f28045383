/*
 * Part of the local server; stands in for the cloud drive's upload and download services: open API
 * openFile/create (a folder, or a file: pre-hash check, rapid upload by content hash + proof
 * code, or an upload session with parts), getUploadUrl, listUploadedParts, complete,
 * getDownloadUrl, and the web API's get_download_url. Part URLs (PUT /upload/{upload_id}/{part}) are served at this
 * server's own address. Upload sessions and their parts are kept in <data>/uploads/<upload_id>/
 * (session.json and <n>.part), so they outlive a restart of the server.
 */
package localserver;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class Transfer {
    /** An upload in progress: the file it becomes and the parts declared at create (number -> size). */
    public static class Session {
        public String upload_id, drive_id, file_id, parent_file_id, name, description, content_hash;
        /** Declared size, -1 if none was given. */
        public long size = -1;
        public Map<Long, Long> parts = new TreeMap<>();
        public long created_at;
    }

    private final Store store;
    private final Listing listing;
    private final String base;
    private final Path dir;
    private final Map<String, Session> sessions = new HashMap<>();
    /** content_hash -> SHA1 of its first 1024 bytes (blobs never change). */
    private final Map<String, String> preHashes = new HashMap<>();

    public Transfer(Store store, Listing listing, String base) throws IOException {
        this.store = store;
        this.listing = listing;
        this.base = base;
        this.dir = store.dir().resolve("uploads");
        Files.createDirectories(dir);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                Path f = p.resolve("session.json");
                if (Files.exists(f)) {
                    Session s = JSON.parseObject(Files.readString(f), Session.class);
                    sessions.put(s.upload_id, s);
                }
            }
        }
    }

    public void register(Router r) {
        // This route answers folder creation as well.
        OpenApi.post(r, store, "/adrive/v1.0/openFile/create", this::create);
        OpenApi.post(r, store, "/adrive/v1.0/openFile/getUploadUrl", (c, b) -> {
            Session s = session(b);
            JSONArray list = new JSONArray();
            for (JSONObject p : b.getJSONArray("part_info_list").toJavaList(JSONObject.class)) {
                long n = p.getLongValue("part_number");
                if (!s.parts.isEmpty() && !s.parts.containsKey(n) || n < 1 || n > 10000) {
                    throw ApiError.bad("InvalidParameter.PartNumber", "The part number " + n + " is not valid.");
                }
                list.add(part(s, n));
            }
            JSONObject o = ids(s);
            o.put("created_at", Listing.iso(s.created_at));
            o.put("part_info_list", list);
            return Reply.json(o);
        });
        OpenApi.post(r, store, "/adrive/v1.0/openFile/listUploadedParts", (c, b) -> {
            Session s = session(b);
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, Path> e : uploaded(s).entrySet()) {
                JSONObject p = new JSONObject(true);
                p.put("part_number", e.getKey());
                p.put("part_size", Files.size(e.getValue()));
                list.add(p);
            }
            JSONObject o = ids(s);
            o.put("parallelUpload", false);
            o.put("uploaded_parts", list);
            o.put("next_part_number_marker", "");
            return Reply.json(o);
        });
        OpenApi.post(r, store, "/adrive/v1.0/openFile/complete", (c, b) -> Reply.json(complete(session(b))));
        OpenApi.post(r, store, "/adrive/v1.0/openFile/getDownloadUrl", (c, b) -> {
            long expires = b.getLongValue("expire_sec");
            return Reply.json(downloadUrl(b, expires > 0 ? expires : 900));
        });
        WebApi.post(r, store, WebApi.HOST, "web", "/v2/file/get_download_url", (c, b) -> {
            long expires = b.getLongValue("expires_sec");
            return Reply.json(downloadUrl(b, expires > 0 ? expires : 900));
        });
        r.add("", "PUT", "/upload/{upload_id}/{part}", c -> {
            Session s = sessions.get(c.param("upload_id"));
            if (s == null) {
                throw new ApiError(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            long n = Long.parseLong(c.param("part"));
            Long declared = s.parts.get(n);
            if (!s.parts.isEmpty() && declared == null) {
                throw ApiError.bad("InvalidPart", "The part number " + n + " was not declared.");
            }
            byte[] data = c.body();
            if (declared != null && declared != data.length) {
                throw ApiError.bad("InvalidPartSize", "Part " + n + " should have " + declared + " bytes, got " + data.length + ".");
            }
            Path p = dir.resolve(s.upload_id).resolve(n + ".part");
            Files.write(p.resolveSibling(n + ".tmp"), data);
            Files.move(p.resolveSibling(n + ".tmp"), p, StandardCopyOption.REPLACE_EXISTING);
            Reply ok = Reply.bytes("text/plain", new byte[0]);
            ok.headers.put("ETag", "\"" + DigestUtil.md5Hex(data).toUpperCase() + "\"");
            return ok;
        });
    }

    /** openFile/create: a folder, a pre-hash check, a rapid upload, or a new upload session. */
    private Reply create(Call c, JSONObject b) throws IOException {
        String drive = b.getString("drive_id"), parent = b.getString("parent_file_id"), name = b.getString("name");
        if ("folder".equals(b.getString("type"))) {
            Store.Node n = store.addFolder(drive, parent, name, b.getString("check_name_mode"));
            if (!WebApi.empty(b.getString("description"))) {
                n.description = b.getString("description");
                store.changed();
            }
            JSONObject o = listing.json(n);
            o.put("file_name", n.name);
            return Reply.json(o);
        }
        if (!"file".equals(b.getString("type"))) {
            throw ApiError.bad("InvalidParameter.Type", "The input parameter type is not valid.");
        }
        store.folder(drive, parent);
        if ("auto_rename".equals(b.getString("check_name_mode"))) {
            name = store.freeName(drive, parent, name, null);
        }
        long size = b.containsKey("size") ? b.getLongValue("size") : -1;
        String preHash = b.getString("pre_hash"), hash = b.getString("content_hash");
        if (!WebApi.empty(preHash) && known(size, preHash)) {
            JSONObject o = new JSONObject(true);
            o.put("code", "PreHashMatched");
            o.put("message", "Pre hash matched.");
            o.put("drive_id", drive);
            o.put("parent_file_id", parent);
            o.put("file_name", name);
            return Reply.json(400, o);
        }
        if (!WebApi.empty(hash) && Files.exists(store.blob(hash.toUpperCase())) && Files.size(store.blob(hash.toUpperCase())) == size) {
            hash = hash.toUpperCase();
            if (!proofCode(c.bearer(), store.blob(hash), size).equals(b.getString("proof_code"))) {
                throw ApiError.bad("InvalidParameter.ProofCode", "The input parameter proof_code is not valid.");
            }
            Store.Node n = store.addFile(drive, parent, null, name, hash, size);
            n.description = b.getString("description");
            store.changed();
            JSONObject o = listing.json(n);
            o.put("file_name", n.name);
            o.put("rapid_upload", true);
            o.put("upload_id", "");
            o.put("exist", false);
            return Reply.json(o);
        }
        Session s = new Session();
        s.upload_id = store.newId().toUpperCase();
        s.drive_id = drive;
        s.file_id = store.newId();
        s.parent_file_id = parent;
        s.name = name;
        s.description = b.getString("description");
        s.content_hash = WebApi.empty(hash) ? null : hash.toUpperCase();
        s.size = size;
        s.created_at = System.currentTimeMillis();
        JSONArray declared = b.getJSONArray("part_info_list");
        if (declared != null) {
            for (JSONObject p : declared.toJavaList(JSONObject.class)) {
                s.parts.put(p.getLongValue("part_number"), p.containsKey("part_size") ? p.getLong("part_size") : null);
            }
        }
        Files.createDirectories(dir.resolve(s.upload_id));
        save(s);
        JSONArray parts = new JSONArray();
        s.parts.keySet().forEach(n -> parts.add(part(s, n)));
        JSONObject o = ids(s);
        o.put("parent_file_id", parent);
        o.put("file_name", name);
        o.put("type", "file");
        o.put("status", "");
        o.put("available", false);
        o.put("exist", false);
        o.put("rapid_upload", false);
        o.put("part_info_list", parts);
        return Reply.json(o);
    }

    /** Joins the uploaded parts in order into a stored file; its content hash is computed here. */
    private JSONObject complete(Session s) throws Exception {
        Map<Long, Path> up = uploaded(s);
        for (Map.Entry<Long, Long> d : s.parts.entrySet()) {
            if (!up.containsKey(d.getKey())) {
                throw ApiError.bad("InvalidParameter.PartNotUploaded", "Part " + d.getKey() + " has not been uploaded.");
            }
        }
        Path joined = dir.resolve(s.upload_id).resolve("joined");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        long size = 0;
        try (OutputStream out = Files.newOutputStream(joined)) {
            byte[] buf = new byte[64 * 1024];
            for (Path p : up.values()) {
                try (InputStream in = Files.newInputStream(p)) {
                    for (int k; (k = in.read(buf)) > 0; size += k) {
                        out.write(buf, 0, k);
                        sha1.update(buf, 0, k);
                    }
                }
            }
        }
        String hash = HexFormat.of().formatHex(sha1.digest()).toUpperCase();
        if (s.size >= 0 && s.size != size || s.content_hash != null && !s.content_hash.equals(hash)) {
            Files.delete(joined);
            throw ApiError.bad("InvalidParameter.ContentHash", "The uploaded content does not match the declared size or content_hash.");
        }
        if (Files.exists(store.blob(hash))) {
            Files.delete(joined);
        } else {
            Files.move(joined, store.blob(hash));
        }
        Store.Node n = store.addFile(s.drive_id, s.parent_file_id, s.file_id, s.name, hash, size);
        n.description = s.description;
        store.changed();
        sessions.remove(s.upload_id);
        try (Stream<Path> files = Files.walk(dir.resolve(s.upload_id))) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        JSONObject o = listing.json(n);
        o.put("file_name", n.name);
        o.put("upload_id", s.upload_id);
        return o;
    }

    /** {url (with x-oss-expires), expiration, method, size} for a stored file. */
    private JSONObject downloadUrl(JSONObject b, long expiresSec) {
        Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
        if (n.folder()) {
            throw ApiError.bad("InvalidParameter.FileId", "A folder has no download url.");
        }
        long expires = System.currentTimeMillis() / 1000 + expiresSec;
        JSONObject o = Listing.ids(n.drive_id, n.file_id);
        // The URL carries only an x-oss-expires parameter and no signature, unlike the real
        // service's signed storage URLs.
        o.put("url", listing.contentUrl(n) + "?x-oss-expires=" + expires);
        o.put("expiration", Listing.iso(expires * 1000));
        o.put("method", "GET");
        o.put("size", n.size);
        if (n.description != null) {
            o.put("description", n.description);
        }
        return o;
    }

    /** Whether a stored file of this size starts with 1024 bytes whose SHA1 is preHash. */
    private boolean known(long size, String preHash) throws IOException {
        for (Store.Node n : store.all()) {
            if (!n.folder() && n.size == size && n.content_hash != null && !store.deleted(n) && Files.exists(store.blob(n.content_hash))) {
                String h = preHashes.get(n.content_hash);
                if (h == null) {
                    byte[] head = new byte[(int) Math.min(1024, size)];
                    try (InputStream in = Files.newInputStream(store.blob(n.content_hash))) {
                        in.readNBytes(head, 0, head.length);
                    }
                    h = DigestUtil.sha1Hex(head);
                    preHashes.put(n.content_hash, h);
                }
                if (h.equalsIgnoreCase(preHash)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The proof the client must send for content it claims to have: the first 16 hex digits of the
     * MD5 of its access token, modulo the size, give an offset; the (up to) 8 bytes there, Base64.
     */
    static String proofCode(String token, Path blob, long size) throws IOException {
        String md5 = DigestUtil.md5Hex(token == null ? "" : token);
        long start = new BigInteger(md5.substring(0, 16), 16).mod(BigInteger.valueOf(size)).longValue();
        byte[] bytes = new byte[(int) Math.min(8, size - start)];
        try (InputStream in = Files.newInputStream(blob)) {
            in.skipNBytes(start);
            in.readNBytes(bytes, 0, bytes.length);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private Session session(JSONObject b) {
        Session s = sessions.get(b.getString("upload_id"));
        if (s == null || !s.file_id.equals(b.getString("file_id")) || !s.drive_id.equals(b.getString("drive_id"))) {
            throw new ApiError(404, "NotFound.UploadId", "The resource upload_id cannot be found.");
        }
        return s;
    }

    /** Uploaded parts by number, in order. */
    private Map<Long, Path> uploaded(Session s) throws IOException {
        Map<Long, Path> parts = new TreeMap<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve(s.upload_id), "*.part")) {
            for (Path p : ds) {
                String f = p.getFileName().toString();
                parts.put(Long.parseLong(f.substring(0, f.length() - 5)), p);
            }
        }
        return parts;
    }

    private JSONObject part(Session s, long n) {
        JSONObject p = new JSONObject(true);
        p.put("part_number", n);
        if (s.parts.get(n) != null) {
            p.put("part_size", s.parts.get(n));
        }
        // Unlike the real service, which hands out pre-signed upload URLs on its storage host,
        // this stub points every part URL at its own base address, and the PUT route below checks
        // no signature on them.
        p.put("upload_url", base + "/upload/" + s.upload_id + "/" + n);
        p.put("content_type", "");
        return p;
    }

    private static JSONObject ids(Session s) {
        JSONObject o = Listing.ids(s.drive_id, s.file_id);
        o.put("upload_id", s.upload_id);
        return o;
    }

    private void save(Session s) throws IOException {
        sessions.put(s.upload_id, s);
        Files.writeString(dir.resolve(s.upload_id).resolve("session.json"), JSON.toJSONString(s, SerializerFeature.PrettyFormat));
    }
}
