/*
 * Runs a QR-code login for two kinds of disk, chosen by diskType, and stores the resulting account
 * in userRecordDao. Executing codeCommand first tries one automatic token refresh for the last
 * stored user, and otherwise fetches a QR code for the current diskType and step. A Timer task
 * polls every 3 seconds and sends each poll to the check method that matches diskType and step. On
 * confirmation a check method exchanges codes for tokens, fills userRecord, saves it and sets
 * success. The step, diskType and QR id fields are shared between the command's background action,
 * the timer thread and the FX thread, and UI properties are changed only through
 * Platform.runLater.
 */
package com.gardatra.view.login;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ruoyi.common.utils.sm.SM2Util;
import com.gardatra.AppStore;
import com.gardatra.entity.UserRecord;
import com.gardatra.feign.TokenUtils;
import com.gardatra.utils.Base64Utils;
import com.gardatra.utils.QrCodeUtils;
import com.gardatra.utils.StringUtils;
import javafx.embed.swing.SwingFXUtils;
import com.gardatra.view.BaseViewModel;

import de.saxsys.mvvmfx.SceneLifecycle;
import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.awt.Color;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.image.Image;

/**
 * The view calls the lifecycle methods, and the command and timer both mutate the fields below, so
 * any new field that a poll reads must also be reset in onViewAdded and onViewRemoved.
 */
public class LoginViewModel extends BaseViewModel implements ViewModel, SceneLifecycle {
    public static final String ON_VIEW_ADDED = "onViewAdded";
    /**
     * Set to true after the first automatic refresh attempt, so later executions of codeCommand,
     * such as those from refreshQrcode, go straight to a QR code; nothing in this class sets it
     * back to false.
     */
    private boolean hasRefreshToken = false;
    /**
     * Only meaningful for diskType 1: 1 means the web QR is on screen, 2 means the open QR is.
     * Both check methods return early when step does not match.
     */
    private int step = 1;
    /**
     * 1 selects the two-step getAliWebQrcode/getAliOpenQrcode path and 2 selects the pan115Api
     * path; onViewAdded and onViewRemoved reset it to 1.
     */
    private int diskType = 1;
    /**
     * webQrcodeCk and webQrcodeT are filled from the web QR response, and the timer polls the web
     * status only when both are non-empty.
     */
    private String webQrcodeCk = "";
    private String webQrcodeT = "";
    private String openQrcodeSid = "";
    /**
     * pan115_uid, pan115_time and pan115_sign come from getQrcode and are sent back on every
     * status check; pan115_msg holds the last status text, which checkPan115Qrcode shows again on
     * each poll so it stays visible.
     */
    private String pan115_uid = "";
    private String pan115_msg = "";
    /**
     * The PKCE verifier generated in getPan115Qrcode; it must survive until getAccessToken, which
     * sends it so the server can match it against the challenge sent with the QR request.
     */
    private String pan115_code_verifier = "";
    private Long pan115_time = 0L;
    private String pan115_sign = "";
    private Command codeCommand;
    /**
     * Becomes true after a login record is saved or an automatic token refresh succeeds.
     */
    private SimpleBooleanProperty success = new SimpleBooleanProperty(false);
    private SimpleObjectProperty<Image> codeImage = new SimpleObjectProperty<>();
    private SimpleStringProperty msg = new SimpleStringProperty();
    private SimpleStringProperty qrcodeTitle = new SimpleStringProperty();


    /**
     * Does not restart polling or fetch a code; the new value takes effect at the next timer tick
     * and the next execution of codeCommand.
     */
    public void setDiskType(int diskType) {
        this.diskType = diskType;
    }

    public void setQrcodeTitle(String qrcodeTitle) {
        // Callers include the timer thread and the background command, and JavaFX properties shown
        // in the scene must change on the FX thread, so the set is queued there.
        Platform.runLater(() -> {
            this.qrcodeTitle.set(qrcodeTitle);
        });
    }

    /**
     * Replaced by each startTimer call; stopTimer cancels whichever task is current.
     */
    private TimerTask task = null;

    private void checkPan115Qrcode() {
        // Set to true just before the token exchange and back to false only after the record is
        // stored, so the finally block fetches a fresh QR code whenever the exchange throws or
        // ends in one of the message branches.
        boolean exchanging = false;
        try {
            setMsg(pan115_msg);
            // Polls only after getPan115Qrcode has stored a uid and sign; until then each tick
            // just re-shows pan115_msg.
            if (StringUtils.isNotEmpty(pan115_uid) && StringUtils.isNotEmpty(pan115_sign) && null != pan115_time) {
                JSONObject checkObj = BaseViewModel.pan115Api.checkQrcode(new URI("https://qrcodeapi.115.com/"), pan115_uid, pan115_time, pan115_sign);
                int state = checkObj.getInteger("state");
                if (state == 0) {
                    //二维码过期了
                    setMsg("二维码状态：已过期，重新获取二维码");
                    // refreshQrcode stops this timer, starts a new one and re-executes
                    // codeCommand, which for diskType 2 calls getPan115Qrcode again.
                    refreshQrcode();
                } else if (state == 1) {
                    JSONObject data = checkObj.getJSONObject("data");
                    if (data != null && data.containsKey("status")) {
                        int status = data.getInteger("status");
                        if (status == 2) {
                            setMsg("二维码状态：登录成功");
                            // The timer is stopped before the exchange so the next tick cannot run
                            // a second exchange for the same confirmed uid.
                            stopTimer();
                            exchanging = true;
                            JSONObject aObj = BaseViewModel.pan115Api.getAccessToken(new URI("https://passportapi.115.com/"), pan115_uid, pan115_code_verifier);
                            if (aObj != null) {
                                Integer check_state = aObj.getInteger("state");
                                if (check_state != null && check_state == 1) {
                                    JSONObject tokenObj = aObj.getJSONObject("data");
                                    String access_token = tokenObj.getString("access_token");
                                    String refresh_token = tokenObj.getString("refresh_token");
                                    Integer expires_in = tokenObj.getInteger("expires_in");
                                    JSONObject uObj = BaseViewModel.pan115Api.getUserInfo(access_token);
                                    if (uObj != null) {
                                        boolean user_state = uObj.getBoolean("state");
                                        if (user_state) {
                                            JSONObject userObj = uObj.getJSONObject("data");
                                            // Reuses the record loaded in initialize when there is
                                            // one, so fields not overwritten below keep their
                                            // stored values.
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
                                                // Space figures are optional: if rt_space_info lacks
                                                // all_total or all_use, the exception is swallowed
                                                // and the earlier sizes stay.
                                                try {
                                                    userRecord.setSpace_size(rObj.getJSONObject("all_total").getLong("size"));
                                                    userRecord.setUsed_size(rObj.getJSONObject("all_use").getLong("size"));
                                                } catch (Exception e) {

                                                }
                                            }
                                            if (userObj.containsKey("vip_info")) {
                                                JSONObject rObj = userObj.getJSONObject("vip_info");
                                                try {
                                                    userRecord.setVip_level(rObj.getString("level_name"));
                                                    // expire is multiplied by 1000 to turn seconds into
                                                    // milliseconds, for example 86400 becomes 86400000.
                                                    userRecord.setVip_expired(rObj.getLong("expire") * 1000);
                                                } catch (Exception e) {

                                                }
                                            }

                                            // expires_in is in seconds. For example, 7200 gives an
                                            // expiry 7,200,000 ms after now; a missing or
                                            // non-positive value leaves the previous expiry in
                                            // place.
                                            if (null != expires_in && expires_in > 0) {
                                                long currentTime = System.currentTimeMillis();
                                                userRecord.setOpen_token_expired(currentTime + expires_in * 1000);
                                            }
                                            // Every row is marked inactive first, so after
                                            // createOrUpdate the record saved with status 1 is the
                                            // only active row.
                                            BaseViewModel.userRecordDao.executeRaw("update user_record set status = 0");
                                            // Copying the id of an existing row with the same
                                            // user_id makes createOrUpdate update that row instead
                                            // of inserting a duplicate; a null id makes it insert.
                                            List<UserRecord> userRecords = BaseViewModel.userRecordDao.queryForEq("user_id", userRecord.getUser_id());
                                            if (!userRecords.isEmpty()) {
                                                userRecord.setId(userRecords.get(0).getId());
                                            } else {
                                                userRecord.setId(null);
                                            }
                                            BaseViewModel.userRecordDao.createOrUpdate(userRecord);

                                            // initialize reads login_user_id back on the next
                                            // start to find the record for the automatic refresh.
                                            putSetting("login_user_id", userRecord.getUser_id());
                                            // Cleared before success so the finally block does not
                                            // replace the QR code after a completed login.
                                            exchanging = false;
                                            success.setValue(true);
                                        } else {
                                            String message = uObj.getString("message");
                                            // Because exchanging is still true here, the finally
                                            // block fetches a new QR code, and getPan115Qrcode
                                            // then overwrites pan115_msg.
                                            pan115_msg = message;
                                            setMsg(pan115_msg);
                                        }
                                    }
                                } else {
                                    String message = aObj.getString("message");
                                    pan115_msg = message;
                                    setMsg(pan115_msg);
                                }
                            }

                        } else {
                            // Any status other than 2, such as waiting or scanned, shows the
                            // server's msg and keeps it for the following polls.
                            String msg = data.getString("msg");
                            pan115_msg = msg;
                            setMsg(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (exchanging) {
                refreshQrcode();
            }
        }
    }


    public void initialize() {
        // Cleared first, so a record loaded by an earlier login attempt is not reused when
        // needCheckToken is false or no stored id matches.
        userRecord = null;
        try {
            if (needCheckToken) {
                String login_user_id = getSetting("login_user_id", "");
                if (StringUtils.isNotEmpty(login_user_id)) {
                    QueryBuilder<UserRecord, Integer> statementBuilder = userRecordDao.queryBuilder();
                    statementBuilder.where().eq("user_id", login_user_id);
                    // Sorting by id descending makes index 0 the newest row for this user, and
                    // that row is the one kept.
                    statementBuilder.orderBy("id", false);
                    List<UserRecord> userRecords = userRecordDao.query(statementBuilder.prepare());
                    if (!userRecords.isEmpty()) {
                        userRecord = userRecords.get(0);
                        // With two or more rows for one user, every row except the kept id is
                        // deleted; a failed delete is ignored and leaves the duplicates.
                        if (userRecords.size() >= 2) {
                            try {
                                DeleteBuilder<UserRecord, Integer> deleteBuilder = userRecordDao.deleteBuilder();
                                // Only the other rows of this user_id are deleted; rows of other
                                // users are kept.
                                deleteBuilder.where().eq("user_id", login_user_id).and().not().eq("id", userRecord.getId());
                                userRecordDao.delete(deleteBuilder.prepare());
                            } catch (Exception e) {
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The second constructor argument runs the action in the background, which is why every UI
        // change inside goes through the runLater setters.
        codeCommand = new DelegateCommand(() -> new Action() {
            @Override
            protected void action() {
                // Automatic login is tried only once per view model, only with a stored user id,
                // and only when needCheckToken is set.
                if (userRecord != null && StrUtil.isNotEmpty(userRecord.getUser_id()) && !hasRefreshToken && needCheckToken) {
                    setQrcodeTitle("正在自动登录");
                    boolean refreshSuccess = TokenUtils.refreshToken(userRecord, 3);//默认刷新3次
                    hasRefreshToken = true;
                    // On a failed refresh, control falls through to the QR code for the current
                    // diskType and step, so the user can log in by scanning.
                    if (refreshSuccess) {
                        //刷新成功
                        successProperty().setValue(true);
                        return;//刷新成功
                    }
                }
                // For diskType 1, step decides which of the two QR codes is fetched; any diskType
                // other than 1 or 2 fetches nothing.
                if (diskType == 1) {
                    if (step == 1) {
                        getAliWebQrcode();
                    } else {
                        getAliOpenQrcode();
                    }
                } else if (diskType == 2) {
                    getPan115Qrcode();
                }

            }
        }, true);
        // Shows the bundled icon until a QR image replaces it.
        setCodeImage(new Image(LoginViewModel.class.getResourceAsStream("/images/gardatra_icon.png")));
    }

    private void getPan115Qrcode() {
        try {
            // Clearing pan115_msg first stops the next poll from showing the previous status over
            // the new code.
            pan115_msg = "";
            // PKCE code_verifier，使用安全随机数生成
            String verifierChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            SecureRandom secureRandom = new SecureRandom();
            StringBuilder verifierBuilder = new StringBuilder(64);
            // Builds a 64-character verifier, each character drawn uniformly from the 62 letters
            // and digits above.
            for (int i = 0; i < 64; i++) {
                verifierBuilder.append(verifierChars.charAt(secureRandom.nextInt(verifierChars.length())));
            }
            pan115_code_verifier = verifierBuilder.toString();
            // The challenge sent with the QR request is the Base64 of the SHA-256 digest of the
            // verifier, and the method is named "sha256" to match.
            String code_challenge = Base64Utils.encodeToString(DigestUtil.sha256(pan115_code_verifier));
            JSONObject qrObj = BaseViewModel.pan115Api.getQrcode(new URI("https://passportapi.115.com/"), "YOUR_115_APP_ID", code_challenge, "sha256");
            setMsg("");
            setQrcodeTitle("授权115网盘接口权限");
            Integer state = qrObj.getInteger("state");
            // uid, time and sign are stored only when state is 1 and a qrcode string is returned;
            // otherwise the previous values stay and the icon is shown with the server message.
            if (state != null && state == 1) {
                JSONObject dataObj = qrObj.getJSONObject("data");
                String qrcode = dataObj.getString("qrcode");
                if (StringUtils.isNotEmpty(qrcode)) {
                    pan115_sign = dataObj.getString("sign");
                    pan115_time = dataObj.getLong("time");
                    pan115_uid = dataObj.getString("uid");
                    // The qrcode string is rendered locally into a 250 by 250 image and converted
                    // for JavaFX.
                    setCodeImage(SwingFXUtils.toFXImage(QrCodeUtils.genBarcodeWithColor(qrcode, 250, 250, 0, 0x000000, 0x000000,
                            null, Color.blue, Color.MAGENTA, Color.white), null));
                    pan115_msg = "二维码状态：等待扫描";
                }
            } else {
                String message = qrObj.getString("message");
                pan115_msg = message;
                setCodeImage(new Image(LoginViewModel.class.getResourceAsStream("/images/gardatra_icon.png")));
            }
        } catch (Exception e) {
            // On any exception the message is kept in pan115_msg, so each later poll shows it
            // again.
            pan115_msg = "获取115接口授权二维码出错了！";
            setMsg(pan115_msg);
        }
    }

    public void onViewAdded() {
        // Everything a poll reads is reset before startTimer, so the first tick, one second later,
        // finds no ids from an earlier visit and polls nothing until a code is fetched.
        step = 1;
        diskType = 1;
        openQrcodeSid = "";
        webQrcodeT = "";
        webQrcodeCk = "";
        pan115_sign = "";
        pan115_time = 0L;
        pan115_msg = "";
        pan115_uid = "";
        pan115_code_verifier = "";
        // Subscribers to ON_VIEW_ADDED are notified before polling starts.
        publish(ON_VIEW_ADDED);
        startTimer();
    }

    @Override
    public void onViewRemoved() {
        // The same reset as onViewAdded, followed by stopTimer, so no poll runs while the view is
        // gone.
        step = 1;
        diskType = 1;
        openQrcodeSid = "";
        webQrcodeT = "";
        webQrcodeCk = "";
        pan115_sign = "";
        pan115_time = 0L;
        pan115_msg = "";
        pan115_uid = "";
        pan115_code_verifier = "";
        stopTimer();
    }

    public SimpleStringProperty msgProperty() {
        return msg;
    }

    public SimpleStringProperty qrcodeTitleProperty() {
        return qrcodeTitle;
    }


    public void setMsg(String msg) {
        Platform.runLater(() -> {
            this.msg.set(msg);
        });
    }

    public SimpleBooleanProperty successProperty() {
        return success;
    }

    public SimpleObjectProperty<Image> codeImageProperty() {
        return codeImage;
    }

    public void setCodeImage(Image codeImage) {
        Platform.runLater(() -> {
            this.codeImage.set(codeImage);
        });
    }

    public Command getCodeCommand() {
        return codeCommand;
    }

    public void getAliOpenQrcode() {
        try {
            setMsg("");
            setQrcodeTitle("第二步：授权OPEN接口权限");
            // step is set to 2 and the web ids are cleared before the request, so the timer stops
            // checking the web QR even if this request fails.
            step = 2;
            openQrcodeSid = "";
            webQrcodeCk = "";
            webQrcodeT = "";
            Map<String, Object> map = new HashMap<>();
            map.put("width", 250);//二维码大小
            map.put("height", 250);
            map.put("access_token", "");
            // The request parameters are serialized to JSON and encrypted with SM2 under the fixed
            // key string before being sent to gardatraApi.
            JSONObject jsonObject = gardatraApi.getAliOpenQrCode(SM2Util.encrypt("046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6", JSON.toJSONString(map)));
            String qrCodeUrl = jsonObject.getString("qrCodeUrl");
            // The sid is what checkAliOpenQrcode polls with; if the response has none, the timer
            // skips the open check.
            openQrcodeSid = jsonObject.getString("sid");
            // The QR image is loaded from the returned URL, with the true flag making JavaFX load
            // it in the background.
            setCodeImage(new Image(qrCodeUrl, true));
        } catch (Exception e) {
            setMsg("获取OPEN接口授权二维码出错了！");
        }
    }

    public void getAliWebQrcode() {
        setMsg("");
        setQrcodeTitle("第一步：授权WEB接口权限");
        // step goes back to 1 and all ids are cleared first. If the request below throws, ck and t
        // stay empty, so the timer polls nothing until refreshQrcode runs.
        step = 1;
        webQrcodeCk = "";
        webQrcodeT = "";
        openQrcodeSid = "";
        try {
            JSONObject aliWebQrcodeObj = aliWebLoginApi.getAliWebQrCode();
            // The ck and t from content.data are what checkAliWebQrcode sends on each poll.
            JSONObject dataObj = aliWebQrcodeObj.getJSONObject("content").getJSONObject("data");
            String code = dataObj.getString("codeContent");
            webQrcodeCk = dataObj.getString("ck");
            webQrcodeT = dataObj.getString("t");
            setCodeImage(SwingFXUtils.toFXImage(QrCodeUtils.genBarcodeWithColor(code, 250, 250, 0, 0x000000, 0x000000,
                    null, Color.blue, Color.MAGENTA, Color.white), null));
        } catch (Exception e) {
            setMsg("获取WEB接口授权二维码出错了！");
        }
    }

    public void refreshQrcode() {
        // All of this runs on the FX thread. A cancelled java.util.Timer cannot be reused, so
        // startTimer creates a new one, and execute then runs the command action in the
        // background.
        Platform.runLater(() -> {
            stopTimer();
            startTimer();
            getCodeCommand().execute();
        });
    }


    // 定义一个方法，用于检测AliWeb扫码状态
    public void checkAliWebQrcode(String ck, String t) {
        // Runs on the timer thread while step is 1. It shows the web QR status, fetches a new code
        // when the status is EXPIRED or CANCELED, and on CONFIRMED stores the web tokens and
        // switches to the open QR.
        try {
            setMsg("");
            // A poll that was already queued when step changed to 2 returns here without a
            // request.
            if (step != 1 || StrUtil.isEmpty(ck) || StrUtil.isEmpty(t)) {
                //如果不是在等待扫码阶段 或 ck/t不存在则不处理
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("ck", ck);
            map.put("t", t);
            JSONObject checkObj = aliWebLoginFormApi.checkAliWebQrcode(ck, t);
            JSONObject qrObj = checkObj.getJSONObject("content").getJSONObject("data");
            String qrStatus = qrObj.getString("qrCodeStatus");
            // The status string is compared without case. An unknown status is shown as it stands
            // and polling continues.
            if ("NEW".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：等待扫描");
            } else if ("SCANED".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：扫描成功，请确认登录");
            } else if ("EXPIRED".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：已过期，重新获取二维码");
                refreshQrcode();
            } else if ("CANCELED".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：取消登录，重新获取二维码");
                refreshQrcode();
            } else if ("CONFIRMED".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：登录成功");
                // bizExt is Base64 text; its decoded bytes are read as GBK and parsed as JSON.
                String bizExt = qrObj.getString("bizExt");
                byte[] gbks = Base64.decode(bizExt.getBytes("gbk"));//Hutool包里面的
                String bizJsonStr = new String(gbks, "gbk");
                JSONObject bizJson = JSONObject.parseObject(bizJsonStr);
                if (bizJson != null) {
                    //登录成功，获取userObj，并保存用户信息，再获取open接口授权二维码，扫描确认的不用处理
                    JSONObject userObj = bizJson.getJSONObject("pds_login_result");
                    if (null == userRecord) {
                        userRecord = new UserRecord();
                    }
                    userRecord.setWeb_access_token(userObj.getString("accessToken"));
                    userRecord.setWeb_refresh_token(userObj.getString("refreshToken"));
                    userRecord.setUser_name(userObj.getString("userName"));
                    userRecord.setNick_name(userObj.getString("nickName"));
                    userRecord.setAvatar(userObj.getString("avatar"));
                    userRecord.setUser_id(userObj.getString("userId"));
                    Integer expiresIn = userObj.getInteger("expiresIn");
                    if (null != expiresIn && expiresIn > 0) {
                        long currentTime = System.currentTimeMillis();
                        // expiresIn is in seconds. For example, 7200 stores an expiry 7,200,000 ms
                        // after now.
                        userRecord.setWeb_token_expired(currentTime + expiresIn * 1000);
                    }
                    userRecord.setTime(new Date());
                    try {
                        // The album drive id is optional: an exception or a null response leaves
                        // it unset and does not stop the login.
                        JSONObject albumObj = aliWebApi.getAlbumsInfo(userRecord.getWeb_access_token());
                        if (null != albumObj) {
                            userRecord.setAlbum_drive_id(albumObj.getJSONObject("data").getString("driveId"));
                        }
                    } catch (Exception e) {

                    }
                    // The same id lookup as in the other logins, so a returning user's row is
                    // updated rather than duplicated.
                    List<UserRecord> userRecords = BaseViewModel.userRecordDao.queryForEq("user_id", userRecord.getUser_id());
                    if (!userRecords.isEmpty()) {
                        userRecord.setId(userRecords.get(0).getId());
                    } else {
                        userRecord.setId(null);
                    }
                    // This save stores only the web tokens. status and login_user_id are not
                    // changed here; they are set after the open step.
                    BaseViewModel.userRecordDao.createOrUpdate(userRecord);
                    // Moves to step 2, so the next tick polls the open QR instead.
                    getAliOpenQrcode();//转到下一步
                } else {
                    setMsg("获取登录信息失败");
                }
            } else {
                setMsg("二维码状态：" + qrStatus);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // 定义一个方法，用于检测AliOpen扫码状态
    public void checkAliOpenQrcode(String sid) {
        // Runs on the timer thread while step is 2 and uses the openQrcodeSid field for the check.
        // exchanging is set only once user info has arrived, so earlier failures call
        // refreshQrcode themselves.
        boolean exchanging = false;
        try {
            setMsg("");
            if (step != 2 || StrUtil.isEmpty(openQrcodeSid)) {
                //如果不是在等待二维码阶段，或 sid为空则不处理
                return;
            }
            JSONObject checkObj = aliOpenApi.checkAliOpenQrcode(openQrcodeSid);
            String qrStatus = checkObj.getString("status");
            String authCode = checkObj.getString("authCode");
            if ("WaitLogin".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：等待扫描");
            } else if ("ScanSuccess".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：扫码成功,请确认登录");
            } else if ("LoginSuccess".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：登录成功");
                Map<String, Object> map = new HashMap<>();
                map.put("authCode", authCode);
                map.put("access_token", "");
                // The authCode is wrapped the same way as the open QR request: JSON, then SM2
                // encryption with the fixed key string.
                JSONObject loginObj = gardatraApi.loginOpenByCode(SM2Util.encrypt("046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6", JSON.toJSONString(map)));
                if (loginObj == null) {
                    setMsg("获取登录信息失败");
                    refreshQrcode();
                } else {
                    // A msg in the response is shown but does not stop the flow; the tokens are
                    // still read below.
                    if (loginObj.containsKey("msg")) {
                        setMsg(loginObj.getString("msg"));
                    }
                    String access_token = loginObj.getString("access_token");
                    String refresh_token = loginObj.getString("refresh_token");
                    Integer expires_in = loginObj.getInteger("expires_in");
                    JSONObject userObj = aliOpenApi.getUserDriverInfo(access_token);
                    if (userObj == null) {
                        setMsg("获取用户信息失败");
                        refreshQrcode();
                    } else {
                        //修改用户表
                        stopTimer();
                        exchanging = true;
                        userRecord.setApp_ver(AppStore.versionName);
                        userRecord.setDisk_type(1);
                        userRecord.setOpen_access_token(access_token);
                        userRecord.setOpen_refresh_token(refresh_token);
                        // resource_drive_id is preferred when present and non-empty; otherwise
                        // default_drive_id is used, which may be null.
                        if (userObj.containsKey("resource_drive_id") && StringUtils.isNotEmpty(userObj.getString("resource_drive_id"))) {
                            userRecord.setDrive_id(userObj.getString("resource_drive_id"));
                        } else {
                            userRecord.setDrive_id(userObj.getString("default_drive_id"));
                        }
                        if (userObj.containsKey("backup_drive_id")) {
                            userRecord.setBackup_drive_id(userObj.getString("backup_drive_id"));
                        }
                        if (userObj.containsKey("user_name")) {
                            userRecord.setUser_name(userObj.getString("user_name"));
                        }
                        if (userObj.containsKey("nick_name")) {
                            userRecord.setNick_name(userObj.getString("nick_name"));
                        }
                        if (userObj.containsKey("avatar")) {
                            userRecord.setAvatar(userObj.getString("avatar"));
                        }
                        if (userObj.containsKey("user_id")) {
                            userRecord.setUser_id(userObj.getString("user_id"));
                        }
                        if (userObj.containsKey("phone")) {
                            userRecord.setPhone(userObj.getString("phone"));
                        }
                        // A non-empty name overrides any user_name set just above.
                        if (StringUtils.isNotEmpty(userObj.getString("name"))) {
                            userRecord.setUser_name(userObj.getString("name"));
                        }
                        userRecord.setStatus(1);
                        userRecord.setTime(new Date());

                        if (null != expires_in && expires_in > 0) {
                            long currentTime = System.currentTimeMillis();
                            userRecord.setOpen_token_expired(currentTime + expires_in * 1000);
                        }


                        // VIP details are optional. A missing level becomes an empty string so the
                        // stored text never reads "null"; for example, identity "member" with no
                        // level gives "member " with a trailing space.
                        JSONObject vipObj = BaseViewModel.aliOpenApi.getVipInfo();
                        if (null != vipObj) {
                            Boolean thirdPartyVip = vipObj.getBoolean("thirdPartyVip");
                            String identity = vipObj.getString("identity");
                            String identity_level = vipObj.getString("level");
                            if (StringUtils.isEmpty(identity_level)) {
                                identity_level = "";
                            }
                            Long expire = vipObj.getLong("expire");
                            userRecord.setVip_level(identity + " " + identity_level);
                            if (null != expire) {
                                // expire and thirdPartyVipExpire are in seconds and are stored in
                                // milliseconds, for example 3600 becomes 3600000.
                                userRecord.setVip_expired(expire * 1000);
                            }
                            userRecord.setThird_party_vip(thirdPartyVip);
                            Long thirdPartyVipExpire = vipObj.getLong("thirdPartyVipExpire");
                            if (null != thirdPartyVipExpire) {
                                userRecord.setThird_party_vip_expire(thirdPartyVipExpire * 1000);
                            }
                        }

                        // Marks every row inactive so the record saved next with status 1 is the
                        // only active one, as in the diskType 2 login.
                        BaseViewModel.userRecordDao.executeRaw("update user_record set status = 0");
                        List<UserRecord> userRecords = BaseViewModel.userRecordDao.queryForEq("user_id", userRecord.getUser_id());
                        if (!userRecords.isEmpty()) {
                            userRecord.setId(userRecords.get(0).getId());
                        } else {
                            userRecord.setId(null);
                        }
                        BaseViewModel.userRecordDao.createOrUpdate(userRecord);
                        // Storing login_user_id lets initialize find this account for the
                        // automatic refresh on the next start.
                        putSetting("login_user_id", userRecord.getUser_id());
                        exchanging = false;
                        success.setValue(true);
                    }
                }


            } else if ("QRCodeExpired".equalsIgnoreCase(qrStatus)) {
                setMsg("二维码状态：已过期，重新获取二维码");
                // An expired code is replaced. Any other status is shown as it stands while
                // polling continues.
                refreshQrcode();
            } else {
                setMsg("二维码状态：" + qrStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reached with exchanging still true only when an exception followed the stopTimer
            // call, and it restarts the QR flow so the user is not left without polling.
            if (exchanging) {
                refreshQrcode();
            }
        }

    }

    public void stopTimer() {
        // Either reference can be null before the first startTimer, hence the checks; cancelling
        // twice has no further effect.
        if (task != null) {
            task.cancel();
        }
        if (null != checkQrcodeTimer) {
            checkQrcodeTimer.cancel();
        }
    }

    /**
     * Each startTimer call creates a new Timer with its own thread, and stopTimer cancels it.
     */
    private Timer checkQrcodeTimer = null;

    public void startTimer() {
        // 创建一个 TimerTask，用于执行定期任务
        task = new TimerTask() {
            public void run() {
                // diskType, step and the QR ids are read here on the timer thread while the
                // command and FX thread may be changing them. The checks below decide which single
                // request, if any, a tick makes.
                if (diskType == 1) {
                    //阿里云盘
                    if (step == 1 && StrUtil.isNotEmpty(webQrcodeCk) && StrUtil.isNotEmpty(webQrcodeT)) {
                        // 调用你的定期执行方法
                        checkAliWebQrcode(webQrcodeCk, webQrcodeT);
                    } else if (step == 2 && StrUtil.isNotEmpty(openQrcodeSid)) {
                        checkAliOpenQrcode(openQrcodeSid);
                    }
                } else if (diskType == 2) {
                    //115 网盘
                    checkPan115Qrcode();
                }

            }
        };

        // 安排定时器执行任务
        // 延迟1秒，然后每3秒执行一次任务（3000毫秒）
        checkQrcodeTimer = new Timer();
        // The first run comes after 1 second, then every 3 seconds at 1, 4, 7 s and so on. Runs
        // share the single Timer thread, so a slow check delays the next, and fixed-rate
        // scheduling then runs the delayed ticks close together.
        checkQrcodeTimer.scheduleAtFixedRate(task, 1000, 3000);
    }

}
