/*
 * Builds a fixed-width left navigation panel with three parts: a top block with the app logo, name
 * and version, a middle tree of menu entries, and a bottom block showing storage usage. Selecting
 * a leaf in the tree passes its Menu to MainViewModel.addTab. Selection can come from a click,
 * from dragging serialized content over two specific entries, from a "change_main_menu" message,
 * or from the default selection queued at the end of createView. Which entries appear depends on
 * BaseViewModel.userRecord's disk type and on feature checks. changeUser fetches quota data on a
 * background thread for that disk type, then updates the labels and bar on the FX thread and saves
 * the user record.
 */
package com.gardatra.view.main;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;
import atlantafx.base.util.BBCodeParser;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.disk.AlbumView;
import com.gardatra.view.disk.BackUpView;
import com.gardatra.view.disk.ResourcesView;
import com.gardatra.view.favorite.FavoriteView;
import com.gardatra.view.history.HistoryView;
import com.gardatra.view.history.SaveHistoryView;
import com.gardatra.view.home.HomeView;
import com.gardatra.view.home.Pan115HomeView;
import com.gardatra.view.recyclebin.RecyclebinView;
import com.gardatra.view.recyclebin.RestoreView;
import com.gardatra.view.search.SearchView;
import com.gardatra.view.set.SetView;
import com.gardatra.view.share.ShareView;
import com.gardatra.view.tools.ToolsView;
import com.gardatra.view.transfer.TransferView;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * 主界面左侧菜单控制
 *
 */
public class SideMenu extends BorderPane {

    /**
     * Root is hidden, so row indexes count from the first top-level menu entry; createView's
     * default select(2) relies on this.
     */
    private TreeView<Menu> treeView;
    private ImageView userHead;
    /**
     * Receives a Menu whenever a leaf is selected; set once in the constructor before createView
     * wires the selection listener.
     */
    private MainViewModel mainViewModel;

    /**
     * Shows "used / total" as formatted sizes; blank until changeUser fills it.
     */
    private Label spaceLabel;
    /**
     * Percentage text drawn on top of spaceProgressBar inside the same StackPane.
     */
    private Label spaceBarLabel;
    /**
     * Shows remaining space, or the overrun amount when used exceeds total.
     */
    private Label leftSpaceBarLabel;
    /**
     * Holds used/total as a ratio; a listener in createView maps its value to danger, warning or
     * success pseudo-classes on the surrounding stack.
     */
    private ProgressBar spaceProgressBar;

    public SideMenu(MainViewModel mainViewModel) {
        this.mainViewModel = mainViewModel;
        // Builds the whole UI eagerly, so BaseViewModel.userRecord must already be loaded: the
        // menu branches on its disk type.
        createView();
    }

    private void createView() {
        // Min, pref and max are all 130, so the panel never resizes horizontally.
        setPrefWidth(130);
        setMinWidth(130);
        setMaxWidth(130);
        setStyle("-fx-background-radius: 20px;");
        setPadding(new Insets(10, 0, 10, 0));
        VBox vBox = new VBox(10);
        vBox.getStyleClass().addAll("edge-to-edge");
        vBox.setAlignment(Pos.TOP_CENTER);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        //程序图标
        ImageView logo = new ImageView();
        int logSize = 50;
        // Integer division gives 25, so the circle is centred at (25,25) with radius 25 and clips
        // the 50x50 logo to a disc.
        Circle clip = new Circle(logSize / 2, logSize / 2, logSize / 2);
        logo.setClip(clip);
        logo.setFitWidth(logSize);
        logo.setFitHeight(logSize);
        logo.setSmooth(true);
        // With preserveRatio on, a non-square icon is scaled to fit inside 50x50, so the clip may
        // not cover it exactly.
        logo.setPreserveRatio(true);
        logo.setImage(BaseViewModel.GARDATRA_APP_ICON);
        vBox.getChildren().add(logo);
        //软件信息
        TextFlow logoText = new TextFlow();
        logoText.setTextAlignment(TextAlignment.CENTER);
        // The BBCode parser returns a formatted node; only its children are moved into this
        // TextFlow so the centre alignment set above applies.
        logoText.getChildren().setAll(BBCodeParser.createFormattedText("[b][size=14]蜗牛云盘[/size][/b]").getChildren());
        TextFlow versionText = new TextFlow();
        // Negative top padding pulls the version line up against the title, offsetting the VBox's
        // 10px spacing.
        versionText.setPadding(new Insets(-10, 0, 0, 0));
        versionText.setTextAlignment(TextAlignment.CENTER);
        versionText.getChildren().setAll(BBCodeParser.createFormattedText("[size=12] v1.4.2[/size]").getChildren());
        vBox.getChildren().add(logoText);
        vBox.getChildren().add(versionText);
        versionText.setCursor(Cursor.HAND);
        versionText.setOnMouseClicked(event -> {
            event.consume();
            // Runs the update check on a new thread so the FX thread is not blocked; a new thread
            // starts on every click.
            new Thread(() -> {
                Utils.checkUpdate(true);
            }).start();
        });
        vBox.getChildren().add(new Spacer());
        setTop(vBox);
        //菜单树
        treeView = new TreeView<>();
        VBox.setVgrow(treeView, Priority.ALWAYS);
        treeView.setShowRoot(false);
        treeView.getStyleClass().addAll("edge-to-edge");
        treeView.setId("side-tree");
        // Each cell rebuilds its Label and HBox on every updateItem call. Reused cells therefore
        // never keep a stale graphic or selected id.
        treeView.setCellFactory(new Callback<TreeView<Menu>, TreeCell<Menu>>() {

            @Override
            public TreeCell call(TreeView view) {
                TreeCell<Menu> treeCell = new TreeCell<Menu>() {
                    @Override
                    protected void updateItem(Menu item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows must clear both text and graphic, or a recycled cell would
                        // still show the previous menu entry.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            //菜单项标签和图标
                            Label label = new Label(item.getTitle());
                            String iconStr = item.getIconStr();
                            label.setMaxWidth(Double.MAX_VALUE);
                            label.setStyle("-fx-font-size: 15px;-fx-font-weight: bold;");
                            label.setGraphic(new FontIcon(iconStr));
                            label.setGraphicTextGap(10);
                            HBox box = new HBox(label);
                            HBox.setHgrow(label, Priority.ALWAYS);
                            // The id is set only while this cell is selected, so a stylesheet rule
                            // keyed on that id can style the active entry.
                            if (isSelected()) {
                                label.setId("side-menu-cell-selected");
                            }
                            box.setPadding(new Insets(2, 0, 2, 0));
                            setGraphic(box);
                        }
                    }
                };
                //拖拽到资源库或备份盘时切换到该菜单
                treeCell.setOnDragOver(new EventHandler<DragEvent>() {
                    @Override
                    public void handle(DragEvent event) {
                        Dragboard db = event.getDragboard();
                        // Reacts only to drags carrying the app's serialized MIME type, not to
                        // external files or text.
                        if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE)) {
                            // The cell may be empty or unbound during layout, so both the item and
                            // its value are checked before reading the title.
                            if (null != treeCell.getTreeItem() && null != treeCell.getTreeItem().getValue()) {
                                // Matches by title text, ignoring case; only the two entries added
                                // in the disk-type-1 branch carry these titles.
                                if (treeCell.getTreeItem().getValue().getTitle().equalsIgnoreCase("资源库") || treeCell.getTreeItem().getValue().getTitle().equalsIgnoreCase("备份盘")) {
                                    treeView.getSelectionModel().select(treeCell.getTreeItem());
                                }
                            }
                        }
                    }
                });
                return treeCell;
            }
        });
        //选择项发生变化
        treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TreeItem<Menu> currentSelectItem = newValue;
            // Non-leaf items would only group children and are skipped, so only real views reach
            // addTab.
            if ((null != currentSelectItem) && currentSelectItem.isLeaf()) {
                //新增选项卡或切换
                mainViewModel.addTab(currentSelectItem.getValue());
            }
        });
        //treeview 数据
        TreeItem<Menu> root = new TreeItem();
        treeView.setRoot(root);
        root.setExpanded(true);
        //搜索器
        root.getChildren().add(new TreeItem<>(new Menu("搜索", Feather.SEARCH.getDescription(), SearchView.class)));
        //收藏
        root.getChildren().add(new TreeItem<>(new Menu("收藏", Feather.HEART.getDescription(), FavoriteView.class)));

        // Disk type 1 gets the full set of entries, two of them gated by feature checks. Type 2
        // gets a shorter list with its own home view. Any other value gets only search, favorites,
        // transfer and settings.
        if(BaseViewModel.userRecord.getDisk_type()==1){
            //推荐
            root.getChildren().add(new TreeItem<>(new Menu("推荐", Feather.STAR.getDescription(), HomeView.class)));
            //资源库
            root.getChildren().add(new TreeItem<>(new Menu("资源库", Material2OutlinedAL.FOLDER.getDescription(), ResourcesView.class)));
            //备份盘
            if (BaseViewModel.checkBackUpEnable()) {
                // Added only when the backup check passes; the drag-over handler's "备份盘" match has
                // nothing to find otherwise.
                root.getChildren().add(new TreeItem<>(new Menu("备份盘", Material2OutlinedAL.CLOUD.getDescription(), BackUpView.class)));
            }
            //相册
            if (BaseViewModel.checkAlbumEnable()) {
                root.getChildren().add(new TreeItem<>(new Menu("相册", Feather.INSTAGRAM.getDescription(), AlbumView.class)));
            }
            //播放历史
            root.getChildren().add(new TreeItem<>(new Menu("播放历史", BootstrapIcons.CLOCK_HISTORY.getDescription(), HistoryView.class)));
            //最近保存
            root.getChildren().add(new TreeItem<>(new Menu("最近保存", Feather.SAVE.getDescription(), SaveHistoryView.class)));
            //分享
            root.getChildren().add(new TreeItem<>(new Menu("分享", BootstrapIcons.SHARE.getDescription(), ShareView.class)));
            //回收站
            root.getChildren().add(new TreeItem<>(new Menu("回收站", Feather.TRASH.getDescription(), RecyclebinView.class)));
            //文件恢复
            root.getChildren().add(new TreeItem<>(new Menu("文件恢复", BootstrapIcons.FILE_EARMARK_ARROW_UP.getDescription(), RestoreView.class)));
        }else if(BaseViewModel.userRecord.getDisk_type()==2){
            // Uses the same title as the type-1 home entry, so messages or lookups by title reach
            // the home entry for either disk type.
            root.getChildren().add(new TreeItem<>(new Menu("推荐", Feather.STAR.getDescription(), Pan115HomeView.class)));
            root.getChildren().add(new TreeItem<>(new Menu("网盘", Feather.INSTAGRAM.getDescription(), ResourcesView.class)));
            //播放历史
            root.getChildren().add(new TreeItem<>(new Menu("播放历史", BootstrapIcons.CLOCK_HISTORY.getDescription(), HistoryView.class)));
            //回收站
            root.getChildren().add(new TreeItem<>(new Menu("回收站", Feather.TRASH.getDescription(), RecyclebinView.class)));
        }
        //传输
        root.getChildren().add(new TreeItem<>(new Menu("传输", AntDesignIconsOutlined.CLOUD_SYNC.getDescription(), TransferView.class)));

        // The tools entry comes after transfer and only for type 1; insertion order is display
        // order.
        if(BaseViewModel.userRecord.getDisk_type()==1){
            //工具
            root.getChildren().add(new TreeItem<>(new Menu("工具", Feather.TOOL.getDescription(), ToolsView.class)));
        }
        //设置
        root.getChildren().add(new TreeItem<>(new Menu("设置", Feather.SETTINGS.getDescription(), SetView.class)));

        setId("side-menu");
        setCenter(treeView);
        VBox sBox = new VBox(5);
        // Only the top border is drawn (0.4 wide), separating the usage block from the tree.
        sBox.setStyle("-fx-border-width: 0.4 0 0 0;-fx-border-color:-color-border-default;");
        sBox.getChildren().add(new Spacer());
        sBox.getChildren().add(new Spacer());
        sBox.getStyleClass().addAll("edge-to-edge");
        sBox.setAlignment(Pos.CENTER);
        spaceLabel = new Label("");
        spaceLabel.setStyle("-fx-font-size: 10;");
        spaceProgressBar = new ProgressBar();
        spaceProgressBar.getStyleClass().add("medium");
        spaceProgressBar.setPrefWidth(100);
        spaceProgressBar.setMaxWidth(100);
        sBox.getChildren().add(spaceLabel);
        spaceBarLabel = new Label();
        spaceBarLabel.setStyle("-fx-font-size: 8;");
        StackPane barStack = new StackPane(spaceProgressBar, spaceBarLabel);
        StackPane.setAlignment(barStack, Pos.CENTER);
        barStack.getStyleClass().add("space");
        barStack.setPrefWidth(100);
        barStack.setMaxWidth(100);
        // toggling stack pane pseudo classes depending on progress bar value
        spaceProgressBar.progressProperty().addListener((observable, oldValue, newValue) -> {
            // Guard before unboxing floatValue.
            if (newValue == null) {
                return;
            }
            barStack.pseudoClassStateChanged(Styles.STATE_DANGER, false);
            barStack.pseudoClassStateChanged(Styles.STATE_WARNING, false);
            barStack.pseudoClassStateChanged(Styles.STATE_SUCCESS, false);
            if (newValue.floatValue() > 1.0) {
                barStack.pseudoClassStateChanged(Styles.STATE_DANGER, true);
            } else if (newValue.floatValue() >= 0.8) {
                barStack.pseudoClassStateChanged(Styles.STATE_WARNING, true);
            } else if (newValue.floatValue() >= 0.5) {
                barStack.pseudoClassStateChanged(Styles.STATE_SUCCESS, true);
            }
        });
        sBox.getChildren().add(barStack);

        HBox hBox = new HBox(0);
        hBox.setPadding(new Insets(0, 10, 0, 5));
        hBox.setAlignment(Pos.CENTER_LEFT);
        Button reloadIcon = new Button("", FontIcon.of(AntDesignIconsOutlined.RELOAD, 2));
        reloadIcon.getStyleClass().add(Styles.FLAT);
        reloadIcon.getStyleClass().add(Styles.BUTTON_ICON);
        // A reduced padding keeps the icon button compact next to the remaining-space label.
        reloadIcon.setStyle("-fx-padding: 2.1857142857px 4.2714285714px 2.1857142857px 4.2714285714px; ");
        reloadIcon.setCursor(Cursor.HAND);
        reloadIcon.setTooltip(new Tooltip("刷新空间信息"));
        reloadIcon.setOnMouseClicked(event -> {
            event.consume();
            // True makes changeUser publish a "refreshed" message once the update succeeds; the
            // startup path can pass false to stay silent.
            changeUser(true);
        });
        hBox.getChildren().add(reloadIcon);
        leftSpaceBarLabel = new Label();
        leftSpaceBarLabel.setStyle("-fx-font-size: 10;");
        hBox.getChildren().add(leftSpaceBarLabel);
        sBox.getChildren().add(hBox);
        setBottom(sBox);
        //消息通知
        BaseViewModel.MsgCenter.subscribe(true, "change_main_menu", (key, payload) -> {
            // The callback may arrive on any thread, so the lookup and selection are moved to the
            // FX thread.
            Platform.runLater(() -> {
                String menuTitle = (String) payload[0];
                // Only top-level children are searched. The first title match, ignoring case,
                // wins. An unknown title changes nothing.
                for (TreeItem<Menu> item : root.getChildren()) {
                    if (item.getValue().getTitle().equalsIgnoreCase(menuTitle)) {
                        treeView.getSelectionModel().select(item);
                        break;
                    }
                }
            });
        });

        //默认选中 推荐
        Platform.runLater(()->{
            // Clearing first makes the select below always a real change. The listener then fires
            // and opens the tab even if row 2 was already selected.
            treeView.getSelectionModel().clearSelection();
            // Row 2 is the third top-level entry. For disk types 1 and 2 it is the "推荐" entry; for
            // any other type it is the transfer entry.
            treeView.getSelectionModel().select(2);
        });
    }


    /**
     * Only the disk-type-1 and disk-type-2 branches do work; for any other type the thread ends
     * without touching the UI.
     */
    public void changeUser(boolean showMsg) {
        //异步获取空间信息
        new Thread(() -> {


            if(BaseViewModel.userRecord.getDisk_type()==1){
                // Runs on the background thread; a null result leaves the labels as they were and
                // nothing is published.
                JSONObject spaceObj = BaseViewModel.aliOpenApi.getSpaceInfo();
                if (null != spaceObj) {
                    // All label and progress updates, and the record save, happen on the FX
                    // thread.
                    Platform.runLater(() -> {
                        try {
                            JSONObject obj = spaceObj.getJSONObject("personal_space_info");
                            // Sizes arrive as strings and are parsed to long. A missing key or a
                            // non-numeric value throws, and the empty catch leaves the display
                            // unchanged.
                            long used_size = Long.parseLong(obj.getString("used_size"));
                            long total_size = Long.parseLong(obj.getString("total_size"));
                            spaceLabel.setText(StringUtils.formatFileSize(used_size) + " / " + StringUtils.formatFileSize(total_size));

                            // The 1.0 factor forces double division. For example, used 30 and
                            // total 200 give 0.15, which the next line shows as "15.00%".
                            spaceProgressBar.setProgress(used_size * 1.0 / total_size);
                            spaceBarLabel.setText(String.format("%.2f", spaceProgressBar.getProgress() * 100) + "%");
                            long left_size = total_size - used_size;
                            // Negative remaining space means usage exceeds quota. For example,
                            // total 100 and used 120 give -20, shown as an overrun of 20.
                            if (left_size < 0) {
                                leftSpaceBarLabel.setText("超出：" + StringUtils.formatFileSize(left_size * -1));
                            } else {
                                leftSpaceBarLabel.setText("剩余：" + StringUtils.formatFileSize(left_size));
                            }
                            if (showMsg) {

                                BaseViewModel.MsgCenter.publish("message", 200, "空间信息已刷新！");
                            }
                            // The fresh totals are copied into the shared user record and saved,
                            // so the stored record matches what is displayed.
                            BaseViewModel.userRecord.setSpace_size(total_size);
                            BaseViewModel.userRecord.setUsed_size(used_size);
                            //保存用户记录
                            BaseViewModel.userRecordDao.createOrUpdate(BaseViewModel.userRecord);
                        } catch (Exception exception) {
                        }
                    });
                }
            }else if(BaseViewModel.userRecord.getDisk_type()==2) {

                  //获取用户信息
                        try {
                            // Unlike type 1, this runs entirely on the background thread and
                            // writes straight into the shared userRecord. The runLater below then
                            // reads the values back.
                            JSONObject uObj = BaseViewModel.pan115Api.getUserInfo(BaseViewModel.userRecord.getOpen_access_token());
                            if (uObj != null) {
                                // A missing "state" key makes getBoolean return null, and unboxing
                                // it throws into the outer catch, so the record is left unchanged.
                                boolean user_state = uObj.getBoolean("state");
                                if (user_state) {
                                    JSONObject userObj = uObj.getJSONObject("data");
                                    if (userObj != null) {
                                        if (userObj.containsKey("rt_space_info")) {
                                            JSONObject rObj = userObj.getJSONObject("rt_space_info");
                                            // Each section has its own try, so a malformed space
                                            // section does not stop the VIP section from being
                                            // read.
                                            try {
                                                BaseViewModel.userRecord.setSpace_size(rObj.getJSONObject("all_total").getLong("size"));
                                                BaseViewModel.userRecord.setUsed_size(rObj.getJSONObject("all_use").getLong("size"));
                                            } catch (Exception exception) {
                                                //ignore
                                            }
                                        }
                                        if (userObj.containsKey("vip_info")) {
                                            JSONObject rObj = userObj.getJSONObject("vip_info");
                                            try {
                                                BaseViewModel.userRecord.setVip_level(rObj.getString("level_name"));
                                                // The expire value is scaled by 1000 before storing;
                                                // a missing "expire" key throws and is swallowed by
                                                // this section's catch.
                                                BaseViewModel.userRecord.setVip_expired(rObj.getLong("expire") * 1000L);
                                            } catch (Exception exception) {
                                                //ignore
                                            }
                                        }
                                    }
                                }
                            }
                        }catch (Exception exception) {
                            //ignore
                        }

                // Runs even when the fetch failed, redisplaying whatever sizes the record already
                // holds, including values from a previous session.
                Platform.runLater(() -> {
                    try {
                        long used_size = BaseViewModel.userRecord.getUsed_size();
                        long total_size = BaseViewModel.userRecord.getSpace_size();
                        spaceLabel.setText(StringUtils.formatFileSize(used_size) + " / " + StringUtils.formatFileSize(total_size));

                        // Same ratio as the type-1 path; for example, used 50 and total 100 give
                        // 0.5, which the listener marks as success.
                        spaceProgressBar.setProgress(used_size * 1.0 / total_size);
                        spaceBarLabel.setText(String.format("%.2f", spaceProgressBar.getProgress() * 100) + "%");
                        long left_size = total_size - used_size;
                        if (left_size < 0) {
                            leftSpaceBarLabel.setText("超出：" + StringUtils.formatFileSize(left_size * -1));
                        } else {
                            leftSpaceBarLabel.setText("剩余：" + StringUtils.formatFileSize(left_size));
                        }
                        if (showMsg) {

                            BaseViewModel.MsgCenter.publish("message", 200, "空间信息已刷新！");
                        }
                        BaseViewModel.userRecord.setSpace_size(total_size);
                        BaseViewModel.userRecord.setUsed_size(used_size);
                        BaseViewModel.userRecordDao.createOrUpdate(BaseViewModel.userRecord);
                        // Listeners on "vipChange" receive the updated record after the save, so
                        // the VIP fields set above are visible to them.
                        BaseViewModel.MsgCenter.publish("vipChange", BaseViewModel.userRecord);
                    } catch (Exception exception) {
                    }
                });
            }

        }).start();
    }
}
