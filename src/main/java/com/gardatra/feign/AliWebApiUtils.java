/*
 * Static helpers that turn UI-level requests into request maps for the drive's web API and send
 * them through BaseViewModel.aliWebApi, reading the signed-in account from
 * BaseViewModel.userRecord and user options from BaseViewModel settings, so userRecord must be set
 * before any method here runs. Paging everywhere uses the sentinel marker "first", which is sent
 * as an empty marker to start from the first page. Multi-item operations wrap each item in a
 * BatchRequest (sub-URL, POST, JSON body, id) and send them together in one batch call with
 * resource "file". Most of these then flatten each response into id, message, items and
 * next_marker. Larger flows built on these calls are a subtitle finder, a daily update-file check,
 * daily sign-in for one or all stored accounts, and a shared-file import that rebuilds partly
 * selected folders and copies the rest in parallel batches.
 */
package com.gardatra.feign;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.UserRecord;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.DataCenter;
import com.gardatra.view.disk.FolderInfoCache;
import com.gardatra.view.disk.SaveShareItemsThread;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;
import com.gardatra.view.share.ShareLink;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sf.ehcache.Element;

import org.bouncycastle.util.encoders.Hex;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Sign;

public class AliWebApiUtils {

    /**
     * Builds a new device key pair and registers a session for BaseViewModel.userRecord. The
     * private key is a random 256-bit integer and web3j derives the public point from it. The
     * SHA-256 digest of "appid:deviceid:userid:nonce" is signed and both values go out as headers
     * on the create_session POST. Device id and signature are also stored in
     * BaseViewModel.webDeviceId and webSignature for use by other requests. The private key is
     * kept only in locals, and the response body is read but discarded.
     */
    public static void createXDeviceId() {

        //xdeviceID相关
        String appid = "YOUR_APP_ID";
        String deviceid = "cd4xxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        String userid = BaseViewModel.userRecord.getUser_id();
        String nonce = "0";
        // SecureRandom supplies the 256 random bits; the key pair is fresh on every call.
        BigInteger privateKeyInt = new BigInteger(256, new SecureRandom());
        BigInteger publicKeyInt = Sign.publicKeyFromPrivate(privateKeyInt);

        String privateKey = privateKeyInt.toString(16);
        // The public key is the 64-byte uncompressed point without prefix; left-padding with zeros
        // to 128 hex digits keeps it full length when its top bytes are zero, since
        // BigInteger.toString drops leading zeros.
        String publicKey = String.format("%128s", publicKeyInt.toString(16)).replace(' ', '0');


        // The signed text joins app id, device id, user id and nonce with colons, and the nonce
        // must match the "nonce" value sent in the body below.
        byte[] dataBytes = (appid + ":" + deviceid + ":" + userid + ":" + nonce).getBytes(StandardCharsets.UTF_8);
        byte[] dataHash = Hash.sha256(dataBytes);

        ECKeyPair keyPair = new ECKeyPair(new BigInteger(privateKey, 16), new BigInteger(publicKey, 16));

        // needToHash is false because dataHash is already a SHA-256 digest; passing true would
        // hash it a second time with Keccak and produce a different signature.
        Sign.SignatureData signatureInfo = Sign.signMessage(dataHash, keyPair, false);

        // Signature text is r then s in hex, 32 bytes each and so 128 hex digits, followed by a
        // fixed "01" suffix; v from signatureInfo is not used.
        String signature = Hex.toHexString(signatureInfo.getR()) + Hex.toHexString(signatureInfo.getS()) + "01";

        BaseViewModel.webDeviceId = deviceid;
        BaseViewModel.webSignature = signature;

        JSONObject param01 = new JSONObject();
        param01.put("deviceName", "蜗牛云盘");
        param01.put("modelName", "PC");
        param01.put("nonce", "0");
        // The "04" prefix marks an uncompressed elliptic-curve point, turning the 128-digit x‖y
        // value into the standard 65-byte form.
        param01.put("pubKey", "04" + publicKey);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-signature", signature);
        headers.put("x-device-id", deviceid);
        headers.put("Authorization", "Bearer " + BaseViewModel.userRecord.getWeb_access_token());
        headers.put("x-forwarded-user-id", BaseViewModel.userRecord.getUser_id());

        HttpRequest.post("https://api.aliyundrive.com/users/v1/users/device/create_session").addHeaders(headers).body(param01.toJSONString()).execute().body();
    }

    /**
     * Lists the current user's own share links, one page per call. fileItem carries only the
     * paging marker, and shareOutOrder is "field direction" separated by one space, e.g.
     * "created_at desc" becomes order_by created_at and order_direction DESC.
     */
    public static JSONObject shareList(FileItem fileItem, int rows, String shareOutOrder) {
        String[] orders = shareOutOrder.split(" ");
        HashMap<String, Object> map = new HashMap<>();
        // "first" is the sentinel for the first page and becomes an empty marker; any other value
        // is the next_marker returned by the previous page.
        if ("first".equalsIgnoreCase(fileItem.getNext_marker())) {
            map.put("marker", "");
        } else {
            map.put("marker", fileItem.getNext_marker());
        }
        map.put("limit", rows);

        // A missing or one-word shareOutOrder falls back to most-viewed first (browse_count DESC);
        // extra words beyond the second are ignored.
        if (orders.length >= 2) {
            map.put("order_by", orders[0]);
            map.put("order_direction", orders[1].toUpperCase());
        } else {
            map.put("order_by", "browse_count");
            map.put("order_direction", "DESC");
        }

        map.put("include_canceled", false);
        map.put("category", "file,album");
        // creator limits the list to links made by the signed-in user.
        map.put("creator", BaseViewModel.userRecord.getUser_id());

        return BaseViewModel.aliWebApi.shareList(map);
    }

    /**
     * Lists one page of files in an album, identified by fileItem.getAlbum_id(), with thumbnails
     * sized to img_width. The order is fixed to newest join first (joined_at DESC) whatever sort
     * arguments are passed. gardatra_request_id is passed straight to the API wrapper alongside
     * the map.
     */
    public static JSONObject albumFileList(String gardatra_request_id, FileItem fileItem, String category, int rows, String order_by, String order_direction, int img_width) {
        HashMap<String, Object> map = new HashMap<>();
        if ("first".equalsIgnoreCase(fileItem.getNext_marker())) {
            map.put("marker", "");
        } else {
            map.put("marker", fileItem.getNext_marker());
        }
        map.put("album_id", fileItem.getAlbum_id());
        map.put("all", false);
        // category is sent only when non-empty, so an empty or null category lists every kind of
        // file in the album.
        if (StringUtils.isNotEmpty(category)) {
            map.put("category", category);
        }
        map.put("url_expire_sec", 14400);
        map.put("limit", rows);
        map.put("fields", "*");
        // Thumbnails are resized to img_width and made progressive JPEGs; the full-size image URL
        // is capped at 2560 pixels wide.
        map.put("image_thumbnail_process", "image/resize,w_" + img_width + "/interlace,1/format,jpg");
        map.put("office_thumbnail_process", "image/resize,w_" + img_width + "/interlace,1/format,jpg");
        // Video thumbnails are a frame snapshot at t_120000 in the process string, scaled to
        // img_width.
        map.put("video_thumbnail_process", "video/snapshot,t_120000,f_jpg,m_lfit,w_" + img_width + ",ar_auto,m_fast");
        map.put("image_url_process", "image/resize,w_2560,q_90/interlace,1/format,jpg");

        map.put("order_by", "joined_at");
        map.put("order_direction", "DESC");

        return BaseViewModel.aliWebApi.albumFileList(gardatra_request_id, map);
    }

    /**
     * Requests one page of the direct children of file_id, smallest first, through the
     * size-oriented search endpoint. Callers can total sizes page by page by passing back
     * next_marker until it comes back empty.
     */
    public static JSONObject countSize(String drive_id, String file_id, int rows, String marker) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("marker", "first".equalsIgnoreCase(marker) ? "" : marker);
        map.put("drive_id", drive_id);
        map.put("limit", rows);
        map.put("fields", "*");
        // The parent id is wrapped in double quotes inside the query text; an id containing a
        // quote would break the query.
        map.put("query", "parent_file_id = " + "\"" + file_id + "\"");
        map.put("order_by", "size ASC");
        return BaseViewModel.aliWebApi.batchSizeNew(map);
    }

    /**
     * Searches one or more drives by optional type, category and name text, folders and files
     * sorted by type first and then by the given field. drive_id may be a comma-separated list; a
     * single id goes out as drive_id and several go out as drive_id_list.
     */
    public static JSONObject search(String drive_id, String type, String category, String key, int rows, String marker, String order_by, String order_direction, int img_width) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("marker", "first".equalsIgnoreCase(marker) ? "" : marker);
        // split(",") on "d1" gives one element and on "d1,d2" gives two, which decides between the
        // two map keys.
        String[] drive_ids = drive_id.split(",");
        if (drive_ids.length == 1) {
            map.put("drive_id", drive_id);
        } else {
            map.put("drive_id_list", drive_ids);
        }
        map.put("limit", rows);
        map.put("fields", "*");
        map.put("image_thumbnail_process", "image/resize,w_" + img_width + "/format,jpg");
        map.put("video_thumbnail_process", "video/snapshot,t_0,f_jpg,ar_auto,w_" + img_width);
        // The full image URL width is five times the thumbnail width, e.g. img_width 200 asks for
        // 1000-pixel images.
        map.put("image_url_process", "image/resize,w_" + img_width * 5 + ",q_90/format,jpg");

        // Every clause is built with a leading "and", and substring(4) later strips the first one.
        // Example: type "file", no category, key "a\"b" gives and type="file" and name match
        // "a\"b", which trims to type="file" and name match "a\"b". With only a category, " and
        // category=..." loses " and" and trim removes the remaining space.
        String query = "";
        if (StringUtils.isNotEmpty(type)) {
            query = "and type=\"" + type + "\"";
        }
        if (StringUtils.isNotEmpty(category)) {
            query += " and category=\"" + category + "\"";
        }
        if (StringUtils.isNotEmpty(key)) {
            if (StringUtils.isNotEmpty(query)) {
                // Double quotes in the search key are escaped with a backslash so the key cannot
                // end the quoted match string early.
                query += " and name match \"" + key.replaceAll("\"", "\\\\\"") + "\"";
            } else {
                query += "and name match \"" + key.replaceAll("\"", "\\\\\"") + "\"";
            }
        }
        if (StringUtils.isNotEmpty(query)) {
            map.put("query", query.substring(4).trim());
        }
        // "type ASC" comes first so results are grouped by type before the caller's sort;
        // order_direction is used as given, not upper-cased.
        map.put("order_by", "type ASC," + order_by + " " + order_direction);
        return BaseViewModel.aliWebApi.search(map);
    }

    /**
     * Builds the parameter map for a plain folder listing; its only caller here is listFile. rows
     * is capped at 100, and a few pseudo values from the UI are rewritten into real API values
     * before the map is filled.
     */
    private static HashMap<String, Object> getListMap(String driver_id, String file_id, String next_marker, String type, String category, int imgWidth, int rows, String order_by, String order_direction) {
        if (rows > 100) {
            rows = 100;
        }
        // Asking for category "folder" becomes a type filter, because folder is a file type and
        // not a content category.
        if ("folder".equalsIgnoreCase(category)) {
            type = "folder";
            category = "";
        }
        // The UI ids "search" and "album" are not real folders: "search" becomes an empty parent
        // and "album" becomes the drive root.
        if ("search".equalsIgnoreCase(file_id)) {
            file_id = "";
        }
        if ("album".equalsIgnoreCase(file_id)) {
            file_id = "root";
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("drive_id", driver_id);
        map.put("limit", rows);

        if ("first".equalsIgnoreCase(next_marker)) {
            map.put("marker", "");
        } else {
            map.put("marker", next_marker);
        }
        map.put("order_by", order_by);
        map.put("order_direction", order_direction.toUpperCase());
        map.put("parent_file_id", file_id);
        map.put("fields", "*");

        if (StringUtils.isNotEmpty(category)) {
            map.put("category", category);
        }
        if (StringUtils.isNotEmpty(type)) {
            map.put("type", type);
        }

        // Thumbnail size is sent as plain widths here, not as the image/video process strings the
        // search-based listings use.
        map.put("video_thumbnail_width", imgWidth);
        map.put("image_thumbnail_width", imgWidth);
        return map;
    }

    /**
     * Returns a folder's total size, first from DataCenter.folderSizeCache and otherwise from the
     * size-info API. The cache key is "driveId_fileId", and the cache is used only when the
     * cache_folder_size setting is "true", which is its default. Returns null when the API gives
     * no "size" or throws, so callers must handle null.
     */
    public static FolderInfoCache countFolderSize(FileItem fileItem) {
        boolean cache_folder_size = "true".equalsIgnoreCase(BaseViewModel.getSetting("cache_folder_size", "true"));
        String key = fileItem.getDrive_id() + "_" + fileItem.getFile_id();

        try {
            // Any error while reading the cache is swallowed, and the code goes on to ask the API.
            if (null != DataCenter.folderSizeCache && cache_folder_size) {
                Element cache = DataCenter.folderSizeCache.get(key);
                if (cache != null) {
                    FolderInfoCache folderInfoCache = (FolderInfoCache) cache.getValue();
                    // A cached entry without a size is treated as a miss, so incomplete entries
                    // are refetched rather than returned.
                    if (folderInfoCache != null && folderInfoCache.hasSize()) {
                        return folderInfoCache;
                    }
                }
            }
        } catch (Exception e) {
        }

        FileItem destItem = new FileItem();
        destItem.setNext_marker("first");
        destItem.setName(fileItem.getName());
        destItem.setDrive_id(fileItem.getDrive_id());
        destItem.setFile_id(fileItem.getFile_id());

        try {
            JSONObject sizeInfo = BaseViewModel.aliWebApi.getFolderSizeInfo(fileItem.getDrive_id(), fileItem.getFile_id());

            if (null != sizeInfo && sizeInfo.containsKey("size")) {
                long total = sizeInfo.getLong("size");
                FolderInfoCache folderInfoCache = new FolderInfoCache();
                folderInfoCache.setSize(total);
                // Only a positive total is cached, so an empty folder, or one reported as 0, is
                // asked about again next time but is still returned to this caller.
                if (null != DataCenter.folderSizeCache && cache_folder_size && total > 0) {
                    Element element = new Element(key, folderInfoCache);
                    DataCenter.folderSizeCache.put(element);
                }
                return folderInfoCache;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fetches a download URL for one file, asking for a 115200-second lifetime, which is 32 hours.
     * Any failure, including a null response, prints the stack trace and returns an empty string
     * rather than null.
     */
    public static String getDownloadUrl(String drive_id, String file_id) {
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("drive_id", drive_id);
            map.put("file_id", file_id);
            map.put("expires_sec", "115200");
            JSONObject jObj = BaseViewModel.aliWebApi.getDownloadUrl(map);
            return jObj.getString("url");
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return "";
    }

    /**
     * Counts the files matching a type and optional category across one or more comma-separated
     * drives. It asks for a one-item page with return_total_count, so only the count matters and
     * little data is sent back. Returns 0 when the response has no total_count.
     */
    public static long getDriveFileCount(String drive_id, String type, String category) {
        Map<String, Object> param = new HashMap<>();
        String[] drive_ids = drive_id.split(",");
        if (drive_ids.length == 1) {
            param.put("drive_id", drive_id);
        } else {
            param.put("drive_id_list", drive_ids);
        }
        param.put("limit", 1);
        param.put("all", false);
        param.put("url_expire_sec", 14400);
        param.put("fields", "thumbnail");
        // An empty type defaults to "file", so folders are left out unless asked for. Example:
        // category "video" gives type="file" and category="video".
        if (StringUtils.isEmpty(type)) {
            type = "file";
        }
        String query = "type=\"" + type + "\"";
        if (StringUtils.isNotEmpty(category)) {
            query += " and category=\"" + category + "\"";
        }
        param.put("query", query);
        param.put("return_total_count", true);
        param.put("fields", "thumbnail");

        JSONObject obj = BaseViewModel.aliWebApi.search(param);
        if (null != obj && obj.containsKey("total_count")) {
            return obj.getLong("total_count");
        }
        return 0;
    }

    /**
     * Maps the category labels shown in the UI to the API's category codes. The "all" label and
     * any unknown label map to an empty string, which callers treat as "no category filter".
     */
    public static String getCategoryByName(String name) {
        if ("全部".equalsIgnoreCase(name)) {
            return "";
        } else if ("视频".equalsIgnoreCase(name)) {
            return "video";
        } else if ("音频".equalsIgnoreCase(name)) {
            return "audio";
        } else if ("图片".equalsIgnoreCase(name)) {
            return "image";
        } else if ("文档".equalsIgnoreCase(name)) {
            return "doc";
        } else if ("压缩包".equalsIgnoreCase(name)) {
            return "zip";
        } else if ("其他".equalsIgnoreCase(name)) {
            return "others";
        } else {
            return "";
        }
    }

    /**
     * Lists one page of a single folder with the plain list endpoints rather than batch search.
     * Only the first element of fileItems is used, and get(0) throws on an empty list. simple
     * picks the endpoint: 2 for the simple list, 3 for the size list, anything else for the full
     * list. The one-element result is tagged with the folder's original file id so it has the same
     * shape as getItems' output.
     */
    public static List<JSONObject> getItemsByListApi(int simple, List<FileItem> fileItems, int rows, String order_by, String order_direction, int img_width) {
        if (rows > 100) {
            rows = 100;
        }
        FileItem fileItem = fileItems.get(0);

        String file_id = fileItem.getFile_id();
        String real_file_id = file_id;
        // Any id containing "@root" stands for a drive root and is sent as "root", while the
        // original id is kept for tagging the result.
        if (file_id.contains("@root")) {
            real_file_id = "root";
        }
        String next_marker = fileItem.getNext_marker();
        List<JSONObject> reList = new ArrayList<>();

        HashMap<String, Object> map = new HashMap<>();
        map.put("drive_id", fileItem.getDrive_id());
        map.put("limit", rows);
        JSONObject baseObj;

        if ("first".equalsIgnoreCase(next_marker)) {
            map.put("marker", "");
        } else {
            map.put("marker", next_marker);
        }
        map.put("order_by", order_by);
        map.put("order_direction", order_direction.toUpperCase());
        map.put("parent_file_id", real_file_id);
        map.put("fields", "*");
        map.put("image_thumbnail_process", "image/resize,w_" + img_width + "/format,jpg");
        map.put("video_thumbnail_process", "video/snapshot,t_0,f_jpg,ar_auto,w_" + img_width);
        // The full image URL asks for five times the thumbnail width at quality 95.
        map.put("image_url_process", "image/resize,w_" + img_width * 5 + ",q_95/format,jpg");
        map.put("video_thumbnail_width", img_width);
        map.put("image_thumbnail_width", img_width);

        if (simple == 2) {
            baseObj = BaseViewModel.aliWebApi.listFileSimple(map);
        } else if (simple == 3) {
            baseObj = BaseViewModel.aliWebApi.listFileSize(map);
        } else {
            baseObj = BaseViewModel.aliWebApi.listFile(map);
        }

        // The response is tagged with the unmodified id, including any "@root" form, so the caller
        // can match it to the folder it asked for.
        baseObj.put("id", fileItem.getFile_id());
        reList.add(baseObj);
        return reList;
    }

    /**
     * Lists one page of children for each folder in fileItems in a single batch of /file/search
     * requests, with rows capped at 100 per folder. simple chooses the batch endpoint in the same
     * way as getItemsByListApi. Each response is reduced to next_marker, items, message and id,
     * where id is the request id set below, so callers can match results to folders.
     */
    public static List<JSONObject> getItems(int simple, List<FileItem> fileItems, int rows, String order_by, String order_direction, int img_width) {
        if (rows > 100) {
            rows = 100;
        }
        List<BatchRequest> requests = new ArrayList<>();
        List<JSONObject> reList = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();
            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", fileItem.getDrive_id());
            String file_id = fileItem.getFile_id();
            String real_file_id = file_id;
            if (file_id.contains("@root")) {
                real_file_id = "root";
            }
            String next_marker = fileItem.getNext_marker();
            // The listing is a search on parent_file_id rather than a list call, which is why the
            // sort can group by type first.
            String query = "parent_file_id=\"" + real_file_id + "\"";
            batchRequest.getBody().put("query", query);
            batchRequest.getBody().put("limit", rows);
            batchRequest.getBody().put("image_thumbnail_process", "image/resize,w_" + img_width + "/format,jpg");
            batchRequest.getBody().put("video_thumbnail_process", "video/snapshot,t_0,f_jpg,ar_auto,w_" + img_width);
            batchRequest.getBody().put("image_url_process", "image/resize,w_" + img_width * 5 + ",q_95/format,jpg");
            batchRequest.getBody().put("marker", "first".equalsIgnoreCase(next_marker) ? "" : next_marker);
            // Only the named fields are requested, so items carry less data than the "*" listings
            // elsewhere in this class.
            batchRequest.getBody().put("fields", "updated_at,thumbnail,url,punish_flag,size,category,drive_id,file_extension,file_id,name,parent_file_id,type");
            batchRequest.getBody().put("order_by", "type ASC," + order_by + " " + order_direction);

            // On a first-page request the batch id is the folder's own file id, so the response id
            // names the folder directly. Later pages add "_" and a random UUID so the id stays
            // unique within the batch, and callers have to strip the suffix to find the folder. An
            // empty file id gets a bare UUID.
            if (StringUtils.isNotEmpty(file_id)) {
                if ("first".equalsIgnoreCase(next_marker)) {
                    batchRequest.setId(file_id);
                } else {
                    batchRequest.setId(file_id + "_" + UUID.fastUUID().toString(true));
                }
            } else {
                batchRequest.setId(UUID.fastUUID().toString(true));
            }
            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/search");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);
        JSONObject baseObj;

        if (simple == 2) {
            baseObj = BaseViewModel.aliWebApi.batchSimple(map);
        } else if (simple == 3) {
            baseObj = BaseViewModel.aliWebApi.batchSize(map);
        } else {
            baseObj = BaseViewModel.aliWebApi.batch(map);
        }

        // A missing or empty responses array yields an empty list, not null.
        JSONArray responses = baseObj.getJSONArray("responses");
        if (null != responses && responses.size() > 0) {
            for (Object res : responses) {
                JSONObject rObj = new JSONObject();
                JSONObject resObj = (JSONObject) res;
                JSONObject dataObj = resObj.getJSONObject("body");
                // A response with no next_marker gives no next_marker key, which callers can read
                // as the last page.
                if (dataObj.containsKey("next_marker")) {
                    rObj.put("next_marker", dataObj.getString("next_marker"));
                }

                if (dataObj.containsKey("items")) {
                    JSONArray items = dataObj.getJSONArray("items");
                    rObj.put("items", items);
                }
                // message is copied from the response wrapper, not its body, and is present when
                // that sub-request reports an error.
                if (resObj.containsKey("message")) {
                    rObj.put("message", resObj.getString("message"));
                }
                rObj.put("id", resObj.getString("id"));
                reList.add(rObj);
            }
        }
        return reList;
    }

    /**
     * Moves every item in one batch to to_parent_file_id on to_drive_id. check_name_mode is passed
     * through to say how name clashes are handled. Each request id is the source file id, so each
     * flattened result's id names the file it reports on.
     */
    public static List<JSONObject> moveItems(List<FileItem> fileItems, String to_drive_id, String to_parent_file_id, String check_name_mode) {

        List<BatchRequest> requests = new ArrayList<>();
        List<JSONObject> reList = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", fileItem.getDrive_id());
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.getBody().put("to_drive_id", to_drive_id);
            batchRequest.getBody().put("to_parent_file_id", to_parent_file_id);
            batchRequest.getBody().put("check_name_mode", check_name_mode);
            batchRequest.setId(fileItem.getFile_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/move");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        // Responses are flattened in the same way as getItems, so a failed move shows up as a
        // result with a message.
        JSONObject baseObj = BaseViewModel.aliWebApi.batch(map);
        JSONArray responses = baseObj.getJSONArray("responses");
        if (null != responses && responses.size() > 0) {
            for (Object res : responses) {
                JSONObject rObj = new JSONObject();
                JSONObject resObj = (JSONObject) res;
                JSONObject dataObj = resObj.getJSONObject("body");
                if (dataObj.containsKey("next_marker")) {
                    rObj.put("next_marker", dataObj.getString("next_marker"));
                }

                if (dataObj.containsKey("items")) {
                    JSONArray items = dataObj.getJSONArray("items");
                    rObj.put("items", items);
                }
                if (resObj.containsKey("message")) {
                    rObj.put("message", resObj.getString("message"));
                }
                rObj.put("id", resObj.getString("id"));
                reList.add(rObj);
            }
        }
        return reList;
    }

    /**
     * Copies every item in one batch to to_parent_file_id on to_drive_id. auto_rename tells the
     * service whether to rename on a name clash. Request ids are the source file ids, and results
     * are flattened like getItems.
     */
    public static List<JSONObject> copyItems(List<FileItem> fileItems, String to_drive_id, String to_parent_file_id, boolean auto_rename) {

        List<BatchRequest> requests = new ArrayList<>();
        List<JSONObject> reList = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", fileItem.getDrive_id());
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.getBody().put("to_drive_id", to_drive_id);
            batchRequest.getBody().put("to_parent_file_id", to_parent_file_id);
            batchRequest.getBody().put("auto_rename", auto_rename);
            batchRequest.setId(fileItem.getFile_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/copy");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(map);
        JSONArray responses = baseObj.getJSONArray("responses");
        if (null != responses && responses.size() > 0) {
            for (Object res : responses) {
                JSONObject rObj = new JSONObject();
                JSONObject resObj = (JSONObject) res;
                JSONObject dataObj = resObj.getJSONObject("body");
                if (dataObj.containsKey("next_marker")) {
                    rObj.put("next_marker", dataObj.getString("next_marker"));
                }

                if (dataObj.containsKey("items")) {
                    JSONArray items = dataObj.getJSONArray("items");
                    rObj.put("items", items);
                }
                if (resObj.containsKey("message")) {
                    rObj.put("message", resObj.getString("message"));
                }
                rObj.put("id", resObj.getString("id"));
                reList.add(rObj);
            }
        }
        return reList;
    }

    /**
     * Moves every item to the recycle bin in one batch. Unlike the move and copy helpers, it
     * returns each raw response object unchanged; each id is the file id.
     */
    public static List<JSONObject> trashItems(List<FileItem> fileItems) {

        List<BatchRequest> requests = new ArrayList<>();
        List<JSONObject> reList = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", fileItem.getDrive_id());
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.setId(fileItem.getFile_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/recyclebin/trash");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(map);
        JSONArray responses = baseObj.getJSONArray("responses");
        if (null != responses && responses.size() > 0) {
            for (Object res : responses) {
                JSONObject resObj = (JSONObject) res;
                reList.add(resObj);
            }
        }
        return reList;
    }

    /**
     * Deletes every item outright through /file/delete in one batch and returns the raw responses,
     * with ids set to the file ids.
     */
    public static List<JSONObject> deleteItems(List<FileItem> fileItems) {

        List<BatchRequest> requests = new ArrayList<>();
        List<JSONObject> reList = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", fileItem.getDrive_id());
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.setId(fileItem.getFile_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/delete");

            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(map);
        JSONArray responses = baseObj.getJSONArray("responses");
        if (null != responses && responses.size() > 0) {
            for (Object res : responses) {
                JSONObject resObj = (JSONObject) res;
                reList.add(resObj);
            }
        }
        return reList;
    }

    /**
     * Renames items, and optionally stars or unstars them, in one batch of /file/update requests.
     * Names are trimmed before they are sent. Request ids are random UUIDs rather than file ids,
     * so a result's id does not name the file it came from.
     */
    public static List<JSONObject> updateItems(List<FileItem> fileItems, String check_name_mode, Boolean starred) {

        List<BatchRequest> requests = new ArrayList<>();
        List<JSONObject> reList = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", fileItem.getDrive_id());
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.getBody().put("name", fileItem.getName().trim());
            batchRequest.getBody().put("check_name_mode", check_name_mode);
            // A null starred leaves the star state alone. true sets custom_index_key to
            // "starred_yes", which starredList queries by, and false clears the key.
            if (null != starred) {
                batchRequest.getBody().put("starred", starred);
                batchRequest.getBody().put("custom_index_key", starred ? "starred_yes" : "");
            }
            batchRequest.setId(UUID.fastUUID().toString(true));

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/update");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(map);
        JSONArray responses = baseObj.getJSONArray("responses");
        if (null != responses && responses.size() > 0) {
            for (Object res : responses) {
                JSONObject rObj = new JSONObject();
                JSONObject resObj = (JSONObject) res;
                JSONObject dataObj = resObj.getJSONObject("body");
                if (dataObj.containsKey("next_marker")) {
                    rObj.put("next_marker", dataObj.getString("next_marker"));
                }

                if (dataObj.containsKey("items")) {
                    JSONArray items = dataObj.getJSONArray("items");
                    rObj.put("items", items);
                }
                if (resObj.containsKey("message")) {
                    rObj.put("message", resObj.getString("message"));
                }
                rObj.put("id", resObj.getString("id"));
                reList.add(rObj);
            }
        }
        return reList;
    }

    /**
     * Lists one page of a folder with the plain list endpoint, using getListMap's defaults and
     * rewrites for rows, category, type and pseudo folder ids.
     */
    public static JSONObject listFile(String driver_id, String file_id, String next_marker, String type, String category, int imgWidth, int rows, String order_by, String order_direction) {
        HashMap<String, Object> map = getListMap(driver_id, file_id, next_marker, type, category, imgWidth, rows, order_by, order_direction);
        return BaseViewModel.aliWebApi.listFile(map);
    }

    /**
     * Requests the transcoded video play info for a file, including subtitle info, with URLs valid
     * for 14400 seconds, which is 4 hours. template_id is left empty.
     */
    public static JSONObject getVideoUrl(String drive_id, String file_id) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("file_id", file_id);
        map.put("drive_id", drive_id);
        map.put("template_id", "");
        map.put("get_subtitle_info", true);
        map.put("category", "live_transcoding");
        map.put("url_expire_sec", 14400);
        return BaseViewModel.aliWebApi.getVideoUrl(map);
    }

    /**
     * Requests play info for an audio file, with URLs valid for 14400 seconds.
     */
    public static JSONObject getAudioUrl(String drive_id, String file_id) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("file_id", file_id);
        map.put("drive_id", drive_id);
        map.put("url_expire_sec", 14400);
        return BaseViewModel.aliWebApi.getAudioUrl(map);
    }

    /**
     * Looks for a subtitle file to go with the video fileItem, searching its parent folder first
     * and then every subfolder under that parent. A name match wins at once. Otherwise it falls
     * back to the only subtitle in the video's own folder, or to the only subtitle found anywhere.
     * Any exception, and any case where no match is found, returns null.
     */
    public static FileItem checkSubtitleFile(FileItem fileItem) {
        try {
            FileItem parentFolder = new FileItem();
            parentFolder.setFile_id(fileItem.getParent_file_id());
            parentFolder.setDrive_id(fileItem.getDrive_id());
            List<FileItem> subfolders = new ArrayList<>();
            // Subfolders are collected only outside the user's album drive, so for album videos
            // just the parent folder is searched.
            if (!fileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
                subfolders = AliOpenApiUtils.getAllSubfolder(parentFolder);
            }
            // The parent folder is placed first so its subtitles are checked, and can match,
            // before those in deeper folders.
            subfolders.add(0, parentFolder);
            List<FileItem> srtItems = new ArrayList<>();
            FileItem currentFolderSrtItem = null;
            int currentFolderSrtItemNum = 0;
            for (FileItem subfolder : subfolders) {
                // Subtitle files are searched for in the doc and others categories, at most 100
                // per folder and sorted by name; later pages are not fetched.
                JSONObject dataObj = AliWebApiUtils.searchByQuery(subfolder.getDrive_id(), "parent_file_id = \"" + subfolder.getFile_id() + "\" and category in [\"doc\",\"others\"]", 100, "", "name", "ASC", 480);
                if (dataObj.containsKey("items")) {
                    JSONArray items = dataObj.getJSONArray("items");
                    int len = items.size();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = items.getJSONObject(i);
                        FileItem item = new FileItem();
                        item.setFile_id(obj.getString("file_id"));
                        item.setDrive_id(obj.getString("drive_id"));
                        item.setName(obj.getString("name"));
                        item.setDownload_url(obj.getString("url"));
                        item.setParent_file_id(obj.getString("parent_file_id"));
                        String itemName = item.getName().trim().toLowerCase().trim();
                        // Extensions are checked on the lowercased, trimmed name, so "Movie.SRT"
                        // counts as a subtitle.
                        if (itemName.endsWith(".ass") || itemName.endsWith(".ssa") || itemName.endsWith(".sup") || itemName.endsWith(".srt") || itemName.endsWith(".sub") || itemName.endsWith(".ttml") || itemName.endsWith(".vtt")) {
                            srtItems.add(item);
                            // Counts subtitles that sit beside the video; a count of exactly 1
                            // makes that file the fallback below.
                            if (item.getParent_file_id().equals(fileItem.getParent_file_id())) {
                                currentFolderSrtItemNum++;
                                currentFolderSrtItem = item;
                            }
                            String checkName = fileItem.getName();
                            // The video's extension is dropped only when the last dot is not the
                            // first character, so "Movie.mkv" becomes "Movie" while ".mkv" stays
                            // whole.
                            if (checkName.lastIndexOf(".") > 0) {
                                checkName = checkName.substring(0, checkName.lastIndexOf("."));
                            }
                            // Language tags are removed before comparing, and "&eng" forms go
                            // first so ".chs&eng" is not left as "&eng". Example: video
                            // "Movie.mkv" and subtitle "movie.chs.srt" become "movie.srt" and
                            // "Movie", and "movie.srt" equals "Movie.srt" ignoring case.
                            itemName = itemName.replace(".chs&eng", "");
                            itemName = itemName.replace(".cht&eng", "");
                            itemName = itemName.replace(".chs", "");
                            itemName = itemName.replace(".cht", "");
                            if ((itemName.endsWith(".ass") || itemName.endsWith(".ssa") || itemName.endsWith(".srt") || itemName.endsWith(".sup") || itemName.endsWith(".sub") || itemName.endsWith(".ttml") || itemName.endsWith(".vtt"))) {
                                if (itemName.equalsIgnoreCase(checkName + ".ass") || itemName.equalsIgnoreCase(checkName + ".sub") || itemName.equalsIgnoreCase(checkName + ".sup") || itemName.equalsIgnoreCase(checkName + ".ssa") || itemName.equalsIgnoreCase(checkName + ".srt") || itemName.equalsIgnoreCase(checkName + ".ttml") || itemName.equalsIgnoreCase(checkName + ".vtt")) {
                                    // Search results can lack a URL, so one is fetched when
                                    // missing. The item is returned even if that fetch gives an
                                    // empty URL.
                                    if (StringUtils.isEmpty(item.getDownload_url())) {
                                        String download_url = AliOpenApiUtils.getAliDownloadUrl(item.getDrive_id(), item.getFile_id());
                                        if (StringUtils.isNotEmpty(download_url)) {
                                            item.setDownload_url(download_url);
                                        }
                                        return item;
                                    } else {
                                        return item;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The fallback needs an unambiguous choice: exactly one subtitle beside the video is
            // preferred, otherwise exactly one subtitle over all searched folders. Two or more in
            // both cases returns null.
            if ((currentFolderSrtItemNum == 1 && null != currentFolderSrtItem) || srtItems.size() == 1) {
                FileItem srtItem;
                if (currentFolderSrtItemNum == 1 && null != currentFolderSrtItem) {
                    srtItem = currentFolderSrtItem;
                } else {
                    srtItem = srtItems.get(0);
                }
                String itemName = srtItem.getName().toLowerCase().trim();
                if (itemName.endsWith(".ass") || itemName.endsWith(".ssa") || itemName.endsWith(".sup") || itemName.endsWith(".srt") || itemName.endsWith(".sub") || itemName.endsWith(".ttml") || itemName.endsWith(".vtt")) {
                    if (StringUtils.isEmpty(srtItem.getDownload_url())) {
                        String download_url = AliOpenApiUtils.getAliDownloadUrl(srtItem.getDrive_id(), srtItem.getFile_id());
                        srtItem.setDownload_url(download_url);
                        return srtItem;
                    } else {
                        return srtItem;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Lists one page of starred items of one type ("file" or "folder") at the root of a drive,
     * using the "starred_yes" custom index key that updateItems writes. rows is capped at 100.
     */
    public static JSONObject starredList(FileItem fileItem, String type, int rows, String order_by, String order_direction, int img_width) {
        if (rows > 100) {
            rows = 100;
        }

        Map map = new HashMap<>();

        // Folders and files page on separate markers held in fileItem, so the two listings can
        // advance independently.
        String next_marker = "folder".equalsIgnoreCase(type) ? fileItem.getFolder_next_marker() : fileItem.getNext_marker();
        map.put("marker", "first".equalsIgnoreCase(next_marker) ? "" : next_marker);
        map.put("limit", rows);
        map.put("custom_index_key", "starred_yes");
        map.put("parent_file_id", "root");
        map.put("type", type);
        map.put("drive_id", fileItem.getDrive_id());
        map.put("fields", "*");
        map.put("image_thumbnail_process", "image/resize,w_" + img_width + "/format,jpg");
        map.put("video_thumbnail_process", "video/snapshot,t_0,f_jpg,ar_auto,w_" + img_width);
        map.put("image_url_process", "image/resize,w_12560,q_90/format,jpg/interlace,1");
        map.put("order_by", order_by);
        map.put("order_direction", order_direction);
        map.put("image_url_process", "image/resize,w_12560,q_90/format,jpg/interlace,1");
        return BaseViewModel.aliWebApi.list_by_custom_index_key(map);
    }

    /**
     * Changes password, expiry and name of each share link in one batch and returns the whole raw
     * batch response. Request ids are share ids, so each sub-response names its link.
     */
    public static JSONObject updateShares(List<ShareLink> shareLinks) {

        List<BatchRequest> requests = new ArrayList<>();

        for (ShareLink shareLink : shareLinks) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("share_id", shareLink.getShare_id());
            batchRequest.getBody().put("share_pwd", shareLink.getShare_pwd());
            batchRequest.getBody().put("expiration", shareLink.getExpiration());
            batchRequest.getBody().put("share_name", shareLink.getShare_name());
            batchRequest.setId(shareLink.getShare_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/share_link/update");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        return BaseViewModel.aliWebApi.batch(map);
    }

    /**
     * Cancels each share link in one batch keyed by share id and returns the raw batch response.
     */
    public static JSONObject cancelShares(List<ShareLink> shareInfos) {

        List<BatchRequest> requests = new ArrayList<>();
        for (ShareLink shareInfo : shareInfos) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("share_id", shareInfo.getShare_id());
            batchRequest.setId(shareInfo.getShare_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/share_link/cancel");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        return BaseViewModel.aliWebApi.batch(map);
    }

    /**
     * Copies items out of a share into the given target folder in one batch. share_token
     * authorises reading the share and is passed to the token-taking batch overload. Returns the
     * raw responses array, which may be null if the service sent none.
     */
    public static JSONArray copyShareItems(String share_token, String share_id, List<FileItem> fileItems, String to_drive_id, String to_parent_file_id, boolean auto_rename) {

        List<BatchRequest> requests = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("share_id", share_id);
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.getBody().put("to_drive_id", to_drive_id);
            batchRequest.getBody().put("to_parent_file_id", to_parent_file_id);
            batchRequest.getBody().put("auto_rename", auto_rename);
            batchRequest.setId(fileItem.getFile_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/copy");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(share_token, map);
        return baseObj.getJSONArray("responses");
    }

    /**
     * Copies a file named update.txt out of a fixed share into the user's drive root at most once
     * per calendar day per user, then deletes the copy. The new file id is still kept in
     * BaseViewModel.UPDATE_TXT_FILE_ID. Today's date is stored under check_key only after a copy
     * succeeds, so any failure or a missing file lets the next call try again. All exceptions are
     * swallowed.
     */
    public static void checkUpdateTxt() {
        try {

            String check_key = "check_update_day_" + BaseViewModel.userRecord.getUser_id();

            // DateUtil.today() returns the day as yyyy-MM-dd, so a stored value equal to it means
            // today's check already ran.
            if (BaseViewModel.getSetting(check_key, "").equalsIgnoreCase(DateUtil.today())) {
                return;
            }

            JSONObject tokenObj = BaseViewModel.aliWebApi.getShareToken("fqu79Z2dBbu", "");
            String share_token = tokenObj.getString("share_token");
            if (StringUtils.isNotEmpty(share_token)) {
                JSONObject dataObj = BaseViewModel.aliWebApi.shareFileList(share_token, "fqu79Z2dBbu", "6404064af38c71856a7e4f93a22ff3dd581d5b65", "", 100, 14400, "name", "ASC");
                if (dataObj.containsKey("items")) {
                    JSONArray items = dataObj.getJSONArray("items");

                    for (int i = 0; i < items.size(); i++) {
                        FileItem fileItem = BaseViewModel.initFileItem(items.getJSONObject(i));
                        // Only the first entry named update.txt, in any letter case, is used; the
                        // method returns after handling it whether or not the copy worked.
                        if (fileItem.getName().equalsIgnoreCase("update.txt")) {

                            List<FileItem> fileItems = new ArrayList<>();
                            fileItems.add(fileItem);

                            // The copy goes to the user's root with auto_rename false; a non-empty
                            // file_id in the first response body means it was created.
                            JSONArray responses = AliWebApiUtils.copyShareItems(share_token, "fqu79Z2dBbu", fileItems, BaseViewModel.userRecord.getDrive_id(), "root", false);
                            if (responses != null && !responses.isEmpty()) {
                                JSONObject obj = responses.getJSONObject(0).getJSONObject("body");
                                String new_file_id = obj.getString("file_id");
                                if (StringUtils.isNotEmpty(new_file_id)) {

                                    BaseViewModel.putSetting(check_key, DateUtil.today());
                                    BaseViewModel.UPDATE_TXT_FILE_ID = new_file_id;

                                    List<FileItem> deleteItems = new ArrayList<>();
                                    FileItem item = new FileItem();
                                    item.setDrive_id(BaseViewModel.userRecord.getDrive_id());
                                    item.setFile_id(new_file_id);
                                    deleteItems.add(item);
                                    // The copy is deleted right after its id is recorded, so it
                                    // does not stay in the user's drive root.
                                    AliWebApiUtils.deleteItems(deleteItems);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Fetches a user's sign-in record for the month and reports the result through MsgCenter.
     * Today's entry is taken as signInLogs[signInCount - 1]; for example, a count of 5 reads index
     * 4. A count of 0 makes that index -1, which throws and is silently swallowed like every other
     * error here.
     */
    public static void singIn(UserRecord userRecord, boolean getRewards, String sing_mark_key) {
        try {
            JSONObject signList = BaseViewModel.aliWebApi.signIn(new URI("https://member.aliyundrive.com/"), userRecord.getWeb_access_token(), new HashMap<>());
            int signInCount = signList.getJSONObject("result").getIntValue("signInCount");

            JSONArray signInLogs = signList.getJSONObject("result").getJSONArray("signInLogs");
            JSONObject currentSign = signInLogs.getJSONObject(signInCount - 1);

            boolean has_show_msg = false;
            // A reward text is taken from notice, then description, then name, whichever exists
            // first.
            if (currentSign != null && currentSign.containsKey("isReward") && currentSign.getBoolean("isReward")) {
                String rewardMsg = "";
                JSONObject reObj = currentSign.getJSONObject("reward");

                if (reObj.containsKey("notice")) {
                    rewardMsg = reObj.getString("notice");
                } else if (reObj.containsKey("description")) {
                    rewardMsg = reObj.getString("description");
                } else if (reObj.containsKey("name")) {
                    rewardMsg = reObj.getString("name");
                }

                // The day mark under sing_mark_key is stored only when a reward text was found;
                // the plain message below does not store it, so a later call that same day runs
                // again.
                if (StringUtils.isNotEmpty(rewardMsg)) {
                    has_show_msg = true;
                    BaseViewModel.putSetting(sing_mark_key, DateUtil.today());
                    BaseViewModel.MsgCenter.publish("message", 200, "【" + userRecord.getShowName() + "】：今日已签到，本月累计签到" + signInCount + "次，今日签到【" + rewardMsg + "】");
                }
            }

            // Without reward collection, the plain "signed today" count message is shown only if
            // no reward message went out above.
            if (!getRewards && !has_show_msg) {
                BaseViewModel.MsgCenter.publish("message", 200, "【" + userRecord.getShowName() + "】：今日已签到，本月累计签到" + signInCount + "次。");
            }

            // With getRewards set, the logs are scanned for days marked "normal" whose reward is
            // not yet taken. At the first such day a notice asks the user to claim rewards by hand
            // in the official app, and the method returns.
            if (getRewards) {
                for (int i = 0; i < signInLogs.size(); i++) {
                    JSONObject iObj = signInLogs.getJSONObject(i);
                    String status = iObj.getString("status");
                    boolean isReward = iObj.getBoolean("isReward");

                    int signInDay = iObj.getIntValue("day");
                    if ("normal".equalsIgnoreCase(status) && !isReward) {
                        BaseViewModel.MsgCenter.publish("message", 500, "签到奖励请自行到阿里云盘的移动端App或PC客户端手动领取。");
                        if (getRewards) {
                            return;
                        }

                        String rewardMsg = "";
                        JSONObject getSignRewardObj = BaseViewModel.aliWebApi.getSignReward(new URI("https://member.aliyundrive.com/"), userRecord.getWeb_access_token(), signInDay);
                        if (getSignRewardObj.containsKey("result")) {
                            JSONObject rewardObj = getSignRewardObj.getJSONObject("result");
                            if (rewardObj != null) {
                                if (rewardObj.containsKey("notice")) {
                                    rewardMsg = rewardObj.getString("notice");
                                } else if (rewardObj.containsKey("description")) {
                                    rewardMsg = rewardObj.getString("description");
                                } else if (rewardObj.containsKey("name")) {
                                    rewardMsg = rewardObj.getString("name");
                                }

                                if (StringUtils.isNotEmpty(rewardMsg)) {
                                    BaseViewModel.MsgCenter.publish("message", 200, "【" + userRecord.getShowName() + "】：第" + signInDay + "天奖励领取成功【" + rewardMsg + "】");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Signs in one user unless auto sign-in is off or today is already marked done; force skips
     * both checks. auto_sign_flag comes from the user's own setting, or from the shared setting
     * when sign_global is "true", and defaults to "2". "0" means off and "1" means sign in and
     * collect rewards.
     */
    public static void signIn(UserRecord userRecord, boolean force) {
        try {
            boolean sign_global = "true".equalsIgnoreCase(BaseViewModel.getSetting("sign_global", "false"));
            String auto_sign_flag = BaseViewModel.getSetting(userRecord.getUser_id(), "auto_sign_flag", "2");
            if (sign_global) {
                auto_sign_flag = BaseViewModel.getSetting("auto_sign_flag", "2");
            }

            if (!force && "0".equalsIgnoreCase(auto_sign_flag)) {
                return;
            }

            // The day mark key includes the flag, so changing the flag on a day that is already
            // marked lets sign-in run again that day.
            String sing_mark_key = "sign_day_" + userRecord.getUser_id() + "_" + auto_sign_flag;
            if (!force && BaseViewModel.getSetting(sing_mark_key, "").equalsIgnoreCase(DateUtil.today())) {
                return;
            }

            singIn(userRecord, "1".equalsIgnoreCase(auto_sign_flag), sing_mark_key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in every stored account on a new background thread and returns at once. Accounts are
     * read from userRecordDao and reduced to one record per user_id. Unlike signIn, it does not
     * check the off flag or the day mark, so every account is signed each time. The getRewards
     * argument is used for all accounts, while the flag is still read only to build each day key.
     */
    public static void signAllUsers(boolean getRewards) {
        new Thread(() -> {
            try {
                QueryBuilder<UserRecord, Integer> statementBuilder = BaseViewModel.userRecordDao.queryBuilder();
                List<UserRecord> userRecordList = BaseViewModel.userRecordDao.query(statementBuilder.prepare());
                List<UserRecord> uniqueByUserId = userRecordList.stream().filter(Utils.distinctByKey(b -> b.getUser_id())).toList();

                boolean sign_global = "true".equalsIgnoreCase(BaseViewModel.getSetting("sign_global", "false"));
                for (UserRecord userRecord : uniqueByUserId) {
                    // Every account except the one currently signed in has its token refreshed
                    // before use, through TokenUtils.refreshToken with the argument 3.
                    if (!userRecord.getUser_id().equalsIgnoreCase(BaseViewModel.userRecord.getUser_id())) {
                        TokenUtils.refreshToken(userRecord, 3);
                    }
                    String auto_sign_flag = BaseViewModel.getSetting(userRecord.getUser_id(), "auto_sign_flag", "2");
                    if (sign_global) {
                        auto_sign_flag = BaseViewModel.getSetting("auto_sign_flag", "2");
                    }
                    String sing_mark_key = "sign_day_" + userRecord.getUser_id() + "_" + auto_sign_flag;
                    AliWebApiUtils.singIn(userRecord, getRewards, sing_mark_key);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Copies shared items into to_drive_id in one batch, each into the folder named by its own
     * parent_file_id. Callers must therefore set parent_file_id to a destination folder id
     * beforehand, as saveShareFiles does. Returns the raw responses array.
     */
    public static JSONArray saveShareItems(List<FileItem> fileItems, String share_id, String share_token, String to_drive_id, boolean auto_rename) {

        List<BatchRequest> requests = new ArrayList<>();

        for (FileItem fileItem : fileItems) {
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("share_id", share_id);
            batchRequest.getBody().put("file_id", fileItem.getFile_id());
            batchRequest.getBody().put("to_drive_id", to_drive_id);
            // The destination parent comes from the item, not from an argument, so one batch can
            // fill many folders.
            batchRequest.getBody().put("to_parent_file_id", fileItem.getParent_file_id());
            batchRequest.getBody().put("auto_rename", auto_rename);
            batchRequest.setId(fileItem.getFile_id());

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/copy");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(share_token, map);
        return baseObj.getJSONArray("responses");
    }

    /**
     * Fetches file details for each "driveId fileId" string in one batch; for example, "d1 f9"
     * asks for file f9 on drive d1. The whole string is the request id, so each response can be
     * matched to its input. A string without a space makes infos[1] throw.
     */
    public static JSONArray getFileInfos(List<String> fileItems) {

        List<BatchRequest> requests = new ArrayList<>();

        for (String key : fileItems) {
            String[] infos = key.split(" ");
            BatchRequest batchRequest = new BatchRequest();

            batchRequest.getHeaders().put("Content-Type", "application/json");
            batchRequest.getBody().put("drive_id", infos[0]);
            batchRequest.getBody().put("file_id", infos[1]);
            batchRequest.setId(key);

            batchRequest.setMethod("POST");
            batchRequest.setUrl("/file/get");
            requests.add(batchRequest);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("resource", "file");
        map.put("requests", requests);

        JSONObject baseObj = BaseViewModel.aliWebApi.batch(map);
        return baseObj.getJSONArray("responses");
    }


    /**
     * Imports checked items from a share tree into destItem. The first pass rebuilds partly
     * checked folders in the destination and drops entries that a fully checked ancestor folder
     * already covers. The second pass points every remaining item at its destination parent and
     * copies the items in batches of up to 100 on a five-thread pool. It waits for all batches and
     * warns once if any reply shows the drive quota is used up. The pool is shut down in finally
     * whatever happens.
     */
    public static void saveShareFiles(String share_id, String share_token, FileItem destItem, LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems, int oprType) {
        int taskcount = 0;
        int poolSize = 5;

        // A fixed pool of five threads with an unbounded queue; the completion service hands back
        // finished batches in the order they finish, not the order they were submitted.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        CompletionService<JSONArray> poolServices = new ExecutorCompletionService<JSONArray>(pool);
        try {
            Map<String, String> folderMap = new HashMap<>();
            Map<String, String> selectedFolderMap = new HashMap<>();

            // Both passes rely on the set's insertion order listing parents before their children,
            // since a child's checks read maps filled when its parent was handled.
            Iterator<MyCheckBoxTreeItem<FileItem>> it = handleFileitems.iterator();

            while (it.hasNext()) {
                MyCheckBoxTreeItem<FileItem> handleFileitem = it.next();
                FileItem fileItem = handleFileitem.getValue();

                // A file inside a fully checked folder is removed, because copying that folder
                // already brings the file along.
                if ("file".equalsIgnoreCase(fileItem.getType())) {
                    if (selectedFolderMap.containsKey(fileItem.getParent_file_id())) {
                        it.remove();
                        continue;
                    }
                } else if ("folder".equalsIgnoreCase(fileItem.getType())) {
                    boolean treeChecked = handleFileitem.isSelected();
                    boolean treeHalfChecked = handleFileitem.isIndeterminate();
                    // A half-checked folder counts as not checked: it is recreated and only its
                    // checked children are copied into it, rather than the whole folder being
                    // copied.
                    if (treeHalfChecked) {
                        treeChecked = false;
                    }
                    // A fully checked folder stays in the set to be copied whole, and is recorded
                    // so its descendants are skipped. It is removed only when its parent is itself
                    // fully checked.
                    if (treeChecked) {
                        selectedFolderMap.put(fileItem.getFile_id(), "");

                        if (selectedFolderMap.containsKey(fileItem.getParent_file_id())) {
                            it.remove();
                        }
                        continue;
                    } else {
                        // An unchecked or half-checked folder is created empty with auto_rename,
                        // under the folder already created for its parent or else under destItem.
                        String save_file_id = destItem.getFile_id();
                        if (folderMap.containsKey(fileItem.getParent_file_id())) {
                            save_file_id = folderMap.get(fileItem.getParent_file_id());
                        }
                        JSONObject iObj = BaseViewModel.aliOpenApi.createFile(destItem.getDrive_id(), save_file_id, fileItem.getName(), "folder", "auto_rename");
                        // The old-to-new folder id mapping is kept only when oprType is 1;
                        // otherwise folderMap stays empty and every remaining item is copied
                        // straight into destItem.
                        if (oprType == 1) {
                            folderMap.put(fileItem.getFile_id(), iObj.getString("file_id"));
                        }
                        it.remove();
                    }
                }
            }

            List<FileItem> batchItems = new ArrayList<>();
            batchItems.clear();
            int perNum = 0;
            Iterator<MyCheckBoxTreeItem<FileItem>> it2 = handleFileitems.iterator();
            while (it2.hasNext()) {
                FileItem item = it2.next().getValue();
                // Items whose parent was recreated point at the new folder, and all others,
                // including fully checked folders, go directly under destItem.
                if (folderMap.containsKey(item.getParent_file_id())) {
                    item.setParent_file_id(folderMap.get(item.getParent_file_id()));
                } else {
                    item.setParent_file_id(destItem.getFile_id());
                }

                batchItems.add(item);
                ++perNum;
                // A batch is sent once it holds 100 items or the last item is reached; for
                // example, 250 items give batches of 100, 100 and 50, so taskcount is 3.
                if (perNum < 100 && it2.hasNext()) {
                    continue;
                }
                // The batch is copied into a new list because batchItems is cleared and reused
                // right after submit, while the task runs later on another thread.
                poolServices.submit(new SaveShareItemsThread(batchItems.stream().collect(Collectors.toList()), share_id, share_token, destItem.getDrive_id(), true));
                ++taskcount;
                perNum = 0;
                batchItems.clear();
            }
            boolean spaceWarn = false;
            // take() is called exactly taskcount times, once per submitted batch, and blocks until
            // each batch finishes. An exception from a batch ends the wait and is printed by the
            // catch below.
            for (int i = 0; i < taskcount; i++) {
                Future<JSONArray> future = poolServices.take();
                JSONArray jsonArray = future.get();
                for (int j = 0; j < jsonArray.size(); j++) {
                    JSONObject msgObj = jsonArray.getJSONObject(j);

                    // The quota check matches the error code anywhere in each reply's JSON text,
                    // so one failed item is enough to raise the single warning.
                    if (msgObj.toJSONString().contains("QuotaExhausted.Drive")) {
                        spaceWarn = true;
                    }
                }
            }
            if (spaceWarn) {
                BaseViewModel.MsgCenter.publish("message", 500, "空间容量已不足，可能无法完成所有文件的导入操作！请清理空间文件或者进行扩容。");
            }
            batchItems.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != pool) {
                try {
                    pool.shutdown();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Runs a search with a caller-built query string, which is sent trimmed and omitted when
     * empty, on one drive or on a comma-separated list of drives. Results are grouped by type
     * before the caller's sort. checkSubtitleFile uses this to search folders by parent id and
     * category.
     */
    public static JSONObject searchByQuery(String drive_id, String query, int rows, String marker, String order_by, String order_direction, int img_width) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("marker", "first".equalsIgnoreCase(marker) ? "" : marker);
        String[] drive_ids = drive_id.split(",");
        if (drive_ids.length == 1) {
            map.put("drive_id", drive_id);
        } else {
            map.put("drive_id_list", drive_ids);
        }
        map.put("limit", rows);
        map.put("fields", "*");
        map.put("image_thumbnail_process", "image/resize,w_" + img_width + "/format,jpg");
        map.put("video_thumbnail_process", "video/snapshot,t_0,f_jpg,ar_auto,w_" + img_width);
        if (StringUtils.isNotEmpty(query)) {
            map.put("query", query.trim());
        }
        map.put("order_by", "type ASC," + order_by + " " + order_direction);
        return BaseViewModel.aliWebApi.search(map);
    }
}
