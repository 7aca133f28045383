/*
 * Part of the local server that stands in for the cloud drive's web and open APIs: how they show
 * files. Renders a stored node as the drive's file object (times as UTC ISO, category and
 * extension from the name, content/thumbnail URLs on this server), sorts by "order_by" and pages
 * by next_marker (an opaque string this server issues; "" at the end).
 */
package localserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers render and page file objects for any handler; the instance methods also need the
 * store and this server's base URL.
 */
public class Listing {
    /**
     * UTC with milliseconds and a literal Z: epoch 0 gives 1970-01-01T00:00:00.000Z. With one
     * fixed width, these strings sort in time order as plain text.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Set<String> VIDEO = Set.of("mp4", "mkv", "avi", "mov", "flv", "wmv", "webm", "m4v", "ts", "rmvb", "rm", "mpg", "mpeg", "3gp", "m2ts", "vob");
    private static final Set<String> AUDIO = Set.of("mp3", "flac", "wav", "aac", "ogg", "m4a", "wma", "ape", "opus");
    private static final Set<String> IMAGE = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff", "svg", "ico");
    private static final Set<String> DOC = Set.of("txt", "md", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "csv", "rtf", "wps", "et", "dps", "epub");
    private static final Set<String> ZIP = Set.of("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "tgz");

    private final Store store;
    private final String base;

    public Listing(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    public static String iso(long epochMs) {
        return ISO.format(Instant.ofEpochMilli(epochMs));
    }

    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name starting with a dot, such as ".bashrc", has no extension.
        // "a.tar.gz" gives "gz", and a name with no dot gives "".
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    public static String category(String name) {
        String ext = extension(name);
        // The sets are tried in this order on the lower-cased extension: "Movie.MKV" gives
        // "video", and an unlisted or empty extension gives "others".
        return VIDEO.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : IMAGE.contains(ext) ? "image"
                : DOC.contains(ext) ? "doc" : ZIP.contains(ext) ? "zip" : "others";
    }

    public static String mimeType(String name) {
        // The JDK's name-based guess comes first; only when it knows nothing does "md" get
        // text/markdown, and anything else gets a generic binary type.
        String t = URLConnection.guessContentTypeFromName(name);
        return t != null ? t : extension(name).equals("md") ? "text/markdown" : "application/octet-stream";
    }

    /** This server's URL for a stored file's content (served with Range). */
    public String contentUrl(Store.Node n) {
        // The path has the shape of the Content route /content/{drive}/{file}, so the link is
        // served with Range support.
        return base + "/content/" + n.drive_id + "/" + n.file_id;
    }

    /** The drive's file object for a node. */
    public JSONObject json(Store.Node n) {
        // An ordered JSONObject keeps the fields in the order they are put.
        JSONObject o = new JSONObject(true);
        o.put("drive_id", n.drive_id);
        o.put("domain_id", "bj29");
        o.put("file_id", n.file_id);
        o.put("parent_file_id", n.parent_file_id);
        o.put("name", n.name);
        o.put("type", n.type);
        o.put("created_at", iso(n.created_at));
        o.put("updated_at", iso(n.updated_at));
        o.put("starred", n.starred);
        // custom_index_key is derived from starred: "starred_yes" or "".
        o.put("custom_index_key", n.starred ? "starred_yes" : "");
        o.put("trashed", n.trashed);
        o.put("hidden", false);
        o.put("status", "available");
        // The deletion times appear only when the matching flag is set: gmt_deleted for trashed
        // nodes and gmt_cleaned for deleted ones.
        if (n.trashed) {
            o.put("gmt_deleted", iso(n.gmt_deleted));
        }
        if (n.deleted) {
            o.put("gmt_cleaned", iso(n.gmt_cleaned));
        }
        if (n.description != null) {
            o.put("description", n.description);
        }
        // Folders get none of the fields below: no size, extension, hash or category.
        if (!n.folder()) {
            String category = category(n.name);
            o.put("size", n.size);
            o.put("file_extension", extension(n.name));
            o.put("mime_extension", extension(n.name));
            o.put("mime_type", mimeType(n.name));
            o.put("category", category);
            o.put("content_hash", n.content_hash);
            o.put("content_hash_name", "sha1");
            o.put("punish_flag", n.punish_flag);
            // Only images get url and thumbnail, and both point at the same content URL.
            if (category.equals("image")) {
                o.put("url", contentUrl(n));
                o.put("thumbnail", contentUrl(n));
            }
            if (n.duration != null) {
                // The duration is written twice as text, at the top level and inside
                // video_media_metadata; play_cursor below is handled the same way with user_meta.
                o.put("duration", String.valueOf(n.duration));
                JSONObject meta = new JSONObject();
                meta.put("duration", String.valueOf(n.duration));
                o.put("video_media_metadata", meta);
            }
            if (n.play_cursor != null) {
                o.put("play_cursor", String.valueOf(n.play_cursor));
                JSONObject meta = new JSONObject();
                meta.put("play_cursor", String.valueOf(n.play_cursor));
                o.put("user_meta", meta);
            }
        }
        return o;
    }

    public List<JSONObject> json(List<Store.Node> nodes) {
        List<JSONObject> list = new ArrayList<>();
        nodes.forEach(n -> list.add(json(n)));
        return list;
    }

    /**
     * A folder's live children, one page: body {drive_id, parent_file_id, type, category (comma
     * list), order_by, order_direction, marker, limit} (web file/list and open openFile/list).
     */
    public JSONObject list(JSONObject b) {
        Store.Node parent = store.folder(b.getString("drive_id"), b.getString("parent_file_id"));
        String type = b.getString("type"), category = b.getString("category");
        // The category is a comma list such as "video,audio"; null or empty means no category
        // filter.
        Set<String> categories = category == null || category.isEmpty() ? null : Set.of(category.split(","));
        List<JSONObject> items = new ArrayList<>();
        for (Store.Node n : store.children(parent.drive_id, parent.file_id)) {
            // Any category filter drops folders. For example, type "file" with category "image"
            // keeps photo.jpg and skips both folders and a.mp4.
            if ((type == null || type.isEmpty() || type.equals(n.type)) && (categories == null || !n.folder() && categories.contains(category(n.name)))) {
                items.add(json(n));
            }
        }
        String orderBy = b.getString("order_by");
        // order_by defaults to name. A null order_direction sorts ascending, since only "DESC"
        // reverses.
        return page(items, b, orderBy == null || orderBy.isEmpty() ? "name" : orderBy, b.getString("order_direction"));
    }

    /** The answer naming a file: {domain_id, drive_id, file_id}. */
    static JSONObject ids(String driveId, String fileId) {
        JSONObject o = new JSONObject(true);
        o.put("domain_id", "bj29");
        o.put("drive_id", driveId);
        o.put("file_id", fileId);
        return o;
    }

    /**
     * Sorts by "order_by": "field", "field DIR" or a comma list of those ("type ASC,updated_at
     * DESC"); direction defaults to defaultDirection. "type ASC" puts folders first.
     */
    public static List<JSONObject> sort(List<JSONObject> items, String orderBy, String defaultDirection) {
        // A neutral comparator to start, so each order_by part can be chained with thenComparing.
        Comparator<JSONObject> cmp = (a, b) -> 0;
        if (orderBy != null && !orderBy.isBlank()) {
            for (String part : orderBy.split(",")) {
                String[] f = part.trim().split("\\s+");
                // A direction on the part overrides the default, so "type ASC,updated_at DESC"
                // mixes both directions.
                boolean desc = "DESC".equalsIgnoreCase(f.length > 1 ? f[1] : defaultDirection);
                Comparator<JSONObject> c = f[0].equals("type")
                        ? Comparator.comparing(o -> "folder".equals(o.getString("type")) ? 0 : 1)
                        : (a, b) -> compare(a.get(f[0]), b.get(f[0]));
                cmp = cmp.thenComparing(desc ? c.reversed() : c);
            }
        }
        // These tie-breakers are added after any reversal, so they are always ascending: by name
        // ignoring case, then file_id. Equal keys therefore keep one fixed order from call to
        // call, which keeps paging markers pointing at the same items.
        cmp = cmp.thenComparing(o -> o.getString("name"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(o -> o.getString("file_id"), Comparator.nullsFirst(Comparator.naturalOrder()));
        // The list is sorted in place, and the same list is returned.
        items.sort(cmp);
        return items;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // A missing value sorts before any present value.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        // Numbers compare by value and all else as text ignoring case, which also orders the ISO
        // time strings by time.
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** Sorts the items (see sort) and answers the page the body's marker and limit name. */
    public static JSONObject page(List<JSONObject> items, JSONObject b, String orderBy, String defaultDirection) {
        // getIntValue gives 0 when limit is absent, and page() turns that into 100.
        return page(sort(items, orderBy, defaultDirection), b.getString("marker"), b.getIntValue("limit"));
    }

    /** One page: {items, next_marker}; limit defaults to 100 (at most 1000). */
    public static JSONObject page(List<JSONObject> items, String marker, int limit) {
        int from = 0;
        if (marker != null && !marker.isEmpty()) {
            try {
                // A marker decodes to "offset:N", and the 7 characters of "offset:" are cut off,
                // so "offset:100" starts at 100. Any decode, length or number failure becomes
                // InvalidParameter.Marker.
                from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(marker), StandardCharsets.UTF_8).substring(7));
            } catch (RuntimeException e) {
                throw ApiError.bad("InvalidParameter.Marker", "The input parameter marker is not valid.");
            }
        }
        // Zero or negative means 100, and anything above 1000 is cut to 1000; 5000 gives 1000.
        limit = limit <= 0 ? 100 : Math.min(limit, 1000);
        // For example, 250 items, offset 200 and limit 100 give to = 250: items 200 to 249 and
        // next_marker "".
        int to = Math.min(items.size(), from + limit);
        JSONObject o = new JSONObject(true);
        JSONArray page = new JSONArray();
        // Math.min keeps a marker beyond the end from breaking subList; that page is simply empty.
        page.addAll(items.subList(Math.min(from, to), to));
        o.put("items", page);
        // The next marker encodes the end offset of this page in URL-safe Base64 without padding,
        // and it is "" once the list is used up.
        o.put("next_marker", to < items.size() ? Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("offset:" + to).getBytes(StandardCharsets.UTF_8)) : "");
        return o;
    }
}
