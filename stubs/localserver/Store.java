/*
 * Part of the local server that stands in for the outside servers the program talks to: the
 * storage behind them. Holds the one local account, its tokens, its three drives (resource, backup,
 * album) with folders and files (ids, parents, trash, stars, play records), albums and the pending
 * QR sign-ins. State is kept as JSON in <data>/state.json, file contents as blobs named by their
 * SHA1 in <data>/blobs, settings in <data>/settings.json. All access is synchronized on the store.
 */
package localserver;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Store {
    public static class Account {
        public String user_id, user_name, nick_name, phone, avatar = "", device_id = "";
        public String resource_drive_id, backup_drive_id, album_drive_id;
        public long total_size;
        public String vip_identity = "member", vip_level = "";
        public long vip_expire, third_party_vip_expire;
        public boolean third_party_vip;
        /** Days signed in (yyyy-MM-dd), see Member. */
        public List<String> sign_in_days = new ArrayList<>();
    }

    /** kind: web / open (access tokens, expire) or web_refresh / open_refresh (don't expire). */
    public static class Token {
        public String kind, user_id;
        public long expires_at;
    }

    /** A file or folder. Each drive has a folder "root" (parent ""). Times are epoch ms. */
    public static class Node {
        public String drive_id, file_id, parent_file_id, name, type, content_hash, description;
        public long size, created_at, updated_at, gmt_deleted, gmt_cleaned;
        public boolean starred, trashed, deleted;
        public int punish_flag;
        /** Share the file was saved from (recently-saved list). */
        public String share_id;
        /** Play record: position and duration in seconds, time of the last record. */
        public Double play_cursor, duration;
        public long last_played;

        public boolean folder() {
            return "folder".equals(type);
        }
    }

    public static class AlbumEntry {
        public String drive_id, file_id;
        public long joined_at;
    }

    public static class Album {
        public String album_id, name, description = "";
        public long created_at, updated_at;
        public List<AlbumEntry> files = new ArrayList<>();
    }

    public static class State {
        public Account account;
        public Map<String, Token> tokens = new LinkedHashMap<>();
        public Map<String, Node> files = new LinkedHashMap<>();
        public Map<String, Album> albums = new LinkedHashMap<>();
    }

    /** A QR sign-in (not persisted): kind web (passport) or open (backend + open API). */
    public static class Qr {
        public String id, kind, t, auth_code;
        public long created_at, confirmed_at;
        public boolean code_used;
        /** Web tokens issued on confirmation. */
        public String access_token, refresh_token;
    }

    private static final long DAY = 24 * 3600 * 1000L;
    private final Path dir;
    private final SecureRandom random = new SecureRandom();
    private State state;
    private boolean dirty;
    final Map<String, Qr> qrs = new LinkedHashMap<>();

    public Store(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("blobs"));
        Path file = dir.resolve("state.json");
        if (Files.exists(file)) {
            state = JSON.parseObject(Files.readString(file), State.class);
        } else {
            state = new State();
            seed();
            save();
        }
        settings();
    }

    public Path dir() {
        return dir;
    }

    public synchronized Account account() {
        return state.account;
    }

    // ---------------------------------------------------------------- persistence, settings

    synchronized void changed() {
        dirty = true;
    }

    public synchronized void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    public synchronized void save() {
        writeJson(dir.resolve("state.json"), state);
        dirty = false;
    }

    /** Writes an object as pretty JSON to a file, replacing it at once (through "<file>.tmp"). */
    static void writeJson(Path file, Object value) {
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- random ids

    /** Random bytes as lower-case hex (tokens, secrets, ids). */
    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A random string of the given length drawn from the alphabet. */
    String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    int randomInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * settings.json, read on every use so it can be edited while the server runs: "params" (what
     * the backend's getParam answers per key), "latest_version" and "update_notes" (checkUpdate;
     * an empty version answers the caller's own), "access_token_expires_in", "qr_expires_in" (s).
     */
    public synchronized JSONObject settings() {
        try {
            Path file = dir.resolve("settings.json");
            if (Files.exists(file)) {
                return JSON.parseObject(Files.readString(file));
            }
            JSONObject s = new JSONObject(true);
            JSONObject params = new JSONObject(true);
            params.put("gardatra.login.tips", param("1", "本地服务：用浏览器打开二维码里的链接即视为手机扫码确认"));
            params.put("gardatra.encryption.upload", param("1", ""));
            s.put("params", params);
            s.put("latest_version", "");
            s.put("update_notes", "");
            s.put("access_token_expires_in", 7200);
            s.put("qr_expires_in", 300);
            Files.writeString(file, JSON.toJSONString(s, SerializerFeature.PrettyFormat));
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void setting(String key, Object value) {
        JSONObject s = settings();
        s.put(key, value);
        try {
            Files.writeString(dir.resolve("settings.json"), JSON.toJSONString(s, SerializerFeature.PrettyFormat));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject param(String value, String remark) {
        JSONObject o = new JSONObject(true);
        o.put("config_value", value);
        o.put("remark", remark);
        return o;
    }

    // ---------------------------------------------------------------- tokens

    public synchronized String issue(String kind) {
        long now = System.currentTimeMillis();
        state.tokens.values().removeIf(t -> t.expires_at > 0 && t.expires_at < now - DAY);
        Token t = new Token();
        t.kind = kind;
        t.user_id = state.account.user_id;
        t.expires_at = kind.endsWith("_refresh") ? 0 : now + expiresIn() * 1000L;
        String token = randomHex(32);
        state.tokens.put(token, t);
        changed();
        return token;
    }

    /** Lifetime of access tokens in seconds. */
    public synchronized int expiresIn() {
        return settings().getIntValue("access_token_expires_in");
    }

    /** The account a refresh token of this kind belongs to, or null. */
    public synchronized Account refreshAccount(String refreshToken, String kind) {
        Token t = refreshToken == null ? null : state.tokens.get(refreshToken);
        return t != null && t.kind.equals(kind) ? state.account : null;
    }

    /** The account's refresh token of this kind (one is issued if it has none). */
    public synchronized String refreshToken(String kind) {
        String held = heldRefreshToken(kind);
        return held != null ? held : issue(kind);
    }

    /** The account's refresh token of this kind, or null when none was issued. */
    public synchronized String heldRefreshToken(String kind) {
        for (Map.Entry<String, Token> e : state.tokens.entrySet()) {
            if (e.getValue().kind.equals(kind)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The account of a valid access token of this kind; else 401 AccessTokenInvalid/AccessTokenExpired. */
    public synchronized Account user(String token, String kind) {
        Token t = token == null ? null : state.tokens.get(token);
        if (t == null || !t.kind.equals(kind)) {
            throw new ApiError(401, "AccessTokenInvalid", "AccessToken is invalid. ErrValidateTokenFailed");
        }
        if (t.expires_at < System.currentTimeMillis()) {
            throw new ApiError(401, "AccessTokenExpired", "AccessToken is expired.");
        }
        return state.account;
    }

    /** Lets every access token run out now (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        long now = System.currentTimeMillis();
        state.tokens.values().stream().filter(t -> t.expires_at > 0).forEach(t -> t.expires_at = now - 1);
        save();
    }

    // ---------------------------------------------------------------- QR sign-in

    public synchronized Qr newQr(String kind) {
        qrs.values().removeIf(old -> System.currentTimeMillis() - old.created_at > 3600 * 1000L);
        Qr q = new Qr();
        q.id = randomHex(16);
        q.kind = kind;
        q.created_at = System.currentTimeMillis();
        q.t = String.valueOf(q.created_at);
        qrs.put(q.id, q);
        return q;
    }

    public synchronized boolean expired(Qr q) {
        return q.confirmed_at == 0 && System.currentTimeMillis() - q.created_at > settings().getLongValue("qr_expires_in") * 1000L;
    }

    /** Confirms a QR (what the phone's scan and confirm does); false if unknown or expired. */
    public synchronized boolean confirm(String id) {
        Qr q = qrs.get(id);
        if (q == null || expired(q)) {
            return false;
        }
        if (q.confirmed_at == 0) {
            q.confirmed_at = System.currentTimeMillis();
            if (q.kind.equals("web")) {
                q.access_token = issue("web");
                q.refresh_token = refreshToken("web_refresh");
            } else {
                q.auth_code = randomHex(16);
            }
        }
        return true;
    }

    /** Takes the auth code of the most recently confirmed open QR not yet exchanged, or null. */
    public synchronized Qr takeConfirmedOpenQr() {
        Qr best = null;
        for (Qr q : qrs.values()) {
            if (q.kind.equals("open") && q.confirmed_at > 0 && !q.code_used && (best == null || q.confirmed_at > best.confirmed_at)) {
                best = q;
            }
        }
        if (best != null) {
            best.code_used = true;
        }
        return best;
    }

    // ---------------------------------------------------------------- files

    /** A new file id, random like the drive's own: ids of another data folder never come back (the program caches by id). */
    public synchronized String newId() {
        return randomHex(20);
    }

    public synchronized Node find(String drive, String id) {
        return drive == null || id == null ? null : state.files.get(drive + "/" + id);
    }

    /** A node that exists and is not deleted (it may be in the recycle bin); else 404. */
    public synchronized Node get(String drive, String id) {
        Node n = find(drive, id);
        if (n == null || deleted(n)) {
            throw ApiError.notFound("file");
        }
        return n;
    }

    public synchronized List<Node> all() {
        return new ArrayList<>(state.files.values());
    }

    public synchronized Node parent(Node n) {
        return find(n.drive_id, n.parent_file_id);
    }

    /** Space used: every file not deleted for good (the recycle bin counts). */
    public synchronized long used() {
        return all().stream().filter(n -> !n.folder() && !deleted(n)).mapToLong(n -> n.size).sum();
    }

    /** Deleted for good (it or a folder above it). */
    public synchronized boolean deleted(Node n) {
        for (Node p = n; p != null; p = parent(p)) {
            if (p.deleted) {
                return true;
            }
        }
        return false;
    }

    /** Neither trashed nor deleted (it or a folder above it). */
    public synchronized boolean alive(Node n) {
        for (Node p = n; p != null; p = parent(p)) {
            if (p.deleted || p.trashed) {
                return false;
            }
        }
        return true;
    }

    /** Direct children that are not trashed or deleted themselves. */
    public synchronized List<Node> children(String drive, String parentId) {
        List<Node> list = new ArrayList<>();
        for (Node n : state.files.values()) {
            if (n.drive_id.equals(drive) && n.parent_file_id.equals(parentId) && !n.trashed && !n.deleted) {
                list.add(n);
            }
        }
        return list;
    }

    /** The node and everything below it, whatever their state. */
    public synchronized List<Node> subtree(Node top) {
        List<Node> list = new ArrayList<>(List.of(top));
        for (int i = 0; i < list.size(); i++) {
            Node p = list.get(i);
            if (p.folder()) {
                for (Node n : state.files.values()) {
                    if (n.drive_id.equals(p.drive_id) && n.parent_file_id.equals(p.file_id)) {
                        list.add(n);
                    }
                }
            }
        }
        return list;
    }

    /** A folder that exists and is alive; else 404. */
    public synchronized Node folder(String drive, String id) {
        Node n = find(drive, id);
        if (n == null || !n.folder() || !alive(n)) {
            throw ApiError.notFound("parent folder");
        }
        return n;
    }

    /** name, or "name(1).ext", "name(2).ext"… if a live sibling (other than self) has it. */
    public synchronized String freeName(String drive, String parentId, String name, Node self) {
        String candidate = name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; taken(drive, parentId, candidate, self); i++) {
            candidate = base + "(" + i + ")" + ext;
        }
        return candidate;
    }

    private boolean taken(String drive, String parentId, String name, Node self) {
        return children(drive, parentId).stream().anyMatch(n -> n != self && n.name.equals(name));
    }

    /** Resolves a name clash by mode: auto_rename picks a free name, refuse fails, others allow it. */
    private String nameFor(String drive, String parentId, String name, Node self, String mode) {
        if ("auto_rename".equals(mode)) {
            return freeName(drive, parentId, name, self);
        }
        if ("refuse".equals(mode) && taken(drive, parentId, name, self)) {
            throw new ApiError(409, "AlreadyExist.File", "The resource file has already exists. file with same name exists");
        }
        return name;
    }

    private Node put(Node n) {
        state.files.put(n.drive_id + "/" + n.file_id, n);
        changed();
        return n;
    }

    private Node newNode(String drive, String parentId, String name, String type) {
        Node n = new Node();
        n.drive_id = drive;
        n.file_id = newId();
        n.parent_file_id = parentId;
        n.name = name;
        n.type = type;
        n.created_at = n.updated_at = System.currentTimeMillis();
        return n;
    }

    /** A folder under a fixed id (parent "": a drive's root); an existing node of that id is kept. */
    public synchronized Node addFolderWithId(String drive, String parentId, String fileId, String name) {
        Node n = find(drive, fileId);
        if (n == null) {
            n = newNode(drive, parentId, name, "folder");
            n.file_id = fileId;
            put(n);
        }
        return n;
    }

    /** Creates a folder; with "refuse" an existing folder of that name is returned instead. */
    public synchronized Node addFolder(String drive, String parentId, String name, String mode) {
        folder(drive, parentId);
        if ("refuse".equals(mode)) {
            for (Node n : children(drive, parentId)) {
                if (n.folder() && n.name.equals(name)) {
                    return n;
                }
            }
        }
        return put(newNode(drive, parentId, nameFor(drive, parentId, name, null, mode), "folder"));
    }

    /**
     * Creates a file from stored content (see putBlob), renaming on a name clash. fileId: an id
     * reserved by an upload (see newId), or null for a new one.
     */
    public synchronized Node addFile(String drive, String parentId, String fileId, String name, String contentHash, long size) {
        folder(drive, parentId);
        Node n = newNode(drive, parentId, freeName(drive, parentId, name, null), "file");
        if (fileId != null) {
            n.file_id = fileId;
        }
        n.content_hash = contentHash;
        n.size = size;
        return put(n);
    }

    public synchronized Node addFile(String drive, String parentId, String name, byte[] data) {
        return addFile(drive, parentId, null, name, putBlob(data), data.length);
    }

    /** Stores content; returns its upper-case SHA1 hex (the content_hash). */
    public String putBlob(byte[] data) {
        String hash = DigestUtil.sha1Hex(data).toUpperCase();
        try {
            Path p = blob(hash);
            if (!Files.exists(p)) {
                Files.write(p, data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return hash;
    }

    public Path blob(String contentHash) {
        return dir.resolve("blobs").resolve(contentHash);
    }

    public synchronized Node rename(Node n, String name, String mode) {
        if (name != null && !name.equals(n.name)) {
            n.name = nameFor(n.drive_id, n.parent_file_id, name, n, mode);
            n.updated_at = System.currentTimeMillis();
            changed();
        }
        return n;
    }

    public synchronized Node star(Node n, boolean starred) {
        n.starred = starred;
        changed();
        return n;
    }

    /** Moves a node (to another drive too); its subtree follows. */
    public synchronized Node move(Node n, String toDrive, String toParent, String mode) {
        Node target = folder(toDrive, toParent);
        checkNotInside(target, n);
        if (n.drive_id.equals(toDrive) && n.parent_file_id.equals(toParent)) {
            return n;
        }
        n.name = nameFor(toDrive, toParent, n.name, n, mode);
        n.parent_file_id = toParent;
        if (!n.drive_id.equals(toDrive)) {
            for (Node m : subtree(n)) {
                state.files.remove(m.drive_id + "/" + m.file_id);
                m.drive_id = toDrive;
                put(m);
            }
        }
        n.updated_at = System.currentTimeMillis();
        changed();
        return n;
    }

    /** Copies a node with its live subtree; new ids, same contents. */
    public synchronized Node copy(Node n, String toDrive, String toParent, boolean autoRename) {
        Node target = folder(toDrive, toParent);
        checkNotInside(target, n);
        return copyInto(n, toDrive, toParent, autoRename ? freeName(toDrive, toParent, n.name, null) : n.name);
    }

    private Node copyInto(Node n, String toDrive, String toParent, String name) {
        Node c = newNode(toDrive, toParent, name, n.type);
        c.content_hash = n.content_hash;
        c.size = n.size;
        c.description = n.description;
        c.punish_flag = n.punish_flag;
        List<Node> kids = n.folder() ? children(n.drive_id, n.file_id) : List.of();
        put(c);
        for (Node k : kids) {
            copyInto(k, toDrive, c.file_id, k.name);
        }
        return c;
    }

    private void checkNotInside(Node target, Node n) {
        for (Node p = target; p != null; p = parent(p)) {
            if (p == n) {
                throw ApiError.bad("ForbiddenNoPermission.File", "The target folder is inside the file being moved or copied.");
            }
        }
    }

    private static void checkNotRoot(Node n) {
        if (n.file_id.equals("root")) {
            throw ApiError.bad("ForbiddenNoPermission.File", "The root folder cannot be changed.");
        }
    }

    public synchronized void trash(Node n) {
        checkNotRoot(n);
        n.trashed = true;
        n.gmt_deleted = System.currentTimeMillis();
        changed();
    }

    /** Deletes for good (the file recovery list still shows it). */
    public synchronized void delete(Node n) {
        checkNotRoot(n);
        n.deleted = true;
        n.gmt_cleaned = System.currentTimeMillis();
        changed();
    }

    /** Back from the recycle bin; to the drive root if its folder is gone. */
    public synchronized void restore(Node n) {
        n.trashed = false;
        Node p = parent(n);
        if (p == null || !alive(p)) {
            n.parent_file_id = "root";
        }
        n.name = freeName(n.drive_id, n.parent_file_id, n.name, n);
        changed();
    }

    /** Empties a drive's recycle bin: everything in it is deleted for good. */
    public synchronized void clearBin(String drive) {
        for (Node n : all()) {
            if (n.drive_id.equals(drive) && n.trashed && !n.deleted) {
                delete(n);
            }
        }
    }

    /** File recovery: brings a deleted node back into the folder "文件恢复yyyyMMdd" at the drive root. */
    public synchronized Node resume(Node n) {
        String folderName = "文件恢复" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Node target = addFolder(n.drive_id, "root", folderName, "refuse");
        n.deleted = false;
        n.trashed = false;
        n.parent_file_id = target.file_id;
        n.name = freeName(n.drive_id, target.file_id, n.name, n);
        changed();
        return n;
    }

    public synchronized void playRecord(Node n, Double cursor, Double duration) {
        n.play_cursor = cursor;
        if (duration != null) {
            n.duration = duration;
        }
        n.last_played = System.currentTimeMillis();
        changed();
    }

    // ---------------------------------------------------------------- albums

    public synchronized List<Album> albums() {
        return new ArrayList<>(state.albums.values());
    }

    public synchronized Album album(String id) {
        Album a = id == null ? null : state.albums.get(id);
        if (a == null) {
            throw new ApiError(404, "NotFound.Album", "The resource album cannot be found.");
        }
        return a;
    }

    public synchronized Album createAlbum(String name, String description) {
        Album a = new Album();
        a.album_id = newId();
        a.name = name;
        a.description = description == null ? "" : description;
        a.created_at = a.updated_at = System.currentTimeMillis();
        state.albums.put(a.album_id, a);
        changed();
        return a;
    }

    public synchronized Album updateAlbum(Album a, String name, String description) {
        if (name != null && !name.isEmpty()) {
            a.name = name;
        }
        if (description != null) {
            a.description = description;
        }
        a.updated_at = System.currentTimeMillis();
        changed();
        return a;
    }

    public synchronized void deleteAlbum(Album a) {
        state.albums.remove(a.album_id);
        changed();
    }

    /** Adds a file to an album (once); returns whether it was added. */
    public synchronized boolean addToAlbum(Album a, Node n) {
        if (a.files.stream().anyMatch(e -> e.drive_id.equals(n.drive_id) && e.file_id.equals(n.file_id))) {
            return false;
        }
        AlbumEntry e = new AlbumEntry();
        e.drive_id = n.drive_id;
        e.file_id = n.file_id;
        e.joined_at = a.updated_at = System.currentTimeMillis();
        a.files.add(e);
        changed();
        return true;
    }

    // ---------------------------------------------------------------- first start

    /** The local account, its drives and a few folders and files; the same on every fresh start. */
    private void seed() {
        Account a = new Account();
        a.user_id = DigestUtil.sha1Hex("account:1").substring(0, 32);
        a.user_name = "local_user";
        a.nick_name = "本地用户";
        a.phone = "138****0000";
        a.resource_drive_id = "2001";
        a.backup_drive_id = "2002";
        a.album_drive_id = "2003";
        a.total_size = 1L << 40;
        state.account = a;

        long t = 1704096000000L; // 2024-01-01T08:00:00Z
        for (String drive : List.of(a.resource_drive_id, a.backup_drive_id, a.album_drive_id)) {
            Node root = new Node();
            root.drive_id = drive;
            root.file_id = "root";
            root.parent_file_id = "";
            root.name = "root";
            root.type = "folder";
            root.created_at = root.updated_at = t;
            put(root);
        }
        Node docs = seedNode(a.resource_drive_id, "root", "文档", null, t += 60000);
        seedNode(a.resource_drive_id, docs.file_id, "说明.txt", text("这是本地服务里的一个示例文本文件。\nA sample text file.\n"), t += 60000);
        seedNode(a.resource_drive_id, docs.file_id, "notes.md", text("# Notes\n\n- first\n- second\n"), t += 60000);
        Node pics = seedNode(a.resource_drive_id, "root", "图片", null, t += 60000);
        seedNode(a.resource_drive_id, pics.file_id, "sample.png", png(new Color(40, 110, 220)), t += 60000);
        seedNode(a.resource_drive_id, "root", "欢迎.txt", text("欢迎使用。Welcome.\n"), t += 60000);
        Node backup = seedNode(a.backup_drive_id, "root", "备份", null, t += 60000);
        seedNode(a.backup_drive_id, backup.file_id, "backup-list.txt", text("backup list\n"), t += 60000);
        Node photo = seedNode(a.album_drive_id, "root", "photo-001.png", png(new Color(60, 170, 90)), t += 60000);
        Album album = createAlbum("我的相册", "");
        addToAlbum(album, photo);
        album.created_at = album.updated_at = album.files.get(0).joined_at = t;
    }

    private Node seedNode(String drive, String parentId, String name, byte[] data, long time) {
        Node n = data == null ? addFolder(drive, parentId, name, "ignore") : addFile(drive, parentId, name, data);
        n.created_at = n.updated_at = time;
        return n;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A small gradient PNG in the given color. */
    static byte[] png(Color c) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                float f = 0.4f + 0.6f * (x + y) / 126f;
                img.setRGB(x, y, new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f)).getRGB());
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
