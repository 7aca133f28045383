/*
 * Runs the login screen: it wires the FXML controls to LoginViewModel's properties and commands,
 * and routes clicks to the view model or to BaseViewModel.MsgCenter messages. A background thread
 * fetches two remote settings, a tips text and the upload-encryption flag, without blocking the UI
 * thread. The disk-type radio group chooses which QR login the view model shows, and selecting the
 * first option at the end of initialize starts that flow. When the view model reports success, the
 * view prepares the copy/move dialog, creates a device id and asks for the main view.
 */
package com.gardatra.view.login;

import atlantafx.base.theme.Styles;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ruoyi.common.utils.sm.SM2Util;
import com.gardatra.AppStore;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.Animations;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.CopyMoveDialog;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

public class LoginView implements FxmlView<LoginViewModel>, Initializable {

    @InjectViewModel
    private LoginViewModel loginViewModel;
    @FXML
    private StackPane rootPane;
    @FXML
    private HBox loginPane;
    @FXML
    private ImageView logoImageView;
    @FXML
    private ImageView qrcodeImage;
    @FXML
    private Button refreshBtn;
    @FXML
    private ImageView closeBut;
    @FXML
    private Label loginError;
    @FXML
    private Label msg;
    @FXML
    private Label qrcodeTitle;
    @FXML
    private Label tips;

    @FXML
    private ToggleGroup diskType;
    @FXML
    private RadioButton aliDisk;

    @FXML
    private RadioButton disk115;

    @FXML
    private Label diskTitle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The two remote lookups run off the JavaFX thread, so any label change from here has to
        // be posted through Platform.runLater.
        new Thread(() -> {
            try {
                Map<String,Object> p = new HashMap<>();
                p.put("key","gardatra.login.tips");
                // The lookup key is sent as SM2-encrypted JSON, here {"key":"gardatra.login.tips"},
                // not as plain text.
                String sign = SM2Util.encrypt("046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6",JSON.toJSONString(p));
                JSONObject jsonObject = BaseViewModel.gardatraApi.getParam(sign);
                String showTips = jsonObject.getString("config_value").trim();
                String remark = jsonObject.getString("remark").trim();
                // The tip is shown only when config_value is "1" (case ignored) and remark is not
                // empty; otherwise the label keeps its FXML text.
                if("1".equalsIgnoreCase(showTips) && StringUtils.isNotEmpty(remark)){
                    Platform.runLater(()->{
                        tips.setText(remark);
                    });
                }
                // The map is cleared and reused, so the second request carries only the new key.
                p.clear();
                p.put("key","gardatra.encryption.upload");
                sign = SM2Util.encrypt("046BBE535F28BBDC4A3306AE15466C930CAD15644CF5F14BB7AC13C2FBC824144ACA7AEB7515E2E2F8AE6AA8DB0FFBB25AD0260ACA18E2DEFD7F93B5C0C38636E6",JSON.toJSONString(p));
                jsonObject = BaseViewModel.gardatraApi.getParam(sign);
                String encryption_upload = jsonObject.getString("config_value").trim();
                // Any config_value other than "1" turns the upload-encryption flag off.
                AppStore.EncryptionUpload = "1".equalsIgnoreCase(encryption_upload);
            }catch (Exception e){
            }
        }).start();

        Image closeImage = new Image(getClass().getResourceAsStream("/images/close.png"));
        closeBut.setFitWidth(32);
        closeBut.setFitHeight(32);
        closeBut.setCursor(Cursor.HAND);
        closeBut.setImage(closeImage);
        // The close icon does not exit by itself; it publishes "exit" for whichever subscriber
        // handles shutdown.
        closeBut.setOnMouseClicked(event -> {
            BaseViewModel.MsgCenter.publish("exit");
        });

        logoImageView.setImage(BaseViewModel.GARDATRA_APP_ICON);
        // The message label always uses the danger style, because the view model's message text is
        // shown here as an error.
        msg.pseudoClassStateChanged(Styles.STATE_DANGER, true);
        this.msg.textProperty().bind(loginViewModel.msgProperty());
        this.qrcodeTitle.textProperty().bind(loginViewModel.qrcodeTitleProperty());

        Rectangle innerBounds = new Rectangle();
//      observable:被观察的属性
        rootPane.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            //      以左上角为坐标轴原点，获取面板的边框
            innerBounds.relocate(rootPane.layoutBoundsProperty().get().getMinX(), rootPane.layoutBoundsProperty().get().getMinY());
            innerBounds.setWidth(rootPane.layoutBoundsProperty().get().getWidth());
            innerBounds.setHeight(rootPane.layoutBoundsProperty().get().getHeight());
            innerBounds.setArcWidth(20);
            innerBounds.setArcHeight(20);
            // The clip is rebuilt on every layout-bounds change, so the 20-pixel rounded corners
            // follow the pane when it is resized.
            rootPane.setClip(innerBounds);
        });

        refreshBtn.setOnMouseClicked(event -> {
            loginViewModel.getCodeCommand().execute();
        });
        // The button text comes from the command's running state, so it reads "正在刷新..." while a
        // refresh runs and "刷新" otherwise.
        refreshBtn.textProperty().bind(
                Bindings.createStringBinding(() -> {
                    if (loginViewModel.getCodeCommand().isRunning())
                        return "正在刷新...";
                    return "刷新";
                }, loginViewModel.getCodeCommand().runningProperty())
        );

        loginViewModel.successProperty().addListener((observable, oldValue, newValue) -> {
            // Steps after success run in a fixed order: the dialog is queued for the FX thread,
            // the device id is created, and only then is the main view requested.
            if((boolean)newValue){
                // 先启动copyMoveDialog
                Platform.runLater(()->{
                    BaseViewModel.copyMoveDialog = new CopyMoveDialog(BaseViewModel.modalPane,"复制/移动到", null);
                });
                // 生成device Id
                AliWebApiUtils.createXDeviceId();
                // 发送消息去启动主界面
                BaseViewModel.MsgCenter.publish("showMainView","显示主界面");
            }
        });

        loginViewModel.subscribe(LoginViewModel.ON_VIEW_ADDED,(key, payload) -> {
            Animations.BounceInUp(loginPane).playFromStart();
        });

        // Clicking the error label drops the stored user record before asking for the
        // login/register view, so that view starts without a user.
        loginError.setOnMouseClicked(event -> {
            BaseViewModel.userRecord = null;
            BaseViewModel.MsgCenter.publish("showLoginRegister", false);
        });

        // The image is bound to the view model, so it changes only when the view model sets a new
        // QR code.
        qrcodeImage.imageProperty().bind(loginViewModel.codeImageProperty());
        //图片刷新时的动画
        qrcodeImage.imageProperty().addListener(new ChangeListener<Image>() {
            @Override
            public void changed(ObservableValue<? extends Image> observableValue, Image image, Image t1) {
                try {
                    // A null image, such as a cleared code, gets no flip animation.
                    if (t1 != null) {
                        Animations.FlipInY(qrcodeImage).playFromStart();
                    }
                } catch (Exception ignored) {
                }
            }
        });

        diskType.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                RadioButton radioButton = (RadioButton)newValue;
                // The option text picks the disk type: "阿里云盘" gives 1 and "115网盘" gives 2. Any
                // other text keeps the previous type but still refreshes the QR code.
                if(radioButton.getText().equals("阿里云盘")){
                    loginViewModel.setDiskType(1);
                    diskTitle.setText("请使用最新版阿里云盘App扫码登录");
                } else if ("115网盘".equalsIgnoreCase(radioButton.getText())) {
                    loginViewModel.setDiskType(2);
                    diskTitle.setText("请使用最新版115生活App扫码登录");
                }
                loginViewModel.refreshQrcode();
            }
        });
        // When this changes the selection, the listener above runs, so the first QR code is loaded
        // for disk type 1.
        aliDisk.setSelected(true);
    }

}
