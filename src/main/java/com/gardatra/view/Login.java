/*
 * Logs a user into a cloud drive account, either by reusing a stored refresh token or through a QR
 * code scan. start loads the active stored record when needCheckToken is set, builds the window,
 * then calls checkToken or getQrcode. checkToken renews the tokens and falls back to getQrcode on
 * failure. getQrcode fetches a session id, shows its QR image and hands the id to one CheckThread,
 * which polls the scan status. Both paths end in doLogin, which saves the user as the one active
 * record, stops polling and opens Main.
 */
package com.gardatra.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ruoyi.common.utils.sm.SM2Util;
import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.UserRecord;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.log4j.Logger;

public class Login extends Application {



    private final static Logger logger = Logger.getLogger("snail");

    /**
     * Status line; null until start builds it, and updateStatus does nothing while it is null.
     */
    Label tip;

    ImageView imageView;

    /**
     * Created lazily inside getQrcode under a lock on this Login; after that, each new QR code
     * only gives it a new sid.
     */
    CheckThread checkThread;

    /**
     * The stored record that checkToken refreshes from; doLogin replaces it with the record it has
     * just saved.
     */
    UserRecord nowUserRecord = null;

    /**
     * false skips the stored-token path, so start neither loads a record nor calls checkToken and
     * goes straight to a QR code.
     */
    private boolean needCheckToken = true;

    /**
     * Counts failed refresh requests and is never reset: failures one to five each wait 2 s and
     * retry, and the sixth goes to a QR code.
     */
    private int errorTimes = 0;

    private Stage stage;

    public Login(boolean needCheckToken) {
        this.needCheckToken = needCheckToken;
    }

    public Login() {
    }

    public static void main(String[] args) {
        launch(args);
    }


    public boolean isVip() {

        return true;
    }

    /**
     * A missing record or a refresh token that is null, empty or only spaces leads straight to a
     * QR code with no network call.
     */
    public void checkToken() {
        if (nowUserRecord == null) {
            getQrcode();
            return;
        }
        String refreshToken = nowUserRecord.getRefresh_token();
        if (refreshToken == null || refreshToken.trim().length() <= 0) {
            getQrcode();
        } else {
            try {
                // The result comes back through the callback; every failure path in it ends in
                // getQrcode or, for network errors, a retry of this same method with the same
                // stored record.
                AliApiUtils.refreshToken(refreshToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        errorTimes++;
                        if (errorTimes <= 5) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                            }
                            checkToken();
                        } else {
                            getQrcode();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String resp = response.body().string();
                            if (StringUtils.isEmpty(resp)) {
                                updateStatus("获取登录信息失败！请重新扫码登录！");
                                getQrcode();
                                return;
                            }
                            // The body is SM2-decrypted with SM2Util before it is parsed as JSON.
                            resp = SM2Util.decrypt("YOUR_SM2_PRIVATE_KEY", resp);
                            JSONObject loginObj = JSON.parseObject(resp);
                            // A message key marks an error reply, so its presence alone sends the
                            // user back to a QR code, even if tokens are present.
                            if (loginObj == null || loginObj.containsKey("message")) {
                                updateStatus("获取登录信息失败！请重新扫码登录！");
                                getQrcode();
                                return;
                            }
                            String access_token = loginObj.getString("access_token");
                            String refresh_token = loginObj.getString("refresh_token");
                            // getUserDriverInfo returns the body as a string, so this second
                            // request runs inline inside the callback.
                            resp = AliApiUtils.getUserDriverInfo(access_token);
                            JSONObject userObj = com.alibaba.fastjson.JSON.parseObject(resp);
                            if (userObj == null) {
                                updateStatus("获取用户信息失败!请重新扫码登录！");
                                getQrcode();
                                return;
                            }
                            // An AccessTokenInvalid code, in any letter case, means the renewed
                            // token was rejected.
                            if (userObj.containsKey("code") && "AccessTokenInvalid".equalsIgnoreCase(userObj.getString("code"))) {
                                updateStatus("Token已失效！请重新扫码登录！");
                                getQrcode();
                                return;
                            }
                            doLogin(access_token, refresh_token, userObj);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            getQrcode();
                        }

                    }
                });
            } catch (Exception e) {
                // An exception while starting the request goes straight to a QR code and does not
                // count toward errorTimes.
                getQrcode();
            }

        }
    }

    /**
     * Looks the user up by user_id, so a returning user updates their existing row instead of
     * gaining a second one; only the first match is used.
     */
    public void doLogin(String access_token, String refresh_token, JSONObject userObj) {
        try {
            List<UserRecord> checkUsers = DatabaseHelper.getInstance().userRecordDao.queryForEq("user_id", userObj.getString("user_id"));
            nowUserRecord = checkUsers.isEmpty() ? null : checkUsers.get(0);
            if (nowUserRecord == null) {
                nowUserRecord = new UserRecord();
            }
            nowUserRecord.setAccess_token(access_token);
            nowUserRecord.setRefresh_token(refresh_token);
            nowUserRecord.setDrive_id(userObj.getString("default_drive_id"));
            nowUserRecord.setUser_name(userObj.getString("user_name"));
            nowUserRecord.setNick_name(userObj.getString("nick_name"));
            nowUserRecord.setAvatar(userObj.getString("avatar"));
            nowUserRecord.setUser_id(userObj.getString("user_id"));
            // Status 1 marks the active account that start loads on the next launch.
            nowUserRecord.setStatus(1);
            nowUserRecord.setTime(new Date());
            // Clears the status on every row before saving, so after createOrUpdate the new record
            // is the only one with status 1; swapping these two lines would clear the new record
            // too.
            DatabaseHelper.getInstance().userRecordDao.executeRaw("update user_record set status = " + 0, new String[]{});
            DatabaseHelper.getInstance().userRecordDao.createOrUpdate(nowUserRecord);

            // Publishes the logged-in record through DatabaseHelper for the windows opened next.
            DatabaseHelper.getInstance().nowUserRecord = nowUserRecord;
            // Stopping here lets CheckThread see running as false right after doLogin returns; an
            // exception above skips this, so polling goes on.
            if (null != checkThread) {
                checkThread.stopWork();
            }
            // CheckThread calls doLogin from its own thread, so closing this stage and opening
            // Main are posted to the FX thread.
            Platform.runLater(() -> {
                boolean isVip = isVip();
                stage.close();
                if (isVip) {
                    new Main().start(new Stage());
                } else {
                    new Main().start(new Stage());
                }
            });
        } catch (Exception e) {
            // A failure, such as a database error, keeps the login window open and shows the
            // message.
            updateStatus("登录出错了！" + e.getLocalizedMessage());
        }
    }

    /**
     * Polls the scan status every 3.5 s while it has a sid, and checks again every second until
     * one arrives; running and sid are its only state.
     */
    public class CheckThread extends Thread {

        /**
         * volatile so that a stopWork call from another thread is seen by the loop test.
         */
        private volatile boolean running = true;

        private String sid;

        public void setSid(String sid) {
            // An empty sid is ignored, so a failed QR request leaves the previous sid in use.
            if (StringUtils.isNotEmpty(sid)) {
                this.sid = sid;
            }
        }

        public void stopWork() {
            running = false;
        }


        @Override
        public void run() {
            super.run();
            while (running) {
                // Clears the status line at the start of each pass; the branches below set the new
                // text.
                updateStatus("");
                if (StringUtils.isNotEmpty(sid)) {
                    String httpResponse = AliApiUtils.checkQrcode(sid);
                    // A null or blank reply is reported, and the same sid is polled again after
                    // the sleep.
                    if (httpResponse == null || httpResponse.trim().length() == 0) {
                        updateStatus("二维码状态获取失败");
                    } else {
                        try {
                            JSONObject jObj = JSON.parseObject(httpResponse);
                            String qrStatus = jObj.getString("status");
                            String authCode = jObj.getString("authCode");
                            if ("WaitLogin".equalsIgnoreCase(qrStatus)) {
                                updateStatus("二维码状态：等待登录");
                            } else if ("ScanSuccess".equalsIgnoreCase(qrStatus)) {
                                updateStatus("二维码状态：扫码成功");
                            } else if ("LoginSuccess".equalsIgnoreCase(qrStatus)) {
                                updateStatus("二维码状态：登录成功");
                                // Exchanges authCode for tokens, then follows the same decrypt,
                                // parse and user lookup steps as checkToken.
                                String resp = AliApiUtils.loginByCode(authCode);
                                resp = SM2Util.decrypt("YOUR_SM2_PRIVATE_KEY", resp);
                                JSONObject loginObj = com.alibaba.fastjson.JSON.parseObject(resp);
                                if (loginObj == null) {
                                    updateStatus("获取登录信息失败");
                                    getQrcode();
                                } else {
                                    String access_token = loginObj.getString("access_token");
                                    String refresh_token = loginObj.getString("refresh_token");
                                    resp = AliApiUtils.getUserDriverInfo(access_token);
                                    JSONObject userObj = com.alibaba.fastjson.JSON.parseObject(resp);
                                    if (userObj != null) {
                                        //拿到用户信息去登录
                                        doLogin(access_token, refresh_token, userObj);
                                        // On success, returns at once instead of waiting out the next sleep.
                                        if (!running) {
                                            return;
                                        }
                                        // running is still true only when doLogin failed before
                                        // stopWork, so a fresh QR code is requested.
                                        getQrcode();
                                    } else {
                                        updateStatus("获取用户信息失败");
                                        getQrcode();
                                    }
                                }
                            } else if ("QRCodeExpired".equalsIgnoreCase(qrStatus)) {
                                // An expired code is replaced; this same thread goes on polling
                                // with the new sid once getQrcode calls setSid.
                                updateStatus("二维码过期，请重新获取二维码");
                                //获取二维码
                                getQrcode();
                            } else {
                                // Any other status is shown as received.
                                updateStatus("二维码状态：" + qrStatus);
                            }

                        } catch (Exception e) {
                            // Parse errors are printed and the loop goes on to the next pass.
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // With a sid the next poll comes 3.5 s later, without one a check comes after
                    // 1 s; an interrupt only cuts the sleep short, and stopWork takes effect after
                    // the sleep in progress.
                    if (StringUtils.isNotEmpty(sid)) {
                        Thread.sleep(3500);
                    } else {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                }

            }
        }
    }

    /**
     * Posts the text with runLater, so polling and HTTP callback threads can call it; it does
     * nothing before start creates tip.
     */
    public void updateStatus(String msg) {
        if (null != tip) {
            Platform.runLater(() -> {
                tip.setText(msg);
            });
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
        // Runs before start, so the font family is registered before any control is built; the
        // size 32 applies only to the returned Font, which is discarded.
        Font.loadFont(this.getClass().getResource("/fonts/SourceHanSansCN-Normal.otf").toString(), 32);
    }

    @Override
    public void start(Stage primaryStage) {
        this.stage = primaryStage;
        // Closing the login window stops polling and exits the JVM with status 1.
        stage.setOnCloseRequest(event -> {
            if (null != checkThread) {
                checkThread.stopWork();
            }
            System.exit(1);
        });
        if (needCheckToken) {
            try {
                // Takes the first record with status 1; if the query throws, the error is logged,
                // nowUserRecord stays null and checkToken falls back to a QR code.
                List<UserRecord> userRecords = DatabaseHelper.getInstance().userRecordDao.queryForEq("status", 1);
                if (!userRecords.isEmpty()) {
                    nowUserRecord = userRecords.get(0);
                }
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
        BorderPane root = new BorderPane();
        Label title = new Label("请使用最新版阿里云盘APP扫码登录");
        title.setStyle("-fx-font-size:26");
        title.setPadding(new Insets(50, 0, 0, 0));
        title.setAlignment(Pos.CENTER);
        title.setMaxWidth(Double.MAX_VALUE);
        root.setTop(title);
        tip = new Label("");
        tip.setStyle("-fx-font-size:14");
        tip.setPadding(new Insets(0, 0, 50, 0));
        tip.setAlignment(Pos.CENTER);
        tip.setMaxWidth(Double.MAX_VALUE);
        root.setBottom(tip);
        Image image = new Image(this.getClass().getResourceAsStream("/image/gardatra.png"));
        imageView = new ImageView();
        imageView.setFitWidth(300);
        imageView.setFitHeight(300);
        imageView.setImage(image);
        // Clicking the image asks for a new QR code, e.g. after the old one has expired.
        imageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                getQrcode();
            }
        });
        root.setCenter(imageView);

        Scene scene = new CustomScene(root, 800, 600);
        stage.setScene(scene);
        stage.setTitle("蜗牛云盘PC版v1.1.8-登录");
        stage.setWidth(800);
        stage.setHeight(600);
        stage.setResizable(false);
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/image/gardatra.png")));
        stage.show();

        if (needCheckToken) {
            checkToken();
        } else {
            getQrcode();
        }
    }

    /**
     * Clears the status line and requests a 300x300 code. On reply it decrypts the body and reads
     * sid. It then loads the image from ApiHost plus oauth/qrcode/ plus sid on the FX thread and
     * hands sid to CheckThread.
     */
    public void getQrcode() {
        updateStatus("");
        AliApiUtils.getQrcode(300, 300, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.info("获取二维码失败！" + e.getLocalizedMessage(), e);
                updateStatus("获取二维码失败！" + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String msg = "";
                try {
                    msg = response.body().string();
                    msg = SM2Util.decrypt("YOUR_SM2_PRIVATE_KEY", msg);
                    JSONObject jsonObject = JSON.parseObject(msg);
                    // The error message is shown, but sid is still read; if it is empty nothing
                    // else happens and any earlier polling goes on.
                    if (jsonObject.containsKey("message")) {
                        updateStatus("获取二维码失败！" + jsonObject.getString("message"));
                    }
                    String sid = jsonObject.getString("sid");
                    if (StringUtils.isNotEmpty(sid)) {
                        Platform.runLater(() -> {
                            Image image = new Image(AliApiUtils.ApiHost + "oauth/qrcode/" + sid);
                            imageView.setImage(image);
                        });
                        // Locks on the outer Login, so two replies arriving together cannot each
                        // start a thread.
                        synchronized (Login.this) {
                            if (null == checkThread) {
                                checkThread = new CheckThread();
                                checkThread.setSid(sid);
                                checkThread.start();
                            } else {
                                checkThread.setSid(sid);
                            }
                        }
                    }
                } catch (Exception exe) {
                    // msg is either the raw or the decrypted body, depending on which step threw,
                    // and it is shown after the error text.
                    updateStatus("获取二维码失败！" + exe.getLocalizedMessage() + " " + msg);
                    exe.printStackTrace();
                }
            }
        });
    }

}
