/*
 * Part of the local server; stands in for the media and preview services of the cloud drive's web
 * and open APIs: video/audio play info (the "transcoded" streams are the stored content itself,
 * offered only when the content is a recognized media container, with the saved play position and
 * subtitle files lying beside the video), office preview (a page of this server showing the
 * document's text, a PDF's through PDFBox, or the file itself) and archives (list, status and
 * uncompress of a stored zip, uncompress creating real stored files).
 */
package localserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class Media {
    private static final Set<String> SUBTITLE = Set.of("srt", "ass", "ssa", "vtt");
    private static final Set<String> TEXT = Set.of("txt", "md", "csv", "log", "json", "xml", "srt", "lrc", "ini", "yaml", "yml", "html", "htm");
    private static final Charset GBK = Charset.forName("GBK");

    private record Preview(String drive, String file, long expiresAt) {
    }

    private final Store store;
    private final Listing listing;
    private final String base;
    /** Office preview access tokens. */
    private final Map<String, Preview> previews = new HashMap<>();
    /** Archive tasks: task_id -> drive/file of the archive. */
    private final Map<String, String> archiveTasks = new HashMap<>();

    public Media(Store store, Listing listing, String base) {
        this.store = store;
        this.listing = listing;
        this.base = base;
    }

    public void register(Router r) {
        WebApi.post(r, store, OpenApi.HOST, "open", "/adrive/v1.0/openFile/getVideoPreviewPlayInfo", this::videoPlayInfo);
        WebApi.post(r, store, WebApi.HOST, "web", "/v2/file/get_video_preview_play_info", this::videoPlayInfo);
        WebApi.post(r, store, WebApi.HOST, "web", "/v2/databox/get_audio_play_info", (c, b) -> {
            Store.Node n = file(b);
            if (!"audio".equals(Listing.category(n.name)) || !media(n)) {
                throw ApiError.bad("NotFound.AudioPlayInfo", "The resource audio play info cannot be found.");
            }
            JSONArray list = new JSONArray();
            for (String t : List.of("HQ", "SQ", "LQ")) {
                JSONObject o = new JSONObject(true);
                o.put("template_id", t);
                o.put("status", "finished");
                o.put("url", listing.contentUrl(n) + "?template_id=" + t);
                list.add(o);
            }
            JSONObject o = Listing.ids(n.drive_id, n.file_id);
            o.put("template_list", list);
            return o;
        });
        WebApi.post(r, store, WebApi.HOST, "web", "/v2/file/get_office_preview_url", (c, b) -> {
            Store.Node n = file(b);
            String token = UUID.randomUUID().toString().replace("-", "");
            long seconds = b.getLongValue("expires_sec") > 0 ? b.getLongValue("expires_sec") : 900;
            previews.values().removeIf(p -> p.expiresAt < System.currentTimeMillis());
            previews.put(token, new Preview(n.drive_id, n.file_id, System.currentTimeMillis() + seconds * 1000));
            JSONObject o = new JSONObject(true);
            o.put("preview_url", base + "/office/" + n.drive_id + "/" + n.file_id);
            o.put("access_token", token);
            return o;
        });
        r.add("", "GET", "/office/{drive}/{file}", this::officePage);

        WebApi.post(r, store, WebApi.HOST, "web", "/v2/archive/list", (c, b) -> {
            Store.Node n = file(b);
            paths(n);
            String task = UUID.randomUUID().toString();
            archiveTasks.put(task, n.drive_id + "/" + n.file_id);
            JSONObject o = new JSONObject(true);
            o.put("state", "Running");
            o.put("task_id", task);
            o.put("progress", 0);
            return o;
        });
        WebApi.post(r, store, WebApi.HOST, "web", "/v2/archive/status", (c, b) -> {
            String task = b.getString("task_id");
            if (WebApi.empty(task) || !(b.getString("drive_id") + "/" + b.getString("file_id")).equals(archiveTasks.get(task))) {
                throw ApiError.bad("InvalidParameterEmpty.TaskId", "The input parameter task_id is not valid.");
            }
            Store.Node n = file(b);
            JSONObject o = new JSONObject(true);
            o.put("state", "Succeed");
            o.put("task_id", task);
            o.put("progress", 100);
            o.put("file_list", tree(paths(n)));
            return o;
        });
        WebApi.post(r, store, WebApi.HOST, "web", "/v2/archive/uncompress", (c, b) -> {
            Store.Node n = file(b);
            Store.Node target = store.folder(b.getString("target_drive_id"), b.getString("target_file_id"));
            JSONArray only = b.getJSONArray("file_list");
            if (only != null && only.contains(null)) {
                throw ApiError.bad("InvalidParameter.FileList", "The input parameter file_list is not valid.");
            }
            Set<String> wanted = only == null ? null : Set.copyOf(only.toJavaList(String.class));
            Map<String, String> folders = new HashMap<>();
            folders.put("", target.file_id);
            try (ZipFile zip = open(n)) {
                for (ZipEntry e : entries(zip)) {
                    String path = trim(e.getName());
                    if (wanted != null && !wanted.contains(path)) {
                        continue;
                    }
                    String parent = folderFor(target.drive_id, folders, parentOf(path));
                    if (e.isDirectory()) {
                        folderFor(target.drive_id, folders, path);
                    } else {
                        try (InputStream in = zip.getInputStream(e)) {
                            store.addFile(target.drive_id, parent, nameOf(path), in.readAllBytes());
                        }
                    }
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("state", "Succeed");
            o.put("task_id", UUID.randomUUID().toString());
            return o;
        });
    }

    private Store.Node file(JSONObject b) {
        Store.Node n = store.get(b.getString("drive_id"), b.getString("file_id"));
        if (n.folder()) {
            throw ApiError.bad("InvalidResource.File", "The resource is a folder.");
        }
        return n;
    }

    // ---------------------------------------------------------------- play info

    private Object videoPlayInfo(Call c, JSONObject b) throws IOException {
        Store.Node n = file(b);
        if (!"video".equals(Listing.category(n.name)) || !media(n)) {
            throw ApiError.bad("NotFound.VideoPreviewInfo", "The resource video preview info cannot be found.");
        }
        JSONArray tasks = new JSONArray();
        for (String t : List.of("FHD", "HD", "SD", "LD")) {
            JSONObject o = new JSONObject(true);
            o.put("template_id", t);
            o.put("status", "finished");
            o.put("url", listing.contentUrl(n) + "?template_id=" + t);
            tasks.add(o);
        }
        String stem = n.name.substring(0, n.name.length() - Listing.extension(n.name).length() - 1);
        JSONArray subtitles = new JSONArray();
        for (Store.Node s : store.children(n.drive_id, n.parent_file_id)) {
            if (!s.folder() && SUBTITLE.contains(Listing.extension(s.name)) && s.name.startsWith(stem + ".")) {
                String middle = s.name.substring(stem.length() + 1, s.name.length() - Listing.extension(s.name).length() - 1);
                JSONObject o = new JSONObject(true);
                o.put("language", middle.isEmpty() ? "und" : middle);
                o.put("status", "finished");
                o.put("url", listing.contentUrl(s));
                subtitles.add(o);
            }
        }
        JSONObject info = new JSONObject(true);
        info.put("category", "live_transcoding");
        if (n.duration != null) {
            JSONObject meta = new JSONObject(true);
            meta.put("duration", n.duration);
            info.put("meta", meta);
        }
        info.put("live_transcoding_task_list", tasks);
        info.put("live_transcoding_subtitle_task_list", subtitles);
        JSONObject o = Listing.ids(n.drive_id, n.file_id);
        if (b.getBooleanValue("with_play_cursor") && n.play_cursor != null) {
            o.put("play_cursor", String.valueOf(n.play_cursor));
        }
        o.put("video_preview_play_info", info);
        return o;
    }

    /** Whether the stored content starts like a media container the drive can transcode. */
    private boolean media(Store.Node n) throws IOException {
        byte[] h = new byte[12];
        try (RandomAccessFile f = new RandomAccessFile(store.blob(n.content_hash).toFile(), "r")) {
            if (f.read(h) < h.length) {
                return false;
            }
        }
        String ascii = new String(h, StandardCharsets.ISO_8859_1);
        return ascii.startsWith("ftyp", 4) || ascii.startsWith("\u001A\u0045\u00DF\u00A3") || ascii.startsWith("RIFF")
                || ascii.startsWith("FLV") || ascii.startsWith("OggS") || ascii.startsWith("fLaC") || ascii.startsWith("ID3")
                || ascii.startsWith(".RMF") || ascii.startsWith("0&\u00B2u") || ascii.startsWith("\u0000\u0000\u0001\u00BA")
                || (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0 || h[0] == 0x47;
    }

    // ---------------------------------------------------------------- office preview

    private Object officePage(Call c) throws IOException {
        Preview p = previews.get(c.query("access_token"));
        if (p == null || p.expiresAt < System.currentTimeMillis() || !p.drive.equals(c.param("drive")) || !p.file.equals(c.param("file"))) {
            Reply page = Reply.bytes("text/html;charset=UTF-8", "<html><body><h3>预览链接无效或已过期。</h3></body></html>".getBytes(StandardCharsets.UTF_8));
            page.status = 403;
            return page;
        }
        Store.Node n = store.get(p.drive, p.file);
        Path blob = store.blob(n.content_hash);
        String ext = Listing.extension(n.name), text = null;
        if (TEXT.contains(ext)) {
            text = decode(Files.readAllBytes(blob));
        } else if (Set.of("docx", "xlsx", "pptx").contains(ext)) {
            text = officeText(blob);
        } else if ("pdf".equals(ext)) {
            text = pdfText(blob);
        }
        if (text == null) {
            Reply file = Reply.bytes("text/plain", new byte[0]);
            file.status = 302;
            file.headers.put("Location", listing.contentUrl(n));
            return file;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(n.name) + "</title>"
                + "<style>body{font-family:sans-serif;margin:24px;}pre{white-space:pre-wrap;word-wrap:break-word;font-size:14px;}</style>"
                + "</head><body><h3>" + escape(n.name) + "</h3><pre>" + escape(text) + "</pre></body></html>";
        return Reply.bytes("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** UTF-8 text, or GBK when it isn't valid UTF-8. */
    private static String decode(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, GBK);
        }
    }

    /** The text of a docx/xlsx/pptx: its paragraphs (or shared strings), one per line; null if unreadable. */
    private static String officeText(Path blob) {
        Pattern run = Pattern.compile("<(?:w:t|a:t|t)(?:\\s[^>]*)?>([^<]*)</(?:w:t|a:t|t)>|</(?:w:p|a:p|si)>");
        StringBuilder out = new StringBuilder();
        try (ZipFile zip = new ZipFile(blob.toFile())) {
            List<ZipEntry> parts = new ArrayList<>();
            for (ZipEntry e : entries(zip)) {
                String name = e.getName();
                if (name.equals("word/document.xml") || name.equals("xl/sharedStrings.xml") || name.matches("ppt/slides/slide\\d+\\.xml")) {
                    parts.add(e);
                }
            }
            parts.sort((a, b) -> a.getName().length() != b.getName().length() ? a.getName().length() - b.getName().length() : a.getName().compareTo(b.getName()));
            for (ZipEntry e : parts) {
                try (InputStream in = zip.getInputStream(e)) {
                    Matcher m = run.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        out.append(m.group(1) != null ? unescapeXml(m.group(1)) : "\n");
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return out.toString();
    }

    /** The text of a PDF, page after page; null if unreadable. */
    private static String pdfText(Path blob) {
        try (PDDocument pdf = Loader.loadPDF(blob.toFile())) {
            return new PDFTextStripper().getText(pdf);
        } catch (IOException e) {
            return null;
        }
    }

    private static String unescapeXml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- archives

    /** Opens a stored zip (entry names UTF-8, else GBK); anything else is a BadArchive. */
    private ZipFile open(Store.Node n) {
        for (Charset cs : List.of(StandardCharsets.UTF_8, GBK)) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(store.blob(n.content_hash).toFile(), cs);
                entries(zip);
                return zip;
            } catch (IOException | IllegalArgumentException e) {
                // not a zip, or names not in this charset
                try {
                    if (zip != null) {
                        zip.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        throw ApiError.bad("BadArchive", "The archive format is not supported.");
    }

    private static List<ZipEntry> entries(ZipFile zip) {
        List<ZipEntry> list = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
            list.add(en.nextElement());
        }
        return list;
    }

    /** path -> {size, is_folder}; folders named only in paths are added. */
    private Map<String, long[]> paths(Store.Node n) throws IOException {
        Map<String, long[]> map = new LinkedHashMap<>();
        try (ZipFile zip = open(n)) {
            for (ZipEntry e : entries(zip)) {
                String path = trim(e.getName());
                for (String p = parentOf(path); !p.isEmpty(); p = parentOf(p)) {
                    map.putIfAbsent(p, new long[]{0, 1});
                }
                map.put(path, new long[]{e.isDirectory() ? 0 : Math.max(0, e.getSize()), e.isDirectory() ? 1 : 0});
            }
        }
        return map;
    }

    /** The archive's tree as the drive answers it: top entries keyed by path, each with name (full path), size, is_folder, items. */
    private static JSONObject tree(Map<String, long[]> entries) {
        Map<String, JSONObject> nodes = new LinkedHashMap<>();
        JSONObject top = new JSONObject(true);
        for (Map.Entry<String, long[]> e : entries.entrySet()) {
            JSONObject o = new JSONObject(true);
            o.put("name", e.getKey());
            o.put("size", e.getValue()[0]);
            o.put("is_folder", e.getValue()[1] == 1);
            o.put("items", new JSONArray());
            nodes.put(e.getKey(), o);
        }
        nodes.forEach((path, o) -> {
            String parent = parentOf(path);
            if (parent.isEmpty()) {
                top.put(path, o);
            } else {
                nodes.get(parent).getJSONArray("items").add(o);
            }
        });
        return top;
    }

    /** The stored folder for an archive folder path, created (or reused) under the target as needed. */
    private String folderFor(String drive, Map<String, String> folders, String path) {
        String id = folders.get(path);
        if (id == null) {
            id = store.addFolder(drive, folderFor(drive, folders, parentOf(path)), nameOf(path), "refuse").file_id;
            folders.put(path, id);
        }
        return id;
    }

    private static String trim(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
