/*
 * Builds request bodies for the drive API and chooses which client serves each call. Calls on the
 * album drive (userRecord's album drive id, compared ignoring case) go to the web client or
 * AliWebApiUtils, and calls on other drives go to the open API client. Download URLs are cached in
 * a static map and reused until they come within a minute of their x-oss-expires time.
 * getPlayDefinitionMap turns playback info into a label-to-URL map, and getAllSubfolder pages
 * through folders by next_marker. Most methods swallow exceptions and return null or "", but
 * getAllSubfolder, starredList and listFile let them propagate.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.AppStore;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.SliceInfo;
import com.gardatra.entity.SlicePageInfo;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AliOpenApiUtils {

    /**
     * Maps "driveId_fileId" to the last download URL fetched. Entries are removed only when
     * getAliDownloadUrl finds them close to expiry or without a parsable expiry.
     */
    private static Map<String,String> DOWNLOAD_URL_MAP = new HashMap<>();

    /**
     * Builds the create body for an upload that may complete without sending data. Either the
     * pre_hash is sent, or the sha1 content_hash with proof_code and proof_version "v1". Parts are
     * listed from slicePageInfo unless the type is a folder. Any exception is printed and null is
     * returned.
     */
    public static JSONObject createFileWithRapidUpload(String drive_id,
                                                       String parent_file_id,
                                                       String name,
                                                       String type,
                                                       String check_name_mode,
                                                       String description,
                                                       SlicePageInfo slicePageInfo,
                                                       String pre_hash,
                                                       long size,
                                                       String proof_code,
                                                       String content_hash){
                try{
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("drive_id",drive_id);
                    map.put("parent_file_id",parent_file_id);
                    map.put("name",name);
                    if(StringUtils.isNotEmpty(description)){
                        map.put("description",description);
                    }

                    map.put("type",type);
                    map.put("size",size);
                    // 有 pre_hash 时走预哈希秒传，否则用 content_hash 和 proof_code 秒传
                    if(StringUtils.isNotEmpty(pre_hash)){
                        map.put("pre_hash",pre_hash);
                    }else{
                        map.put("content_hash_name","sha1");
                        map.put("content_hash",content_hash);
                        map.put("proof_code",proof_code);
                        map.put("proof_version","v1");
                    }
                    map.put("check_name_mode",check_name_mode);


                    // A folder has no content, so any slice info is dropped and part_info_list is
                    // not sent.
                    if("folder".equalsIgnoreCase(type)){
                        slicePageInfo = null;
                    }
                    // Adds one part_info_list entry per slice, with its page as part_number and
                    // its size as part_size; for example, three slices give three entries. A null
                    // or empty list leaves the key out.
                    if(slicePageInfo!=null && !slicePageInfo.getSliceInfoList().isEmpty()){
                        List<Map> part_info_list = new ArrayList<>();
                        int part_number = slicePageInfo.getSliceInfoList().size();
                        for(int i=0;i<part_number;i++){
                            Map<String,Object> partMap = new HashMap<>();
                            partMap.put("part_number",slicePageInfo.getSliceInfoList().get(i).getPage());
                            partMap.put("part_size",slicePageInfo.getSliceInfoList().get(i).getSize());
                            part_info_list.add(partMap);
                        }
                        map.put("part_info_list",part_info_list);
                    }
                    return BaseViewModel.aliOpenApi.createFile(map);
                }catch (Exception ignore){
                    ignore.printStackTrace();
                }
                return null;

    }

    /**
     * Same body as createFileWithRapidUpload but without size or hash fields, for a plain create;
     * null on any exception.
     */
    public static JSONObject createFile(String drive_id,
                                        String parent_file_id,
                                        String name,
                                        String type,
                                        String check_name_mode,
                                        String description,
                                        SlicePageInfo slicePageInfo){

                try{
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("drive_id",drive_id);
                    if(StringUtils.isNotEmpty(description)){
                        map.put("description",description);
                    }
                    map.put("parent_file_id",parent_file_id);
                    map.put("name",name);
                    map.put("type",type);

                    map.put("check_name_mode",check_name_mode);

                    if("folder".equalsIgnoreCase(type)){
                        slicePageInfo = null;
                    }

                    if(slicePageInfo!=null && !slicePageInfo.getSliceInfoList().isEmpty()){
                        List<Map> part_info_list = new ArrayList<>();
                        int part_number = slicePageInfo.getSliceInfoList().size();
                        for(int i=0;i<part_number;i++){
                            Map<String,Object> partMap = new HashMap<>();
                            partMap.put("part_number",slicePageInfo.getSliceInfoList().get(i).getPage());
                            partMap.put("part_size",slicePageInfo.getSliceInfoList().get(i).getSize());
                            part_info_list.add(partMap);
                        }
                        map.put("part_info_list",part_info_list);
                    }

                    return BaseViewModel.aliOpenApi.createFile(map);
                }catch (Exception ignore){
                    ignore.printStackTrace();
                }
                return null;

    }

    /**
     * Requests an upload URL for exactly one part: part_info_list holds a single entry with the
     * slice's page number. A null sliceInfo throws inside the try, so null is returned.
     */
    public static JSONObject getUploadUrl(String drive_id,
                                          String file_id,
                                          String upload_id,
                                          SliceInfo sliceInfo){

        try{
            HashMap<String,Object> map = new HashMap<>();
            map.put("drive_id",drive_id);
            map.put("file_id",file_id);
            map.put("upload_id",upload_id);
            List<Map> part_info_list = new ArrayList<>();
            Map<String,Long> partMap = new HashMap<>();
            partMap.put("part_number",sliceInfo.getPage());
            part_info_list.add(partMap);
            map.put("part_info_list",part_info_list);

            return BaseViewModel.aliOpenApi.getUploadUrl(map);
        }catch (Exception ignore){
            ignore.printStackTrace();
        }

        return null;

    }

    /**
     * Returns the whole response rather than just the URL. The album drive goes through the web
     * client with a fixed expires_sec string, and other drives use AppStore.ExpireSecond.
     * Exceptions, including a null driver_id, give null without logging.
     */
    public static JSONObject getAliDownloadUrlObj(String driver_id,
                                                  String file_id){

        try{
            if(!driver_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())){
                return BaseViewModel.aliOpenApi.getDownloadUrl(driver_id, file_id,AppStore.ExpireSecond);
            }else{
                HashMap<String,Object> map = new HashMap<>();
                map.put("drive_id",driver_id);
                map.put("file_id",file_id);
                map.put("expires_sec","115200");
                return BaseViewModel.aliWebApi.getDownloadUrl(map);
            }
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Cache-first lookup of a download URL string. A cached entry is reused unless it is about to
     * expire; otherwise a fresh URL is fetched through the client for that drive and cached if it
     * is non-empty. Returns "" rather than null on any failure.
     */
    public static String getAliDownloadUrl(String driver_id,
                                           String file_id){

        try{
            String key = driver_id+"_"+file_id;
            String download_url = "";
            if(DOWNLOAD_URL_MAP.containsKey(key)){
                download_url = DOWNLOAD_URL_MAP.get(key);
                try{
                    // 缓存的地址将在一分钟内过期时丢弃
                    long oss_expires = Long.parseLong(StringUtils.getUrlParamWithKey(download_url,"x-oss-expires"));
                    // x-oss-expires is in seconds, so it is scaled to milliseconds. For example,
                    // an expiry of 1000 s gives 1,000,000 ms; at a current time of 950,000 ms the
                    // limit is 1,010,000, so the entry is discarded and refetched.
                    if(oss_expires*1000 < System.currentTimeMillis()+ 60*1000L){
                        download_url = "";
                        DOWNLOAD_URL_MAP.remove(key);
                    }
                }catch (Exception ignore){
                    download_url = "";
                    DOWNLOAD_URL_MAP.remove(key);
                }
            }

            if(StringUtils.isEmpty(download_url)){
                if(!driver_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())){
                    // A null response makes getString throw; the outer catch then returns "".
                    JSONObject obj = BaseViewModel.aliOpenApi.getDownloadUrl(driver_id, file_id,AppStore.ExpireSecond);
                    download_url = obj.getString("url");
                }else{
                    download_url = AliWebApiUtils.getDownloadUrl(driver_id,file_id);
                }

                // Empty results are not cached, so the next call tries again.
                if(StringUtils.isNotEmpty(download_url)){
                    DOWNLOAD_URL_MAP.put(key,download_url);
                }
            }

            return download_url;
        }catch (Exception e){

        }
        return "";
    }

    /**
     * Routes to the web client for the album drive and to the open API otherwise; null on any
     * exception.
     */
    public static JSONObject getFileInfo(String driver_id,
                                         String file_id){

        try{
            if(!driver_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())){
                return BaseViewModel.aliOpenApi.getFileInfo(driver_id,file_id);
            }else{
                return BaseViewModel.aliWebApi.getFileInfo(driver_id,file_id);
            }
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Returns "definitionMap" (label to URL, in insertion order), "subtitleMap" (lowercase language
     * to URL) and "play_cursor" as a long when the response has one. Exceptions are swallowed, and
     * whatever was collected before the failure is still returned.
     */
    public static HashMap<String,Object> getPlayDefinitionMap(FileItem fileItem){
        String errorMsg = "";
        String downloadUrl = "";
        LinkedHashMap<String,String> definitionMap = new LinkedHashMap<>();
        LinkedHashMap<String,String> subtitleMap = new LinkedHashMap<>();
        HashMap<String,Object> rMap = new HashMap<>();
        try{
            if("video".equalsIgnoreCase(fileItem.getCategory())
                    || "audio".equalsIgnoreCase(fileItem.getCategory())){
                //取不到视频流时，我们用-原画-播放
                downloadUrl = getAliDownloadUrl(fileItem.getDrive_id(),fileItem.getFile_id());
            }
            // On the album drive, video and audio info come from AliWebApiUtils. Elsewhere only
            // video is requested, with URLs valid for 4*3600 = 14400 seconds. Audio on other
            // drives leaves jsonObject null, so only the original-quality entry can be produced.
            JSONObject jsonObject = null;
            if(fileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())){
                if("video".equalsIgnoreCase(fileItem.getCategory())){
                    jsonObject = AliWebApiUtils.getVideoUrl(fileItem.getDrive_id(),fileItem.getFile_id());
                }else if("audio".equalsIgnoreCase(fileItem.getCategory())){
                    jsonObject = AliWebApiUtils.getAudioUrl(fileItem.getDrive_id(),fileItem.getFile_id());
                }
            }else {
                if("video".equalsIgnoreCase(fileItem.getCategory())){
                    jsonObject = BaseViewModel.aliOpenApi.getVideoPreviewPlayInfo(fileItem.getDrive_id(),fileItem.getFile_id(), "live_transcoding",
                            4*3600,true);
                }else if("audio".equalsIgnoreCase(fileItem.getCategory())){

                }
            }


            if(jsonObject!=null){
                if(jsonObject.containsKey("play_cursor")){
                    String play_cursor = jsonObject.getString("play_cursor");
                    if(StringUtils.isNotEmpty(play_cursor)){
                        // The cursor may be fractional and is truncated to a long, so "123.9"
                        // becomes 123.
                        Double dStr =  Double.parseDouble(play_cursor);
                        rMap.put("play_cursor",dStr.longValue());
                    }
                }

                // Kept only for the error notice published in the finally block.
                if(jsonObject.containsKey("message")){
                    errorMsg = jsonObject.getString("message");
                }
                if("video".equalsIgnoreCase(fileItem.getCategory())){
                    // Only finished tasks with a URL are kept, and known template ids get display
                    // labels. Unknown ids keep their own id as the label. If a label repeats, the
                    // later URL replaces the earlier one, but the entry keeps its first position
                    // in the LinkedHashMap. If the task list is missing, the exception ends
                    // parsing and the finally block still runs.
                    if(jsonObject.containsKey("video_preview_play_info")){
                        JSONObject video_preview_play_info = jsonObject.getJSONObject("video_preview_play_info");
                        JSONArray live_transcoding_task_list = video_preview_play_info.getJSONArray("live_transcoding_task_list");
                        int len = live_transcoding_task_list.size();
                        for (int i = 0;i<len;i++){
                            JSONObject mediaObj = live_transcoding_task_list.getJSONObject(i);
                            String template_id = mediaObj.getString("template_id");
                            String status = mediaObj.getString("status");
                            String url = mediaObj.getString("url");
                            if("finished".equalsIgnoreCase(status) && StringUtils.isNotEmpty(url)){
                                if("FHD".equalsIgnoreCase(template_id)){
                                    definitionMap.put("超清",url);
                                }else if ("QHD".equalsIgnoreCase(template_id)){
                                    definitionMap.put("2K超清",url);
                                }else if ("UHD".equalsIgnoreCase(template_id)){
                                    definitionMap.put("4K超清",url);
                                }else if ("HD".equalsIgnoreCase(template_id)){
                                    definitionMap.put("高清",url);
                                }else if ("SD".equalsIgnoreCase(template_id)){
                                    definitionMap.put("标清",url);
                                }else if ("LD".equalsIgnoreCase(template_id)){
                                    definitionMap.put("流畅",url);
                                }else{
                                    definitionMap.put(template_id,url);
                                }
                            }
                        }

                        // Languages are lowercased, so "EN" and "en" share one key and the later
                        // URL wins.
                        if(video_preview_play_info.containsKey("live_transcoding_subtitle_task_list")){
                            JSONArray subtitles = video_preview_play_info.getJSONArray("live_transcoding_subtitle_task_list");
                            if(null!=subtitles && !subtitles.isEmpty()){
                                for (int i = 0; i < subtitles.size(); i++) {
                                    JSONObject iObj = subtitles.getJSONObject(i);
                                    String url = iObj.getString("url");
                                    String language = iObj.getString("language");
                                    String status = iObj.getString("status");
                                    if("finished".equalsIgnoreCase(status)
                                            && StringUtils.isNotEmpty(url)
                                            && StringUtils.isNotEmpty(language)
                                    ){
                                        subtitleMap.put(language.toLowerCase(),url);
                                    }
                                }
                            }
                        }
                    }
                }else if("audio".equalsIgnoreCase(fileItem.getCategory())){
                    // Audio templates use their own ids (FHQ, HQ, SQ, LQ), mapped to the same
                    // labels as video.
                    if(jsonObject.containsKey("template_list")){
                        JSONArray templateList = jsonObject.getJSONArray("template_list");
                        int len = templateList.size();
                        for (int i = 0;i<len;i++){
                            JSONObject mediaObj = templateList.getJSONObject(i);
                            String template_id = mediaObj.getString("template_id");
                            String status = mediaObj.getString("status");
                            if("finished".equalsIgnoreCase(status)){
                                if("FHQ".equalsIgnoreCase(template_id)){
                                    definitionMap.put("超清",mediaObj.getString("url"));
                                }else if ("HQ".equalsIgnoreCase(template_id)){
                                    definitionMap.put("高清",mediaObj.getString("url"));
                                }else if ("SQ".equalsIgnoreCase(template_id)){
                                    definitionMap.put("标清",mediaObj.getString("url"));
                                }else if ("LQ".equalsIgnoreCase(template_id)){
                                    definitionMap.put("流畅",mediaObj.getString("url"));
                                }else{
                                    definitionMap.put(template_id,mediaObj.getString("url"));
                                }
                            }
                        }
                    }
                }

            }
        }catch (Exception e){

        }finally {

            // Runs even after an exception. The original-quality URL is added last, after any
            // transcoded entries, and is also stored on the item.
            if(StringUtils.isNotEmpty(downloadUrl)){
                fileItem.setDownload_url(downloadUrl);
                definitionMap.put("原画",downloadUrl);
            }

            // With no playable URL at all, an error notice with code 500 is published on
            // MsgCenter. It uses the response's message if present, else a default text.
            if(definitionMap.isEmpty()){
                String finalErrorMsg = errorMsg;
                BaseViewModel.MsgCenter.publish("message", 500, "获取播放地址出错了:"
                        +(StringUtils.isNotEmpty(finalErrorMsg)? finalErrorMsg:"没有获取到播放地址！"));
            }
        }

        rMap.put("definitionMap",definitionMap);
        rMap.put("subtitleMap",subtitleMap);
        return rMap;
    }

    /**
     * Collects every direct child folder of fileItem, 100 per request, sorted by name ascending.
     * Exceptions and a null response are not caught here.
     */
    public static List<FileItem> getAllSubfolder(FileItem fileItem){

        // "first" is a sentinel for the first page and is sent as an empty marker. The loop ends
        // when a response gives an empty or no next_marker.
        String next_marker = "first";
        List<FileItem> subfolders = new ArrayList<>();
        while (StringUtils.isNotEmpty(next_marker)){
            JSONObject oj = BaseViewModel.aliOpenApi.listFile(fileItem.getDrive_id(),
                    fileItem.getFile_id(),"first".equalsIgnoreCase(next_marker)? "": next_marker,
                    "folder","" ,100,"name","ASC");
            if(oj.containsKey("next_marker")){
                next_marker = oj.getString("next_marker");
            }else{
                next_marker = "";
            }

            if(oj.containsKey("items")){
                JSONArray items = oj.getJSONArray("items");
                int len = items.size();
                for (int j=0;j<len;j++){
                    FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                    if(null!=item){
                        // Each child's markers are reset to the sentinel so that listing it later
                        // starts from its first page.
                        item.setFolder_next_marker("first");
                        item.setNext_marker("first");
                        subfolders.add(item);
                    }

                }
            }

        }
        return subfolders;

    }

    /**
     * Normalises list arguments into the open API body. Rows are capped at 100 (250 becomes 100).
     * Category "folder" becomes a type filter with no category. The pseudo ids "search" and
     * "album" become "" and "root", and the "first" marker becomes "". category and type are sent
     * only when non-empty.
     */
    private static HashMap<String,Object> getListMap(String driver_id,
                                                     String file_id,
                                                     String next_marker,
                                                     String type,
                                                     String category,
                                                     int imgWidth,
                                                     int rows,
                                                     String order_by,
                                                     String order_direction){
        if(rows>100){
            rows = 100;
        }

        if("folder".equalsIgnoreCase(category)){
            type = "folder";
            category = "";
        }
        if("search".equalsIgnoreCase(file_id)){
            file_id = "";
        }

        if("album".equalsIgnoreCase(file_id)){
            file_id = "root";
        }

        HashMap<String,Object> map = new HashMap<>();
        map.put("drive_id",driver_id);
        map.put("limit",rows);
        if("first".equalsIgnoreCase(next_marker)){
            map.put("marker","");
        }else {
            map.put("marker",next_marker);
        }
        map.put("order_by",order_by);
        // The direction is uppercased, so "asc" is sent as "ASC"; a null direction throws.
        map.put("order_direction",order_direction.toUpperCase());
        map.put("parent_file_id",file_id);
        map.put("fields","*");

        if(StringUtils.isNotEmpty(category)){
            map.put("category",category);
        }
        if(StringUtils.isNotEmpty(type)){
            map.put("type",type);
        }

        // The same width is used for both video and image thumbnails.
        map.put("video_thumbnail_width",imgWidth);
        map.put("image_thumbnail_width",imgWidth);

        return map;
    }

    /**
     * Uses the same normalised body as listFile but always calls the open API, with no album
     * routing and no exception handling.
     */
    public static JSONObject starredList(String driver_id,
                                         String file_id,
                                         String next_marker,
                                         String type,
                                         String category,
                                         int imgWidth,
                                         int rows,
                                         String order_by,
                                         String order_direction){

        HashMap<String,Object> map = getListMap(driver_id,file_id,next_marker,type, category, imgWidth, rows, order_by, order_direction);
        return BaseViewModel.aliOpenApi.starredList(map);
    }

    /**
     * Album drives are passed to AliWebApiUtils.listFile with the raw arguments, skipping
     * getListMap. Other drives get the normalised body. Failures propagate to the caller.
     */
    public static JSONObject listFile(String driver_id,
                                      String file_id,
                                      String next_marker,
                                      String type,
                                      String category,
                                      int imgWidth,
                                      int rows,
                                      String order_by,
                                      String order_direction) throws Exception{

        if(driver_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())){
            return AliWebApiUtils.listFile(driver_id,file_id,next_marker,type, category, imgWidth, rows, order_by, order_direction);
        }else{
            HashMap<String,Object> map = getListMap(driver_id,file_id,next_marker,type, category, imgWidth, rows, order_by, order_direction);
            return BaseViewModel.aliOpenApi.listFile(map);
        }

    }

}
