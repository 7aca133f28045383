/*
 * Builds a scrolling settings page as a vertical stack of titled sections that cannot be
 * collapsed. Each section is made of tiles whose switches, choice boxes, spinners and buttons read
 * their starting state from the settings store and write each change straight back. Values are
 * stored as strings: switches keep "true" or "false", compared case-insensitively, and keys are
 * either global or scoped to the logged-in user's id. Sections stay in step with the rest of the
 * program through the message center, publishing events that others must see and subscribing to
 * events that update their own controls on the FX thread. In the security section a shared
 * password-set flag enables or disables every guarded switch.
 */
package com.gardatra.view.set;

import atlantafx.base.controls.Spacer;
import atlantafx.base.controls.Tile;
import atlantafx.base.controls.ToggleSwitch;

import com.alibaba.fastjson.JSON;
import com.github.houbb.heaven.util.io.FileUtil;
import com.google.common.base.Joiner;
import com.gardatra.feign.SafeService;
import com.gardatra.imageViewer.ImageViewer;
import com.gardatra.theme.SamplerTheme;
import com.gardatra.theme.ThemeManager;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SystemUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.CheckPwdDialog;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.extend.LogDialog;
import com.gardatra.view.extend.SetPasswordDialog;
import com.gardatra.view.transfer.DownloadManager;
import com.gardatra.view.transfer.UploadManager;
import com.gardatra.view.window.WindowView;
import com.gardatra.vo.ImageVo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.controlsfx.control.HyperlinkLabel;

public class SetTable extends VBox {

    /**
     * Enclosing scroll pane, supplied from outside through setScrollPane. scrollToIndex
     * dereferences it, so it must be set before the first scroll request.
     */
    private CustomScrollPane scrollPane;

    /**
     * Viewer opened by the MPV shortcut help button. It is kept in a field so the previous viewer
     * can be closed before a new one opens, which leaves at most one viewer open from this page.
     */
    private ImageViewer imageViewer;


    public void setScrollPane(CustomScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    /**
     * True while the current user's safe_pwd setting is non-empty. It is set when the security
     * section is built and again on every SafePwdChange event. Each guarded tile in that section
     * binds its disable property to the negation of this flag, so with no password set all of
     * those tiles are greyed out.
     */
    private BooleanProperty SET_PWD_STATUS = new SimpleBooleanProperty();

    /**
     * Player list, created in createPlayerSet. refreshPlayer reads it, so refreshPlayer may only
     * run from handlers built after that method has finished.
     */
    private ChoiceBox playerChoiceBox;

    /**
     * Set while a password-guarded switch is put back after a cancelled check, so that switch's
     * listener ignores the change.
     */
    private boolean revertingSwitch = false;

    /**
     * Uses a spacing of 15 between sections. All content is built eagerly here, so every settings
     * read and every message-center subscription happens once per instance, at construction.
     */
    public SetTable() {
        setSpacing(15);
        createView();
    }

    /**
     * Each create method appends exactly one titled pane, so this call order fixes the child
     * indices that scrollToIndex uses: 0 general, 1 disk, 2 playback, 3 player, 4 download, 5
     * upload, 6 security, 7 feature guide and 8 FAQ. Reordering these calls shifts those indices
     * for every caller.
     */
    private void createView() {
        createUISet();
        createDiskSet();
        createPlaySet();
        createPlayerSet();
        createDownloadSet();
        createUploadSet();
        createSafeSet();
        createFunction();
        createHelp();
    }

    /**
     * Static feature guide with no settings. The pos counter is post-incremented inside each
     * title, so tiles are numbered 1, 2, 3 in the order they are created, not by their variable
     * names; tile8 is created first and therefore shows as 1.
     */
    private void createFunction() {
        VBox uiBox = new VBox(10);
        int pos = 1;
        Tile tile8 = new Tile(pos++ + "、重复文件扫描、大文件扫描、违规文件扫描、空文件夹扫描", "方便快速扫描清理重复文件、大文件、违规文件，释放网盘空间；支持扫描资源盘下无法下载播放的文件批量迁移到备份盘；支持扫描所有空文件夹，方便整理。");
        uiBox.getChildren().add(tile8);
        Tile tile1 = new Tile(pos++ + "、快捷整理", "方便快速整理文件。在对应目录下点击右键菜单，选择“快捷整理”，将自动显示快捷整理悬浮窗，可以在任意文件夹下拖动选中的文件或文件夹到悬浮窗，即可完成移动或复制（按住Shift键）到目的目录的操作。双击悬浮窗可迅速定位到具体文件夹。");
        uiBox.getChildren().add(tile1);
        // The modifier key name is picked by platform so the description matches the key the user
        // actually presses: Command on macOS and Ctrl everywhere else.
        String ctrlKey = "Ctrl";
        if (SystemUtils.isMacOs()) {
            ctrlKey = "Command";
        }
        Tile tile2 = new Tile(pos++ + "、快键键管理操作", "蜗牛云盘支持" + ctrlKey + "+a 全选、" + ctrlKey + "+c 复制、" + ctrlKey + "+x 剪切、" + ctrlKey + "+v 粘帖、" + ctrlKey + "+d 删除等操作，方便日常管理操作。");
        uiBox.getChildren().add(tile2);

        Tile tile3 = new Tile(pos++ + "、合并子目录文件", "在左侧目录树，选中需要整理的文件，右键菜单->其他->合并子目录文件，确认后会将其下所有层级的子目录的文件合并到此目录下。特别注意，此操作将删除目录下的所有层级的子目录。");
        uiBox.getChildren().add(tile3);


        Tile tile4 = new Tile(pos++ + "、批量重命名", "右侧文件列表页，选中多个文件或文件夹后，右键菜单->批量重命名，即可进入批量重命名功能界面。支持序号格式、查找替换、追加文本/序号、位置替换等批量重命名方式。");
        uiBox.getChildren().add(tile4);

        Tile tile5 = new Tile(pos++ + "、导入分享链接", "主菜单->分享->我转存的文件，可以双击之前已转存过的分享或者点击“导入分享”，弹出分享文件列表后，可根据个人需要，进行文件、文件夹选择导入，或一键导入。为方便用户操作，蜗牛云盘支持记忆最后导入时间，列表页可只显示上次导入后更新的文件；选择保存目录的时候也支持快速定位最后保存的目录。");
        uiBox.getChildren().add(tile5);

        Tile tile7 = new Tile(pos++ + "、跳过片头片尾", "文件夹右键菜单->片头片尾设置->片头长度/片尾长度设置，设置后MPV播放器将根据设置的长度，自动跳过文件夹下的所有视频内容的片头片尾。");
        uiBox.getChildren().add(tile7);


        Tile tile6 = new Tile(pos++ + "、安全密码", "为保障用户隐私，蜗牛云盘支持安全密码设置，设置密码后可在主页面，一键锁定，解锁后方能操作；支持隐藏备份盘、相册，保障个人隐私数据；也支持启动自动锁定、最小化自动锁定。");
        uiBox.getChildren().add(tile6);

        TitledPane titledPane = new TitledPane("功能介绍", uiBox);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Static FAQ section. Like the feature guide, it numbers entries with a post-incremented
     * counter, so inserting a tile renumbers every later one automatically.
     */
    private void createHelp() {
        VBox uiBox = new VBox(10);
        int pos = 1;
        Tile tile1 = new Tile(pos++ + "、为什么不能切换音轨、内封的字幕轨道？", "请先检查是否原画观看，只有原画观看才能进行内封的字幕轨道和音轨切换。");
        uiBox.getChildren().add(tile1);

        Tile tile2 = new Tile(pos++ + "、为什么只能原画观看，无法切换其他分辨率观看？", "由于阿里云盘会员权益策略调整，对于容量超限的用户，无法使用流媒体视频播放功能，请及时清理超出的容量、购买会员或购买超额容量获得更大容量。");
        uiBox.getChildren().add(tile2);

        Tile tile3 = new Tile(pos++ + "、如何添加字幕文件？", "若无法自动匹配字幕文件，可从网盘或从互联网下载字幕文件到本地，拖进播放器即可。");
        uiBox.getChildren().add(tile3);

        Tile tile4 = new Tile(pos++ + "、是否支持播放杜比视界的内容？", "在设备支持的情况下，MPV播放器可以设置自定义参数 vo=gpu-next   gpu-context=win 来支持。");
        uiBox.getChildren().add(tile4);

        Tile tile5 = new Tile(pos++ + "、为什么第三方播放器不能连播，也无法记录断点信息？", "由于调用第三方播放器后已脱离代码管控，建议使用内嵌的MPV播放器。");
        uiBox.getChildren().add(tile5);

        Tile tile6 = new Tile(pos++ + "、资源库和备份盘的区别", "为了保护用户的隐私，阿里云盘划分出完全独立的存储空间「备份盘」来存储你自己备份与上传的文件。对于从公开分享链接转存来的文件则会默认存储在「资源库」。后续备份盘的文件审核力度应该会大大减轻。");
        uiBox.getChildren().add(tile6);

        Tile tile7 = new Tile(pos++ + "、为什么不支持在线自动更新？", "在线更新需要服务器和流量的支撑，由于资金有限，也没有去盗用第三方CDN链接的意愿，请大家自行转存下载更新。");
        uiBox.getChildren().add(tile7);

        Tile tile8 = new Tile(pos++ + "、下载更新包后，如何更新？", "直接全覆盖更新即可。其他数据保存在用户目录下，不会丢失。");
        uiBox.getChildren().add(tile8);

        Tile tile9 = new Tile(pos++ + "、在线观看是否有缓存文件？如何清理？", "在线观看是基于播放器的缓存机制，关闭播放器自动清理，没有做缓存");
        uiBox.getChildren().add(tile9);


        TitledPane titledPane = new TitledPane("常见问题", uiBox);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Security section, where every setting is user-scoped. Each switch here is guarded: flipping
     * it opens a password check, the change is stored only when the check passes, and otherwise
     * the switch is put back. The password buttons and the description follow the safe_pwd value,
     * both at build time and through the SafePwdChange subscription.
     */
    private void createSafeSet() {
        VBox uiBox = new VBox(10);
        Tile tile1 = new Tile("安全密码", "还没有设置安全密码");

        HBox hBox = new HBox(10);
        Button setPwdBtn = new Button("设置安全密码");
        // An empty or missing safe_pwd means no password is set. A non-empty value switches the
        // button to the change-password label and makes the remove button appear below.
        String safe_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
        SET_PWD_STATUS.set(StringUtils.isNotEmpty(safe_pwd));
        if (StringUtils.isNotEmpty(safe_pwd)) {
            setPwdBtn.setText("修改安全密码");
            tile1.setDescription("已设置安全密码");
        }
        setPwdBtn.setOnAction(event -> {
            Platform.runLater(() -> {
                        // The last argument is derived from the button's own text. The text must
                        // stay in step with the labels setPwdBtn is given in this method and the
                        // "修改安全密码" test here, or the dialog opens in the wrong mode.
                        new SetPasswordDialog(BaseViewModel.modalPane, setPwdBtn.getText(), "安全密码用于保护个人隐私，在解锁蜗牛云盘或解锁云盘内容的时候使用。", "修改安全密码".equalsIgnoreCase(setPwdBtn.getText())).show();
                    }
            );
        });

        hBox.getChildren().add(setPwdBtn);
        // Removing the password first asks for the current one, and only the confirm callback
        // clears it.
        Button delPwdBtn = new Button("取消安全密码");
        delPwdBtn.setOnAction(event -> {
            Platform.runLater(() -> {
                CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "取消安全密码", "请注意：取消安全密码后，原设置的加锁项将失效", "安全密码确认");
                checkPwdDialog.setDialogCallback(pwd -> {
                    // Clears the password through SafeService rather than putSetting. It then
                    // publishes SafePwdChange so the subscription below refreshes this section,
                    // and publishes the three unlock events so any locked disk views open again,
                    // matching the dialog's warning that locked items stop applying. A code 200
                    // message reports success last.
                    SafeService.saveSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                    BaseViewModel.MsgCenter.publish("SafePwdChange", "");
                    BaseViewModel.MsgCenter.publish("unlockDiskView_resources", "");
                    BaseViewModel.MsgCenter.publish("unlockDiskView_back_up", "");
                    BaseViewModel.MsgCenter.publish("unlockDiskView_album", "");
                    BaseViewModel.MsgCenter.publish("message", 200, "安全密码已取消！");
                });
                checkPwdDialog.show();
            });

        });
        // At build time the remove button is shown only when a password exists; the subscription
        // adds or removes it later.
        if (StringUtils.isNotEmpty(safe_pwd)) {
            hBox.getChildren().add(delPwdBtn);
        }
        // Each time any part of the program announces a password change, this rereads safe_pwd on
        // the FX thread and brings the flag, button label, description and remove button into line
        // with it. The contains checks keep the remove button from being added twice, or removed
        // when it is not there.
        BaseViewModel.MsgCenter.subscribe(true, "SafePwdChange", (key, payload) -> {
            Platform.runLater(() -> {
                String new_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                if (StringUtils.isNotEmpty(new_pwd)) {
                    SET_PWD_STATUS.set(true);
                    setPwdBtn.setText("修改安全密码");
                    tile1.setDescription("已设置安全密码");
                    if (!hBox.getChildren().contains(delPwdBtn)) {
                        hBox.getChildren().add(delPwdBtn);
                    }
                } else {
                    SET_PWD_STATUS.set(false);
                    setPwdBtn.setText("设置安全密码");
                    tile1.setDescription("还没有设置安全密码");
                    if (hBox.getChildren().contains(delPwdBtn)) {
                        hBox.getChildren().remove(delPwdBtn);
                    }
                }
            });
        });
        tile1.setAction(hBox);
        uiBox.getChildren().add(tile1);

        Tile tile2 = new Tile("启动时自动锁定", null);
        // Disabled while no password is set. The same binding is placed on every guarded tile
        // below.
        tile2.disableProperty().bind(SET_PWD_STATUS.not());
        ToggleSwitch tgl2 = new ToggleSwitch();
        tgl2.setSelected(
                "true".equalsIgnoreCase(
                        BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "auto_lock_when_start", "false")
                )
        );
        // By the time this runs, the switch already shows newValue. The password dialog decides
        // whether it stays: the confirm callback persists newValue, and the close handler either
        // keeps it or reverts to oldValue. Setting the same value again does not fire this
        // listener, because a JavaFX property only notifies on an actual change. Only the revert
        // does fire it, which is why the revert is wrapped by revertingSwitch.
        tgl2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Skips the change event raised by the revert itself; without this check the revert
            // would open a second password dialog.
            if (revertingSwitch) {
                return;
            }
            CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            // Persists the new value under the user's own key as "true" or "false". The
            // setSelected call that follows keeps the position already shown and raises no event.
            checkPwdDialog.setDialogCallback(pwd -> {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "auto_lock_when_start", "" + newValue);
                tgl2.setSelected(newValue);
            });
            // revert the switch unless the password was confirmed
            checkPwdDialog.setOnClose(event -> {
                // isPwd_checked separates a confirmed check from a cancelled or failed attempt,
                // and only a confirmed check keeps the new position.
                if (checkPwdDialog.isPwd_checked()) {
                    tgl2.setSelected(newValue);
                } else {
                    // The flag is set before the call and cleared after it because the listener
                    // runs synchronously inside setSelected. A switch moved from false to true and
                    // then cancelled therefore goes back to false without prompting again.
                    revertingSwitch = true;
                    tgl2.setSelected(oldValue);
                    revertingSwitch = false;
                }
            });
            checkPwdDialog.show();
        });
        tile2.setAction(tgl2);
        // Clicking anywhere on the tile fires the switch, and that change goes through the same
        // guarded listener.
        tile2.setActionHandler(tgl2::fire);
        uiBox.getChildren().add(tile2);

        Tile tile3 = new Tile("最小化时自动锁定", null);
        tile3.disableProperty().bind(SET_PWD_STATUS.not());
        ToggleSwitch tgl3 = new ToggleSwitch();
        tgl3.setSelected(
                "true".equalsIgnoreCase(
                        BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "auto_lock_when_minimize", "false")
                )
        );
        // Same guarded pattern as the startup lock, applied to the auto_lock_when_minimize key.
        tgl3.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (revertingSwitch) {
                return;
            }
            CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            checkPwdDialog.setDialogCallback(pwd -> {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "auto_lock_when_minimize", "" + newValue);
                tgl3.setSelected(newValue);
            });
            checkPwdDialog.setOnClose(event -> {
                if (checkPwdDialog.isPwd_checked()) {
                    tgl3.setSelected(newValue);
                } else {
                    revertingSwitch = true;
                    tgl3.setSelected(oldValue);
                    revertingSwitch = false;
                }
            });
            checkPwdDialog.show();
        });
        tile3.setAction(tgl3);
        tile3.setActionHandler(tgl3::fire);
        uiBox.getChildren().add(tile3);


        // Backup-hiding switch. Its description says a change applies only after a restart.
        Tile tile5 = new Tile("隐藏备份盘", "修改后需重启蜗牛云盘才生效");
        tile5.disableProperty().bind(SET_PWD_STATUS.not());
        ToggleSwitch tgl5 = new ToggleSwitch();
        tgl5.setSelected(
                "true".equalsIgnoreCase(
                        BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "hide_backup", "false")
                )
        );
        tgl5.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (revertingSwitch) {
                return;
            }
            CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            checkPwdDialog.setDialogCallback(pwd -> {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "hide_backup", "" + newValue);
                tgl5.setSelected(newValue);
                // Turning hiding off also publishes the unlock event for the backup view; turning
                // it on publishes nothing.
                if (!newValue) {
                    BaseViewModel.MsgCenter.publish("unlockDiskView_back_up", "");
                }
            });
            checkPwdDialog.setOnClose(event -> {
                if (checkPwdDialog.isPwd_checked()) {
                    tgl5.setSelected(newValue);
                } else {
                    revertingSwitch = true;
                    tgl5.setSelected(oldValue);
                    revertingSwitch = false;
                }
            });
            checkPwdDialog.show();
        });
        tile5.setAction(tgl5);
        tile5.setActionHandler(tgl5::fire);
        // The tile and its listener are built in every case, but the tile is shown only when the
        // user has a backup drive id, so a user without one never sees it.
        if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id())) {
            uiBox.getChildren().add(tile5);
        }

        Tile tile6 = new Tile("隐藏相册", "修改后需重启蜗牛云盘才生效");
        tile6.disableProperty().bind(SET_PWD_STATUS.not());
        ToggleSwitch tgl6 = new ToggleSwitch();
        tgl6.setSelected(
                "true".equalsIgnoreCase(
                        BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "hide_album", "false")
                )
        );
        tgl6.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (revertingSwitch) {
                return;
            }
            CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            // Same as the backup switch, but for the hide_album key. Turning hiding off publishes
            // the album unlock event.
            checkPwdDialog.setDialogCallback(pwd -> {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "hide_album", "" + newValue);
                tgl6.setSelected(newValue);
                if (!newValue) {
                    BaseViewModel.MsgCenter.publish("unlockDiskView_album", "");
                }
            });
            checkPwdDialog.setOnClose(event -> {
                if (checkPwdDialog.isPwd_checked()) {
                    tgl6.setSelected(newValue);
                } else {
                    revertingSwitch = true;
                    tgl6.setSelected(oldValue);
                    revertingSwitch = false;
                }
            });
            checkPwdDialog.show();
        });
        tile6.setAction(tgl6);
        tile6.setActionHandler(tgl6::fire);
        // Shown only when the user has an album drive id.
        if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getAlbum_drive_id())) {
            uiBox.getChildren().add(tile6);
        }

        Tile tile7 = new Tile("打开加密、私密文件需要密码确认", "");
        tile7.disableProperty().bind(SET_PWD_STATUS.not());
        ToggleSwitch tgl7 = new ToggleSwitch();
        // Unlike the lock and hide switches, this switch and the next one default to true when no
        // setting exists.
        tgl7.setSelected(
                "true".equalsIgnoreCase(
                        BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "play_encrypt_needpwd", "true")
                )
        );
        tgl7.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (revertingSwitch) {
                return;
            }
            CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            checkPwdDialog.setDialogCallback(pwd -> {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "play_encrypt_needpwd", "" + newValue);
                tgl7.setSelected(newValue);
            });
            checkPwdDialog.setOnClose(event -> {
                if (checkPwdDialog.isPwd_checked()) {
                    tgl7.setSelected(newValue);
                } else {
                    revertingSwitch = true;
                    tgl7.setSelected(oldValue);
                    revertingSwitch = false;
                }
            });
            checkPwdDialog.show();
        });
        tile7.setAction(tgl7);
        tile7.setActionHandler(tgl7::fire);
        uiBox.getChildren().add(tile7);

        Tile tile8 = new Tile("下载加密、私密文件时自动解密", "");
        tile8.disableProperty().bind(SET_PWD_STATUS.not());
        ToggleSwitch tgl8 = new ToggleSwitch();
        tgl8.setSelected(
                "true".equalsIgnoreCase(
                        BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "download_auto_decrypt", "true")
                )
        );
        // Guarded like the others. It stores download_auto_decrypt as "true" or "false" only after
        // the password is confirmed.
        tgl8.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (revertingSwitch) {
                return;
            }
            CheckPwdDialog checkPwdDialog = new CheckPwdDialog(BaseViewModel.modalPane, "安全密码确认", "", "安全密码");
            checkPwdDialog.setDialogCallback(pwd -> {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "download_auto_decrypt", "" + newValue);
                tgl8.setSelected(newValue);
            });
            checkPwdDialog.setOnClose(event -> {
                if (checkPwdDialog.isPwd_checked()) {
                    tgl8.setSelected(newValue);
                } else {
                    revertingSwitch = true;
                    tgl8.setSelected(oldValue);
                    revertingSwitch = false;
                }
            });
            checkPwdDialog.show();
        });
        tile8.setAction(tgl8);
        tile8.setActionHandler(tgl8::fire);
        uiBox.getChildren().add(tile8);

        TitledPane titledPane = new TitledPane("安全(用户级参数)", uiBox);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * General section, made mostly of global settings plus the auto sign-in choice, which can be
     * global or per user. The tiles are added in a fixed order at the end of the method, not in
     * the order they are created.
     */
    private void createUISet() {
        VBox uiBox = new VBox(10);
        // theme_pos is stored as the theme's index in the repository list and parsed with
        // Integer.parseInt, so a non-numeric stored value throws here. The box is filled in
        // repository order, so index i in the box is the same theme as index i passed to getTheme.
        String check_theme_pos = BaseViewModel.getSetting("theme_pos", "0");
        String theme_name = ThemeManager.getInstance().getTheme(Integer.parseInt(check_theme_pos)).getName();
        Tile tile0 = new Tile("主题设置", null);
        List<String> themes = new ArrayList<>();
        for (SamplerTheme theme : ThemeManager.getInstance().getRepository().getAll()) {
            themes.add(theme.getName());
        }
        ChoiceBox cmb = new ChoiceBox();
        cmb.getItems().setAll(themes);
        cmb.setValue(theme_name);
        // Uses the selected index, not the name, both to persist and to look up the theme, which
        // relies on the box order matching the repository order. The stored accent color is reset
        // to empty on every theme change.
        cmb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("theme_pos", "" + cmb.getSelectionModel().getSelectedIndex());
            BaseViewModel.putSetting("accent_color", "");
            ThemeManager.getInstance().setTheme(ThemeManager.getInstance().getTheme(cmb.getSelectionModel().getSelectedIndex()));
        });
        // Keeps the box in step when the theme is changed elsewhere. The payload's first element
        // is the new theme, and the update runs on the FX thread.
        BaseViewModel.MsgCenter.subscribe("changeTheme", (key, payload) -> {
            SamplerTheme samplerTheme = (SamplerTheme) payload[0];
            Platform.runLater(() -> {
                cmb.setValue(samplerTheme.getName());
            });
        });
        cmb.setPrefWidth(150.0);
        tile0.setAction(cmb);
        Tile tile1 = new Tile("点击主窗口关闭按钮最小化", null);
        ToggleSwitch tgl1 = new ToggleSwitch();
        tgl1.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("close_to_min", "false")));
        // Persists the close-to-minimize choice as the switch's boolean text; nothing else is
        // notified.
        tgl1.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("close_to_min", newValue.toString());
        });
        tile1.setAction(tgl1);
        tile1.setActionHandler(tgl1::fire);

        Tile tile2 = new Tile("开启状态栏图标", null);
        ToggleSwitch tgl2 = new ToggleSwitch();
        tgl2.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("open_tray", "true")));
        tgl2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("open_tray", newValue.toString());
            // Besides persisting the value, this broadcasts the new boolean so the tray icon can
            // be shown or hidden right away.
            BaseViewModel.MsgCenter.publish("showTrayIcon", newValue);
        });
        tile2.setAction(tgl2);
        tile2.setActionHandler(tgl2::fire);

        Tile tile7 = new Tile("是否允许开启多个蜗牛云盘程序", "特别提醒：开启多个蜗牛云盘程序的情况下，请不要用同一个账号启动上传下载任务");
        ToggleSwitch tgl7 = new ToggleSwitch();
        // Only stores the multi-instance permission; it has no effect on the running instance
        // here.
        tgl7.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("allow_multi_window", "false")));
        tgl7.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("allow_multi_window", newValue.toString());
        });
        tile7.setAction(tgl7);
        tile7.setActionHandler(tgl7::fire);

        // sign_global decides where auto_sign_flag lives: under the global key when it is true,
        // and under the user's own key otherwise. Both default to "2".
        boolean sign_global = "true".equalsIgnoreCase(BaseViewModel.getSetting("sign_global", "false"));
        String auto_sign_flag = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "auto_sign_flag", "2");
        if (sign_global) {
            auto_sign_flag = BaseViewModel.getSetting("auto_sign_flag", "2");
        }
        Tile tile4 = new Tile("自动签到", null);
        // Each pill button carries its flag as user data: 0 is off, 1 is sign in and claim
        // rewards, 2 is sign in only. The stored flag selects the matching button, and a value
        // outside these three leaves no button selected.
        ToggleButton btn4_1 = new ToggleButton("关闭");
        btn4_1.getStyleClass().add("left-pill");
        btn4_1.setUserData("0");
        btn4_1.setMnemonicParsing(true);
        if ("0".equalsIgnoreCase(auto_sign_flag)) {
            btn4_1.setSelected(true);
        }
        ToggleButton btn4_2 = new ToggleButton("签到并领取福利");
        btn4_2.getStyleClass().add("center-pill");
        btn4_2.setUserData("1");
        btn4_2.setMnemonicParsing(true);
        if ("1".equalsIgnoreCase(auto_sign_flag)) {
            btn4_2.setSelected(true);
        }
        ToggleButton btn4_3 = new ToggleButton("只签到");
        btn4_3.getStyleClass().add("right-pill");
        btn4_3.setUserData("2");
        btn4_3.setMnemonicParsing(true);
        if ("2".equalsIgnoreCase(auto_sign_flag)) {
            btn4_3.setSelected(true);
        }
        ToggleGroup threeBtnGroup = new ToggleGroup();
        threeBtnGroup.getToggles().addAll(btn4_1, btn4_2, btn4_3);
        threeBtnGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // In a ToggleGroup, clicking the selected button clears the selection and reports
            // null; selecting the old toggle again keeps exactly one choice active. Otherwise the
            // flag is written to whichever scope sign_global names at the moment of the click. The
            // setting is reread here so that a change made through signTgl is respected.
            if (newValue == null) {
                // keep one option selected at all times
                threeBtnGroup.selectToggle(oldValue);
            } else {
                String new_auto_sign_flag = newValue.getUserData().toString();
                boolean sign_global2 = "true".equalsIgnoreCase(BaseViewModel.getSetting("sign_global", "false"));
                if (sign_global2) {
                    BaseViewModel.putSetting("auto_sign_flag", new_auto_sign_flag);
                } else {
                    BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "auto_sign_flag", new_auto_sign_flag);
                }
            }
        });

        HBox signBox = new HBox();
        signBox.setAlignment(Pos.CENTER);
        ToggleSwitch signTgl = new ToggleSwitch("应用到所有用户");
        signTgl.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("sign_global", "false")));
        // Switching scope copies the currently selected flag into the global key, so the global
        // value starts from what this user has chosen; for example, flag 1 selected becomes global
        // 1. The switch text then names the scope now in effect.
        signTgl.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("sign_global", newValue.toString());
            BaseViewModel.putSetting("auto_sign_flag", threeBtnGroup.getSelectedToggle().getUserData().toString());
            if (newValue) {
                signTgl.setText("应用到所有用户");
            } else {
                signTgl.setText("应用到当前用户");
            }
        });
        signBox.getChildren().addAll(signTgl, new Spacer(10), btn4_1, btn4_2, btn4_3);
        tile4.setAction(signBox);

        // The description shows the data directory under the user's home, built the same way as in
        // the handler below.
        Tile tile6 = new Tile("数据存储目录", System.getProperty("user.home") + File.separator + "gardatra_data");
        Button openDataFolderBtn = new Button("打开文件夹");
        openDataFolderBtn.setOnAction(event -> {
            // The path is rebuilt from user.home, so the emptiness test always passes. Any failure
            // to open it is reported as a code 500 message.
            String dataPath = System.getProperty("user.home") + File.separator + "gardatra_data";
            if (StringUtils.isNotEmpty(dataPath)) {
                File file = new File(dataPath);
                try {
                    SystemUtils.openFile(file);
                } catch (Exception e) {
                    BaseViewModel.MsgCenter.publish("message", 500, "打开文件夹出错了!" + e.getLocalizedMessage());
                }
            }
        });
        tile6.setAction(openDataFolderBtn);

        Tile tile3 = new Tile("当前版本：v1.4.2", null);
        Button checkUpdateBtn = new Button("检测更新");
        checkUpdateBtn.setOnAction(event -> {
            // Runs on its own thread so the check does not block the FX thread.
            new Thread(() -> {
                Utils.checkUpdate(true);
            }).start();
        });
        HBox oprBox = new HBox(10);
        oprBox.setPadding(new Insets(0, 0, 0, 15));
        oprBox.setAlignment(Pos.CENTER_LEFT);
        Button btnLog = new Button("系统日志");
        btnLog.setOnAction(event -> {
            // Reads only the last 800 lines of the log in the data directory and joins them with
            // CRLF for the dialog, so a large log is not loaded whole. Any read error becomes a
            // code 500 message.
            String logPath = System.getProperty("user.home") + "/gardatra_data/snail.log";
            try {
                String remark = Joiner.on("\r\n").join(com.gardatra.utils.FileUtil.readLastLines(new File(logPath), 800));
                new LogDialog(BaseViewModel.modalPane, "系统日志", remark).show();
            } catch (Exception ex) {
                BaseViewModel.MsgCenter.publish("message", 500, "打开系统日志出错了!" + ex.getLocalizedMessage());
            }
        });
        oprBox.getChildren().add(btnLog);

        Button btnClearLog = new Button("清空系统日志");
        btnClearLog.setOnAction(event -> {
            try {
                Platform.runLater(() -> {
                    ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", null, "确定要清空系统日志么？");
                    dialog.setClearOnClose(true);
                    dialog.setDialogCallback(result -> {
                        // Truncation runs on a new thread after the user confirms. Opening a
                        // FileWriter without append truncates the file, and writing the empty
                        // string leaves it at zero bytes. A failure is only printed, and the user
                        // gets no message.
                        new Thread(() -> {
                            try {
                                String logPath = System.getProperty("user.home") + "/gardatra_data/snail.log";
                                File logFile = new File(logPath);
                                FileWriter fileWriter = new FileWriter(logFile);
                                fileWriter.write("");
                                fileWriter.flush();
                                fileWriter.close();
                                BaseViewModel.MsgCenter.publish("message", 200,
                                        "系统日志已清空");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                    dialog.show();
                });
            } catch (Exception ex) {
            }
        });

        oprBox.getChildren().add(btnClearLog);

        Button btnUpdateLog = new Button("更新日志");
        btnUpdateLog.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String remark = null;
                // Reads the bundled update notes from the classpath. Try-with-resources closes the
                // stream, and an IOException is swallowed, so nothing is shown when reading fails.
                try (InputStream inputStream = getClass().getResourceAsStream("/log/update.txt")) {
                    remark = FileUtil.getFileContent(inputStream);
                    new LogDialog(BaseViewModel.modalPane, "更新日志", remark).show();
                } catch (IOException e) {
                }
            }
        });
        oprBox.getChildren().add(btnUpdateLog);

        oprBox.getChildren().add(checkUpdateBtn);
        tile3.setAction(oprBox);
        // Display order of the section is set here and is independent of the order in which the
        // tiles were created.
        uiBox.getChildren().addAll(tile0, tile1, tile2, tile7, tile6, tile3);
        TitledPane titledPane = new TitledPane("通用", uiBox);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Disk-view settings, made of global switches and one choice box, each persisted as soon as it
     * changes.
     */
    private void createDiskSet() {
        VBox uiBox = new VBox(10);

        Tile tile5 = new Tile("为每个文件夹开启独立排序", null);
        ToggleSwitch tgl5 = new ToggleSwitch();
        // Per-folder sorting defaults to off and is stored as the switch's boolean text.
        tgl5.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("store_folder_sort", "false")));
        tgl5.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("store_folder_sort", newValue.toString());
        });
        tile5.setAction(tgl5);
        tile5.setActionHandler(tgl5::fire);

        Tile tile9 = new Tile("自动统计文件夹大小", "开启后统计期间比较耗机器资源，请视自己机器情况选择是否开启；对已统计的文件夹大小进行了缓存，但也带来了刷新不及时的问题。");
        ToggleSwitch tgl9 = new ToggleSwitch();
        tgl9.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("auto_count_folder", "false")));
        tgl9.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("auto_count_folder", newValue.toString());
        });
        tile9.setAction(tgl9);
        tile9.setActionHandler(tgl9::fire);

        Tile tile10 = new Tile("缓存文件夹大小", "对已统计的文件夹大小缓存一定时间，避免每次重复统计");
        ToggleSwitch tgl10 = new ToggleSwitch();
        // Folder-size caching defaults to on, unlike the automatic counting above it.
        tgl10.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("cache_folder_size", "true")));
        tgl10.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("cache_folder_size", newValue.toString());
        });
        tile10.setAction(tgl10);
        tile10.setActionHandler(tgl10::fire);

        // The description names the platform's copy and cut keys, using Command on macOS and Ctrl
        // elsewhere.
        Tile tile7 = new Tile("自动弹出移动或复制窗口", "当按" + (SystemUtils.isMacOs() ? "Command+c或Command+x" : "Ctrl+c或Ctrl+x") + "进行文件/文件夹复制剪切的时候自动弹出选择目录窗口");
        ToggleSwitch tgl7 = new ToggleSwitch();
        tgl7.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("auto_show_copymove_dialog", "false")));
        tgl7.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("auto_show_copymove_dialog", newValue.toString());
        });
        tile7.setAction(tgl7);
        tile7.setActionHandler(tgl7::fire);

        Tile tile8 = new Tile("记忆快捷整理文件夹", null);
        ToggleSwitch tgl8 = new ToggleSwitch();
        tgl8.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("remember_shortcut", "true")));
        // Turning remembering off also wipes the user's stored shortcutHistory, so switching it
        // back on starts from an empty history. Turning it on clears nothing.
        tgl8.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("remember_shortcut", newValue.toString());
            if (!newValue) {
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "shortcutHistory", "");
            }
        });
        tile8.setAction(tgl8);
        tile8.setActionHandler(tgl8::fire);

        Tile tile0 = new Tile("快捷整理悬浮窗大小", null);
        ChoiceBox cmb = new ChoiceBox();
        cmb.getItems().add("小");
        cmb.getItems().add("中");
        cmb.getItems().add("大");
        // Stored as the display label itself (小, 中 or 大), with 中 as the default. The listener
        // saves the label and then asks WindowView to resize the floating window.
        cmb.setValue(BaseViewModel.getSetting("shortcut_size", "中"));
        cmb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("shortcut_size", (String) newValue);
            WindowView.changeShortCutSize();
        });
        cmb.setPrefWidth(150);
        tile0.setAction(cmb);

        Tile tile1 = new Tile("开启下载地址代理服务", "默认开启。开启代理服务后支持对加密内容进行实时解密，进行在线观看或下载；代理服务也支持对超出时效的链接自动进行续约，支持长时间暂停后自动恢复播放。");
        ToggleSwitch tgl1 = new ToggleSwitch();
        tgl1.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("open_http_proxy", "true")));
        tgl1.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("open_http_proxy", newValue.toString());
        });
        tile1.setAction(tgl1);
        tile1.setActionHandler(tgl1::fire);

        uiBox.getChildren().addAll(tile5, tile9, tile10, tile7, tile8, tile0);
        TitledPane titledPane = new TitledPane("网盘设置", uiBox);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Playback settings. Three of these controls also follow events published elsewhere, so a
     * choice made at play time is reflected here.
     */
    private void createPlaySet() {
        Tile tile1 = new Tile("视频优先清晰度", null);
        ComboBox<String> cmb = new ComboBox<>(FXCollections.observableArrayList("流畅", "标清", "高清", "超清",
                "原画"));
        cmb.setValue(BaseViewModel.getSetting("default_definition", "超清"));
        // Writes only when both the old and new values are present and differ case-insensitively,
        // so a null transition or reselecting the same label stores nothing.
        cmb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String oldStr = oldValue;
            String newStr = newValue;
            if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                BaseViewModel.putSetting("default_definition", newStr);
            }
        });
        cmb.setPrefWidth(150.0);
        tile1.setAction(cmb);
        // On the FX thread, the box takes the payload's first element as its value.
        BaseViewModel.MsgCenter.subscribe("changeDefinition", (key, payload) -> {
            Platform.runLater(() -> {
                cmb.setValue((String) payload[0]);
            });
        });

        Tile tile2 = new Tile("每次播放前都询问选择", null);
        ToggleSwitch tgl2 = new ToggleSwitch();
        // Asking before each playback defaults to on. The subscription below casts the payload's
        // first element to boolean and sets the switch, which runs this listener and persists the
        // value.
        tgl2.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("default_definition_ask", "true")));
        tgl2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("default_definition_ask", newValue.toString());
        });
        tile2.setAction(tgl2);
        tile2.setActionHandler(tgl2::fire);
        BaseViewModel.MsgCenter.subscribe("changeDefinitionAsk", (key, payload) -> {
            Platform.runLater(() -> {
                tgl2.setSelected((boolean) payload[0]);
            });
        });


        Tile tile3 = new Tile("记忆最后选择的清晰度", null);
        ToggleSwitch tgl3 = new ToggleSwitch();
        // Remembering the last definition defaults to on, and it follows the
        // changeDefinitionRecord event the same way as the switch above.
        tgl3.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("record_definition", "true")));
        tgl3.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("record_definition", newValue.toString());
        });
        tile3.setAction(tgl3);
        tile3.setActionHandler(tgl3::fire);
        BaseViewModel.MsgCenter.subscribe("changeDefinitionRecord", (key, payload) -> {
            Platform.runLater(() -> {
                tgl3.setSelected((boolean) payload[0]);
            });
        });

        Tile tile4 = new Tile("自动加载网盘同名字幕(仅支持内置MPV播放器)", "无法自动匹配字幕的情况下，可以下载字幕文件后拖动到播放器");
        ToggleSwitch tgl4 = new ToggleSwitch();
        tgl4.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("load_srt", "true")));
        tgl4.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("load_srt", newValue.toString());
        });
        tile4.setAction(tgl4);
        tile4.setActionHandler(tgl4::fire);

        Tile tile5 = new Tile("标记已看过视频", null);
        ToggleSwitch tgl5 = new ToggleSwitch();
        tgl5.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("mark_seen", "true")));
        tgl5.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("mark_seen", newValue.toString());
        });
        tile5.setAction(tgl5);
        tile5.setActionHandler(tgl5::fire);

        Tile tile7 = new Tile("同步播放记录到云端", null);
        ToggleSwitch tgl7 = new ToggleSwitch();
        tgl7.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("save_play_history", "true")));
        tgl7.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("save_play_history", newValue.toString());
        });
        tile7.setAction(tgl7);
        tile7.setActionHandler(tgl7::fire);

        Tile tile8 = new Tile("播放加密、私密文件不记录历史", null);
        ToggleSwitch tgl8 = new ToggleSwitch();
        tgl8.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("not_save_encrypt_play_history", "true")));
        tgl8.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("not_save_encrypt_play_history", newValue.toString());
        });
        tile8.setAction(tgl8);
        tile8.setActionHandler(tgl8::fire);

        Tile tile6 = new Tile("播放时自动恢复播放进度", null);
        ToggleSwitch tgl6 = new ToggleSwitch();
        tgl6.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("continue_seen", "true")));
        tgl6.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("continue_seen", newValue.toString());
        });
        tile6.setAction(tgl6);
        tile6.setActionHandler(tgl6::fire);

        VBox box = new VBox(10);
        box.getChildren().addAll(tile1, tile2, tile3, tile4, tile5, tile7, tile8, tile6);
        TitledPane titledPane = new TitledPane("播放", box);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Download settings. Two of them also push their new value into running components: the task
     * count goes to DownloadManager and the speed limit goes to the limiter.
     */
    private void createDownloadSet() {
        Tile tile0 = new Tile("下载模式", "如果在全速下载模式下，出现文件不全或文件MD5不正确等问题(大多数出现在直接下载到外挂硬盘的环境下)，请切换为正常下载模式。");
        ChoiceBox<String> cmb = new ChoiceBox<>();
        cmb.getItems().add("全速下载");
        cmb.getItems().add("正常下载");
        // The mode is stored as its display label, with 全速下载 as the default.
        cmb.setValue(BaseViewModel.getSetting("default_download_modal", "全速下载"));
        cmb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("default_download_modal", newValue);
        });
        tile0.setAction(cmb);

        String saveDir = BaseViewModel.getSetting("default_download_path", "");
        Tile tile4 = new Tile("默认下载保存路径", saveDir);
        HBox hBox4 = new HBox(10);
        Button btn1 = new Button("选择路径");
        // The chooser starts in the current path only when that path still exists on disk. A
        // cancelled dialog returns null and changes nothing; otherwise the path is stored and
        // shown.
        btn1.setOnAction(event -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            String oldPath = BaseViewModel.getSetting("default_download_path", "");
            if (StringUtils.isNotEmpty(oldPath)) {
                File initFile = new File(oldPath);
                if (initFile.exists()) {
                    directoryChooser.setInitialDirectory(initFile);
                }
            }
            File file = directoryChooser.showDialog(BaseViewModel.appStage);
            if (null != file) {
                String path = file.getPath();
                BaseViewModel.putSetting("default_download_path", path);
                Platform.runLater(() -> {
                    tile4.setDescription(path);
                });
            }
        });
        // Lets other parts of the program update the shown path. It changes only the description,
        // not the stored setting.
        BaseViewModel.MsgCenter.subscribe("changeDownloadPath", (key, payload) -> {
            Platform.runLater(() -> {
                tile4.setDescription((String) payload[0]);
            });
        });
        Button btn2 = new Button("打开文件夹");
        btn2.setOnAction(event -> {
            // With no stored path this button does nothing.
            String oldPath = BaseViewModel.getSetting("default_download_path", "");
            if (StringUtils.isNotEmpty(oldPath)) {
                File file = new File(oldPath);
                try {
                    SystemUtils.openFile(file);
                } catch (Exception e) {
                    BaseViewModel.MsgCenter.publish("message", 500, "打开文件夹出错了!" + e.getLocalizedMessage());
                }
            }
        });
        hBox4.getChildren().setAll(btn1, btn2);
        tile4.setAction(hBox4);

        Tile tile5 = new Tile("新建任务时每次都选择保存路径", null);
        ToggleSwitch tgl5 = new ToggleSwitch();
        tgl5.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("download_show_select_folder", "false")));
        tgl5.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("download_show_select_folder", newValue.toString());
        });
        tile5.setAction(tgl5);
        tile5.setActionHandler(tgl5::fire);

        Tile tile1 = new Tile("同时下载任务数", null);
        ComboBox comboBox3 = new ComboBox();
        comboBox3.setPrefWidth(150.0);
        comboBox3.getItems().add("1");
        comboBox3.getItems().add("2");
        comboBox3.getItems().add("3");
        // The stored count is clamped to the three choices: a stored 5 is shown as 3, and "3" is
        // written back. parseInt throws on a non-numeric stored value.
        int default_download_thread = Integer.parseInt(BaseViewModel.getSetting("default_download_thread", "3"));
        if (default_download_thread > 3) {
            default_download_thread = 3;
            BaseViewModel.putSetting("default_download_thread", "3");
        }
        comboBox3.setValue(default_download_thread);
        // Values are compared as strings. On a real change the new count is saved and passed to
        // DownloadManager, so the running limit follows at once.
        comboBox3.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String oldStr = "" + oldValue;
            String newStr = "" + newValue;
            if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                BaseViewModel.putSetting("default_download_thread", newStr);
                DownloadManager.changeMaxDownloadingNum(Integer.parseInt(newStr));
            }
        });
        tile1.setAction(comboBox3);

        Tile tile2 = new Tile("下载线程数", null);
        ComboBox comboBox4 = new ComboBox();
        comboBox4.setPrefWidth(150.0);
        for (int i = 1; i <= 3; i++) {
            comboBox4.getItems().add("" + i);
        }
        // The split count is clamped to 3 the same way. Unlike the task count, it is only
        // persisted and no manager is notified.
        int default_download_split_num = Integer.parseInt(BaseViewModel.getSetting("default_download_split_num", "3"));
        if (default_download_split_num > 3) {
            default_download_split_num = 3;
            BaseViewModel.putSetting("default_download_split_num", "3");
        }
        comboBox4.setValue(default_download_split_num);
        comboBox4.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String newStr = "" + newValue;
            if (null != newStr) {
                BaseViewModel.putSetting("default_download_split_num", newStr);
            }
        });
        tile2.setAction(comboBox4);

        Tile tile3 = new Tile("全局下载限速（MB/秒）", "设置为0则不限速");
        // Range 0 to 51200 MB per second in steps of 0.5, where 0 means no limit.
        Spinner<Double> downloadspeedSpinner = new Spinner<Double>(0, 51200.0, Double.parseDouble(BaseViewModel.getSetting("default_speed_limit", "0")), 0.5);
        downloadspeedSpinner.setEditable(true);
        downloadspeedSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (null != newValue) {
                BaseViewModel.putSetting("default_speed_limit", String.valueOf(newValue));
                // The limiter takes bytes per second. The stored MB value is reread and multiplied
                // by 1024 twice, so 1.5 becomes 1572864.0 and 0 stays 0.
                BaseViewModel.changeDownloadSpeedLimiter(Double.parseDouble(BaseViewModel.getSetting("default_speed_limit", "0")) * 1024.0 * 1024.0);
            }
        });

        downloadspeedSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // Accepts digits with at most one dot and an optional trailing d or D, for example
            // 12.5 or 3d. Any other text, such as 1a, makes the value fall back to the previous
            // text parsed as a Double.
            if (!newValue.matches("[0-9]+[.]{0,1}[0-9]*[dD]{0,1}")) {
                downloadspeedSpinner.getValueFactory().setValue(Double.valueOf(oldValue));
            }
        });
        downloadspeedSpinner.setPrefWidth(150);
        tile3.setAction(downloadspeedSpinner);

        Tile tile6 = new Tile("启动后自动开始未完成的下载任务", null);
        ToggleSwitch tgl6 = new ToggleSwitch();
        tgl6.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("continue_download", "true")));
        tgl6.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("continue_download", newValue.toString());
        });
        tile6.setAction(tgl6);
        tile6.setActionHandler(tgl6::fire);

        Tile tile7 = new Tile("按照网盘路径创建文件夹", null);
        ToggleSwitch tgl7 = new ToggleSwitch();
        tgl7.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("auto_create_folder", "true")));
        tgl7.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("auto_create_folder", newValue.toString());
        });
        tile7.setAction(tgl7);
        tile7.setActionHandler(tgl7::fire);

        VBox box = new VBox(10);
        box.getChildren().addAll(tile0, tile4, tile5, tile7, tile1, tile2, tile3, tile6);
        TitledPane titledPane = new TitledPane("下载", box);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Upload settings. The task count is pushed to UploadManager, while the part size and
     * auto-resume are only stored.
     */
    private void createUploadSet() {
        Tile tile1 = new Tile("同时上传任务数", null);
        ComboBox comboBox3 = new ComboBox();
        comboBox3.setPrefWidth(150.0);
        comboBox3.getItems().add("1");
        comboBox3.getItems().add("2");
        comboBox3.getItems().add("3");
        comboBox3.getItems().add("4");
        comboBox3.getItems().add("5");
        comboBox3.setFocusTraversable(false);
        // Unlike the download box, the stored string is set directly, which matches the string
        // items. The default is 3.
        comboBox3.setValue(BaseViewModel.getSetting("default_upload_thread", "3"));
        comboBox3.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String oldStr = (String) oldValue;
            String newStr = (String) newValue;
            // On a real change the new count is persisted and handed to UploadManager as an int.
            if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                BaseViewModel.putSetting("default_upload_thread", newStr);
                UploadManager.changeMaxUploadingNum(Integer.parseInt(newStr));
            }
        });
        tile1.setAction(comboBox3);

        Tile tile2 = new Tile("上传分片大小（MB）", "分片大小决定了断点续传的块大小，建议设置为本机每秒上传速度的60倍以上");
        // Part size in MB, from 20 to 5120 in steps of 10, with a default of 20. The stored value
        // is parsed with parseInt.
        Spinner<Integer> num_beginNumSpinner = new Spinner<Integer>(20, 5120, Integer.parseInt(BaseViewModel.getSetting("default_upload_part_size", "20")), 10);
        num_beginNumSpinner.setEditable(true);
        num_beginNumSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (null != newValue) {
                BaseViewModel.putSetting("default_upload_part_size", String.valueOf(newValue));
            }
        });

        num_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // Only digits are allowed in the editor, and an empty string matches. On other input
            // the previous text is restored, directly when it was empty and otherwise by setting
            // the value parsed from it; for example, typing 30x after 30 brings back 30.
            if (!newValue.matches("\\d*")) {
                if (oldValue.isEmpty()) {
                    num_beginNumSpinner.getEditor().setText(oldValue);
                } else {
                    num_beginNumSpinner.getValueFactory().setValue(Integer.valueOf(oldValue));
                }
            }
        });
        num_beginNumSpinner.setPrefWidth(80);
        num_beginNumSpinner.setPrefWidth(150);
        tile2.setAction(num_beginNumSpinner);

        Tile tile6 = new Tile("启动后自动开始未完成的上传任务", null);
        ToggleSwitch tgl6 = new ToggleSwitch();
        tgl6.setSelected("true".equalsIgnoreCase(BaseViewModel.getSetting("continue_upload", "true")));
        tgl6.selectedProperty().addListener((observable, oldValue, newValue) -> {
            BaseViewModel.putSetting("continue_upload", newValue.toString());
        });
        tile6.setAction(tgl6);
        tile6.setActionHandler(tgl6::fire);

        VBox box = new VBox(10);
        box.getChildren().addAll(tile1, tile2, tile6);
        TitledPane titledPane = new TitledPane("上传", box);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Selects the given player, appending it first when the list lacks it, so the list only grows
     * here. When this changes the selection, the choice box listener in createPlayerSet also runs
     * and persists default_mpv_path.
     */
    private void refreshPlayer(String newPlayer) {
        if (playerChoiceBox.getItems().contains(newPlayer)) {
            playerChoiceBox.setValue(newPlayer);
        } else {
            playerChoiceBox.getItems().add(newPlayer);
            playerChoiceBox.setValue(newPlayer);
        }
    }

    /**
     * Player section. default_mpv_path holds the chosen player's path, and an empty value means
     * the built-in MPV. The built-in label stands for that empty value in the choice box, the
     * description and the history.
     */
    private void createPlayerSet() {
        String default_mpv_path = BaseViewModel.getSetting("default_mpv_path", "使用内置MPV播放器");
        if (StringUtils.isEmpty(default_mpv_path)) {
            default_mpv_path = "使用内置MPV播放器";
        }
        Tile tile1 = new Tile("当前播放器", default_mpv_path);
        HBox tBox = new HBox(10);

        String playerHistory = BaseViewModel.getSetting("playerHistory", "");
        // LinkedHashSet keeps insertion order and drops duplicates. The built-in label is
        // therefore always first, the stored history follows in its saved order, and the current
        // path is added last only if it is not already present. For example, history [a, b] with
        // current b gives built-in, a, b.
        LinkedHashSet<String> playerSet = new LinkedHashSet<>();
        playerSet.add("使用内置MPV播放器");
        if (StringUtils.isNotEmpty(playerHistory)) {
            // playerHistory is a JSON array string. This method only reads it here and clears it
            // in the handler below.
            playerSet.addAll(JSON.parseObject(playerHistory, LinkedHashSet.class));
        }
        if (StringUtils.isNotEmpty(default_mpv_path)) {
            playerSet.add(default_mpv_path);
        }
        playerChoiceBox = new ChoiceBox();
        playerChoiceBox.setPrefWidth(300);
        for (String player : playerSet) {
            playerChoiceBox.getItems().add(player);
        }
        playerChoiceBox.setValue(default_mpv_path);
        // The built-in label is saved as an empty path, which the loading code above maps back to
        // the label. Any other label is a path and is saved as is; the description follows the new
        // choice.
        playerChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String oldStr = (String) oldValue;
            String newStr = (String) newValue;
            if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                if ("使用内置MPV播放器".equalsIgnoreCase(newStr)) {
                    BaseViewModel.putSetting("default_mpv_path", "");
                } else {
                    BaseViewModel.putSetting("default_mpv_path", newStr);
                }
                if (StringUtils.isNotEmpty(newStr)) {
                    tile1.setDescription(newStr);
                }
            }
        });
        tBox.getChildren().add(playerChoiceBox);

        Button clearIcon = new Button("清空");
        clearIcon.setOnMouseClicked(event -> {
            event.consume();
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "  是否确认清空播放器历史记录？");
            dialog.setClearOnClose(true);
            // keep only the current player and the built-in one
            dialog.setDialogCallback((result) -> CompletableFuture.runAsync(() -> {
                // The history is cleared off the FX thread, and the visible list is then pruned on
                // it. Every entry except the current player and the built-in one is removed,
                // compared case-insensitively; for example, items built-in, a, b with b current
                // leave built-in, b.
                BaseViewModel.putSetting("playerHistory", "");
                Platform.runLater(() -> {
                    Iterator<String> it = playerChoiceBox.getItems().iterator();
                    String nowStr = BaseViewModel.getSetting("default_mpv_path", "使用内置MPV播放器");
                    if (StringUtils.isEmpty(nowStr)) {
                        nowStr = "使用内置MPV播放器";
                    }
                    while (it.hasNext()) {
                        String tmp = it.next();
                        if (!tmp.equalsIgnoreCase(nowStr) && !"使用内置MPV播放器".equalsIgnoreCase(tmp)) {
                            it.remove();
                        }
                    }
                });
            }));
            dialog.show();
        });
        tBox.getChildren().add(clearIcon);

        tile1.setAction(tBox);

        Tile tile2 = new Tile("MPV播放器", "断点记忆、连续播放等功能只支持MPV播放器，其他第三方播放器不支持！");

        HBox hBox3 = new HBox(15);
        hBox3.setPadding(new Insets(0, 15, 0, 15));
        hBox3.setAlignment(Pos.CENTER_LEFT);
        Button btn3 = new Button("使用内置MPV");
        btn3.setDefaultButton(true);
        // An empty path selects the built-in player, and refreshPlayer and the description then
        // show its label.
        btn3.setOnAction(event -> {
            BaseViewModel.putSetting("default_mpv_path", "");
            refreshPlayer("使用内置MPV播放器");
            tile1.setDescription("使用内置MPV播放器");
        });
        hBox3.getChildren().add(btn3);
        Button btn2 = new Button("选择MPV播放器");
        // Any file can be chosen here, and a cancelled dialog leaves everything unchanged. The
        // chosen path is persisted, added to the list if it is new, and shown in the description.
        btn2.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            File file = fileChooser.showOpenDialog(BaseViewModel.appStage.getScene().getWindow());
            if (null != file) {
                String path = file.getPath();
                BaseViewModel.putSetting("default_mpv_path", path);
                refreshPlayer(path);
                tile1.setDescription(path);
            }
        });
        hBox3.getChildren().add(btn2);

        // On macOS players are .app bundles, so a second chooser filters for them and starts with
        // the file name mpv.app.
        if (SystemUtils.isMacOs()) {
            Button btnmpv = new Button("选择MPV应用程序(macOS)");
            btnmpv.setOnAction(event -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setInitialFileName("mpv.app");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("应用程序", "*.app", "*.APP"));
                File file = fileChooser.showOpenDialog(BaseViewModel.appStage.getScene().getWindow());
                if (null != file) {
                    BaseViewModel.putSetting("default_mpv_path", file.getAbsolutePath());
                    refreshPlayer(file.getAbsolutePath());
                    tile1.setDescription(file.getAbsolutePath());
                }
            });
            hBox3.getChildren().add(btnmpv);
        }


        Button btnMpvKey = new Button("MPV默认快捷键键说明");
        btnMpvKey.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                List<ImageVo> imageVos = new ArrayList<>();
                // The image comes from the classpath. Any previous viewer from this page is closed
                // before the new one is shown.
                ImageVo imageVo = new ImageVo("MPV播放器默认快捷键键", this.getClass().getResource("/images/mpv_key.jpg").toExternalForm());
                imageVos.add(imageVo);
                if (imageViewer != null) {
                    imageViewer.close();
                    imageViewer = null;
                }
                imageViewer = new ImageViewer();
                imageViewer.show(imageVos);
            }
        });
        hBox3.getChildren().add(btnMpvKey);

        HyperlinkLabel hyperlinkLabel = new HyperlinkLabel("如果调用MPV播放器出现异常，可自行到 [https://mpv.io/installation/] 下载适配PC情况的MPV播放器即可。");
        hyperlinkLabel.getStyleClass().add("info");
        hyperlinkLabel.setPadding(new Insets(0, 0, 0, 15));
        // HyperlinkLabel turns each bracketed part into a Hyperlink whose text is the bracketed
        // address. This handler opens the page through the application's host services only when
        // the clicked link's text equals that single address.
        hyperlinkLabel.setOnAction(event -> {
            Hyperlink link = (Hyperlink) event.getSource();
            String str = link == null ? "" : link.getText();

            if ("https://mpv.io/installation/".equalsIgnoreCase(str)) {
                BaseViewModel.application.getHostServices().showDocument("https://mpv.io/installation/");
            }

            event.consume();
        });

        HyperlinkLabel hyperlinkLabel2 = new HyperlinkLabel("MPV播放器具备强大的自定义能力，如支持杜比视界等，请前往官网 [https://mpv.io/] 或第三方 [https://mpv-guide.example/] 了解。");
        hyperlinkLabel2.setPadding(new Insets(0, 0, 0, 15));
        hyperlinkLabel2.getStyleClass().add("info");
        // In this label, each link opens its own text through the host services.
        hyperlinkLabel2.setOnAction(event -> {
            Hyperlink link = (Hyperlink) event.getSource();
            String str = link == null ? "" : link.getText();

            BaseViewModel.application.getHostServices().showDocument(str);

            event.consume();
        });


        // The hint text is chosen by platform; on any other system it stays empty.
        String msg = "";
        if (SystemUtils.isMacOs()) {
            msg = "macOS：目前已支持IINA、VLC播放器";
        } else if (SystemUtils.isWindows()) {
            msg = "windows：目前已测试支持Potplayer、VLC播放器";
        } else if (SystemUtils.isLinux()) {
            msg = "Linux 系统比较特殊，需要自行执行命令sudo apt install mpv 安装MPV播放器！";
        }
        Tile tile3 = new Tile("第三方播放器", msg);

        // Stays null on Linux and on unknown systems, where no chooser row is added below. The
        // macOS chooser filters for .app bundles and the Windows one for .exe files, and both
        // store the absolute path like the MPV buttons do.
        HBox hBoxCustom = null;
        if (SystemUtils.isMacOs()) {
            hBoxCustom = new HBox(15);
            hBoxCustom.setPadding(new Insets(0, 0, 0, 15));
            hBoxCustom.setAlignment(Pos.CENTER_LEFT);
            Label labelCustMpv = new Label("播放器应用程序选择：");
            hBoxCustom.getChildren().add(labelCustMpv);
            Button btniina = new Button("选择IINA或VLC应用程序");
            btniina.setOnAction(event -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("应用程序", "*.app", "*.APP"));
                File file = fileChooser.showOpenDialog(BaseViewModel.appStage.getScene().getWindow());
                if (null != file) {
                    BaseViewModel.putSetting("default_mpv_path", file.getAbsolutePath());
                    refreshPlayer(file.getAbsolutePath());
                    tile1.setDescription(file.getAbsolutePath());
                }
            });
            hBoxCustom.getChildren().add(btniina);
        } else if (SystemUtils.isWindows()) {
            hBoxCustom = new HBox(15);
            hBoxCustom.setPadding(new Insets(0, 0, 0, 15));
            hBoxCustom.setAlignment(Pos.CENTER_LEFT);
            Label labelCustMpv = new Label("播放器应用程序选择：");
            hBoxCustom.getChildren().add(labelCustMpv);
            Button btniina = new Button("选择播放器");
            btniina.setOnAction(event -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("应用程序", "*.exe", "*.EXE"));
                File file = fileChooser.showOpenDialog(BaseViewModel.appStage.getScene().getWindow());
                if (null != file) {
                    BaseViewModel.putSetting("default_mpv_path", file.getAbsolutePath());
                    refreshPlayer(file.getAbsolutePath());
                    tile1.setDescription(file.getAbsolutePath());
                }
            });
            hBoxCustom.getChildren().add(btniina);
        }

        VBox box = new VBox(10);

        String basePath = System.getProperty("user.dir");
        // Config directory for the built-in MPV, resolved under the working directory the program
        // was started from.
        String configPath = basePath + File.separator + "mpv" + File.separator + "portable_config";

        Label tipLabel = new Label("内置MPV播放器已内嵌UOSC插件，并初始化了常规操作设置和播放参数。");
        tipLabel.setPadding(new Insets(0, 0, 0, 15));
        tipLabel.getStyleClass().add("info");


        Label tipLabel2 = new Label("如果有修改配置需求，请到目录 " + configPath + " 下修改配置文件！");
        tipLabel2.setPadding(new Insets(0, 0, 0, 15));
        tipLabel2.getStyleClass().add("info");


        // Fixed layout: the current player, then the MPV controls and hints, then third-party
        // players. The optional chooser row and a Spacer are appended after this.
        box.getChildren().addAll(
                tile1,
                new Separator(),
                tile2,
                hBox3,
                tipLabel,
                tipLabel2,
                hyperlinkLabel,
                hyperlinkLabel2,
                new Separator(),
                tile3
        );
        if (hBoxCustom != null) {
            box.getChildren().add(hBoxCustom);
        }
        box.getChildren().add(new Spacer());
        TitledPane titledPane = new TitledPane("播放器", box);
        titledPane.setCollapsible(false);
        this.getChildren().add(titledPane);
    }

    /**
     * Scrolls the enclosing scroll pane so that the section at the given index is at the top.
     */
    public void scrollToIndex(int indexInParent) {
        // The scrollable distance is the content height minus the viewport height, and the
        // target's top edge divided by that distance gives the vvalue. For example, content 3000,
        // viewport 600 and target top 1200 give 1200 / 2400 = 0.5. Section indices are the ones
        // fixed by createView.
        Bounds visibleBounds = scrollPane.getViewportBounds();
        double totalheight = scrollPane.getContent().getBoundsInLocal().getHeight();
        double visibleheight = visibleBounds.getHeight();
        double scrollheight = totalheight - visibleheight;
        // An index at or past the last child is clamped to the last child, which is the FAQ
        // section.
        if (indexInParent >= this.getChildren().size() - 1) {
            indexInParent = this.getChildren().size() - 1;
        }
        final Node target = this.getChildrenUnmodifiable().get(indexInParent);
        final Bounds bounds = target.getBoundsInParent();
        double x = bounds.getMinY();
        scrollPane.setVvalue(x / scrollheight);

    }
}
