/*
 * Declares the Feign client for the drive's web endpoints. Each method is one POST request whose
 * JSON reply comes back as a fastjson JSONObject. Feign gathers any @Param value that no template
 * names into a map and hands it to the configured encoder, which makes it the request body under
 * the interface-wide JSON type. An unannotated Map argument is encoded as the whole body instead.
 * Listings page by passing a marker and return next_marker in their masks. Reading inside a share
 * uses getShareToken, and its token then goes into the x-share-token header of shareFileList or
 * the second batch overload.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.vo.RestoreVo;
import com.gardatra.vo.ShareItemVo;
import com.gardatra.vo.UserTag;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * This JSON Content-Type covers every method. Methods add their own headers, such as
 * Authorization, x-share-token or the request-id header, on top of it.
 */
@Headers("Content-Type: application/json")
public interface AliWebApi {

    @RequestLine("POST /v2/account/token")
    JSONObject refreshToken(URI uri, @Param("refresh_token") String refresh_token, @Param("grant_type") String grant_type, @Param("app_id") String app_id);

    /**
     * The bearer header is expanded from the access_token argument. Few methods here declare their
     * own Authorization header. This call has no body.
     */
    @RequestLine("POST /adrive/v1/user/albums_info")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject getAlbumsInfo(@Param("access_token") String access_token );

    /**
     * There are no parameters, so this POST carries no body and no per-call header. The same holds
     * for driveCapacityDetails and capacityDetails.
     */
    @RequestLine("POST /business/v1.0/users/vip/info")
    JSONObject getVipInfo();

    @RequestLine("POST /v2/file/get_download_url")
    JSONObject getDownloadUrl(Map<String,Object> data);

    /**
     * The jsonmask query trims the reply to next_marker plus the listed per-item fields. %2C is an
     * encoded comma, so masks written with literal commas name the same fields.
     */
    @RequestLine("POST /adrive/v3/file/search?jsonmask=next_marker%2Citems(updated_at,thumbnail,url,punish_flag,size,category,drive_id,file_extension,file_id,name,parent_file_id,type)")
    JSONObject search(Map<String,Object> data);

    @RequestLine("POST /v2/file/get_video_preview_play_info")
    JSONObject getVideoUrl(Map<String,Object> data);

    @RequestLine("POST /v2/databox/get_audio_play_info")
    JSONObject getAudioUrl(Map<String,Object> data);

    @RequestLine("POST /v2/file/get")
    JSONObject getFileInfo(@Param("drive_id") String drive_id, @Param("file_id") String file_id);

    /**
     * This uses the same search endpoint with a smaller mask: only id, drive, type and size are
     * kept. That is enough to add up sizes without the display fields.
     */
    @RequestLine("POST /adrive/v3/file/search?jsonmask=next_marker%2Citems(file_id%2Cdrive_id%2Ctype%2Csize)")
    JSONObject batchSizeNew(Map<String,Object> data);

    /**
     * The Map body carries several sub-requests for one round trip. The mask applies to each
     * sub-response and keeps id and status, so each result can be matched back to its sub-request.
     */
    @RequestLine("POST /v2/batch?jsonmask=responses(id,status,body(next_marker,total_count,items(updated_at,thumbnail,url,punish_flag,size,category,drive_id,file_extension,file_id,name,parent_file_id,type)))")
    JSONObject batch(Map<String,Object> data);
    @RequestLine("POST /adrive/v2/file/getLatestShareSaveTime")
    JSONObject getLatestShareSaveTime(Map<String,Object> data);
    /**
     * Paging works by sending the previous next_marker as marker, with limit capping the page
     * size.
     */
    @RequestLine("POST /adrive/v2/file/recentSaveFileFromShare")
    JSONObject recentSaveFileFromShare(@Param("marker") String marker,@Param("limit") int limit);
    /**
     * batchSimple and batchSize differ from batch only in their masks. batchSimple adds mime,
     * content_hash and updated fields but drops thumbnail and url. batchSize keeps just name, ids,
     * type, size and parent.
     */
    @RequestLine("POST /v2/batch?jsonmask=responses(id%2Cstatus%2Cbody(next_marker%2Ctotal_count%2Citems(name%2Cfile_id%2Cdrive_id%2Ctype%2Csize%2Cupdated_at%2Ccategory%2Cfile_extension%2Cparent_file_id%2Cmime_type%2Cmime_extension%2Ccontent_hash%2Cpunish_flag)))")
    JSONObject batchSimple(Map<String,Object> data);

    @RequestLine("POST /v2/batch?jsonmask=responses(id%2Cstatus%2Cbody(next_marker%2Ctotal_count%2Citems(name%2Cfile_id%2Cdrive_id%2Ctype%2Csize%2Cparent_file_id)))")
    JSONObject batchSize(Map<String,Object> data);

    /**
     * This overload shares the path and mask of batch(Map) and adds an x-share-token header, so
     * the sub-requests run against a share's content.
     */
    @RequestLine("POST /v2/batch?jsonmask=responses(id,status,body(next_marker,total_count,items(updated_at,thumbnail,url,punish_flag,size,category,drive_id,file_extension,file_id,name,parent_file_id,type)))")
    @Headers("x-share-token:{share_token}")
    JSONObject batch(@Param("share_token") String share_token, Map<String,Object> data);
    /**
     * listFile is the one list mask here that returns thumbnail and url. listFileSize and
     * listFileSimple mirror the batchSize and batchSimple field sets for a single folder listing.
     */
    @RequestLine("POST /adrive/v3/file/list?jsonmask=next_marker%2Citems(updated_at%2Cthumbnail%2Cpunish_flag%2Curl,size%2Cfile_extension%2Ccategory%2Cdrive_id%2Cfile_id%2Cname%2Cparent_file_id%2Ctype)")
    JSONObject listFile(Map<String,Object> data);

    @RequestLine("POST /adrive/v3/file/list?jsonmask=next_marker%2Citems(name%2Cfile_id%2Cdrive_id%2Ctype%2Csize%2Cparent_file_id)")
    JSONObject listFileSize(Map<String,Object> data);

    @RequestLine("POST /adrive/v3/file/list?jsonmask=next_marker%2Citems(name%2Cfile_id%2Cdrive_id%2Ctype%2Csize%2Cupdated_at%2Ccategory%2Cfile_extension%2Cparent_file_id%2Cmime_type%2Cmime_extension%2Ccontent_hash%2Cpunish_flag)")
    JSONObject listFileSimple(Map<String,Object> data);

    /**
     * check_name_mode is sent as a plain string and tells the server how to treat a name clash in
     * parent_file_id. Type sets what kind of entry is created.
     */
    @RequestLine("POST /adrive/v2/file/createWithFolders")
    JSONObject createFolder(@Param("drive_id") String drive_id,@Param("parent_file_id") String parent_file_id,@Param("name") String name,@Param("type") String type,@Param("check_name_mode") String check_name_mode);

    /**
     * deleteFile posts to the file delete endpoint, while trashFile posts to the recycle bin. Only
     * entries sent through trashFile can then appear in recyclebinList and be restored with
     * recyclebinRestore.
     */
    @RequestLine("POST /v3/file/delete")
    JSONObject deleteFile(@Param("drive_id") String drive_id,@Param("file_id") String file_id);

    @RequestLine("POST /v2/recyclebin/trash")
    JSONObject trashFile(@Param("drive_id") String drive_id,@Param("file_id") String file_id);
    @RequestLine("POST /v2/recyclebin/list")
    JSONObject recyclebinList(@Param("drive_id") String drive_id,@Param("marker") String marker,@Param("limit") int limit);
    /**
     * Only the drive id is sent, so the request applies to that drive's whole recycle bin.
     */
    @RequestLine("POST /v2/recyclebin/clear")
    JSONObject recyclebinClear(@Param("drive_id") String drive_id);
    @RequestLine("POST /v2/recyclebin/restore")
    JSONObject recyclebinRestore(@Param("drive_id") String drive_id,@Param("file_id") String file_id);

    @RequestLine("POST /adrive/v1/file/get_folder_size_info")
    JSONObject getFolderSizeInfo(@Param("drive_id") String drive_id,@Param("file_id") String file_id);

    @RequestLine("POST /adrive/v1/file/get_path")
    JSONObject getFilePath(@Param("drive_id") String drive_id,@Param("file_id") String file_id);

    /**
     * Move takes a string check_name_mode, while copy below takes a boolean auto_rename. The two
     * calls express conflict handling in different ways.
     */
    @RequestLine("POST /adrive/v1.0/openFile/move")
    JSONObject moveFile(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("to_parent_file_id") String to_parent_file_id,@Param("check_name_mode") String check_name_mode);

    @RequestLine("POST /adrive/v1.0/openFile/copy")
    JSONObject copyFile(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("to_parent_file_id") String to_parent_file_id,@Param("auto_rename") boolean auto_rename);


    /**
     * The list is sent as the drive_file_list body field. addAlbumFiles and kuaiChuan send the
     * same ShareItemVo list under the same field name.
     */
    @RequestLine("POST /adrive/v2/share_link/check_available")
    JSONObject shareAvailable(@Param("drive_file_list") List<ShareItemVo> drive_file_list);

    @RequestLine("POST /adrive/v3/share_link/list")
    JSONObject shareList(Map<String,Object> data);
    @RequestLine("POST /adrive/v1/album/list")
    JSONObject albumList(@Param("marker") String marker,@Param("limit") int limit,@Param("order_by") String order_by,@Param("order_direction") String order_direction);
    /**
     * The header is named gardatra_request_id and is filled from the first argument, while the Map
     * is encoded as the body.
     */
    @RequestLine("POST /adrive/v1/album/list_files")
    @Headers("gardatra_request_id:{gardatra_request_id}")
    JSONObject albumFileList(@Param("gardatra_request_id") String gardatra_request_id,Map<String,Object> data);

    @RequestLine("POST /adrive/v1/album/add_files")
    JSONObject addAlbumFiles(@Param("album_id") String album_id,@Param("drive_file_list") List<ShareItemVo> drive_file_list);

    @RequestLine("POST /adrive/v1/share/create")
    JSONObject kuaiChuan(@Param("drive_file_list") List<ShareItemVo> drive_file_list);
    @RequestLine("POST /adrive/v1/album/update")
    JSONObject updateAlbum(@Param("album_id") String album_id,@Param("name") String name,@Param("description") String description);
    @RequestLine("POST /adrive/v1/album/create")
    JSONObject createAlbum(@Param("name") String name);
    @RequestLine("POST /adrive/v1/album/delete")
    JSONObject deleteAlbum(@Param("album_id") String album_id);
    @RequestLine("POST /adrive/v1/share/cancel")
    JSONObject delkuaiChuan(@Param("share_id") String share_id);

    /**
     * Pages by marker and limit, with order_by and order_direction sent as free strings. albumList
     * uses the same four fields.
     */
    @RequestLine("POST /adrive/v1/share/list")
    JSONObject kuaiChuanList(@Param("marker") String marker,@Param("limit") int limit,
                             @Param("order_by") String order_by,
                             @Param("order_direction") String order_direction);

    /**
     * file_id_list lets one share cover several files, all in a single drive_id. Password and
     * expiration go as strings. updateShare later edits the same fields by share_id.
     */
    @RequestLine("POST /adrive/v2/share_link/create")
    JSONObject share(@Param("drive_id") String drive_id,@Param("file_id_list") List<String> file_id_list,@Param("share_name") String share_name,@Param("share_pwd") String share_pwd,@Param("expiration") String expiration);


    @RequestLine("POST /adrive/v2/share_link/update")
    JSONObject updateShare(@Param("share_id") String share_id,
                           @Param("share_name") String share_name,
                           @Param("share_pwd") String share_pwd,
                           @Param("expiration") String expiration);

    @RequestLine("POST /adrive/v2/share_link/recent_copy_list")
    JSONObject recentCopyList(@Param("marker") String marker,
                              @Param("limit") int limit,
                              @Param("order_by") String order_by);

    /**
     * The String array becomes the share_ids body array, so several copy records are removed in
     * one request.
     */
    @RequestLine("POST /adrive/v2/share_link/batch_delete_copy_records")
    JSONObject batchDeleteCopyRecords(@Param("share_ids") String[] share_ids);


    /**
     * This returns a share token for share_id, with share_pwd for protected shares. The token is
     * the value other methods expect in the x-share-token header.
     */
    @RequestLine("POST /v2/share_link/get_share_token")
    JSONObject getShareToken(@Param("share_id") String share_id,@Param("share_pwd") String share_pwd);

    @RequestLine("POST /v2/share_link/get_by_anonymous")
    JSONObject getShareInfo(@Param("share_id") String share_id);

    /**
     * The sign-in calls take a URI, so they go to the host the caller supplies. They also template
     * their own bearer header from access_token. getSignReward sends signInDay as the body's only
     * field.
     */
    @RequestLine("POST /v1/activity/sign_in_reward")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject getSignReward(URI uri,@Param("access_token") String access_token,@Param("signInDay") int signInDay);

    @RequestLine("POST /v1/activity/sign_in_list?_rx-s=mobile")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject signIn(URI uri, @Param("access_token") String access_token,Map<String,Object> data);


    /**
     * The share token travels as a header, and every other argument becomes a body field. The mask
     * also returns punished_file_count and total_count alongside the items.
     */
    @RequestLine("POST /adrive/v2/file/list_by_share?jsonmask=next_marker%2Cpunished_file_count%2Ctotal_count%2Citems(category%2Ccreated_at%2Cdomain_id%2Cdrive_id%2Cfile_extension%2Cfile_id%2Chidden%2Cmime_extension%2Cmime_type%2Cname%2Cparent_file_id%2Cpunish_flag%2Csize%2Cstarred%2Ctype%2Cupdated_at%2Cdescription)")
    @Headers("x-share-token:{share_token}")
    JSONObject shareFileList(@Param("share_token") String share_token,@Param("share_id") String share_id,@Param("parent_file_id") String parent_file_id,
                             @Param("marker") String marker,@Param("limit") int limit,@Param("url_expire_sec") int url_expire_sec,@Param("order_by") String order_by,
                             @Param("order_direction") String order_direction);

    @RequestLine("POST /v2/file/get_office_preview_url")
    JSONObject getOfficePreviewUrl(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("expires_sec") int expires_sec);

    @RequestLine("POST /v2/archive/list")
    JSONObject archiveList(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("domain_id") String domain_id,@Param("archive_type") String archive_type);

    /**
     * task_id identifies an archive task whose state this call returns for the given file.
     */
    @RequestLine("POST /v2/archive/status")
    JSONObject archiveStatus(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("domain_id") String domain_id,@Param("task_id") String task_id);

    @RequestLine("POST /v2/archive/uncompress")
    JSONObject archiveUncompress(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("domain_id") String domain_id,@Param("archive_type") String archive_type,
                                 @Param("target_drive_id") String target_drive_id,@Param("target_file_id") String target_file_id);

    /**
     * This overload adds a file_list array to the body. The six-argument overload sends no such
     * field.
     */
    @RequestLine("POST /v2/archive/uncompress")
    JSONObject archiveUncompress(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("domain_id") String domain_id,@Param("archive_type") String archive_type,
                                 @Param("target_drive_id") String target_drive_id,@Param("target_file_id") String target_file_id,@Param("file_list") String[] file_list);
    @RequestLine("POST /v2/file/put_usertags")
    JSONObject putUserTags(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("user_tags") List<UserTag> user_tags);

    /**
     * Tags are written as UserTag objects but removed by key only, through the key_list array.
     */
    @RequestLine("POST /v2/file/delete_usertags")
    JSONObject deleteUserTags(@Param("drive_id") String drive_id,@Param("file_id") String file_id,@Param("key_list") String[] key_list);

    @RequestLine("POST /adrive/v1/file/listDeleted")
    JSONObject listDeleted(@Param("marker") String marker,@Param("drive_id") String drive_id,@Param("limit") int limit);

    /**
     * Each RestoreVo in the list is one entry to bring back; listDeleted pages through the
     * candidates by marker.
     */
    @RequestLine("POST /adrive/v1/file/resumeDeleted")
    JSONObject resumeDeleted(@Param("resume_file_list") List<RestoreVo> resume_file_list);

    @RequestLine("POST /adrive/v1/user/driveCapacityDetails")
    JSONObject driveCapacityDetails();

    @RequestLine("POST /adrive/v1/user/capacityDetails")
    JSONObject capacityDetails();
    @RequestLine("POST /v2/file/list_by_custom_index_key")
    JSONObject list_by_custom_index_key(Map<String,Object> data);

    /**
     * The Map argument is encoded as the entire body. Nothing is templated or sent as a header.
     */
    @RequestLine("POST /users/v1/users/device/create_session")
    JSONObject create_session(Map<String,Object> data);

}
