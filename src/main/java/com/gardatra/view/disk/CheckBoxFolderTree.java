/*
 * Shows a resizable panel holding a toolbar and a checkbox tree of drive folders whose children
 * are fetched page by page from the drive APIs and added on the JavaFX thread. The reload command,
 * the sort menu and the tree's selection listener all end in getFolders or searchFolder, which run
 * off the FX thread and post every tree change through Platform.runLater. The reload action and
 * getFolders share this object's monitor, so a reload waits for a running load of the same tree.
 * Each tree item's folder_next_marker carries the paging state: "first" means load from the start,
 * an empty value means nothing is left to fetch. The sort order and the filter text are read by
 * each load and each filter pass.
 */
package com.gardatra.view.disk;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.TreeItemPredicate;
import com.gardatra.view.extend.tree.MyCheckBoxTreeCell;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import java.util.regex.Pattern;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Adjustable sized selectable folder tree.
 */
public class CheckBoxFolderTree extends VBox {

    /**
     * Suffix of the stored sort setting key and switch for toolbar parts: "save_history" drops the
     * sort menu, "share", "recyclebin", "restore" and "album" leave the toolbar out, and
     * "favorite" keeps the selection when the sort changes. createView calls equalsIgnoreCase on
     * it, so it must be set before init.
     */
    private String folderTreeId;

    /**
     * Search keyword; when it is non-empty and the reload targets the root, the command fills the
     * root from searchFolder instead of listing folders.
     */
    private SimpleStringProperty key = new SimpleStringProperty("");

    /**
     * Sort field sent to listFile and search; the sort listener overwrites it with the first word
     * of the chosen item's user data.
     */
    private String order_by = "updated_at";

    /**
     * Upper-cased sort direction, e.g. "updated_at desc" gives "DESC" here and "updated_at" in
     * order_by.
     */
    private String order_direction = "DESC";

    private ToolBar toolBar;

    private CustomTextField treeFilter;

    /**
     * Value of the root tree item; its name is restored when the command leaves search mode.
     */
    private FileItem rootFileItem;

    /**
     * Created in createView, so it is null until init has run.
     */
    private MyCheckBoxTreeItem<FileItem> root;

    private TreeView<FileItem> treeView;

    /**
     * Built in init before createView, which binds the toolbar to its running state.
     */
    private Command command;

    /**
     * Root name captured at init so the search caption can be replaced by it again.
     */
    private String rootName;

    /**
     * Kept as a field so init can check whether a stored order was already selected.
     */
    private MenuButton sortMenu;

    /**
     * Constructor of the CheckBoxFolderTree class.
     *
     * @param rootFileItem 根节点
     */
    public CheckBoxFolderTree(FileItem rootFileItem, String folderTreeId) {
        // The constructor runs init at once, so folderTreeId must be non-null here.
        this.rootFileItem = rootFileItem;
        this.folderTreeId = folderTreeId;
        treeView = new TreeView<>();
        init();
    }

    /**
     * Builds only the tree view; the caller sets the tree id and calls init before the toolbar,
     * root and command exist.
     */
    public CheckBoxFolderTree() {
        treeView = new TreeView<>();
    }

    public void setFolderTreeId(String folderTreeId) {
        this.folderTreeId = folderTreeId;
    }

    /**
     * Initializes the component.
     */
    public void init() {
        // rootName stays null when no root item was given.
        if (rootFileItem != null) {
            rootName = rootFileItem.getName();
        }

        // 创建并保存命令，用于重置树控件
        command = (Command) new DelegateCommand(() -> new Action() {
            @Override
            protected void action() {
                // Runs under the same lock as getFolders, so the marker reset and the clear happen
                // only after a load already running for this tree has finished.
                synchronized (CheckBoxFolderTree.this) {
                    // The reload works on the selected folder, or on the root when nothing is
                    // selected.
                    MyCheckBoxTreeItem<FileItem> selectedTreeItem = (MyCheckBoxTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
                    MyCheckBoxTreeItem<FileItem> loadTreeItem = null != selectedTreeItem ? selectedTreeItem : root;
                    // 收藏的根节点不可点击
                    if (loadTreeItem == root && root.getValue().getFile_id().equalsIgnoreCase("remote_starred")) {
                        return;
                    }
                    // Search mode: only a root reload with a keyword present switches to search
                    // results.
                    if (loadTreeItem == root && StringUtils.isNotEmpty(getKey())) {
                        Platform.runLater(() -> {
                            if (!(root).getInternalChildren().isEmpty()) {
                                root.getInternalChildren().clear();
                            }
                        });
                        if (StringUtils.isNotEmpty(getKey())) {
                            root.getValue().setName("关键字“" + getKey() + "”的搜索结果");
                            searchFolder(getKey(), 1);
                        }
                    } else {
                        // Folder mode: the root caption goes back to the plain name and the
                        // selection is cleared on the FX thread.
                        root.getValue().setName(rootName);
                        Platform.runLater(() -> treeView.getSelectionModel().clearSelection());
                        // 重新获取文件夹
                        loadTreeItem.getValue().setFolder_next_marker("first");
                        Platform.runLater(() -> {
                            if (!(loadTreeItem.getInternalChildren().isEmpty())) {
                                loadTreeItem.getInternalChildren().clear();
                            }
                        });
                        root.getValue().setName(rootFileItem.getName());
                        // getFolders is synchronized on the same object; the monitor is reentrant,
                        // so this call does not block on the lock already held.
                        getFolders(loadTreeItem, true);
                    }
                }
            }
        }, true);

        // createView must follow the command's creation: it binds command.runningProperty, and
        // selecting a stored sort item inside it fires the listener that executes the command.
        createView();
        // The sort listener has already started the command when a stored order was selected.
        if (sortMenu.getItems().stream().noneMatch(item -> ((RadioMenuItem) item).isSelected())) {
            command.execute();
        }
    }

    public String getKey() {
        return key.get();
    }

    public void setKey(String key) {
        this.key.set(key);
    }

    public SimpleStringProperty keyProperty() {
        return key;
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public CustomTextField getTreeFilter() {
        return treeFilter;
    }

    /**
     * Getter of the tree view.
     *
     * @return the tree view
     */
    public TreeView<FileItem> getTreeView() {
        return treeView;
    }

    /**
     * Getter of the reload command.
     *
     * @return the reload command
     */
    public Command getCommand() {
        return command;
    }

    /**
     * Reloads the complete folder tree.
     */
    public void reload() {
        // Clearing the filter first turns the predicate binding to null before the folders are
        // reloaded.
        treeFilter.setText("");
        command.execute();
    }

    /**
     * 折叠树
     *
     * @param item TreeItem<?>
     */
    private void collapseTreeView(TreeItem<?> item) {
        // Walks depth first, children before parents, and never collapses the root, so its first
        // level stays visible; each collapse is queued on the FX thread.
        if (item != null) {
            for (TreeItem<?> child : item.getChildren()) {
                collapseTreeView(child);
            }
            if (item != root && item.isExpanded()) {
                Platform.runLater(() -> item.setExpanded(false));
            }
        }
    }

    /**
     * 展开树
     *
     * @param item TreeItem<?>
     */
    private void expandTreeView(TreeItem<?> item) {
        // Expands only items already in the tree, the root included; expanding does not change the
        // selection, so it starts no folder loads.
        if (item != null) {
            for (TreeItem<?> child : item.getChildren()) {
                expandTreeView(child);
            }
            if (!item.isExpanded()) {
                Platform.runLater(() -> item.setExpanded(true));
            }
        }
    }

    /**
     * init sort menu
     *
     * @return Node
     */
    private Node initSortMenu() {
        // Four radio items in one toggle group; the stored order for this tree id picks the
        // selected one.
        sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));
        sortMenu.getStyleClass().add("flat");
        sortMenu.getStyleClass().add("small");

        // view toggle group
        ToggleGroup viewToggleGroup = new ToggleGroup();
        // Fires on every toggle change, including the selection made below while the menu is
        // built, so building the menu can already start a reload.
        viewToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // 刷新文件列表，选中数据更改
            String newStr = (String) newValue.getUserData();
            // User data has the form "field direction"; "name asc" splits into "name" and "asc",
            // stored as "name" and "ASC".
            String[] newOrders = newStr.split(" ");
            order_by = newOrders[0];
            order_direction = newOrders[1].toUpperCase();
            // 被收藏时不能清空选中的项目，否则会触发其他事件导致去掉收藏项目
            if (!folderTreeId.equalsIgnoreCase("favorite")) {
                treeView.getSelectionModel().clearSelection();
            }
            // 保存排序方式到配置
            BaseViewModel.putSetting("folder_order_" + folderTreeId, order_by + " " + order_direction);
            command.execute();
        });

        RadioMenuItem nameAsc = new RadioMenuItem("名称升序");
        nameAsc.setUserData("name asc");
        nameAsc.setToggleGroup(viewToggleGroup);

        RadioMenuItem nameDesc = new RadioMenuItem("名称降序");
        nameDesc.setUserData("name desc");
        nameDesc.setToggleGroup(viewToggleGroup);

        RadioMenuItem timeAsc = new RadioMenuItem("时间升序");
        timeAsc.setUserData("updated_at asc");
        timeAsc.setToggleGroup(viewToggleGroup);

        RadioMenuItem timeDesc = new RadioMenuItem("时间降序");
        timeDesc.setUserData("updated_at desc");
        timeDesc.setToggleGroup(viewToggleGroup);

        sortMenu.getItems().addAll(nameAsc, nameDesc, timeAsc, timeDesc);
        // 从配置获取排序方式，默认时间降序
        String history_order = BaseViewModel.getSetting("folder_order_" + folderTreeId, "updated_at desc");
        // 设置默认排序选中
        for (MenuItem item : sortMenu.getItems()) {
            String itemStr = (String) item.getUserData();
            // Matching ignores case; if the stored value matches no item, nothing is selected and
            // init runs the command itself.
            if (itemStr.equalsIgnoreCase(history_order)) {
                ((RadioMenuItem) item).setSelected(true);
            }
        }
        return sortMenu;
    }

    /**
     * Creates the view.
     */
    private void createView() {

        // The panel may grow from 300 to 600 pixels wide.
        int minSplitWidth = 300;
        int maxSplitWidth = minSplitWidth * 2;

        // little hack to make the left pane insensitive and the right pane sensitive to resizing.
        SplitPane.setResizableWithParent(this, false);

        setPrefWidth(minSplitWidth);
        setMinWidth(minSplitWidth);
        setMaxWidth(maxSplitWidth);

        getStyleClass().add("bordered");

        // 目录
        VBox.setVgrow(this, Priority.ALWAYS);

        toolBar = new ToolBar();
        toolBar.setPadding(new javafx.geometry.Insets(5, 5, 5, 5));

        // 刷新
        Button reloadBtn = new Button(null, new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        reloadBtn.getStyleClass().addAll("small");
        // Same steps as reload(): clear the filter, then run the command.
        reloadBtn.setOnMouseClicked(event -> {
            treeFilter.setText("");
            command.execute();
        });
        toolBar.getItems().add(reloadBtn);

        // 过滤
        treeFilter = new CustomTextField();
        treeFilter.getStyleClass().add("small");
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);

        // Clearing the filter keeps the selected folder in view: it is reselected and the list
        // scrolled so it sits about five rows below the top.
        clearBtn.setOnMouseClicked(event -> {
            if (StringUtils.isEmpty(treeFilter.getText())) {
                return;
            }
            MyCheckBoxTreeItem<FileItem> lastSelectItem = (MyCheckBoxTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
            treeFilter.setText("");
            if (lastSelectItem != null) {
                treeView.getSelectionModel().select(lastSelectItem);
                // Example: selected index 20 scrolls to row 15; index 3 gives -2, which is clamped
                // to 0.
                int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                if (scrollTo < 0) {
                    scrollTo = 0;
                }
                treeView.scrollTo(scrollTo);
            }
        });

        treeFilter.setPromptText("过滤");
        treeFilter.setRight(clearBtn);
        treeFilter.setPrefWidth(100);
        treeFilter.setMaxWidth(100);
        treeFilter.setMinWidth(45);
        treeFilter.setFocusTraversable(false);


        // tree root node

        root = new MyCheckBoxTreeItem<FileItem>(rootFileItem);
        root.setItem_id("root");
        // Recomputed whenever the filter text changes; an empty or null text yields a null
        // predicate, meaning no filtering.
        root.predicateProperty().bind(Bindings.createObjectBinding(() -> {
            if (treeFilter.getText() == null || treeFilter.getText().isEmpty()) {
                return null;
            } else {
                // Checks run in order: items without a drive id and the item with file id "root"
                // always pass, then children of the selected folder pass (unless their parent id
                // is "root"), and only then is the name or pinyin matched.
                return TreeItemPredicate.create(item -> {
                    try {
                        if (StringUtils.isEmpty(item.getDrive_id())) {
                            return true;
                        }
                        if ("root".equalsIgnoreCase(item.getFile_id())) {
                            return true;
                        }
                        TreeItem<FileItem> selectedFolder = treeView.getSelectionModel().getSelectedItem();
                        if (selectedFolder != null && null != selectedFolder.getValue()) {
                            // 不移除父节点的子节点
                            if (!"root".equalsIgnoreCase(item.getParent_file_id())) {
                                if (item.getParent_file_id().equalsIgnoreCase(selectedFolder.getValue().getFile_id())) {
                                    return true;
                                }
                            }
                        }

                        // The key is trimmed and lower-cased; inner spaces are kept and quoted
                        // like any other character.
                        String key = treeFilter.getText().trim().toLowerCase();
                        // Builds one group per key character, in order, each character matched
                        // literally. For the key "zs", the pattern needs two consecutive
                        // parenthesised groups in the pinyin: the first
                        // containing z, the next containing s.
                        StringBuffer conditionBuffer = new StringBuffer(".*");
                        for (int i = 0; i < key.trim().length(); i++) {
                            conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                        }
                        conditionBuffer.append(".*");
                        // With pinyin present, either a pinyin match or a case-insensitive name
                        // substring keeps the item; without pinyin only the substring test
                        // applies.
                        if (StringUtils.isNotEmpty(item.getPinyin())) {
                            return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                        }
                        return item.getName().toLowerCase().contains(key);
                    } catch (Exception ex) {
                        return true;
                    }
                });
            }
        }, treeFilter.textProperty()));

        // While the command runs, the reload button and the filter field are disabled, so they
        // cannot start another reload or filter mid-load.
        command.runningProperty().addListener((observable, oldValue, newValue) -> {
            reloadBtn.setDisable(newValue);
            treeFilter.setDisable(newValue);
        });

        // 全部折叠
        Button collapseBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_COLLAPSE));
        collapseBtn.getStyleClass().addAll("small");
        collapseBtn.setTooltip(new Tooltip("全部折叠"));
        // Runs on the FX thread: the selection is cleared, every non-root item is collapsed and
        // the cells are redrawn.
        collapseBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                treeView.getSelectionModel().clearSelection();
                collapseTreeView(root);
                treeView.refresh();
            });
            event.consume();
        });

        // 全部展开
        Button expandBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_EXPAND));
        expandBtn.setTooltip(new Tooltip("全部展开"));
        expandBtn.getStyleClass().addAll("small");
        // Expands every loaded item, then refreshes the cells so checkbox and icon graphics are
        // redrawn.
        expandBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                expandTreeView(root);
                treeView.refresh();
            });
            event.consume();
        });

        // The sort menu is always built, because init reads its items, and only afterwards removed
        // for the save history tree.
        toolBar.getItems().add(initSortMenu());
        // 不显示排序
        if ("save_history".equalsIgnoreCase(this.getFolderTreeId()) && toolBar.getItems().contains(sortMenu)) {
            toolBar.getItems().remove(sortMenu);
        }

        toolBar.getItems().add(treeFilter);
        toolBar.getItems().add(expandBtn);
        toolBar.getItems().add(collapseBtn);
        // 以下不显示工具栏
        if (this.getFolderTreeId().equalsIgnoreCase("share")
                || this.getFolderTreeId().equalsIgnoreCase("recyclebin")
                || this.getFolderTreeId().equalsIgnoreCase("restore")
                || this.getFolderTreeId().equalsIgnoreCase("album")) {
        } else {
            // For the listed tree ids the toolbar is still built and can be reached through
            // getToolBar, but it is not added to this panel.
            this.getChildren().add(toolBar);
        }


        // tree view
        VBox.setVgrow(treeView, Priority.ALWAYS);
        treeView.getStyleClass().addAll("dense", "edge-to-edge");
        treeView.setId("folder-tree");
        // Each cell shows its content only through the graphic: the inherited checkBox followed by
        // the folder icon and name from getIcon.
        treeView.setCellFactory(new Callback<TreeView<FileItem>, TreeCell<FileItem>>() {
            @Override
            public TreeCell call(TreeView param) {
                TreeCell<FileItem> treeCell = new MyCheckBoxTreeCell<FileItem>() {
                    @Override
                    public void updateItem(FileItem item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused, so an empty cell must drop the text and graphic left
                        // by its previous item.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            TreeItem<FileItem> treeItem = getTreeItem();
                            setText(null);
                            HBox hBox = CheckBoxFolderTree.this.getIcon(item);
                            hBox.getChildren().add(0, checkBox);
                            setGraphic(hBox);


                            // The previous item's bindings are removed before binding to the new
                            // one; otherwise a reused cell would keep toggling the old item's
                            // state.
                            if (booleanProperty != null) {
                                checkBox.selectedProperty().unbindBidirectional((BooleanProperty) booleanProperty);
                            }
                            if (indeterminateProperty != null) {
                                checkBox.indeterminateProperty().unbindBidirectional(indeterminateProperty);
                            }
                            // CheckBoxTreeItem state is bound both ways for selected and
                            // indeterminate; any other item goes through selectedStateCallback,
                            // which must be set, and only its selected state is bound.
                            if (treeItem instanceof CheckBoxTreeItem<FileItem>) {
                                CheckBoxTreeItem<FileItem> cbti = (CheckBoxTreeItem<FileItem>) treeItem;
                                booleanProperty = cbti.selectedProperty();
                                checkBox.selectedProperty().bindBidirectional((BooleanProperty) booleanProperty);
                                indeterminateProperty = cbti.indeterminateProperty();
                                checkBox.indeterminateProperty().bindBidirectional(indeterminateProperty);
                            } else {
                                Callback<TreeItem<FileItem>, ObservableValue<Boolean>> callback = getSelectedStateCallback();
                                if (callback == null) {
                                    throw new NullPointerException("The CheckBoxTreeCell selectedStateCallbackProperty can not be null");
                                }
                                booleanProperty = callback.call(treeItem);
                                if (booleanProperty != null) {
                                    checkBox.selectedProperty().bindBidirectional((BooleanProperty) booleanProperty);
                                }
                            }
                        }
                    }
                };
                // A click toggles expansion for every item except the root, matched by file id;
                // the toggle is deferred to the FX thread and exceptions, such as a null item
                // value, are ignored.
                treeCell.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        Platform.runLater(() -> {
                            try {
                                if (treeCell.getTreeItem() != null) {
                                    // 根节点以外的节点点击时切换展开状态
                                    if (!root.getValue().getFile_id().equalsIgnoreCase(treeCell.getTreeItem().getValue().getFile_id())) {
                                        treeCell.getTreeItem().setExpanded(!treeCell.getTreeItem().isExpanded());
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        });
                    }
                });
                return treeCell;
            }
        });
        // Each non-null selection starts a new thread running getFolders with expand set to true;
        // the method's lock makes such loads run one after another.
        treeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<FileItem>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<FileItem>> observable, TreeItem<FileItem> oldValue, TreeItem<FileItem> newValue) {
                if (null != newValue) {
                    MyCheckBoxTreeItem<FileItem> currentSelectItem = (MyCheckBoxTreeItem<FileItem>) newValue;
                    new Thread(() -> getFolders(currentSelectItem, true)).start();
                }
            }
        });
        // The root is shown so it can be selected and reloaded like any folder.
        treeView.setShowRoot(true);
        treeView.setRoot(root);
        // 展开根节点，否则不显示节点下面的列表
        root.setExpanded(true);
        this.getChildren().add(treeView);
    }

    /**
     * 通过关键字搜索文件夹
     *
     * @param key
     */
    public void searchFolder(String key, int keyType) {
        // Pages through search results, 100 items per request, in the current sort order, adding
        // every folder as a child of the root; keyType 1 searches by keyword, keyType 2 by query.
        // Errors end the search quietly.
        String next_marker = "first";
        if (StringUtils.isEmpty(key)) {
            return;
        }
        try {
            // 搜索值前设置选中根节点
            Platform.runLater(() -> treeView.getSelectionModel().select(root));
            while (StringUtils.isNotEmpty(next_marker)) {
                JSONObject resObj = null;
                // 通过搜索
                if (keyType == 1) {
                    resObj = AliWebApiUtils.search(root.getValue().getDrive_id(), "folder", "", key, 100, next_marker, order_by, order_direction, 480);
                } else if (keyType == 2) {
                    // 通过选择搜索
                    resObj = AliWebApiUtils.searchByQuery(root.getValue().getDrive_id(), key, 100, next_marker, order_by, order_direction, 480);
                }

                // A response without next_marker ends the loop after this page.
                if (resObj.containsKey("next_marker")) {
                    next_marker = resObj.getString("next_marker");
                } else {
                    next_marker = "";
                }
                if (resObj.containsKey("items")) {
                    JSONArray items = resObj.getJSONArray("items");
                    int len = items.size();
                    for (int j = 0; j < len; j++) {
                        FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                        if (null != item) {
                            // item自带的marker
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");
                            MyCheckBoxTreeItem myCheckBoxTreeItem = new MyCheckBoxTreeItem<FileItem>(item);
                            myCheckBoxTreeItem.setItem_id(item.getFile_id());
                            Platform.runLater(() -> {
                                // Children are added and the root expanded on the FX thread, as
                                // each item is built off that thread.
                                root.addChild(myCheckBoxTreeItem);
                                if (!root.isExpanded()) {
                                    root.setExpanded(true);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * get folder by folder id
     *
     * @param treeItem
     */
    public synchronized void getFolders(MyCheckBoxTreeItem<FileItem> treeItem, boolean expand) {
        // 收藏和相册树不可点击
        if ("remote_starred".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            // Virtual roots and entries (starred, photos, restore, recycle bin, search, save
            // history) have no folder listing and are left untouched.
            return;
        }
        if ("remote_photo".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            return;
        }
        if (treeItem.getValue().getFile_id().startsWith("remote_restore")) {
            return;
        }
        if (treeItem.getValue().getFile_id().startsWith("remote_recyclebin")) {
            return;
        }
        // 搜索树不可点击
        if (treeItem.getValue().getFile_id().startsWith("remote_search")) {
            return;
        }
        // 取消收藏不可点击
        if (treeItem.getValue().getFile_id().startsWith("remote_starred_")) {
            return;
        }
        // 保存播放进度
        if ("remote_save_history".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            return;
        }
        // An empty marker means every page has been loaded, so nothing is fetched.
        if (StringUtils.isEmpty(treeItem.getValue().getFolder_next_marker())) {
            return;
        }
        // 不可获取相册文件夹
        if (StringUtils.isNotEmpty(treeItem.getValue().getAlbum_id())) {
            // Album items have no subfolders to fetch.
            return;
        }
        try {
            String next_marker = treeItem.getValue().getFolder_next_marker();
            // "first" means a fresh load: the old children are cleared on the FX thread before the
            // new pages are added.
            if ("first".equalsIgnoreCase(next_marker)) {
                Platform.runLater(() -> {
                    if (!(treeItem.getInternalChildren().isEmpty())) {
                        treeItem.getInternalChildren().clear();
                    }
                });
            }
            // One request per page; the API gets an empty marker for "first", and the returned
            // marker is stored on the item, so an interrupted load can go on from the last page.
            while (StringUtils.isNotEmpty(next_marker)) {
                // 相册需要单独获取文件夹
                if ("remote_album_all".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
                    // The album list ignores the tree's sort order and always uses time
                    // descending.
                    JSONObject resObj = BaseViewModel.aliWebApi.albumList("first".equalsIgnoreCase(next_marker) ? "" : next_marker, 100, "updated_at", "DESC");
                    if (resObj.containsKey("next_marker")) {
                        next_marker = resObj.getString("next_marker");
                        treeItem.getValue().setFolder_next_marker(next_marker);
                    } else {
                        next_marker = "";
                    }
                    if (resObj.containsKey("items")) {
                        JSONArray items = resObj.getJSONArray("items");
                        int len = items.size();
                        for (int j = 0; j < len; j++) {
                            JSONObject obj = items.getJSONObject(j);
                            FileItem item = new FileItem();
                            item.setName(obj.getString("name"));
                            item.setDrive_id(treeItem.getValue().getDrive_id());
                            item.setType("folder");
                            item.setAlbum_id(obj.getString("album_id"));
                            // The "album_-_" prefix plus the album id gives each album a file id;
                            // its empty folder marker and set album id make getFolders skip it
                            // later.
                            item.setFile_id("album_-_" + obj.getString("album_id"));
                            item.setFolder_count(obj.getInteger("image_count"));
                            if (null != item) {
                                // item自带的marker
                                item.setFolder_next_marker("");
                                item.setNext_marker("first");
                                MyCheckBoxTreeItem myCheckBoxTreeItem = new MyCheckBoxTreeItem<FileItem>(item);
                                myCheckBoxTreeItem.setItem_id(item.getFile_id());
                                Platform.runLater(() -> {
                                    treeItem.addChild(myCheckBoxTreeItem);
                                    if (!treeItem.isExpanded() && !treeItem.isLeaf()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Asks only for folders, 100 per page, in the order chosen in the sort menu.
                    JSONObject resObj = BaseViewModel.aliOpenApi.listFile(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id(), "first".equalsIgnoreCase(next_marker) ? "" : next_marker, "folder", "", 100, order_by, order_direction);
                    if (resObj.containsKey("next_marker")) {
                        next_marker = resObj.getString("next_marker");
                        // If the last page returns an empty marker, later selections of this item
                        // skip loading until a reload sets "first" again.
                        treeItem.getValue().setFolder_next_marker(next_marker);
                    } else {
                        next_marker = "";
                    }
                    if (resObj.containsKey("items")) {
                        JSONArray items = resObj.getJSONArray("items");
                        int len = items.size();
                        for (int j = 0; j < len; j++) {
                            FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                            if (null != item) {
                                // item自带的marker
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                MyCheckBoxTreeItem<FileItem> myCheckBoxTreeItem = new MyCheckBoxTreeItem<FileItem>(item);
                                myCheckBoxTreeItem.setItem_id(item.getFile_id());
                                Platform.runLater(() -> {
                                    treeItem.addChild(myCheckBoxTreeItem);
                                    // 根节点默认展开，其他节点按 expand 参数设置
                                    if ("root".equalsIgnoreCase(myCheckBoxTreeItem.getValue().getFile_id())) {
                                        myCheckBoxTreeItem.setExpanded(true);
                                    } else {
                                        myCheckBoxTreeItem.setExpanded(expand);
                                    }

                                    // The parent is expanded once it has children, so new folders
                                    // show up without a click.
                                    if (!treeItem.isExpanded() && !treeItem.isLeaf()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // When nothing is selected, the loaded item is selected; that selection fires the
            // listener, which starts another getFolders for it on a new thread.
            Platform.runLater(() -> {
                if (null == treeView.getSelectionModel().getSelectedItem()) {
                    treeView.getSelectionModel().select(treeItem);
                }
            });
        }

    }


    /**
     * Row layout: folder icon, name label and a trailing spacer; the cell inserts its checkbox in
     * front of the icon.
     */
    private HBox getIcon(FileItem item) {
        HBox iconBox = new HBox(15d);
        HBox.setHgrow(iconBox, Priority.ALWAYS);

        iconBox.setAlignment(Pos.CENTER_RIGHT);
        iconBox.setPadding(new Insets(0, 0, 0, 10d));

        FontIcon fontIcon = new FontIcon(Feather.FOLDER);

        iconBox.getChildren().add(fontIcon);
        iconBox.getChildren().add(new Label(item.getName()));

        iconBox.getChildren().add(new Spacer());
        return iconBox;
    }

    public String getFolderTreeId() {
        return folderTreeId;
    }

    public FileItem getRootFileItem() {
        return rootFileItem;
    }

}
