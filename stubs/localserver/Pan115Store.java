/*
 * Part of the local server that stands in for the 115 drive: its storage. One 115 account, its
 * tokens, its folder tree (folder "0" is the root; ids are numbers, each node has a pick code),
 * the recycle bin (trashed nodes), pending OSS uploads and the temporary OSS credentials. Kept as
 * JSON in <data>/pan115.json; file contents are Store's blobs (named by SHA1). Used under the
 * server's lock on Store.
 */
package localserver;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Pan115Store {
    public static class Account {
        public String user_id, user_name;
        public long total_size, vip_expire;
        public String vip_level;
    }

    /** kind access (expires) or refresh (single use: refreshing replaces it). */
    public static class Token {
        public String kind;
        public long expires_at;
    }

    /** A file or folder; times in epoch seconds. */
    public static class Node {
        public String fid, pid, name, pick_code, sha1, desc;
        public boolean folder, star, trashed, deleted;
        public long size, ptime, utime, dtime;
    }

    /** An upload waiting for its OSS object (by object key), or a rapid upload waiting for its sign check. */
    public static class Upload {
        public String object, name, cid, sha1, pick_code, sign_key, sign_check;
        public long size, created;
    }

    /** Temporary OSS credentials handed out by get_token. */
    public static class Sts {
        public String secret, token;
        public long expires_at;
    }

    /** An object stored through OSS PutObject. */
    public static class OssObject {
        public String sha1, etag;
        public long size;
    }

    public static class State {
        public long seq;
        public String secret;
        public Account account;
        public Map<String, Token> tokens = new LinkedHashMap<>();
        public Map<String, Node> nodes = new LinkedHashMap<>();
        public Map<String, Upload> uploads = new LinkedHashMap<>();
        public Map<String, Sts> sts = new LinkedHashMap<>();
        public Map<String, OssObject> objects = new LinkedHashMap<>();
    }

    public static final String ROOT = "0";
    private final Store store;
    private final Path file;
    private State state;
    private boolean dirty;

    public Pan115Store(Store store) throws IOException {
        this.store = store;
        this.file = store.dir().resolve("pan115.json");
        if (Files.exists(file)) {
            state = JSON.parseObject(Files.readString(file), State.class);
        } else {
            state = new State();
            seed();
            save();
        }
    }

    public State state() {
        return state;
    }

    public Store files() {
        return store;
    }

    void changed() {
        dirty = true;
    }

    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    private void save() {
        Store.writeJson(file, state);
        dirty = false;
    }

    // ---------------------------------------------------------------- tokens

    public String issue(String kind) {
        long now = System.currentTimeMillis();
        state.tokens.values().removeIf(t -> t.expires_at > 0 && t.expires_at < now - 24 * 3600 * 1000L);
        Token t = new Token();
        t.kind = kind;
        t.expires_at = kind.equals("access") ? now + store.expiresIn() * 1000L : 0;
        String token = store.randomHex(32);
        state.tokens.put(token, t);
        changed();
        return token;
    }

    public Token token(String token) {
        return token == null ? null : state.tokens.get(token);
    }

    public void revoke(String token) {
        state.tokens.remove(token);
        changed();
    }

    // ---------------------------------------------------------------- nodes

    String newPickCode() {
        return store.randomString("abcdefghijklmnopqrstuvwxyz0123456789", 17);
    }

    public Node node(String fid) {
        return fid == null ? null : state.nodes.get(fid);
    }

    public Node byPickCode(String pickCode) {
        for (Node n : state.nodes.values()) {
            if (n.pick_code.equals(pickCode) && !gone(n)) {
                return n;
            }
        }
        return null;
    }

    /** Deleted for good (it or a folder above it). */
    public boolean gone(Node n) {
        for (Node p = n; p != null; p = node(p.pid)) {
            if (p.deleted) {
                return true;
            }
        }
        return false;
    }

    /** Neither trashed nor deleted (it or a folder above it). */
    public boolean alive(Node n) {
        for (Node p = n; p != null; p = node(p.pid)) {
            if (p.deleted || p.trashed) {
                return false;
            }
        }
        return true;
    }

    /** The live direct children of a folder. */
    public List<Node> children(String fid) {
        List<Node> list = new ArrayList<>();
        for (Node n : state.nodes.values()) {
            if (fid.equals(n.pid) && !n.trashed && !n.deleted) {
                list.add(n);
            }
        }
        return list;
    }

    /** The live nodes below a folder, at any depth. */
    public List<Node> descendants(String fid) {
        List<Node> list = new ArrayList<>(children(fid));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).folder) {
                list.addAll(children(list.get(i).fid));
            }
        }
        return list;
    }

    /** The folders from the root down to the node's parent. */
    public List<Node> ancestors(Node n) {
        List<Node> list = new ArrayList<>();
        for (Node p = node(n.pid); p != null; p = node(p.pid)) {
            list.add(0, p);
        }
        return list;
    }

    public List<Node> all() {
        return new ArrayList<>(state.nodes.values());
    }

    private Node newNode(String pid, String name, boolean folder) {
        Node n = new Node();
        state.seq++;
        n.fid = String.valueOf(2900000000000000000L + state.seq);
        n.pid = pid;
        n.name = name;
        n.folder = folder;
        n.pick_code = newPickCode();
        n.ptime = n.utime = System.currentTimeMillis() / 1000;
        state.nodes.put(n.fid, n);
        changed();
        return n;
    }

    public Node addFolder(String pid, String name) {
        return newNode(pid, name, true);
    }

    /** A file over stored content (a Store blob named by its upper-case SHA1). */
    public Node addFile(String pid, String name, String sha1, long size, String pickCode) {
        Node n = newNode(pid, name, false);
        n.sha1 = sha1.toUpperCase();
        n.size = size;
        if (pickCode != null) {
            n.pick_code = pickCode;
        }
        return n;
    }

    public Node addFile(String pid, String name, byte[] data) {
        return addFile(pid, name, store.putBlob(data), data.length, null);
    }

    /** Copies a node with its live subtree into a folder; new ids and pick codes, same contents. */
    public Node copy(Node n, String toPid) {
        Node c = newNode(toPid, n.name, n.folder);
        c.sha1 = n.sha1;
        c.size = n.size;
        c.desc = n.desc;
        if (n.folder) {
            for (Node k : children(n.fid)) {
                copy(k, c.fid);
            }
        }
        return c;
    }

    /** Whether folder is the node itself or lies below it. */
    public boolean inside(Node folder, Node n) {
        for (Node p = folder; p != null; p = node(p.pid)) {
            if (p == n) {
                return true;
            }
        }
        return false;
    }

    public void touch(Node n) {
        n.utime = System.currentTimeMillis() / 1000;
        changed();
    }

    /** Live total size of the files below a folder, their count and the folder count. */
    public long[] usage(Node folder) {
        long size = 0, files = 0, folders = 0;
        for (Node n : descendants(folder.fid)) {
            if (n.folder) {
                folders++;
            } else {
                files++;
                size += n.size;
            }
        }
        return new long[]{size, files, folders};
    }

    /** Space used: every file not deleted for good (the recycle bin counts). */
    public long used() {
        return state.nodes.values().stream().filter(n -> !n.folder && !gone(n)).mapToLong(n -> n.size).sum();
    }

    /** The recycle bin, latest first. */
    public List<Node> bin() {
        List<Node> list = new ArrayList<>();
        for (Node n : state.nodes.values()) {
            if (n.trashed && !gone(n)) {
                list.add(n);
            }
        }
        list.sort(Comparator.comparingLong((Node n) -> n.dtime).reversed().thenComparing(n -> n.fid));
        return list;
    }

    // ---------------------------------------------------------------- first start

    /** The 115 account and a few folders and files; the same on every fresh start. */
    private void seed() {
        state.secret = store.randomHex(16);
        Account a = new Account();
        a.user_id = "311500001";
        a.user_name = "本地115用户";
        a.total_size = 2L << 40;
        a.vip_level = ""; // an ordinary account: nothing is paid here
        state.account = a;
        Node root = new Node();
        root.fid = ROOT;
        root.pid = "";
        root.name = "根目录";
        root.folder = true;
        root.pick_code = "";
        root.ptime = root.utime = 1704096000L;
        state.nodes.put(ROOT, root);
        long t = 1704096000L;
        Node docs = seedNode(ROOT, "文档", null, t += 60);
        seedNode(docs.fid, "说明.txt", "这是115本地服务里的一个示例文本文件。\nA sample text file.\n".getBytes(StandardCharsets.UTF_8), t += 60);
        Node pics = seedNode(ROOT, "图片", null, t += 60);
        seedNode(pics.fid, "blue.png", Store.png(new Color(40, 110, 220)), t += 60);
        seedNode(pics.fid, "orange.png", Store.png(new Color(230, 140, 40)), t += 60);
        Node music = seedNode(ROOT, "音乐", null, t += 60);
        seedNode(music.fid, "tone-440.wav", wav(440, 2), t += 60);
        seedNode(ROOT, "欢迎.txt", "欢迎使用115本地服务。Welcome.\n".getBytes(StandardCharsets.UTF_8), t += 60);
    }

    private Node seedNode(String pid, String name, byte[] data, long time) {
        Node n = data == null ? addFolder(pid, name) : addFile(pid, name, data);
        n.ptime = n.utime = time;
        return n;
    }

    /** A mono 16-bit 8 kHz WAV of a sine tone. */
    static byte[] wav(int hz, int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    /** SHA1 of bytes, upper-case hex. */
    static String sha1(byte[] data) {
        return DigestUtil.sha1Hex(data).toUpperCase();
    }
}
