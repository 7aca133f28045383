/*
 * Refreshes stored account credentials and switches the active account. refreshToken chooses a
 * path by disk_type. For type 2 it renews the open token only when it is within ten minutes of
 * expiry and reloads the user profile. For type 1 it renews the web token, the open token or both.
 * In each case it saves the record through BaseViewModel.userRecordDao. switchUser calls
 * refreshToken and, from its result and the per-thread refreshUnreachable flag, makes the account
 * active, deletes it, or leaves it alone. UI messages go through Platform.runLater onto the JavaFX
 * thread.
 */
package com.gardatra.feign;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ruoyi.common.utils.sm.SM2Util;
import com.gardatra.AppStore;
import com.gardatra.entity.UserRecord;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import cn.hutool.core.exceptions.ExceptionUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;

public class TokenUtils {
    /**
     * Whether the last refreshToken on this thread failed because the server could not be reached,
     * which says nothing of the stored credentials.
     */
    private static final ThreadLocal<Boolean> refreshUnreachable = ThreadLocal.withInitial(() -> false);

    /**
     * The result is only meaningful right after refreshToken on the same thread, because each call
     * resets the flag first and another thread's calls are not visible here.
     */
    public static boolean lastRefreshUnreachable() {
        return refreshUnreachable.get();
    }

    /**
     * 刷新用户数据
     *
     * @param userRecord
     */
    public static void switchUser(UserRecord userRecord) {
        try {
            // Type 3 asks for every refresh that the account's disk type supports.
            boolean refreshSuccess = refreshToken(userRecord,3);
            if(refreshSuccess){
                BaseViewModel.putSetting("login_user_id",userRecord.getUser_id());
                // All rows are set to status 0 before this record is saved with status 1, which
                // leaves it as the only one marked active.
                BaseViewModel.userRecordDao.executeRaw("update user_record set status = 0",new String[]{});
                userRecord.setStatus(1);
                BaseViewModel.userRecordDao.createOrUpdate(userRecord);
                Platform.runLater(()->{
                    BaseViewModel.MsgCenter.publish("showLoginRegister",true);
                });
            }else if (!lastRefreshUnreachable()) {
                BaseViewModel.userRecordDao.deleteById(userRecord.getId());
                Platform.runLater(()->{
                    BaseViewModel.MsgCenter.publish("message", 500, "该用户授权信息已过期！");
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * 刷新用户识别码
     *
     * @param userRecord 用户实体
     * @param type       刷新类型：1：网页端；2：开放平台端；3：全部
     */
    public static boolean refreshToken(UserRecord userRecord, int type) {
        // The flag is cleared first so that an early false return, such as for a null record or a
        // rejected token, is never mistaken for a network failure left over from an earlier call.
        refreshUnreachable.set(false);
        if (null == userRecord) {
            return false;
        }
        if(userRecord.getDisk_type() == 2 ){//115网盘
            long curLong = System.currentTimeMillis();
            // Refresh starts 600,000 ms (ten minutes) before the stored expiry. With expiry at
            // 12:00:00, any call from 11:50:00 on refreshes, and earlier calls return true without
            // using the network. The type argument is not consulted on this path.
            long refreshThreshold = userRecord.getOpen_token_expired() - 1000 * 60 * 10;
            if(curLong >= refreshThreshold){
                try{
                    JSONObject aObj = BaseViewModel.pan115Api.refreshToken(new URI("https://passportapi.115.com/"),userRecord.getOpen_refresh_token());
                    if (aObj == null) {
                        return false;
                    }
                    Integer state = aObj.getInteger("state");
                    // state must be the integer 1. A missing or different value shows the server's
                    // message and fails without touching the record.
                    if (state == null || state != 1) {
                        String message = aObj.getString("message");
                        Platform.runLater(() -> {
                            BaseViewModel.MsgCenter.publish("message", 500, message);
                        });

                        return false;
                    }
                    JSONObject tokenObj = aObj.getJSONObject("data");
                    String access_token = tokenObj.getString("access_token");
                    String refresh_token = tokenObj.getString("refresh_token");
                    Integer expires_in = tokenObj.getInteger("expires_in");
                    // The new access token is used at once to load the profile, and nothing is
                    // saved unless that call reports a true state.
                    JSONObject uObj = BaseViewModel.pan115Api.getUserInfo( access_token);
                    if (uObj == null) {
                        return false;
                    }
                    boolean user_state = uObj.getBoolean("state");
                    if (!user_state) {
                        String message = uObj.getString("message");
                        Platform.runLater(() -> {
                            BaseViewModel.MsgCenter.publish("message", 500, message);
                        });
                        return false;
                    }
                    JSONObject userObj = uObj.getJSONObject("data");
                    if (userObj != null) {
                        if (null == userRecord) {
                            userRecord = new UserRecord();
                        }
                        userRecord.setDisk_type(2);
                        userRecord.setApp_ver(AppStore.versionName);
                        userRecord.setOpen_access_token(access_token);
                        userRecord.setOpen_refresh_token(refresh_token);
                        userRecord.setDrive_id("115");

                        if (userObj.containsKey("user_name")) {
                            userRecord.setUser_name(userObj.getString("user_name"));
                        }
                        if (userObj.containsKey("user_face_l")) {
                            userRecord.setAvatar(userObj.getString("user_face_l"));
                        }
                        if (userObj.containsKey("user_id")) {
                            userRecord.setUser_id(userObj.getString("user_id"));
                        }
                        userRecord.setStatus(1);
                        userRecord.setTime(new Date());
                        if (userObj.containsKey("rt_space_info")) {
                            JSONObject rObj = userObj.getJSONObject("rt_space_info");
                            // Space and VIP details are read in their own try blocks, so a missing
                            // or odd field skips just that detail and does not fail the refresh.
                            try {
                                userRecord.setSpace_size(rObj.getJSONObject("all_total").getLong("size"));
                                userRecord.setUsed_size(rObj.getJSONObject("all_use").getLong("size"));
                            } catch (Exception ex) {
                            }
                        }
                        if(userObj.containsKey("vip_info")){
                            JSONObject rObj = userObj.getJSONObject("vip_info");
                            try {
                                userRecord.setVip_level(rObj.getString("level_name"));
                                // expire arrives in seconds and is stored in milliseconds.
                                userRecord.setVip_expired(rObj.getLong("expire") * 1000L);
                            } catch (Exception ex) {
                            }
                        }
                        if (null != expires_in && expires_in > 0) {
                            // expires_in is in seconds. Multiplying by 1000L does the arithmetic
                            // in long, so 7200 becomes 7,200,000 ms and large values cannot
                            // overflow an int. A missing or non-positive value keeps the old
                            // expiry.
                            userRecord.setOpen_token_expired(System.currentTimeMillis() + expires_in * 1000L);
                        }
                        BaseViewModel.userRecordDao.createOrUpdate(userRecord);
                    }
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                    refreshUnreachable.set(ExceptionUtil.isCausedBy(e, IOException.class));
                    return false;
                }
            }else{
                return true;
            }
        }else if(userRecord.getDisk_type() == 1){
            try{
                // The web refresh runs for type 1 or 3. For type 1 the method returns as soon as
                // the record is saved.
                if (type == 1 || type == 3) {//网页端
                    JSONObject userObj = BaseViewModel.aliWebApi.refreshToken(new URI("https://auth.aliyundrive.com"),userRecord.getWeb_refresh_token(), "refresh_token", "YOUR_CLIENT_ID");
                    if (null == userObj) {
                        return false;
                    }
                    userRecord.setApp_ver(AppStore.versionName);
                    userRecord.setSbox_drive_id(userObj.getString("default_sbox_drive_id"));
                    userRecord.setDevice_id(userObj.getString("device_id"));

                    userRecord.setWeb_access_token(userObj.getString("access_token"));
                    userRecord.setWeb_refresh_token(userObj.getString("refresh_token"));
                    Integer expires_in = userObj.getInteger("expires_in");
                    if (null != expires_in && expires_in > 0) {
                        long currentTime = System.currentTimeMillis();
                        userRecord.setWeb_token_expired(currentTime + expires_in * 1000L);
                    }
                    userRecord.setUser_name(userObj.getString("user_name"));
                    userRecord.setNick_name(userObj.getString("nick_name"));
                    userRecord.setAvatar(userObj.getString("avatar"));
                    userRecord.setUser_id(userObj.getString("user_id"));
                    userRecord.setTime(new Date());

                    // The album drive id is optional, so any failure here is ignored and the web
                    // refresh still succeeds.
                    try{
                        JSONObject albumObj = BaseViewModel.aliWebApi.getAlbumsInfo(userRecord.getWeb_access_token());
                        if(null != albumObj){
                            userRecord.setAlbum_drive_id(albumObj.getJSONObject("data").getString("driveId"));
                        }
                    }catch (Exception e){
                    }

                    // Reusing the id of an existing row with the same user_id makes createOrUpdate
                    // update that row rather than add a second record for the account. With no
                    // match the id is cleared, so a new row is written.
                    List<UserRecord> userRecords = BaseViewModel.userRecordDao.queryForEq("user_id", userRecord.getUser_id());
                    if (!userRecords.isEmpty()) {
                        userRecord.setId(userRecords.get(0).getId());
                    } else {
                        userRecord.setId(null);
                    }
                    BaseViewModel.userRecordDao.createOrUpdate(userRecord);
                    if (type == 1) {
                        return true;
                    }
                }
                // The open refresh runs for type 2 or 3. Type 3 reaches it only after the web
                // refresh has saved its changes.
                if (type == 2 || type == 3) {//开放平台端
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("refresh_token", userRecord.getOpen_refresh_token());
                    map.put("access_token", "");
                    map.put("user_id", userRecord.getUser_id());
                    map.put("decvice_type", "3");
                    map.put("app_version", AppStore.versionName);
                    // The request fields are serialised to JSON and encrypted with SM2 under the
                    // fixed key given here, and the ciphertext travels as the sign parameter.
                    JSONObject openObj = BaseViewModel.gardatraApi.refreshOpenToken(SM2Util.encrypt("046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6", JSON.toJSONString(map)));
                    if (null == openObj) {
                        return false;
                    }
                    // Each token field is replaced only when the reply carries it, so a partial
                    // reply keeps the previous values.
                    if (openObj.containsKey("access_token")) {
                        userRecord.setOpen_access_token(openObj.getString("access_token"));
                    }
                    if (openObj.containsKey("refresh_token")) {
                        userRecord.setOpen_refresh_token(openObj.getString("refresh_token"));
                    }
                    if (openObj.containsKey("expires_in")) {
                        Integer expires_in = openObj.getInteger("expires_in");
                        if (null != expires_in && expires_in > 0) {
                            long currentTime = System.currentTimeMillis();
                            userRecord.setOpen_token_expired(currentTime + expires_in * 1000L);
                        }
                    }

                    //缓存用户数据
                    JSONObject driverInfo = BaseViewModel.aliOpenApi.getUserDriverInfo(userRecord.getOpen_access_token());
                    if (null != driverInfo) {
                        // resource_drive_id is preferred when it is present and non-empty;
                        // otherwise default_drive_id becomes the drive id.
                        if (driverInfo.containsKey("resource_drive_id") && StringUtils.isNotEmpty(driverInfo.getString("resource_drive_id"))) {
                            //资源包id
                            userRecord.setDrive_id(driverInfo.getString("resource_drive_id"));
                        } else {
                            //普通空间id
                            userRecord.setDrive_id(driverInfo.getString("default_drive_id"));
                        }
                        if (driverInfo.containsKey("backup_drive_id")) {//备份空间id
                            userRecord.setBackup_drive_id(driverInfo.getString("backup_drive_id"));
                        }
                        if (StringUtils.isNotEmpty(driverInfo.getString("name"))) {//用户名
                            userRecord.setUser_name(driverInfo.getString("name"));
                        }
                        // user_name is checked after name, so user_name wins when both are set.
                        if (StringUtils.isNotEmpty(driverInfo.getString("user_name"))) {//用户别名
                            userRecord.setUser_name(driverInfo.getString("user_name"));
                        }
                        if (StringUtils.isNotEmpty(driverInfo.getString("nick_name"))) {//昵称
                            userRecord.setNick_name(driverInfo.getString("nick_name"));
                        }
                        if (StringUtils.isNotEmpty(driverInfo.getString("avatar"))) {//头像
                            userRecord.setAvatar(driverInfo.getString("avatar"));
                        }
                        if (StringUtils.isNotEmpty(driverInfo.getString("user_id"))) {//用户id
                            userRecord.setUser_id(driverInfo.getString("user_id"));
                        }
                        if (StringUtils.isNotEmpty(driverInfo.getString("phone"))) {//手机号
                            userRecord.setPhone(driverInfo.getString("phone"));
                        }
                        userRecord.setTime(new Date());
                    }
                    userRecord.setTime(new Date());
                    // This is the same id lookup as in the web branch, but user_id may have just
                    // been replaced from the drive info.
                    List<UserRecord> userRecords = BaseViewModel.userRecordDao.queryForEq("user_id", userRecord.getUser_id());
                    if (!userRecords.isEmpty()) {
                        userRecord.setId(userRecords.get(0).getId());
                    } else {
                        userRecord.setId(null);
                    }
                    BaseViewModel.userRecordDao.createOrUpdate(userRecord);
                    return true;
                }
            }catch (Exception e){
                e.printStackTrace();
                // The failure counts as unreachable only when an IOException is in the cause
                // chain. Other exceptions leave the flag false, so switchUser treats them as
                // expired credentials.
                refreshUnreachable.set(ExceptionUtil.isCausedBy(e, IOException.class));
                return false;
            }
        }
        // Disk types other than 1 and 2 fail here, and so does disk type 1 with a refresh type
        // other than 1, 2 or 3.
        return false;
    }
}
