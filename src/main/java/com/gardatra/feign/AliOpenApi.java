/*
 * Declares the remote drive's HTTP endpoints as a Feign client interface, with each method bound
 * to one request line and its @Param values filling the matching placeholders. Every call returns
 * the parsed response as a fastjson JSONObject. Several endpoints have two forms: one with typed
 * named parameters, and one taking a raw Map so callers such as AliOpenApiUtils can build bodies
 * with optional keys.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONObject;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Map;

/**
 * This class-level header is applied to every method below, so each request is sent as JSON.
 */
@Headers("Content-Type: application/json")
public interface AliOpenApi {


    /**
     * The only GET here: sid is put into the URL path, and the response reports that code's
     * status.
     */
    @RequestLine("GET /oauth/qrcode/{sid}/status")
    JSONObject checkAliOpenQrcode(@Param("sid") String sid);

    /**
     * The Authorization header is built from the access_token argument through the {access_token}
     * placeholder. It is the only method here that sets its own credentials header.
     */
    @RequestLine("POST /adrive/v1.0/user/getDriveInfo")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject getUserDriverInfo(@Param("access_token") String access_token);

    /**
     * Takes no arguments.
     */
    @RequestLine("POST /adrive/v1.0/user/getSpaceInfo")
    JSONObject getSpaceInfo();

    @RequestLine("POST /business/v1.0/user/getVipInfo")
    JSONObject getVipInfo();

    /**
     * Typed form of the list endpoint, used by AliOpenApiUtils.getAllSubfolder. An empty marker
     * asks for the first page.
     */
    @RequestLine("POST /adrive/v1.0/openFile/list")
    JSONObject listFile(
            @Param("drive_id") String drive_id,
            @Param("parent_file_id") String parent_file_id,
            @Param("marker") String marker,
            @Param("type") String type,
            @Param("category") String category,
            @Param("limit") int limit,
            @Param("order_by") String order_by,
            @Param("order_direction") String order_direction);

    /**
     * Map form of the same list endpoint. getListMap fills it with extra keys such as fields and
     * thumbnail widths that the typed form lacks.
     */
    @RequestLine("POST /adrive/v1.0/openFile/list")
    JSONObject listFile(Map params);

    @RequestLine("POST /adrive/v1.0/openFile/search")
    JSONObject searchFile(Map params);

    @RequestLine("POST /adrive/v1.0/openFile/get")
    JSONObject getFileInfo(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id);

    /**
     * Same endpoint as favorite, but used to rename: name and check_name_mode are sent instead of
     * starred.
     */
    @RequestLine("POST /adrive/v1.0/openFile/update")
    JSONObject update(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("name") String name,
            @Param("check_name_mode") String check_name_mode);

    /**
     * Typed create; the Map overload at the same endpoint carries hash, size and part fields.
     */
    @RequestLine("POST /adrive/v1.0/openFile/create")
    JSONObject createFile(
            @Param("drive_id") String drive_id,
            @Param("parent_file_id") String parent_file_id,
            @Param("name") String name,
            @Param("type") String type,
            @Param("check_name_mode") String check_name_mode);

    /**
     * Reuses the update endpoint to set or clear the starred flag.
     */
    @RequestLine("POST /adrive/v1.0/openFile/update")
    JSONObject favorite(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("starred") boolean starred);

    /**
     * Sibling of trashFile: this one calls the delete endpoint rather than moving the file to the
     * recycle bin.
     */
    @RequestLine("POST /adrive/v1.0/openFile/delete")
    JSONObject deleteFile(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id);

    @RequestLine("POST /adrive/v1.0/openFile/recyclebin/trash")
    JSONObject trashFile(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id);

    /**
     * expire_sec sets how long the returned URL stays valid; AliOpenApiUtils passes
     * AppStore.ExpireSecond.
     */
    @RequestLine("POST /adrive/v1.0/openFile/getDownloadUrl")
    JSONObject getDownloadUrl(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("expire_sec") long expire_sec);

    @RequestLine("POST /adrive/v1.0/openFile/create")
    JSONObject createFile(Map params);

    /**
     * upload_id ties this call, getUploadUrl and completeUpload to the same upload.
     */
    @RequestLine("POST /adrive/v1.0/openFile/listUploadedParts")
    JSONObject listUploadedParts(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("upload_id") String upload_id);

    @RequestLine("POST /adrive/v1.0/openFile/getUploadUrl")
    JSONObject getUploadUrl(Map params);

    /**
     * Sent with the same drive_id, file_id and upload_id used for the part URLs.
     */
    @RequestLine("POST /adrive/v1.0/openFile/complete")
    JSONObject completeUpload(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("upload_id") String upload_id);

    /**
     * getPlayDefinitionMap calls this with category "live_transcoding", 4*3600 and true, and reads
     * the transcoding and subtitle task lists from the reply.
     */
    @RequestLine("POST /adrive/v1.0/openFile/getVideoPreviewPlayInfo")
    JSONObject getVideoPreviewPlayInfo(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("category") String category,
            @Param("url_expire_sec") long url_expire_sec,
            @Param("with_play_cursor") boolean with_play_cursor);

    /**
     * Position and duration are passed as strings.
     */
    @RequestLine("POST /adrive/v1.0/openFile/video/updateRecord")
    JSONObject updateRecord(
            @Param("drive_id") String drive_id,
            @Param("file_id") String file_id,
            @Param("play_cursor") String play_cursor,
            @Param("duration") String duration);

    /**
     * Receives the same body map that getListMap builds for listFile.
     */
    @RequestLine("POST /adrive/v1.0/openFile/starredList")
    JSONObject starredList(Map params);

    /*
    最近视频列表
     */
    @RequestLine("POST /adrive/v1.1/openFile/video/recentList")
    JSONObject recentList(@Param("video_thumbnail_width") int video_thumbnail_width);

}
