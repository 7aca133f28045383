/*
 * Declares the Feign client for a second drive's open API: device-code login, token refresh, and
 * file, folder, recycle bin, search and upload calls. Every call after login templates a bearer
 * header from its access_token argument. Arguments not named in a request line go to the encoder
 * as fields under the interface-wide form-urlencoded type. Login follows the PKCE pattern:
 * getQrcode sends a challenge derived from a verifier that getAccessToken later sends with the
 * uid, and refreshToken renews the token afterwards.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSONObject;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.net.URI;

/**
 * Form encoding applies to every method. GET methods here carry their values in the URL or a query
 * map instead of a body.
 */
@Headers("Content-Type: application/x-www-form-urlencoded")
public interface Pan115Api {
    /**
     * The URI argument makes these login calls go to the URI the caller supplies rather than the
     * client's target. The four login and refresh methods all take one.
     */
    @RequestLine("POST /open/authDeviceCode")
    JSONObject getQrcode(URI uri,@Param("client_id") String client_id,
                         @Param("code_challenge") String code_challenge,
                         @Param("code_challenge_method") String code_challenge_method
    );

    /**
     * uid, time and sign are expanded straight into the query string, so this status check sends
     * no body.
     */
    @RequestLine("GET /get/status/?uid={uid}&time={time}&sign={sign}")
    JSONObject checkQrcode(URI uri, @Param("uid") String uid, @Param("time") Long time, @Param("sign") String sign);
    @RequestLine("POST /open/deviceCodeToToken")
    JSONObject getAccessToken(URI uri, @Param("uid") String uid, @Param("code_verifier") String code_verifier);

    @RequestLine("POST /open/refreshToken")
    JSONObject refreshToken(URI uri, @Param("refresh_token") String refresh_token);
    @RequestLine("GET /open/user/info")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject getUserInfo(@Param("access_token") String access_token);
    @RequestLine("GET /open/ufile/files")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject getFiles(@Param("access_token") String access_token,@QueryMap Pan115GetFilesParam param);

    @RequestLine("GET /open/folder/get_info?file_id={file_id}")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject getFolderInfo(@Param("access_token") String access_token,@Param("file_id") String file_id);

    /**
     * Both header values come from arguments: the token and a caller-chosen User-Agent. pick_code
     * is sent as a form field.
     */
    @RequestLine("POST /open/ufile/downurl")
    @Headers({"Authorization:Bearer {access_token}","User-Agent:{UserAgent}"})
    JSONObject getDownloadUrl(@Param("access_token") String access_token, @Param("UserAgent") String UserAgent, @Param("pick_code") String pick_code);

    @RequestLine("POST /open/folder/add")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject createFolder(@Param("access_token") String access_token, @Param("pid") String pid, @Param("file_name") String file_name);

    @RequestLine("POST /open/ufile/update")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject updateFile(@Param("access_token") String access_token, @Param("file_id") String file_id, @Param("file_name") String file_name, @Param("star") String star);
    @RequestLine("POST /open/ufile/delete")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject deleteFiles(@Param("access_token") String access_token, @Param("file_ids") String file_ids, @Param("parent_id") String parent_id);
    @RequestLine("POST /open/ufile/copy")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject copyFile(@Param("access_token") String access_token, @Param("pid") String pid, @Param("file_id") String file_id, @Param("nodupli") String nodupli);
    @RequestLine("POST /open/ufile/move")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject moveFile(@Param("access_token") String access_token, @Param("file_ids") String file_ids, @Param("to_cid") String to_cid);
    /**
     * This call pages by offset and limit in the URL rather than by a marker, and offset is a
     * long.
     */
    @RequestLine("GET /open/rb/list?limit={limit}&offset={offset}")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject recyclebinList(@Param("access_token") String access_token, @Param("limit") int limit, @Param("offset") long offset);

    @RequestLine("POST /open/rb/revert")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject recyclebinRevert(@Param("access_token") String access_token, @Param("tid") String tid);
    @RequestLine("POST /open/rb/del")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject recyclebinDel(@Param("access_token") String access_token, @Param("tid") String tid);

    @RequestLine("GET /open/ufile/search")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject searchFiles(@Param("access_token") String access_token,@QueryMap Pan115SearchFilesParam param);
    @RequestLine("GET /open/upload/get_token")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject uploadGetToken(@Param("access_token") String access_token);

    /**
     * The unannotated Pan115UploadParam is encoded as the body, with the bearer header alongside
     * it.
     */
    @RequestLine("POST /open/upload/init")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject uploadInit(@Param("access_token") String access_token,Pan115UploadParam param);
    /**
     * Resuming sends the file size, target, file id and pick_code as form fields.
     */
    @RequestLine("POST /open/upload/resume")
    @Headers("Authorization:Bearer {access_token}")
    JSONObject uploadResume(@Param("access_token") String access_token, @Param("file_size") long file_size, @Param("target") String target, @Param("fileid") String fileid, @Param("pick_code") String pick_code);

}
