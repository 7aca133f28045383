/*
 * Builds the main window controller: once the FXML is loaded, initialize lays out the status bar,
 * the side menu, a scrolling content host and the title-bar buttons (lock, play mode, theme, user,
 * minimize, maximize, close). Content views are loaded at most once per cache through
 * getNodeByClass and kept in either the per-instance nodeCache or the process-wide
 * GlobalNodeCache. Whenever the view model's addTab property changes, addTab swaps the cached view
 * into the scroll pane. Most updates from other parts arrive as MsgCenter subscriptions (vip,
 * user, tray, folder info), and their UI work is queued onto the JavaFX thread with
 * Platform.runLater. Settings read through getSetting and putSetting drive the play mode, theme,
 * tray and the app lock, and lockApp enforces the lock with an unlock dialog.
 */
package com.gardatra.view.main;

import atlantafx.base.controls.CaptionMenuItem;
import atlantafx.base.controls.Popover;
import atlantafx.base.controls.Spacer;

import cn.hutool.core.date.BetweenFormatter;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.jthemedetecor.OsThemeDetector;
import com.gardatra.AppStore;
import com.gardatra.borderLessScene.borderless.BorderlessScene;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.TaskStatus;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.theme.AccentColor;
import com.gardatra.theme.SamplerTheme;
import com.gardatra.theme.ThemeManager;
import com.gardatra.tray.FXTrayIcon;
import com.gardatra.utils.MpvRunUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.disk.BackUpView;
import com.gardatra.view.disk.ResourcesView;
import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.extend.SetPasswordDialog;
import com.gardatra.view.extend.UnlockDialog;
import com.gardatra.view.transfer.DownloadManager;
import com.gardatra.view.transfer.TransferView;
import com.gardatra.view.transfer.UploadManager;
import com.gardatra.view.user.UserInfoView;
import com.gardatra.view.user.UserInfoViewModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2MZ;

import static com.gardatra.view.BaseViewModel.*;

public class MainView implements FxmlView<MainViewModel>, Initializable {

    /**
     * Used only to report a failure while registering the OS theme listener in initialize.
     */
    private static final Logger logger = Logger.getLogger("snail");

    /**
     * Static, so it is shared by every MainView instance and keyed by canonical class name; in
     * this class only TransferView is loaded into it (see preloadNode and addTab).
     */
    public static ConcurrentHashMap<String, ViewTuple> GlobalNodeCache = new ConcurrentHashMap<>();


    /**
     * Static so initTray builds the icon only once; later calls only show it again, and the
     * showTrayIcon message with false hides it.
     */
    public static FXTrayIcon trayIcon;

    @FXML
    private BorderPane rootPane;

    @FXML
    private HBox centerPane;

    @FXML
    private HBox statusBarBox;

    /**
     * Opens the user popover and anchors it; the userChange handler replaces its graphic with the
     * round avatar when one exists.
     */
    private Button userBut;

    /**
     * Membership label; it is not added to rightBox here, only inserted at index 0 by the
     * vipChange handler.
     */
    private Label vipLabel;

    /**
     * Third-party entitlement label; the vipChange handler inserts it at index 0 or 1, depending
     * on whether vipLabel was inserted first.
     */
    private Label vipLabel2;

    @FXML
    private HBox rightBox;


    /**
     * Play-mode menu whose radio items store their mode string as user data; the selected one is
     * persisted under the play_mode setting.
     */
    private MenuButton playBox;


    /**
     * Created lazily on the first click of userBut and reused afterwards.
     */
    private Popover userInfoPopOver;

    private Label coffeeLabel;

    /**
     * Text comes only from newFolderInfo messages, starting empty.
     */
    private Label folderInfoLabel;

    /**
     * Created lazily on the first click of the palette button.
     */
    private Popover quickConfigPopover;

    private StackPane contentPane;

    /**
     * The single host for page content; addTab replaces its content instead of stacking views.
     */
    private CustomScrollPane scrollPane;

    private SideMenu sideMenu;

    /**
     * Shows the LOCK icon while the app is locked and goes back to UNLOCK in the unlock dialog's
     * callback.
     */
    private Button lockIcon;


    /**
     * Per-instance cache of views keyed by canonical class name; filled by preloadNode and addTab.
     */
    private ConcurrentHashMap<String, ViewTuple> nodeCache = new ConcurrentHashMap<>();


    @InjectViewModel
    private MainViewModel mainViewModel;

    /**
     * 预加载登录之后的内容，这样用户点击左侧菜单的时候不会卡顿，理论上增加额外的内存消耗
     */
    public void preloadNode() {
        // Each call loads and caches a view ahead of use; the boolean picks the cache, and only
        // TransferView goes to the shared GlobalNodeCache, which matches the name check in addTab.
        getNodeByClass(ResourcesView.class, false);
        getNodeByClass(BackUpView.class, false);
        //下载管理，更新管理
        getNodeByClass(TransferView.class, true);
        getNodeByClass(UserInfoView.class, false);

    }

    /**
     * computeIfAbsent keys on the canonical name, so a class is loaded once per map and later
     * calls return the same ViewTuple, meaning the same Node is put back into the scroll pane; a
     * class requested with both flag values would be loaded twice, once into each map.
     */
    public ViewTuple getNodeByClass(Class nodeClass, boolean global) {
        if (global) {
            return GlobalNodeCache.computeIfAbsent(nodeClass.getCanonicalName(), k -> {
                return FluentViewLoader.fxmlView(nodeClass).load();
            });
        } else {
            return nodeCache.computeIfAbsent(nodeClass.getCanonicalName(), k -> {
                return FluentViewLoader.fxmlView(nodeClass).load();
            });
        }
    }

    /**
     * Built on the first call of showCoffeePopover and reused afterwards.
     */
    private Popover coffeePopover;

    /**
     * Opened from both the coffee icon and the coffee label, but always positioned against
     * coffeeLabel.
     */
    private void showCoffeePopover() {

        if (null == coffeePopover) {
            coffeePopover = new Popover();
            coffeePopover.setDetachable(false);
            coffeePopover.setHeaderAlwaysVisible(false);
            coffeePopover.setArrowLocation(Popover.ArrowLocation.BOTTOM_CENTER);
            ImageView imageView = new ImageView();

            imageView.setFitHeight(300);
            imageView.setFitHeight(300);
            imageView.setSmooth(true);
            imageView.setPreserveRatio(true);
            // The image is read from the classpath once, when the popover is first built.
            imageView.setImage(new Image(this.getClass().getResourceAsStream("/images/wxgood.png")));

            coffeePopover.setContentNode(imageView);
        }


        // Centers the arrow horizontally on the label and sets the y position 30 px above its
        // bottom edge; e.g. bounds minX 100, maxX 300, minY 500, height 20 give x = 200, y = 490.
        Bounds bounds = coffeeLabel.localToScreen(coffeeLabel.getBoundsInLocal());
        coffeePopover.show(coffeeLabel, (bounds.getMinX() + bounds.getMaxX()) / 2, bounds.getMinY() + bounds.getHeight() - 30);
    }


    /**
     * Runs on a background thread and scans ~/gardatra_data/tmp/ for files ending in ".index". A file
     * is handled only if it is at least 30 minutes old (1000 * 60 * 30 = 1,800,000 ms) and its
     * name splits on "_" into exactly two parts, e.g. "12_abc.index" gives task id 12. If no
     * record exists for the id, the index file is deleted. If the record is FINISHED, the index
     * file is deleted and "<taskId>_<file_id>.tmp" in the record's path is renamed to the record's
     * name. Any other status leaves the file alone.
     */
    public void checkDownloadTaskIndexFile() {

        // Runs on the common fork-join pool, so the directory listing and DAO queries never block
        // the JavaFX thread that calls initialize.
        CompletableFuture.runAsync(() -> {
            String indexTempDir = System.getProperty("user.home") + "/gardatra_data/tmp/";
            File indexDir = new File(indexTempDir);
            if (indexDir.exists()) {
                File[] indexFiles = indexDir.listFiles();
                for (File indexFile : indexFiles) {
                    try {
                        String name = indexFile.getName();
                        if (name.endsWith(".index")) {
                            if (indexFile.lastModified() <= System.currentTimeMillis() - 1000 * 60 * 30) {
                                String[] nameInfoS = name.split("_");
                                if (nameInfoS.length == 2) {
                                    // A non-numeric prefix such as "ab_c.index" makes parseInt
                                    // throw; the per-file catch absorbs it, so the loop moves on
                                    // to the next file.
                                    int taskId = Integer.parseInt(nameInfoS[0]);
                                    DownloadRecord downloadRecord = downloadRecordDao.queryForId(taskId);
                                    if (null == downloadRecord) {
                                        indexFile.delete();
                                    } else {
                                        // Only a FINISHED record triggers the rename; any other
                                        // status keeps both the index file and the .tmp file in
                                        // place.
                                        if (downloadRecord.getStatus() == TaskStatus.FINISHED.getStatus()) {
                                            indexFile.delete();
                                            //删除文件之后 尝试修改文件名称
                                            File tempFile = new File(downloadRecord.getFile_path(), taskId + "_" + downloadRecord.getFile_id() + ".tmp");
                                            if (tempFile.exists()) {
                                                tempFile.renameTo(new File(downloadRecord.getFile_path(), downloadRecord.getName()));
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    } catch (Exception e) {

                    }


                }
            }
        });
    }

    /**
     * Initializes the controller (MainView). This method is automatically called
     * after the fxml file has been loaded.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Returns at once; the scan runs concurrently with the rest of the setup below.
        checkDownloadTaskIndexFile();
        //初始化主界面主题class为main-view
        rootPane.getStyleClass().add("main-view");

        rightBox.setPadding(new Insets(0, 7, 0, 7));


        statusBarBox.setSpacing(10);
        statusBarBox.setPadding(new Insets(0, 10, 0, 10));
        statusBarBox.setAlignment(Pos.CENTER_RIGHT);
        // The icon and the label both open the same popover; consuming the click keeps it from
        // reaching the status bar's parents.
        FontIcon fontIcon = new FontIcon(Feather.COFFEE);
        fontIcon.setCursor(Cursor.HAND);
        fontIcon.setOnMouseClicked(event -> {
            showCoffeePopover();
            event.consume();
        });
        statusBarBox.getChildren().add(fontIcon);

        coffeeLabel = new Label("开发不易，如果对你有所帮助，请赏作者一杯咖啡吧!");
        coffeeLabel.setCursor(Cursor.HAND);
        coffeeLabel.setOnMouseClicked((event) -> {
            showCoffeePopover();
            event.consume();
        });
        statusBarBox.getChildren().add(coffeeLabel);
        statusBarBox.getChildren().add(new Spacer());
        folderInfoLabel = new Label("");
        statusBarBox.getChildren().add(folderInfoLabel);
        // payload[0] is cast to String; the label update is queued with runLater because the
        // publisher may be on any thread.
        MsgCenter.subscribe(true, "newFolderInfo", (key, payload) -> {
            Platform.runLater(() -> {
                        folderInfoLabel.setText((String) payload[0]);
                    }

            );

        });


        Label downloadSpeedLabel = new Label();
        // Bound to the static speed sessions of the download and upload managers, so both labels
        // follow speedStr with no polling here.
        downloadSpeedLabel.textProperty().bind(DownloadManager.GlobalDownloadSpeedSession.speedStrProperty());
        statusBarBox.getChildren().add(downloadSpeedLabel);

        Label uploadSpeedLabel = new Label();
        uploadSpeedLabel.textProperty().bind(UploadManager.GlobalUploadSpeedSession.speedStrProperty());
        statusBarBox.getChildren().add(uploadSpeedLabel);

        statusBarBox.setStyle("-fx-border-color: -color-border-default;" +
                "-fx-border-width: 1 0 0 0;" +
                "-fx-font-size: 12");


        // The side menu receives the same view model whose addTab property initListeners watches.
        sideMenu = new SideMenu(this.mainViewModel);

        contentPane = new StackPane();
        scrollPane = new CustomScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        contentPane.getChildren().add(scrollPane);
        // Lets the content area take all spare width in centerPane, next to the side menu.
        HBox.setHgrow(contentPane, Priority.ALWAYS);

        rootPane.setLeft(sideMenu);
        centerPane.getChildren().addAll(contentPane);

        // payload[0] must be a SamplerTheme; applying it goes through the ThemeManager singleton.
        mainViewModel.subscribe(MainViewModel.SWITCH_THEME, (key, payload) -> {
            SamplerTheme samplerTheme = (SamplerTheme) payload[0];
            ThemeManager.getInstance().setTheme(samplerTheme);
        });

        playBox = new MenuButton();
        playBox.setGraphic(new FontIcon(Material2MZ.SLIDESHOW));
        playBox.getStyleClass().add("flat");
        ToggleGroup filterToggleGroup = new ToggleGroup();

        // Writes the selected item's user data to both the play_mode setting and the shared
        // playMode field; empty user data is ignored.
        filterToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            String newStr = (String) newValue.getUserData();
            if (StringUtils.isNotEmpty(newStr)) {
                putSetting("play_mode", newStr);
                playMode = newStr;
            }
        });

        // Read before the items exist; the selection loop below uses this value to pick the
        // initial item.
        playMode = getSetting("play_mode", "顺序播放");


        RadioMenuItem item1 = new RadioMenuItem("顺序播放");
        item1.setUserData("顺序播放");
        item1.setToggleGroup(filterToggleGroup);

        RadioMenuItem item5 = new RadioMenuItem("列表循环");
        item5.setUserData("列表循环");
        item5.setToggleGroup(filterToggleGroup);

        RadioMenuItem item2 = new RadioMenuItem("随机播放");
        item2.setUserData("随机播放");
        item2.setToggleGroup(filterToggleGroup);

        RadioMenuItem item3 = new RadioMenuItem("单个循环");
        item3.setUserData("单个循环");
        item3.setToggleGroup(filterToggleGroup);

        RadioMenuItem item4 = new RadioMenuItem("取消连播");
        item4.setUserData("取消连播");
        item4.setToggleGroup(filterToggleGroup);
        // Heading for the menu; it has no user data and is not in the toggle group, so neither the
        // listener nor the selection loop acts on it.
        CaptionMenuItem captionItem = new CaptionMenuItem("限MPV播放器");
        playBox.getItems().addAll(captionItem, item1, item5, item2, item3, item4);

        lockIcon = new Button(null, new FontIcon(Feather.UNLOCK));
        lockIcon.getStyleClass().addAll("button-icon", "flat");
        // Locking needs a per-user safe_pwd: if none is stored, a set-password dialog is shown
        // first and locking happens in its callback; otherwise the lock is applied at once.
        lockIcon.setOnMouseClicked(event -> {
            event.consume();
            //设置安全锁开启并锁定
            String safe_pwd = getSetting(userRecord.getUser_id(), "safe_pwd", "");
            if (StringUtils.isEmpty(safe_pwd)) {
                Platform.runLater(() -> {
                    SetPasswordDialog setPasswordDialog = new SetPasswordDialog(modalPane, "设置安全密码后再锁定", "锁定需要先设置安全密码！安全密码用于保护个人隐私，在解锁蜗牛云盘或解锁云盘内容的时候使用。", false);
                    setPasswordDialog.setDialogCallback((result) -> {
                        lockApp();
                    });
                    setPasswordDialog.show();
                });
            } else {
                lockApp();
            }

        });

        // Matching is case-insensitive; the isNotEmpty check also skips the caption item, so the
        // cast is only reached for radio items. Selecting an item fires the toggle listener, which
        // writes the same play_mode value back.
        for (MenuItem item : playBox.getItems()) {
            String itemStr = (String) item.getUserData();
            if (StringUtils.isNotEmpty(itemStr) && itemStr.equalsIgnoreCase(playMode)) {
                ((RadioMenuItem) item).setSelected(true);
            }
        }

        Button themeBut = new Button(null, new FontIcon(BootstrapIcons.PALETTE));
        themeBut.getStyleClass().addAll("button-icon", "flat");
        themeBut.setOnMouseClicked(event -> {
            event.consume();
            // Toggles the theme popover anchored to this button.
            this.showThemeConfigPopover(themeBut);
        });

        userBut = new Button(null, new FontIcon(Feather.USER));
        userBut.getStyleClass().addAll("button-icon", "flat");
        userBut.setOnMouseClicked(event -> {
            event.consume();
            showPersonalInformation();
        });

        Button minimizeBut = new Button(null, new FontIcon(Material2MZ.REMOVE));
        minimizeBut.getStyleClass().addAll("button-icon", "flat");
        minimizeBut.setOnMouseClicked((event) -> {
            // Only a BorderlessScene can be minimized from here; the auto-lock applies only when a
            // safe_pwd exists and auto_lock_when_minimize is "true".
            if (minimizeBut.getScene() instanceof BorderlessScene) {
                //窗口最小化
                //自动锁定最小化
                //设置安全锁开启并锁定
                String safe_pwd = getSetting(userRecord.getUser_id(), "safe_pwd", "");
                String auto_lock_when_minimize = getSetting(userRecord.getUser_id(), "auto_lock_when_minimize", "false");
                if (StringUtils.isNotEmpty(safe_pwd) && "true".equals(auto_lock_when_minimize)) {
                    // lockApp only queues its work, so the stage is minimized first and the lock
                    // state and unlock dialog are applied afterwards.
                    lockApp();
                }

                ((BorderlessScene) minimizeBut.getScene()).minimizeStage();
            }

            event.consume();
        });


        Button maximizeBut = new Button(null, new FontIcon(Feather.MAXIMIZE));

        maximizeBut.getStyleClass().addAll("button-icon", "flat");
        maximizeBut.setOnMouseClicked((event) -> {
            if (maximizeBut.getScene() instanceof BorderlessScene) {
                ((BorderlessScene) maximizeBut.getScene()).maximizeStage();
            }
            event.consume();
        });

        // The application stage's scene is cast to BorderlessScene; the icon is set for the
        // current state here and the listener below keeps it in step with later changes.
        BorderlessScene scene = (BorderlessScene) appStage.getScene();
        if (scene.isMaximized()) {
            maximizeBut.setGraphic(new FontIcon(BootstrapIcons.FULLSCREEN_EXIT));
        }
        scene.maximizedProperty().addListener((observable, oldVal, newVal) -> {
            if (newVal) {
                maximizeBut.setGraphic(new FontIcon(BootstrapIcons.FULLSCREEN_EXIT));
            } else {
                maximizeBut.setGraphic(new FontIcon(Feather.MAXIMIZE));
            }
        });

        Button closeBut = new Button(null, new FontIcon(Feather.X));
        closeBut.getStyleClass().addAll("button-icon", "flat");
        // close_to_min is read without a user id, unlike the lock settings; when it is "true" the
        // window is only iconified, otherwise the stage closes and the JVM exits with status 1.
        closeBut.setOnMouseClicked((event) -> {
            //最小化到托盘处理
            boolean close_to_min = "true".equalsIgnoreCase(getSetting("close_to_min", "false"));
            if (close_to_min) {
                if (!appStage.isIconified()) {
                    appStage.setIconified(true);
                }
                event.consume();
            } else {
                Stage stage = (Stage) closeBut.getScene().getWindow();
                stage.close();
                System.exit(1);
            }

        });


        // Built once with an 8 px check icon; the vipChange handler sets its text and adds it to
        // rightBox.
        FontIcon vIcon = new FontIcon(BootstrapIcons.CHECK_CIRCLE);
        vIcon.setIconSize(8);
        vipLabel = new Label("SVIP    ", vIcon);
        vipLabel.setStyle("-fx-font-size:12;");
        vipLabel.getStyleClass().add("warning");
        vipLabel.setAlignment(Pos.CENTER);
        vipLabel.setMaxWidth(Double.MAX_VALUE);

        FontIcon vIcon2 = new FontIcon(BootstrapIcons.CHECK_CIRCLE);
        vIcon2.setIconSize(8);
        vipLabel2 = new Label("三方权益    ", vIcon2);
        vipLabel2.setStyle("-fx-font-size:12;");
        vipLabel2.getStyleClass().add("warning");
        vipLabel2.setAlignment(Pos.CENTER);
        vipLabel2.setMaxWidth(Double.MAX_VALUE);


        // Fixed button order; vip labels inserted later at index 0 or 1 land in front of lockIcon.
        rightBox.getChildren().addAll(lockIcon, playBox, themeBut, userBut, minimizeBut, maximizeBut, closeBut);
        // Must run before the userChange and transferUserChange publishes below, so the userChange
        // subscription exists when that message is sent; it may also lock the app at startup.
        initListeners();
        initTray();

        // Preloading after the listeners means the first menu click finds its view already cached.
        preloadNode();
        // Stored look settings are applied after the current layout pass. A non-numeric theme_pos
        // or font_size throws, and the catch skips every step still left in this block.
        Platform.runLater(() -> {


            try {
                //初始化主题相关
                String theme_pos = getSetting("theme_pos", "0");
                if (StringUtils.isNotEmpty(theme_pos)) {
                    ThemeManager.getInstance().setTheme(ThemeManager.getInstance().getTheme(Integer.parseInt(theme_pos)));
                }

                String accent_color = getSetting("accent_color", "");
                if (StringUtils.isNotEmpty(accent_color)) {
                    // Only these three accent names are recognized; any other stored value leaves
                    // the accent as it is.
                    if ("accent-primer-purple".equalsIgnoreCase(accent_color)) {
                        ThemeManager.getInstance().setAccentColor(AccentColor.primerPurple());
                    } else if ("accent-primer-coral".equalsIgnoreCase(accent_color)) {
                        ThemeManager.getInstance().setAccentColor(AccentColor.primerCoral());
                    } else if ("accent-primer-pink".equalsIgnoreCase(accent_color)) {
                        ThemeManager.getInstance().setAccentColor(AccentColor.primerPink());
                    }
                }

                String font_family = getSetting("font_family", "");
                if (StringUtils.isNotEmpty(font_family)) {
                    // The stored value "默认" maps to the "Source Han Sans CN Normal" font; any
                    // other name is passed on unchanged.
                    ThemeManager.getInstance().setFontFamily("默认".equalsIgnoreCase(font_family) ? "Source Han Sans CN Normal" : font_family);
                }

                String font_size = getSetting("font_size", "");
                if (StringUtils.isNotEmpty(font_size)) {
                    ThemeManager.getInstance().setFontSize(Integer.parseInt(font_size));
                }
            } catch (Exception e) {

            }

        });

        //显示用户信息
        MsgCenter.publish("userChange");
        //更新转移管理器中的用户信息
        MsgCenter.publish("transferUserChange");

        // Detector setup runs on its own thread. Each OS theme change re-reads theme_pos and
        // re-applies the theme on the JavaFX thread, but only when the selected theme's name is
        // "跟随系统".
        new Thread(() -> {
            try {
                OsThemeDetector detector = OsThemeDetector.getDetector();
                detector.registerListener(isDark -> {
                    String check_theme_pos = getSetting("theme_pos", "0");
                    String theme_name = ThemeManager.getInstance().getTheme(Integer.parseInt(check_theme_pos)).getName();
                    if ("跟随系统".equals(theme_name)) {
                        Platform.runLater(() -> {
                            ThemeManager.getInstance().setTheme(ThemeManager.getInstance().getTheme(Integer.parseInt(check_theme_pos)));
                        });
                    }
                });
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }


        }).start();
    }

    //锁定app
    private void lockApp() {
        // All lock work is queued on the JavaFX thread, so lockApp can be called from any thread.
        // It persists app_locked per user, publishes change_main_menu with "推荐", closes the shared
        // image viewer and clears its static reference, then shows the unlock dialog.
        Platform.runLater(() -> {
            //改变锁定图标状态并完全锁定页面
            lockIcon.setGraphic(new FontIcon(Feather.LOCK));
            putSetting(userRecord.getUser_id(), "app_locked", "true");
            //切换页面
            MsgCenter.publish("change_main_menu", "推荐");
            //关闭打开的图片窗口
            if (null != MpvRunUtils.imageViewer) {
                MpvRunUtils.imageViewer.close();
                MpvRunUtils.imageViewer = null;
            }

            UnlockDialog unlockDialog = new UnlockDialog(modalPane, "已锁定", "请输入安全密码进行解锁！", "安全密码");
            unlockDialog.setDialogCallback((result) -> {
                // The unlock callback only restores the unlocked icon.
                lockIcon.setGraphic(new FontIcon(Feather.UNLOCK));
            });
            unlockDialog.show();

        });
    }

    /**
     * Runs on a new thread each call. When the tray is supported and open_tray is "true" (the
     * default), it builds trayIcon once and shows it if it is hidden; any exception ends the
     * attempt without a message.
     */
    private void initTray() {

        new Thread(() -> {

            try {
                if (FXTrayIcon.isSupported()) {

                    if ("true".equalsIgnoreCase(getSetting("open_tray", "true"))) {
                        if (null == trayIcon) {
                            Image trayImage = new Image(this.getClass().getResource("/images/gardatra_tray.png").toExternalForm());
                            trayIcon = new FXTrayIcon(appStage, trayImage);

                            MenuItem showMenu = new MenuItem("Open");
                            // Brings a showing stage to the front and shows a hidden one.
                            showMenu.setOnAction(event -> {
                                if (appStage.isShowing()) {
                                    appStage.toFront();
                                } else {
                                    appStage.show();
                                }
                            });
                            trayIcon.addMenuItem(showMenu);
                            MenuItem exitMenu = new MenuItem("Exit");
                            exitMenu.setOnAction(event -> {
                                // Exits the JVM with status 1 directly, without closing the stage
                                // first.
                                System.exit(1);
                            });
                            trayIcon.addMenuItem(exitMenu);

                            trayIcon.setTrayIconTooltip("蜗牛云盘PC版v1.4.2");
                            // These callbacks run on the AWT thread, so every stage call is posted
                            // with Platform.runLater; a single click fires both mousePressed and
                            // mouseClicked.
                            trayIcon.addMouseListener(new MouseListener() {
                                @Override
                                public void mouseClicked(java.awt.event.MouseEvent e) {
                                    Platform.runLater(() -> {
                                        if (appStage.isShowing()) {
                                            appStage.toFront();
                                        } else {
                                            appStage.show();
                                        }
                                    });
                                }

                                @Override
                                public void mousePressed(java.awt.event.MouseEvent e) {
                                    Platform.runLater(() -> {
                                        // Pressing always shows the stage and brings it to the
                                        // front, even if it is already visible.
                                        appStage.show();
                                        appStage.toFront();
                                    });

                                    e.consume();
                                }

                                @Override
                                public void mouseReleased(java.awt.event.MouseEvent e) {

                                }

                                @Override
                                public void mouseEntered(java.awt.event.MouseEvent e) {

                                }

                                @Override
                                public void mouseExited(java.awt.event.MouseEvent e) {

                                }
                            });
                        }

                        if (!trayIcon.isShowing()) {
                            trayIcon.show();
                        }

                    }


                }
            } catch (SecurityException e) {
                //do nothing
            } catch (RuntimeException e) {
                //do nothing
            } catch (Exception e) {

            }
        }).start();
    }

    private void initListeners() {

        // A null menu is ignored; any other value is shown through addTab.
        mainViewModel.addTabProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                addTab(newValue);
            }
        });

        // listen for hide info popover events
        MsgCenter.subscribe(true, "hideUserInfoPopOver",
                (key, payload) -> Platform.runLater(this::hideuserInfoPopOver));

        // listen for vip changes and show the vip labels
        //vip change
        MsgCenter.subscribe(true, "vipChange", (key, payload) -> {
            // Disk type 1 reads the vip data from payload[0] as a JSONObject with identity,
            // thirdPartyVip, level, expire and thirdPartyVipExpire; any exception is printed and
            // the update stops.
            if (userRecord.getDisk_type().intValue() == 1) {
                try {
                    JSONObject vipObj = (JSONObject) payload[0];
                    String identity = vipObj.getString("identity");

                    boolean thirdPartyVip = vipObj.getBoolean("thirdPartyVip");

                    // The removals are queued before the adds, and runLater runs tasks in
                    // submission order, so the labels are always removed before being inserted
                    // again and never appear twice.
                    try {
                        Platform.runLater(() -> {
                            rightBox.getChildren().remove(vipLabel);
                            rightBox.getChildren().remove(vipLabel2);
                        });

                    } catch (Exception e) {
                    }
                    // vipLabel goes to index 0 when identity is non-empty and not "member";
                    // vipLabel2 then goes to index 1, or to index 0 if vipLabel was not added.
                    // E.g. identity "svip" and thirdPartyVip true give [SVIP, 三方权益, lockIcon,
                    // ...].
                    int insertPos = 0;
                    if (StringUtils.isNotEmpty(identity) && !"member".equalsIgnoreCase(identity)) {
                        insertPos++;
                        Platform.runLater(() -> {
                            rightBox.getChildren().add(0, vipLabel);
                            vipLabel.setText(identity.toUpperCase() + "    ");
                        });

                    }

                    if (thirdPartyVip) {
                        final int finalInsertPos = insertPos;
                        Platform.runLater(() -> {
                            rightBox.getChildren().add(finalInsertPos, vipLabel2);
                        });

                    }

                    // A missing level becomes "", so the stored vip_level is, e.g., "svip " with a
                    // trailing space.
                    String identity_level = vipObj.getString("level");
                    if (StringUtils.isEmpty(identity_level)) {
                        identity_level = "";
                    }
                    userRecord.setVip_level(identity + " " + identity_level);
                    Long expire = vipObj.getLong("expire");
                    if (null != expire) {
                        // The expiry values arrive in seconds and are stored in milliseconds; e.g.
                        // 1700000000 becomes 1700000000000.
                        userRecord.setVip_expired(expire * 1000);
                    }

                    userRecord.setThird_party_vip(thirdPartyVip);
                    Long thirdPartyVipExpire = vipObj.getLong("thirdPartyVipExpire");
                    if (null != thirdPartyVipExpire) {
                        userRecord.setThird_party_vip_expire(thirdPartyVipExpire * 1000);
                    }

                    userRecord.setApp_ver(AppStore.versionName);
                    // The updated record, including the current version name, is written back
                    // through userRecordDao.
                    userRecordDao.createOrUpdate(userRecord);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (userRecord.getDisk_type().intValue() == 2) {


                // Disk type 2 uses the stored vip_level and vip_expired instead of a payload; the
                // remaining time is formatted to day precision, and the label is shown only when a
                // vip level exists.
                try {
                    Platform.runLater(() -> {
                        rightBox.getChildren().remove(vipLabel);
                        rightBox.getChildren().remove(vipLabel2);
                        if (StringUtils.isNotEmpty(userRecord.getVip_level())) {
                            vipLabel.setText(
                                    userRecord.getVip_level()
                                            + "  剩 " + DateUtil.formatBetween(new Date(), new Date(userRecord.getVip_expired()), BetweenFormatter.Level.DAY)

                                            + "    ");
                            rightBox.getChildren().add(0, vipLabel);
                        }
                    });

                } catch (Exception e) {

                }

            }
        });


        MsgCenter.subscribe(true, "userChange", (key, payload) -> {
            Platform.runLater(() -> {
                // Refreshes the side menu, then shows the avatar as a 24×24 image clipped to a
                // circle of radius 12 at (12, 12) and loaded in the background; without an avatar
                // URL the plain user icon is shown.
                sideMenu.changeUser(false);
                if (StringUtils.isNotEmpty(userRecord.getAvatar())) {
                    ImageView headImage = new ImageView();
                    headImage.setFitWidth(24);
                    headImage.setFitHeight(24);
                    Circle clip = new Circle(12, 12, 12);
                    headImage.setClip(clip);
                    headImage.setImage(new Image(userRecord.getAvatar(), true));
                    userBut.setGraphic(headImage);

                } else {
                    userBut.setGraphic(new FontIcon(Feather.USER));
                }
            });


            //更新版本提示
            new Thread(() -> {
                // The update check runs off the JavaFX thread; for disk type 1 a one-shot Timeline
                // then calls checkUpdateTxt on the JavaFX thread 5 seconds later.
                Utils.checkUpdate(false);
                //检查云端更新txt
                if (userRecord.getDisk_type().intValue() == 1) {
                    Platform.runLater(() -> {
                        new Timeline(new KeyFrame(
                                Duration.seconds(5),
                                event -> {
                                    AliWebApiUtils.checkUpdateTxt();
                                }))
                                .play();
                    });
                }

            }).start();

        });


        //subscribe showTrayIcon
        MsgCenter.subscribe(true, "showTrayIcon", (key, payload) -> {
            // payload[0] is a Boolean: true rebuilds or shows the tray icon through initTray, and
            // false hides an existing icon.
            Platform.runLater(() -> {
                if ((Boolean) payload[0]) {
                    initTray();
                } else {
                    try {
                        if (null != trayIcon) {
                            trayIcon.hide();
                        }
                    } catch (Exception e) {
                    }
                }
            });


        });

        //是否启动锁定
        String app_locked = getSetting(userRecord.getUser_id(), "app_locked", "");

        String safe_pwd = getSetting(userRecord.getUser_id(), "safe_pwd", "");

        String auto_lock_when_start = getSetting(userRecord.getUser_id(), "auto_lock_when_start", "false");

        // Locking at startup needs a stored safe_pwd plus either a non-empty app_locked value
        // (lockApp stores "true") or auto_lock_when_start set to "true".
        if (StringUtils.isNotEmpty(safe_pwd) && (StringUtils.isNotEmpty(app_locked) || "true".equals(auto_lock_when_start))) {
            lockApp();
        }

    }

    /**
     * Creates (if not yet loaded) the view to show and shows it
     */
    private void addTab(Menu menu) {

        // Menus with no view class do nothing.
        Class clazz = menu.getmClass();
        if (null == clazz) {
            return;
        }
        System.currentTimeMillis();

        // TransferView is found by a case-insensitive match on its canonical name and is taken
        // from GlobalNodeCache, like in preloadNode; every other class uses this instance's
        // nodeCache.
        scrollPane.setContent(getNodeByClass(clazz, clazz.getCanonicalName().equalsIgnoreCase("com.gardatra.view.transfer.TransferView")).getView());

    }


    /**
     * Called through the hideUserInfoPopOver message; does nothing before the popover is first
     * created.
     */
    private void hideuserInfoPopOver() {
        if (userInfoPopOver != null) {
            userInfoPopOver.hide();
        }

    }

    /**
     * Toggles the user popover. On first use it loads its own UserInfoView rather than the one
     * cached by preloadNode, and the user list is refreshed every time the popover is about to
     * show.
     */
    private void showPersonalInformation() {
        if (userInfoPopOver == null) {
            ViewTuple<UserInfoView, UserInfoViewModel> load = FluentViewLoader.fxmlView(UserInfoView.class).load();

            userInfoPopOver = new Popover(load.getView());
            userInfoPopOver.setTitle("用户信息");
            userInfoPopOver.setDetachable(false);
            userInfoPopOver.setHeaderAlwaysVisible(false);
            userInfoPopOver.setArrowLocation(Popover.ArrowLocation.TOP_RIGHT);
            userInfoPopOver.setOnShowing(event -> {
                load.getViewModel().refreshUserList();
            });
        }
        if (!userInfoPopOver.isShowing()) {
            Bounds bounds = userBut.localToScreen(userBut.getBoundsInLocal());
            // Placed at the button's left edge, just below its bottom.
            userInfoPopOver.show(userBut, bounds.getMinX(), bounds.getMinY() + bounds.getHeight());
        } else {
            userInfoPopOver.hide();
        }

    }


    /**
     * Toggles the quick-config popover; the menu is built once, its exit handler hides the
     * popover, and it refreshes via update() each time the popover is about to show.
     */
    private void showThemeConfigPopover(Node source) {
        if (this.quickConfigPopover == null) {
            final var content = new QuickConfigMenu();
            content.setExitHandler(() -> this.quickConfigPopover.hide());

            this.quickConfigPopover = new Popover(content);
            this.quickConfigPopover.setHeaderAlwaysVisible(false);
            this.quickConfigPopover.setDetachable(false);
            this.quickConfigPopover.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
            this.quickConfigPopover.setOnShowing(event -> content.update());
        }
        if (!this.quickConfigPopover.isShowing()) {
            final var bounds = source.localToScreen(source.getBoundsInLocal());
            // Placed 10 px right of the source's left edge, just below its bottom.
            this.quickConfigPopover.show(source, bounds.getMinX() + 10, bounds.getMinY() + bounds.getHeight());
        } else {
            this.quickConfigPopover.hide();
        }
    }
}
