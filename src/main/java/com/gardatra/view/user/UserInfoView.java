/*
 * Builds the account panel: a header with a circular avatar, user name, storage usage, a check-in
 * button and a reload icon, plus a list of saved accounts with switch and delete actions, and
 * logout and exit buttons. After FXML and the view model are injected, initialize lays out the
 * header and registers listeners on the view-model properties. Those listeners fill the labels,
 * the vipBox and, through showUserList, the userBox. State shared with the rest of the program
 * goes through BaseViewModel's static members: the current userRecord, settings, the DAO, the
 * modal pane and MsgCenter messages such as hideUserInfoPopOver and showLoginRegister.
 */
package com.gardatra.view.user;

import atlantafx.base.controls.Spacer;
import atlantafx.base.controls.Tile;
import atlantafx.base.theme.Styles;
import atlantafx.base.util.Animations;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.UserRecord;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.TokenUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.CustomScrollPane;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

// 定义一个实现FxmlView接口和Initializable接口的类
public class UserInfoView implements FxmlView<UserInfoViewModel>, Initializable {

    // 定义一个UserInfoViewModel类型的依赖注入
    @InjectViewModel
    private UserInfoViewModel userInfoViewModel;

    // 定义一个VBox类型的依赖注入
    @FXML
    private VBox root;

    // 定义一个StackPane类型的依赖注入
    @FXML
    private StackPane stackPane;

    // 定义一个VBox类型的依赖注入
    @FXML
    private VBox userBox;

    // 定义一个VBox类型的依赖注入
    @FXML
    private VBox vipBox;

    // 定义一个Button类型的依赖注入
    @FXML
    private Button loginOutBut;

    // 定义一个Button类型的依赖注入
    @FXML
    private Button exitBut;

    // 重写initialize方法
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // 创建一个VBox类型的infoBox
        VBox infoBox = new VBox(10);
        // 设置infoBox的对齐方式为顶部居中
        infoBox.setAlignment(Pos.TOP_CENTER);

        // 创建一个HBox类型的hBox
        HBox hBox = new HBox(10);

        // 创建一个ImageView类型的headImage
        ImageView headImage = new ImageView();
        // 设置headImage的宽度为60
        headImage.setFitWidth(60);
        // 设置headImage的高度为60
        headImage.setFitHeight(60);
        // 创建一个半径为30的圆形剪切区域
        Circle clip = new Circle(30, 30, 30);
        // 将圆形剪切区域应用到headImage上
        headImage.setClip(clip);
        // 将headImage添加到hBox中
        hBox.getChildren().add(headImage);
        // 创建一个VBox类型的vBox1
        VBox vBox1 = new VBox(10);
        // 创建一个Label类型的nameLabel
        Label nameLabel = new Label("");
        // 设置nameLabel的样式
        nameLabel.setStyle("-fx-font-size:  14px;");
        // 将nameLabel添加到vBox1中
        vBox1.getChildren().add(nameLabel);
        // 创建一个Label类型的spaceInfoLabel
        Label spaceInfoLabel = new Label("");
        // 设置spaceInfoLabel的样式
        spaceInfoLabel.setStyle("-fx-font-size:  14px;");
        // 将spaceInfoLabel添加到vBox1中
        vBox1.getChildren().add(spaceInfoLabel);
        // 将vBox1添加到hBox中
        hBox.getChildren().add(vBox1);
        // 将hBox添加到infoBox中
        infoBox.getChildren().add(hBox);

        // 将infoBox添加到stackPane中
        stackPane.getChildren().add(infoBox);
        // 设置infoBox的对齐方式为左居中
        StackPane.setAlignment(infoBox, Pos.CENTER_LEFT);

        // 创建签到框
        HBox signBox = new HBox(10);
        // 设置内边距
        signBox.setPadding(new Insets(0, -15, 0, 0));
        // 设置签到框的对齐方式为右下角
        signBox.setAlignment(Pos.BOTTOM_RIGHT);
        // 创建签到按钮
        Button signBtn = new Button("签到");
        // 添加样式
        signBtn.getStyleClass().addAll("flat");
        // 设置按钮字体大小
        signBtn.setStyle("-fx-font-size:  15px;");
        // 设置鼠标样式
        signBtn.setCursor(Cursor.HAND);
        // 添加点击事件监听器
        signBtn.setOnMouseClicked(event -> new Thread(() -> AliWebApiUtils.signIn(BaseViewModel.userRecord, true)).start());

        // 将签到框添加到stackPane中
        stackPane.getChildren().add(signBox);
        // 设置签到框的对齐方式为右下角
        StackPane.setAlignment(signBox, Pos.BOTTOM_RIGHT);


        // 创建重新加载图标
        FontIcon reloadIcon = new FontIcon(BootstrapIcons.ARROW_CLOCKWISE);
        // 设置鼠标样式
        reloadIcon.setCursor(Cursor.HAND);
        // 添加点击事件监听器
        reloadIcon.setOnMouseClicked(event -> userInfoViewModel.getCommand().execute());
        // 将重新加载图标添加到stackPane中
        stackPane.getChildren().add(reloadIcon);
        // 设置重新加载图标的对齐方式为右居中
        StackPane.setAlignment(reloadIcon, Pos.CENTER_RIGHT);


        // One-way binding, so the name label always mirrors the view model's username; calling
        // setText on it while bound would throw.
        nameLabel.textProperty().bind(userInfoViewModel.usernameProperty());

        // The image is set inside runLater so it happens on the FX application thread, whichever
        // thread changed the property. A non-empty URL is loaded in the background; null or empty
        // falls back to the bundled /images/user.png.
        userInfoViewModel.avatarProperty().addListener((ChangeListener<String>) (ob, ov, nv) -> Platform.runLater(() -> {
            if (nv != null && StringUtils.isNotEmpty(nv)) {
                headImage.setImage(new Image(nv, true));
            } else {
                headImage.setImage(new Image(getClass().getResourceAsStream("/images/user.png")));
            }
        }));
        // Expects a personal_space_info object whose used_size and total_size are numeric strings.
        // Both are parsed to long and formatted, giving text like "used / total". A null value
        // leaves the label unchanged.
        userInfoViewModel.spaceInfoObjProperty().addListener((ChangeListener<JSONObject>) (ob, ov, nv) -> {
            if (nv != null) {
                try {
                    Platform.runLater(() -> {
                        JSONObject obj = nv.getJSONObject("personal_space_info");
                        spaceInfoLabel.setText(StringUtils.formatFileSize(Long.parseLong(obj.getString("used_size"))) + " / " + StringUtils.formatFileSize(Long.parseLong(obj.getString("total_size"))));
                    });
                } catch (Exception e) {
                }
            }
        });
        // A second source for the same header data. It is read only when state is true and data is
        // present. It writes the same spaceInfoLabel as the listener above, so whichever fires
        // last decides the shown usage.
        userInfoViewModel.pan115InfoObjProperty().addListener((ChangeListener<JSONObject>) (ob, ov, nv) -> {
            if (nv != null) {
                try {
                    boolean user_state = nv.getBoolean("state");
                    if (user_state) {
                        JSONObject userObj = nv.getJSONObject("data");
                        if (userObj != null) {
                            if (userObj.containsKey("rt_space_info")) {
                                JSONObject rObj = userObj.getJSONObject("rt_space_info");
                                try {
                                    // Here the sizes are read as numbers from all_use.size and
                                    // all_total.size rather than parsed from strings.
                                    Platform.runLater(() -> spaceInfoLabel.setText(StringUtils.formatFileSize(rObj.getJSONObject("all_use").getLong("size")) + " / " + StringUtils.formatFileSize(rObj.getJSONObject("all_total").getLong("size"))));
                                } catch (Exception e) {
                                }
                            }
                            // vipBox is cleared first and gets at most one row plus a separator,
                            // and only when level_name is non-empty. An empty level_name therefore
                            // leaves the box empty.
                            if (userObj.containsKey("vip_info")) {
                                JSONObject rObj = userObj.getJSONObject("vip_info");
                                try {
                                    Platform.runLater(() -> {
                                        vipBox.getChildren().clear();
                                        if (StringUtils.isNotEmpty(rObj.getString("level_name"))) {
                                            HBox hBox2 = new HBox();
                                            hBox2.setPadding(new Insets(5, 0, 5, 0));
                                            hBox2.setAlignment(Pos.CENTER_LEFT);
                                            Label label = new Label(rObj.getString("level_name"));
                                            label.setStyle("-fx-font-size:  14px;");
                                            hBox2.getChildren().add(label);
                                            // expire is in seconds and is multiplied by 1000
                                            // because Date takes milliseconds; for example 1
                                            // second becomes 1000 ms.
                                            Date expireDate = new Date(rObj.getLong("expire") * 1000);
                                            // A future expiry gets the "有效期：" prefix, otherwise
                                            // "已到期：". An expired date is also dimmed with
                                            // TEXT_SUBTLE below.
                                            Label label2 = new Label((expireDate.after(new Date()) ? "有效期：" : "已到期：") + DateUtil.format(expireDate, "yyyy-MM-dd"));
                                            label2.setStyle("-fx-font-size:  14px;");
                                            HBox.setHgrow(label2, Priority.ALWAYS);
                                            if (expireDate.before(new Date())) {
                                                label2.getStyleClass().add(Styles.TEXT_SUBTLE);
                                            }
                                            label2.setAlignment(Pos.CENTER_RIGHT);
                                            // Hgrow together with an unbounded max width lets
                                            // label2 fill the rest of the row, so its right
                                            // alignment pushes the date to the far edge.
                                            label2.setMaxWidth(Double.MAX_VALUE);
                                            hBox2.getChildren().add(label2);

                                            vipBox.getChildren().add(hBox2);
                                            vipBox.getChildren().add(new Separator());
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // Rebuilds vipBox from the vipList array, one row per entry, using name and a
        // seconds-as-string expire. It shares vipBox with the vip_info branch above, and each
        // source clears what the other drew.
        userInfoViewModel.vipInfoObjProperty().addListener((ChangeListener<JSONObject>) (ob, ov, nv) -> {
            if (nv != null) {
                try {
                    vipBox.getChildren().clear();
                    JSONArray vipList = nv.getJSONArray("vipList");
                    for (int i = 0; i < vipList.size(); i++) {
                        JSONObject obj = vipList.getJSONObject(i);
                        HBox hBox2 = new HBox();
                        hBox2.setPadding(new Insets(5, 0, 5, 0));
                        hBox2.setAlignment(Pos.CENTER_LEFT);
                        Label label = new Label(obj.getString("name"));
                        label.setStyle("-fx-font-size:  14px;");
                        hBox2.getChildren().add(label);
                        String expire = obj.getString("expire");
                        Date expireDate = new Date(Long.parseLong(expire) * 1000);
                        Label label2 = new Label((expireDate.after(new Date()) ? "有效期：" : "已到期：") + DateUtil.format(expireDate, "yyyy-MM-dd"));
                        label2.setStyle("-fx-font-size:  14px;");
                        HBox.setHgrow(label2, Priority.ALWAYS);
                        if (expireDate.before(new Date())) {
                            label2.getStyleClass().add(Styles.TEXT_SUBTLE);
                        }
                        label2.setAlignment(Pos.CENTER_RIGHT);
                        label2.setMaxWidth(Double.MAX_VALUE);
                        hBox2.getChildren().add(label2);
                        vipBox.getChildren().add(hBox2);
                    }
                    // A separator is added only when at least one row was drawn, so an empty
                    // vipList leaves the box blank.
                    if (!vipList.isEmpty()) {
                        vipBox.getChildren().add(new Separator());
                    }
                } catch (Exception e) {
                }
            } else {
                // A null value empties the box, so stale rows from an earlier account do not
                // remain.
                vipBox.getChildren().clear();
            }
        });
        // Every new list rebuilds the whole account section through showUserList; nothing is
        // patched incrementally.
        userInfoViewModel.userListProperty().addListener((ChangeListener<List<UserRecord>>) (ob, ov, nv) -> showUserList(nv));

        // The popover is hidden before the dialog opens so the modal is not covered. On confirm,
        // every user_record row gets status 0 and login_user_id is cleared. Database errors are
        // swallowed so the in-memory logout still happens: userRecord becomes null and the login
        // view is requested.
        loginOutBut.setOnMouseClicked(event -> {
            try {
                BaseViewModel.MsgCenter.publish("hideUserInfoPopOver");
                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "退出登录", null, "确定要退出当前用户么？");
                dialog.setClearOnClose(true);
                dialog.setDialogCallback(result -> {
                    try {
                        BaseViewModel.userRecordDao.executeRaw("update user_record set status = 0");
                        BaseViewModel.putSetting("login_user_id", "");
                    } catch (Exception e) {
                    }
                    BaseViewModel.userRecord = null;
                    BaseViewModel.MsgCenter.publish("showLoginRegister", false);
                });
                dialog.show();
            } catch (Exception e) {
            }
            // Consuming stops the click from reaching parent nodes.
            event.consume();
        });

        exitBut.setOnMouseClicked(event -> {
            event.consume();
            try {
                // Ends the JVM with status 0 immediately; no shutdown steps run here first.
                System.exit(0);
            } catch (Exception e) {
            }
        });

    }

    /**
     * Clears userBox and rebuilds it: a toolbar row, then a scrollable list of the given records.
     * It expects a non-null list and a non-null BaseViewModel.userRecord, since each row compares
     * against its user_id.
     */
    private void showUserList(List<UserRecord> userRecords) {
        userBox.getChildren().clear();
        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        CheckBox switchBox = new CheckBox("切换确认");
        switchBox.getStyleClass().add(Styles.TEXT_SUBTLE);
        switchBox.setStyle("-fx-font-size: 12px;");
        // The setting defaults to "true" and is compared case-insensitively. Each toggle is stored
        // back as "true" or "false", so the choice survives rebuilds of this list.
        switchBox.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("switch_user_check", "true")));
        switchBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, ov, nv) -> {
            BaseViewModel.putSetting("switch_user_check", nv.toString());
        });
        hBox.getChildren().add(switchBox);
        hBox.getChildren().add(new Spacer());
        Button signBtn = new Button("一键签到");
        signBtn.getStyleClass().add(Styles.SMALL);
        signBtn.setStyle("-fx-font-size: 15px;");
        signBtn.setCursor(Cursor.HAND);
        signBtn.getStyleClass().add(Styles.FLAT);
        signBtn.getStyleClass().add("info");
        // Runs signAllUsers(false) directly inside the click handler on the FX thread, without a
        // confirmation dialog.
        signBtn.setOnMouseClicked(event -> {
            AliWebApiUtils.signAllUsers(false);

            event.consume();
        });

        Button claimRewardsBtn = new Button("一键领取");
        claimRewardsBtn.getStyleClass().add(Styles.SMALL);
        claimRewardsBtn.setCursor(Cursor.HAND);
        claimRewardsBtn.getStyleClass().add(Styles.FLAT);
        claimRewardsBtn.setStyle("-fx-font-size:  15px;");
        claimRewardsBtn.getStyleClass().add("info");
        // Unlike the check-in button, this one asks first. It then runs signAllUsers(true) on the
        // common ForkJoin pool through runAsync, so the dialog callback returns at once.
        claimRewardsBtn.setOnMouseClicked(event -> {
            event.consume();
            BaseViewModel.MsgCenter.publish("hideUserInfoPopOver");
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "一键领取签到福利", "", "是否确认要一键领取所有账号的签到福利？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                CompletableFuture.runAsync(() -> AliWebApiUtils.signAllUsers(true));
            });
            dialog.show();
        });
        Button newUser = new Button("新增用户");
        newUser.getStyleClass().add(Styles.SMALL);
        newUser.setCursor(Cursor.HAND);
        newUser.setStyle("-fx-font-size:  15px;");
        newUser.getStyleClass().add(Styles.FLAT);
        newUser.getStyleClass().add("info");
        // Clearing the current userRecord before asking for the login view means that login starts
        // with no current account.
        newUser.setOnMouseClicked(event -> {
            BaseViewModel.userRecord = null;
            BaseViewModel.MsgCenter.publish("showLoginRegister", false);
            event.consume();
        });
        hBox.getChildren().add(newUser);
        userBox.getChildren().addAll(hBox);
        VBox uBox = new VBox();
        // Remembers the row of the logged-in account so the list can later scroll to it; it stays
        // null if no record matches.
        Node userPosNode = null;
        for (UserRecord userRecord : userRecords) {
            Tile tile = new Tile(userRecord.getShowName(), null);
            Image headerImg;
            // Uses the same avatar fallback as the header: a remote image loaded in the
            // background, or the bundled default.
            if (StringUtils.isNotEmpty(userRecord.getAvatar())) {
                headerImg = new Image(userRecord.getAvatar(), true);
            } else {
                headerImg = new Image(getClass().getResourceAsStream("/images/user.png"));
            }
            ImageView img = new ImageView(headerImg);
            // A circle of radius 16 centred at (16,16) exactly covers the 32×32 image, giving a
            // round avatar.
            Circle clip = new Circle(16, 16, 16);
            img.setFitHeight(32);
            img.setFitWidth(32);
            img.setClip(clip);
            tile.setGraphic(img);
            FontIcon deleteBtn = new FontIcon(Feather.MINUS_CIRCLE);
            // After confirmation the tile flashes and the record is deleted by id. Failures inside
            // the callback are swallowed, so nothing is reported to the user.
            deleteBtn.setOnMouseClicked(event -> {
                try {
                    BaseViewModel.MsgCenter.publish("hideUserInfoPopOver");
                    ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "删除用户", null, "确定要删除用户《" + userRecord.getShowName() + "》么？");
                    dialog.setClearOnClose(true);
                    dialog.setDialogCallback(result -> {
                        try {
                            Animations.flash(tile).playFromStart();
                            uBox.getChildren().remove(tile);
                            try {
                                BaseViewModel.userRecordDao.deleteById(userRecord.getId());
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {

                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                }
                event.consume();
            });
            deleteBtn.getStyleClass().add(Styles.SMALL);
            deleteBtn.getStyleClass().add(Styles.FLAT);
            HBox hBox1 = new HBox(5);
            hBox1.setAlignment(Pos.CENTER_LEFT);
            // The comparison ignores case. Only accounts other than the current one get the delete
            // action and a switch handler. Rows for other accounts get an invisible check icon
            // that still takes up space, so their tiles line up with the current user's row.
            if (!userRecord.getUser_id().equalsIgnoreCase(BaseViewModel.userRecord.getUser_id())) {
                tile.setAction(deleteBtn);
                tile.setActionHandler(() -> {
                    BaseViewModel.MsgCenter.publish("hideUserInfoPopOver");
                    Animations.wobble(tile).playFromStart();
                    try {
                        // The "切换确认" checkbox decides whether switching asks for confirmation
                        // first or calls TokenUtils.switchUser immediately.
                        if (switchBox.isSelected()) {
                            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "切换用户", "    切换用户将停止当前用户的上传和下载任务", "    确定要切换到用户《" + userRecord.getShowName() + "》么？");
                            dialog.setClearOnClose(true);
                            dialog.setDialogCallback(result -> {
                                TokenUtils.switchUser(userRecord);
                            });
                            dialog.show();
                        } else {
                            TokenUtils.switchUser(userRecord);
                        }
                    } catch (Exception e) {
                    }
                });
                FontIcon fontIcon = new FontIcon(BootstrapIcons.CHECK2_CIRCLE);
                fontIcon.setVisible(false);
                hBox1.getChildren().add(fontIcon);
            } else {
                // The current account shows a visible check icon and becomes the scroll target.
                hBox1.getChildren().add(new FontIcon(BootstrapIcons.CHECK2_CIRCLE));
                userPosNode = hBox1;
            }
            HBox.setHgrow(tile, Priority.ALWAYS);
            hBox1.getChildren().add(tile);
            // A two-space label pads the right side of each row.
            hBox1.getChildren().add(new Label("  "));
            uBox.getChildren().add(hBox1);
        }
        // With an empty list, no scroll pane or separator is added, and only the toolbar row
        // remains.
        if (!userRecords.isEmpty()) {
            // Each account is allowed 60 px and the total is capped at 360. For example, 4
            // accounts give 240 px, while 8 would give 480 and are clamped to 360. Setting the
            // preferred, minimum and maximum height to this value fixes the pane's height.
            int maxHeight = userRecords.size() * 60;
            if (maxHeight > 360) {
                maxHeight = 360;
            }
            CustomScrollPane scrollPane = new CustomScrollPane();
            scrollPane.setContent(uBox);
            scrollPane.setFitToWidth(true);
            scrollPane.setPrefHeight(maxHeight);
            scrollPane.setMaxHeight(maxHeight);
            scrollPane.setMinHeight(maxHeight);
            userBox.getChildren().add(scrollPane);

            userBox.getChildren().add(new Separator());
            // Forces a layout pass so the content has sizes before the scroll position is
            // computed.
            scrollPane.layout();
            if (userPosNode != null) {
                Node finalUserPosNode = userPosNode;
                // 布局完成后滚动到当前登录用户所在位置
                scrollPane.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (ob, ov, nv) -> {
                    // Waits for a real, non-zero height. runLater defers the calculation until
                    // after the current pulse, when the viewport and row bounds have settled.
                    if (nv.getHeight() > 0) {
                        Platform.runLater(() -> {
                            Bounds visibleBounds = scrollPane.getViewportBounds();
                            double totalheight = scrollPane.getContent().getBoundsInLocal().getHeight();
                            double visibleheight = visibleBounds.getHeight();
                            double scrollheight = totalheight - visibleheight;
                            Bounds bounds = finalUserPosNode.getBoundsInParent();
                            double y = bounds.getMinY();
                            // vvalue runs from 0 to 1 over the scrollable distance, that is,
                            // content height minus viewport height. For example, content of 600 px
                            // in a 360 px viewport leaves 240 px to scroll, so a row at y = 120
                            // gives 120 / 240 = 0.5.
                            scrollPane.setVvalue(y / scrollheight);
                        });
                    }
                });
            }
        }
    }

}
