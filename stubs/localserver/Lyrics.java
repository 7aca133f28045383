/*
 * Part of the local server; stands in for the lyrics sites the program asks (Kugou: song search,
 * lyric candidates by hash, lyric download; Netease: song search, lyric by song id). The lyrics
 * come from the .lrc files in <data>/lyrics, named "Singer - Title.lrc" (or "Title.lrc"; [ar:]
 * and [ti:] tags inside win), found by name.
 */
package localserver;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves lyric lookups for two lyric services from the .lrc files in the data folder, rescanning
 * the folder on every request rather than keeping any state. Each file's hash is the uppercase MD5
 * of its name without ".lrc", its id is the hash's first 12 hex digits mod 100,000,000, and its
 * access key is the MD5 of "lyric:" plus the hash. A client can only fetch by hash or id after a
 * search has returned those values. When a file is missing, the first service's download still
 * answers status 1 with empty content, while the second service's lookup answers code 404.
 */
public class Lyrics {
    private static final Pattern TAG = Pattern.compile("^\\[(ar|ti):([^\\]]*)\\]", Pattern.MULTILINE);

    /** One lyric file: hash (Kugou), id (Netease), singer and title. */
    private record Song(Path file, String hash, long id, String singer, String title) {
    }

    private final Path dir;

    public Lyrics(Store store) {
        this.dir = store.dir().resolve("lyrics");
    }

    public void register(Router r) {
        r.add("mobilecdn.kugou.com", "GET", "/api/v3/search/song", c -> {
            JSONArray info = new JSONArray();
            for (Song s : search(c.query("keyword"))) {
                JSONObject o = new JSONObject(true);
                o.put("hash", s.hash);
                o.put("songname", s.title);
                o.put("singername", s.singer);
                o.put("filename", s.singer.isEmpty() ? s.title : s.singer + " - " + s.title);
                info.add(o);
            }
            JSONObject data = new JSONObject(true);
            data.put("total", info.size());
            data.put("info", info);
            return ok("data", data);
        });
        r.add("krcs.kugou.com", "GET", "/search", c -> {
            JSONArray candidates = new JSONArray();
            for (Song s : songs()) {
                if (s.hash.equalsIgnoreCase(c.query("hash"))) {
                    JSONObject o = new JSONObject(true);
                    o.put("id", String.valueOf(s.id));
                    o.put("accesskey", accessKey(s));
                    o.put("song", s.title);
                    o.put("singer", s.singer);
                    candidates.add(o);
                }
            }
            return ok("candidates", candidates);
        });
        r.add("lyrics.kugou.com", "GET", "/download", c -> {
            for (Song s : songs()) {
                if (String.valueOf(s.id).equals(c.query("id")) && accessKey(s).equalsIgnoreCase(c.query("accesskey"))) {
                    JSONObject o = ok("content", Base64.getEncoder().encodeToString(Files.readAllBytes(s.file)));
                    o.put("charset", "utf8");
                    o.put("fmt", "lrc");
                    return o;
                }
            }
            return ok("content", "");
        });
        r.add("s.music.163.com", "GET", "/search/get/", c -> {
            JSONArray songs = new JSONArray();
            for (Song s : search(c.query("s"))) {
                JSONObject artist = new JSONObject(true);
                artist.put("name", s.singer);
                JSONObject o = new JSONObject(true);
                o.put("id", s.id);
                o.put("name", s.title);
                o.put("artists", s.singer.isEmpty() ? new JSONArray() : new JSONArray(List.of(artist)));
                songs.add(o);
            }
            JSONObject result = new JSONObject(true);
            result.put("songCount", songs.size());
            result.put("songs", songs);
            JSONObject o = ok("result", result);
            o.put("code", 200);
            return o;
        });
        r.add("music.163.com", "GET", "/api/song/media", c -> {
            for (Song s : songs()) {
                if (String.valueOf(s.id).equals(c.query("id"))) {
                    JSONObject o = ok("lyric", Files.readString(s.file));
                    o.put("code", 200);
                    return o;
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("code", 404);
            o.put("msg", "No lyric");
            return o;
        });
    }

    private static JSONObject ok(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put("status", 1);
        o.put(key, value);
        return o;
    }

    private static String accessKey(Song s) {
        return DigestUtil.md5Hex("lyric:" + s.hash).toUpperCase();
    }

    private List<Song> songs() throws IOException {
        List<Song> list = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return list;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".lrc")).sorted().toList()) {
                String base = f.getFileName().toString();
                base = base.substring(0, base.length() - 4);
                int dash = base.indexOf(" - ");
                String singer = dash < 0 ? "" : base.substring(0, dash).trim(), title = dash < 0 ? base.trim() : base.substring(dash + 3).trim();
                Matcher m = TAG.matcher(Files.readString(f));
                while (m.find()) {
                    if (!m.group(2).isBlank()) {
                        if (m.group(1).equals("ar")) {
                            singer = m.group(2).trim();
                        } else {
                            title = m.group(2).trim();
                        }
                    }
                }
                String hash = DigestUtil.md5Hex(base).toUpperCase();
                list.add(new Song(f, hash, Long.parseLong(hash.substring(0, 12), 16) % 100_000_000L, singer, title));
            }
        }
        return list;
    }

    /** Songs whose title occurs in the keyword or whose name holds the keyword; singer and title both in it first. */
    private List<Song> search(String keyword) throws IOException {
        String k = norm(keyword == null ? "" : keyword);
        if (k.isEmpty()) {
            return List.of();
        }
        List<Song> found = new ArrayList<>();
        for (Song s : songs()) {
            String title = norm(s.title), name = norm(s.singer + s.title);
            if (!title.isEmpty() && k.contains(title) || name.contains(k)) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparing((Song s) -> !(k.contains(norm(s.title)) && k.contains(norm(s.singer)))));
        return found;
    }

    /** Lower case without spaces and punctuation. */
    private static String norm(String s) {
        return s.toLowerCase().replaceAll("[\\s\\p{Punct}\\p{IsPunctuation}]", "");
    }
}
