/*
 * Builds a folder-tree side panel: a VBox holding a toolbar (sort box, folder filter field, clear,
 * refresh and collapse buttons) above a TreeView whose hidden root holds virtual favorite and
 * history nodes, the drive root, and an optional search node. init must run before any other
 * method, because it creates every node; setSecondaryMouseClickedEvent only takes effect when
 * called before init, while setSearchTextfield must come after it, since it inserts into root.
 * Folder contents come in page by page through loadTree, driven by each item's folder_next_marker:
 * "first" means clear and start over, empty means fully loaded, and any other value is the next
 * page token. Each page's network callback builds child items off the UI thread, queues the tree
 * changes through Platform.runLater and calls loadTree again until the marker runs out.
 * folderPathMap collects child-to-parent folder ids as pages load, and getTreePath walks that map.
 */
package com.gardatra.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.DragItem;
import com.gardatra.entity.DragVo;
import com.gardatra.entity.FavoriteRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FolderTreeNameComparator;
import com.gardatra.utils.Alerts;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.Constants;
import com.gardatra.utils.StringUtils;
import com.torrono.xJavaFxTool.utils.TooltipUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the panel's controls and tree items as fields, so the toolbar handlers, cell factory and
 * load callbacks created in init can all reach the same tree and sort state.
 */
public class FolderTreeView {
    private static final Logger logger = Logger.getLogger("snail");
    /**
     * Sort column sent to the drive listing and used for the favorites query; init overwrites it
     * from DatabaseHelper and the sort box replaces it on each change.
     */
    public String order_by = "updated_at";
    /**
     * Sort direction paired with order_by; only the value "ASC" (any case) counts as ascending,
     * and anything else sorts descending.
     */
    public String order_direction = "DESC";
    TextField treeFilter;
    private VBox treeBox;
    private ToolBar toolBar;
    private TextField searchTextfield;
    private TreeView<FileItem> treeView;
    private FilterableTreeItem<FileItem> root;
    private FilterableTreeItem<FileItem> rootFolderItem;
    private FilterableTreeItem<FileItem> favoriteItem;
    private FilterableTreeItem<FileItem> historyItem;
    private FilterableTreeItem<FileItem> searchItem;
    /**
     * Maps each loaded folder's file_id to its parent_file_id; filled by the favorites and
     * drive-listing branches of loadTree and read by getTreePath.
     */
    private Map<String, String> folderPathMap = new HashMap<String, String>();
    /**
     * When true, a sort change in the toolbar is also saved through DatabaseHelper.changeSort;
     * when false it only affects this panel.
     */
    private boolean syncSortToSetting = false;
    /**
     * Optional outside listener; the tree's own selection listener forwards to it only when it is
     * non-null.
     */
    private ChangeListener itemSelectedChangeListener;
    /**
     * Optional mouse-click filter; init attaches it only if it was set beforehand.
     */
    private EventHandler secondaryMouseClickedEvent;
    /**
     * Loaded once per instance from the classpath and shared by the search and favorite items; a
     * missing resource makes getResource return null and construction fail.
     */
    private Image folderIcon = new Image(getClass().getResource("/image/folder.png").toExternalForm());

    public ToolBar getToolBar() {
        return toolBar;
    }

    public boolean isSyncSortToSetting() {
        return syncSortToSetting;
    }

    public void setSyncSortToSetting(boolean syncSortToSetting) {
        this.syncSortToSetting = syncSortToSetting;
    }

    /**
     * Returns null when nothing is selected; the cast holds because every item this class adds to
     * the tree is a FilterableTreeItem.
     */
    public FilterableTreeItem<FileItem> getSelectedTreeItem() {
        return (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
    }

    /**
     * Recursively collapses an item and all of its descendants; leaves and null are skipped, so
     * recursion stops at the bottom of each branch.
     */
    private void collapseTreeView(TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(false);
            for (TreeItem<?> child : item.getChildren()) {
                collapseTreeView(child);
            }
        }
    }

    /**
     * Returns the child list that every add and clear in this class works on, rather than
     * TreeItem.getChildren.
     */
    public ObservableList<TreeItem<FileItem>> getLeafItems(FilterableTreeItem<FileItem> treeItem) {
        return treeItem.getInternalChildren();
    }

    /**
     * Restarts paging for the currently selected item and expands it; nothing happens when no item
     * is selected.
     */
    public void reload() {
        reloadTree(null, true);
    }

    /**
     * Scans only the direct children of treeItem for a case-insensitive file_id match; deeper
     * descendants are not searched and no match leaves the selection unchanged.
     */
    public void selectFolder(FilterableTreeItem<FileItem> treeItem, String file_id) {
        ObservableList<TreeItem<FileItem>> treeItems = getLeafItems(treeItem);
        if (!treeItems.isEmpty()) {
            for (TreeItem<FileItem> item : treeItems) {
                FilterableTreeItem<FileItem> filterableTreeItemItem = (FilterableTreeItem<FileItem>) item;
                if (filterableTreeItemItem.getValue().getFile_id().equalsIgnoreCase(file_id)) {
                    // Resetting the marker to "first" makes the next load of this folder clear its
                    // children and fetch from page one.
                    filterableTreeItemItem.getValue().setFolder_next_marker("first");
                    treeView.getSelectionModel().select(filterableTreeItemItem);
                    // Scrolling is skipped only when the show_folder_sync setting is anything
                    // other than "true"; a missing setting defaults to "true".
                    if ("true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("show_folder_sync", "true"))) {
                        // Scrolls so the selection sits about five rows below the top; for a
                        // selected index of 12 it scrolls to 7, and for index 3 the negative
                        // result is clamped to 0.
                        int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                        if (scrollTo < 0) {
                            scrollTo = 0;
                        }
                        treeView.scrollTo(scrollTo);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Finds an already loaded folder by file_id and reloads it from its first page; folders not
     * yet loaded into the tree cannot be found, and a miss does nothing.
     */
    public void reloadTree(FilterableTreeItem<FileItem> treeItem, String file_id, boolean expend) {
        // "root" bypasses the search and always reloads the drive root item directly.
        if ("root".equalsIgnoreCase(file_id)) {
            rootFolderItem.getValue().setFolder_next_marker("first");
            loadTree(rootFolderItem, expend);
            return;
        }
        // A null start point means the search begins at the drive root, not at the hidden root, so
        // favorites and history are not searched.
        if (null == treeItem) {
            treeItem = rootFolderItem;
        }
        ObservableList<TreeItem<FileItem>> treeItems = getLeafItems(treeItem);
        if (!treeItems.isEmpty()) {
            for (TreeItem<FileItem> item : treeItems) {
                FilterableTreeItem<FileItem> filterableTreeItemItem = (FilterableTreeItem<FileItem>) item;
                if (filterableTreeItemItem.getValue().getFile_id().equalsIgnoreCase(file_id)) {
                    filterableTreeItemItem.getValue().setFolder_next_marker("first");
                    loadTree(filterableTreeItemItem, expend);
                    return;
                } else if (!filterableTreeItemItem.getInternalChildren().isEmpty()) {
                    reloadTree(filterableTreeItemItem, file_id, expend);
                }
            }
        }
    }

    /**
     * Reloads one item from page one; a null item falls back to the current selection, and if that
     * is also null the call does nothing.
     */
    public void reloadTree(FilterableTreeItem<FileItem> treeItem, boolean expend) {
        if (treeItem == null) {
            treeItem = getSelectedTreeItem();
        }
        if (treeItem != null) {
            treeItem.getValue().setFolder_next_marker("first");
            loadTree(treeItem, expend);
        }
    }

    public VBox getTreeBox() {
        return treeBox;
    }

    public FilterableTreeItem<FileItem> getSearchItem() {
        return searchItem;
    }

    public TextField getTreeFilter() {
        return treeFilter;
    }

    /**
     * Builds all widgets and tree items; must run once before the getters, reload methods or
     * setSearchTextfield are used.
     */
    public void init(int width) {
        order_by = DatabaseHelper.getInstance().order_by;
        order_direction = DatabaseHelper.getInstance().order_direction;
        treeBox = new VBox();
        // A width of 0 fixes min, pref and max width to the saved left_tree_width setting, or to
        // 385 when it is empty; any other width only sets the preferred width and leaves the box
        // free to resize.
        if (width == 0) {
            String left_tree_width = DatabaseHelper.getInstance().getSetting("left_tree_width", "");
            if (StringUtils.isNotEmpty(left_tree_width)) {
                // A non-numeric saved width throws NumberFormatException here and stops init.
                double split_width = Double.parseDouble(left_tree_width);
                treeBox.setMinWidth(split_width);
                treeBox.setPrefWidth(split_width);
                treeBox.setMaxWidth(split_width);
            } else {
                treeBox.setMinWidth(385);
                treeBox.setPrefWidth(385);
                treeBox.setMaxWidth(385);
            }
        } else {
            treeBox.setPrefWidth(width);
        }

        // Hidden container item; its empty file_id never matches a real folder, and showRoot is
        // turned off at the end of init.
        root = new FilterableTreeItem<>(new FileItem("", "", "Root", "", "folder"));
        //搜索目录，设置搜索框后才加入
        searchItem = new FilterableTreeItem<>(new FileItem("", "search", "搜索", "", "folder"));

        //加入收藏夹
        favoriteItem = new FilterableTreeItem<>(new FileItem("", "favorite", "收藏夹", "", "folder"));
        // Children are added in the order favorites, history, drive root; setSearchTextfield later
        // puts the search item in front at index 0.
        root.getInternalChildren().add(favoriteItem);

        //加入历史记录
        historyItem = new FilterableTreeItem<>(new FileItem("", "history", "历史记录", "", "folder"));
        root.getInternalChildren().add(historyItem);

        //加入网盘根目录
        rootFolderItem = new FilterableTreeItem<>(new FileItem(DatabaseHelper.getInstance().nowUserRecord.getDrive_id(),
                "root", "我的网盘", "", "folder"));
        root.getInternalChildren().add(rootFolderItem);

        toolBar = new ToolBar();
        toolBar.getStyleClass().add("folder-tool-bar");
        ComboBox sortBox = new ComboBox();
        sortBox.setPrefWidth(95);
        sortBox.setMinWidth(95);
        sortBox.setMaxWidth(95);
        sortBox.getItems().add("名称升序");
        sortBox.getItems().add("名称降序");
        sortBox.getItems().add("时间升序");
        sortBox.getItems().add("时间降序");
        sortBox.getItems().add("大小升序");
        sortBox.getItems().add("大小降序");
        sortBox.setFocusTraversable(false);
        // Shows the saved sort as the starting value; this first value reaches the listener with a
        // null old value and so causes no reload.
        sortBox.setValue(DatabaseHelper.getInstance().getNowSortStr(1));
        sortBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                String oldStr = (String) oldValue;
                String newStr = (String) newValue;
                // Acts only on a real change between two non-null labels, so clearing or
                // re-picking the same label does not reload.
                if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                    // Each label maps to one column and direction, and any unrecognised label
                    // falls back to updated_at DESC.
                    if (newStr.equalsIgnoreCase("名称升序")) {
                        order_by = "name";
                        order_direction = "ASC";
                    } else if (newStr.equalsIgnoreCase("名称降序")) {
                        order_by = "name";
                        order_direction = "DESC";
                    } else if (newStr.equalsIgnoreCase("时间升序")) {
                        order_by = "updated_at";
                        order_direction = "ASC";
                    } else if (newStr.equalsIgnoreCase("时间降序")) {
                        order_by = "updated_at";
                        order_direction = "DESC";
                    } else if (newStr.equalsIgnoreCase("大小升序")) {
                        order_by = "size";
                        order_direction = "ASC";
                    } else if (newStr.equalsIgnoreCase("大小降序")) {
                        order_by = "size";
                        order_direction = "DESC";
                    } else {
                        order_by = "updated_at";
                        order_direction = "DESC";
                    }
                    if (syncSortToSetting) {
                        DatabaseHelper.getInstance().changeSort(order_by, order_direction);
                    }
                    // Reloads only the selected folder with the new order; other loaded folders
                    // keep their old order until they are reloaded.
                    reloadTree(getSelectedTreeItem(), true);
                }
            }
        });
        toolBar.getItems().add(sortBox);

        treeFilter = new TextField();
        treeFilter.setPrefWidth(120);
        treeFilter.setMaxWidth(120);
        treeFilter.setMinWidth(45);
        treeFilter.setFocusTraversable(false);
        treeFilter.setPromptText("过滤文件夹");
        // On Enter with non-blank text, the text is cleared and set back trimmed, which fires two
        // textProperty changes so the filter predicate below is rebuilt even if the text did not
        // change.
        treeFilter.setOnKeyPressed((new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER && StringUtils.isNotEmpty(treeFilter.getText().trim())) {
                    String tempText = treeFilter.getText().trim();
                    treeFilter.setText("");
                    treeFilter.setText(tempText);
                }
            }
        }));
        toolBar.getItems().add(treeFilter);

        // The predicate is rebuilt on each textProperty change and set on root; empty or null text
        // gives a null predicate.
        root.predicateProperty().bind(Bindings.createObjectBinding(() -> {
            if (treeFilter.getText() == null || treeFilter.getText().isEmpty()) {
                return null;
            }
            // Checked per item: children of the currently selected folder always pass, so
            // filtering does not hide the open folder's own contents.
            return TreeItemPredicate.create(item -> {
                TreeItem<FileItem> selectedFolder = treeView.getSelectionModel().getSelectedItem();
                if (selectedFolder != null && null != selectedFolder.getValue()) {
                    if (item.getParent_file_id().equalsIgnoreCase(selectedFolder.getValue().getFile_id())) {
                        return true;
                    }
                }
                // The key is read when the predicate runs, not when the binding was built, so it
                // always reflects the field's current text.
                String key = treeFilter.getText().trim().toLowerCase();
                // The pattern adds one group per key character, quoted literally, in order. For key "ab" it matches like
                // .*\([0-9a-z]*a[0-9a-z]*\)\([0-9a-z]*b[0-9a-z]*\).* so each character must fall
                // inside a separate, consecutive parenthesised group of the pinyin string.
                StringBuffer conditionBuffer = new StringBuffer(".*");
                for (int i = 0; i < key.trim().length(); i++) {
                    conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                }
                conditionBuffer.append(".*");
                // An item with pinyin passes when its pinyin matches the grouped pattern or its
                // lowercased name contains the key; without pinyin only the name check applies.
                if (StringUtils.isNotEmpty(item.getPinyin())) {

                    return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                } else {
                    return item.getName().toLowerCase().contains(key);
                }
            });
        }, treeFilter.textProperty()));

        // Clears the filter while keeping the user's place: it remembers the selection, empties
        // the text, then selects and scrolls back to it.
        Button clearFilterBtn = new Button("清空");
        clearFilterBtn.setPrefWidth(45);
        clearFilterBtn.setMinWidth(45);
        clearFilterBtn.setMaxWidth(45);
        clearFilterBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An already empty filter makes the click a no-op, so the selection and scroll
                // position stay as they are.
                if (StringUtils.isEmpty(treeFilter.getText())) {
                    return;
                }
                FilterableTreeItem<FileItem> lastSelectItem = getSelectedTreeItem();
                treeFilter.setText("");
                if (lastSelectItem != null) {
                    // This resets next_marker, a different field from the folder_next_marker that
                    // loadTree pages by.
                    lastSelectItem.getValue().setNext_marker("first");
                    treeView.getSelectionModel().select(lastSelectItem);
                    int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                    if (scrollTo < 0) {
                        scrollTo = 0;
                    }
                    treeView.scrollTo(scrollTo);
                }
            }
        });

        // Reloads the selected folder from its first page and expands it.
        Button reloadBtn = new Button("刷新");
        reloadBtn.setMaxWidth(45);
        reloadBtn.setMinWidth(45);
        reloadBtn.setPrefWidth(45);
        reloadBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                reloadTree(getSelectedTreeItem(), true);
            }
        });

        // Collapses every branch under the hidden root, then selects and expands only the drive
        // root and scrolls it near the top with the same five-row offset.
        Button unfoldBtn = new Button("折叠");
        unfoldBtn.setPrefWidth(45);
        unfoldBtn.setMinWidth(45);
        unfoldBtn.setMaxWidth(45);
        unfoldBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                collapseTreeView(root);
                // Resets next_marker, not the folder_next_marker that loadTree pages by.
                rootFolderItem.getValue().setNext_marker("first");
                treeView.getSelectionModel().select(rootFolderItem);
                rootFolderItem.setExpanded(true);
                int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                if (scrollTo < 0) {
                    scrollTo = 0;
                }
                treeView.scrollTo(scrollTo);
            }
        });
        toolBar.getItems().add(clearFilterBtn);
        toolBar.getItems().add(reloadBtn);
        toolBar.getItems().add(unfoldBtn);
        treeBox.getChildren().add(toolBar);

        treeView = new TreeView<FileItem>(root);
        treeView.setStyle("-fx-font-size: 15 ");
        // The tree height follows the box height minus 20, leaving room for the toolbar above it.
        treeView.prefHeightProperty().bind(treeBox.heightProperty().subtract(20));

        /**
         * 节点显示名称，以及拖拽文件到文件夹进行拷贝或移动
         */
        treeView.setCellFactory(new Callback<TreeView<FileItem>, TreeCell<FileItem>>() {
            // Shared by every cell this factory creates, so entering a new drop target can remove
            // the highlight left on the previous one.
            TextFieldTreeCell<FileItem> lastDragCell;

            @Override
            public TreeCell<FileItem> call(TreeView<FileItem> view) {

                // Cells show the FileItem name, or nothing for an empty cell; fromString returns
                // null, so edited text never turns back into a FileItem.
                final TextFieldTreeCell<FileItem> cell = new TextFieldTreeCell<FileItem>(new StringConverter<FileItem>() {
                    @Override
                    public String toString(FileItem fileItem) {
                        if (fileItem == null) {
                            return "";
                        }
                        return fileItem.getName();
                    }

                    @Override
                    public FileItem fromString(String s) {
                        return null;
                    }
                });

                cell.setOnDragEntered(event -> {
                    // Empty cells and the favorite, search and history nodes are never drop
                    // targets: their events are consumed without highlighting or accepting a
                    // transfer.
                    if (cell.getItem() == null
                            || "favorite".equalsIgnoreCase(cell.getItem().getFile_id())
                            || "search".equalsIgnoreCase(cell.getItem().getFile_id())
                            || "history".equalsIgnoreCase(cell.getItem().getFile_id())
                    ) {
                        event.consume();
                        return;
                    }
                    if (lastDragCell != null) {
                        lastDragCell.getStyleClass().remove("tree-cell-dragover");
                    }
                    Dragboard db = event.getDragboard();
                    // Only drags that carry Constants.SERIALIZED_MIME_TYPE content highlight the
                    // cell; other drags pass through unconsumed.
                    if (db.hasContent(Constants.SERIALIZED_MIME_TYPE)) {
                        cell.getStyleClass().add("tree-cell-dragover");
                        lastDragCell = cell;
                        event.consume();
                    }
                });

                cell.setOnDragOver(event -> {
                    if (cell.getItem() == null
                            || "favorite".equalsIgnoreCase(cell.getItem().getFile_id())
                            || "search".equalsIgnoreCase(cell.getItem().getFile_id())
                            || "history".equalsIgnoreCase(cell.getItem().getFile_id())
                    ) {
                        event.consume();
                        return;
                    }
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(Constants.SERIALIZED_MIME_TYPE)) {
                        // Accepting COPY_OR_MOVE lets the drag gesture decide the mode, while the
                        // copy-or-move choice itself comes from the DragVo type on drop.
                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                        event.consume();
                    }
                });

                cell.setOnDragExited(event -> {
                    // Removes the highlight on every exit, whatever the target.
                    cell.getStyleClass().remove("tree-cell-dragover");
                });

                cell.setOnDragDropped(event -> {
                    if (cell.getItem() == null
                            || "favorite".equalsIgnoreCase(cell.getItem().getFile_id())
                            || "search".equalsIgnoreCase(cell.getItem().getFile_id())
                            || "history".equalsIgnoreCase(cell.getItem().getFile_id())
                    ) {
                        event.consume();
                        return;
                    }
                    cell.getStyleClass().remove("tree-cell-dragover");
                    try {
                        Dragboard db = event.getDragboard();
                        if (db.hasContent(Constants.SERIALIZED_MIME_TYPE)) {
                            // The dragboard content is a JSON string describing the dragged items
                            // and whether they are copied or moved.
                            String draggedStr = (String) db.getContent(Constants.SERIALIZED_MIME_TYPE);
                            DragVo dragVo = JSON.parseObject(draggedStr, DragVo.class);
                            // An AtomicBoolean is used because the flag is set inside the
                            // background lambda and read later in the runLater lambda, and lambdas
                            // can only capture effectively final variables.
                            AtomicBoolean hasFolder = new AtomicBoolean(false);
                            // The target item and tree item are captured before the async work,
                            // because the cell may show a different item by the time that work
                            // finishes.
                            FileItem targetItem = cell.getItem();
                            FilterableTreeItem<FileItem> targetTreeItem = (FilterableTreeItem<FileItem>) cell.getTreeItem();
                            // Runs the transfers on a background thread one item at a time: type
                            // "copy" calls copyFile, and any other type calls moveFile with
                            // "auto_rename".
                            CompletableFuture.runAsync(() -> {
                                // 开启额外线程进行文件转移
                                for (DragItem item : dragVo.getFileItems()) {
                                    if ("folder".equalsIgnoreCase(item.getType())) {
                                        hasFolder.set(true);
                                    }
                                    if ("copy".equalsIgnoreCase(dragVo.getType())) {
                                        TooltipUtil.info(item.getName(), "执行拷贝文件...");
                                        AliApiUtils.copyFile(item.getDriver_id(),
                                                item.getFile_id(), targetItem.getFile_id(), true);
                                    } else {
                                        TooltipUtil.info(item.getName(), "执行移动文件...");
                                        AliApiUtils.moveFile(item.getDriver_id(),
                                                item.getFile_id(), targetItem.getFile_id(), "auto_rename", "");
                                    }
                                }
                                // After all transfers are sent, the UI thread refreshes the target
                                // folder and, for a move, the source folder taken from the first
                                // dragged item's parent; the target's tree node is reloaded only
                                // if a folder was among the dragged items.
                                Platform.runLater(() -> {
                                    // 主线程解决刷新问题
                                    Main.main.checkRefresh(targetItem.getFile_id());
                                    if ("move".equalsIgnoreCase(dragVo.getType())) {
                                        Main.main.checkRefresh(dragVo.getFileItems().get(0).getParent_file_id());
                                    }
                                    if (hasFolder.get()) {
                                        reloadTree(targetTreeItem, true);
                                    }
                                });
                            });
                            // The drop is consumed once the background work has been started, not
                            // after it finishes.
                            event.consume();
                        }
                    } catch (Exception ignored) {
                    }
                });
                return cell;
            }
        });

        // The filter is attached only if setSecondaryMouseClickedEvent was called before init; a
        // later call has no effect on this tree.
        if (null != secondaryMouseClickedEvent) {
            treeView.addEventFilter(MouseEvent.MOUSE_CLICKED, secondaryMouseClickedEvent);
        }

        // Forwards selection changes to the outside listener; while a filter is active, the newly
        // selected folder's marker is reset to "first" so any load it triggers starts from page
        // one, and exceptions are printed instead of being thrown into JavaFX.
        treeView.getSelectionModel().selectedItemProperty().
                addListener((observable, oldValue, newValue) -> {
                    try {
                        if (itemSelectedChangeListener != null) {
                            if(StringUtils.isNotEmpty(treeFilter.getText().trim()) && newValue != null) {
                                newValue.getValue().setFolder_next_marker("first");
                            }
                            itemSelectedChangeListener.changed(observable, oldValue, newValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

        // The hidden root is expanded so its children show as top-level rows even though the root
        // itself is not shown.
        root.setExpanded(true);
        treeView.setShowRoot(false);
        treeBox.getChildren().add(treeView);
    }

    /**
     * Builds a comma-led chain of ancestor ids by following folderPathMap upward, nearest parent
     * first, without the starting id; with entries c→b and b→a, getTreePath("c") returns ",b,a",
     * and an id with no recorded parent returns "".
     */
    private String getTreePath(String file_id) {
        // 遍历获取树型结构
        StringBuffer stringBuffer = new StringBuffer();
        String parent_id = folderPathMap.get(file_id);
        while (StringUtils.isNotEmpty(parent_id)) {
            stringBuffer.append(",").append(parent_id);
            parent_id = folderPathMap.get(parent_id);
        }
        if (stringBuffer.length() > 0) {
            return stringBuffer.toString();
        }
        return "";
    }

    public TreeView<FileItem> getTreeView() {
        return treeView;
    }

    public FilterableTreeItem<FileItem> getRoot() {
        return root;
    }

    public FilterableTreeItem<FileItem> getRootFolderItem() {
        return rootFolderItem;
    }

    public FilterableTreeItem<FileItem> getFavoriteItem() {
        return favoriteItem;
    }

    public FilterableTreeItem<FileItem> getHistoryItem() {
        return historyItem;
    }

    public void setItemSelectedChangeListener(ChangeListener itemSelectedChangeListener) {
        this.itemSelectedChangeListener = itemSelectedChangeListener;
    }

    public void setSecondaryMouseClickedEvent(EventHandler secondaryMouseClickedEvent) {
        this.secondaryMouseClickedEvent = secondaryMouseClickedEvent;
    }

    /**
     * Any non-null field inserts the search item at index 0 of the hidden root, so it must be
     * called after init.
     */
    public void setSearchTextfield(TextField searchTextfield) {
        this.searchTextfield = searchTextfield;
        if (this.searchTextfield != null) {
            root.getInternalChildren().add(0, searchItem);
        }
    }

    /**
     * Fetches one page of child folders for treeItem and chains itself until the marker is
     * exhausted; the search and favorite nodes use their own sources, and every other item is
     * listed through AliApiUtils.listFile.
     */
    public void loadTree(FilterableTreeItem<FileItem> treeItem, boolean expend) {
        FileItem fileItem = treeItem.getValue();
        // An empty marker means every page is already loaded, so nothing is fetched.
        if (StringUtils.isEmpty(fileItem.getFolder_next_marker())) {
            return;
        }
        boolean needClear = false;
        // Only a "first" marker clears the existing children when the page arrives; later pages
        // append.
        if ("first".equalsIgnoreCase(fileItem.getFolder_next_marker())) {
            needClear = true;
        } else {
            needClear = false;
        }
        final boolean finalNeedClear = needClear;
        // The search branch needs a search field with non-blank text; otherwise it returns without
        // touching the tree.
        if ("search".equalsIgnoreCase(fileItem.getFile_id())) {
            try {
                if (searchTextfield == null) {
                    return;
                }
                String key = searchTextfield.getText().trim();
                if (StringUtils.isEmpty(key)) {
                    return;
                }
                // 搜索结果列表
                ObservableList<FilterableTreeItem<FileItem>> treeItems = FXCollections.observableArrayList();
                String search_next_marker = fileItem.getFolder_next_marker();
                // Builds a name-match query with double quotes escaped by a backslash: the key a"b
                // becomes name match "a\"b".
                String query = "name match \"" + key.replaceAll("\"", "\\\\\"") + "\"";
                AliApiUtils.searchFile(
                        DatabaseHelper.getInstance().nowUserRecord.getDrive_id(), search_next_marker,
                        "folder", query, 480, 100, DatabaseHelper.getInstance().search_order_by,
                        DatabaseHelper.getInstance().search_order_direction, new okhttp3.Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {

                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) {
                                // Set on any error, which stops both adding this page's items and
                                // requesting the next page.
                                boolean isCancel = false;
                                try {
                                    String msg = response.body().string();
                                    // 获取文件列表
                                    JSONObject resObj = JSON.parseObject(msg);
                                    if (null == resObj) {
                                        isCancel = true;
                                        return;
                                    }
                                    // A body with a "message" key is treated as an error response
                                    // and shown in an alert instead of being listed.
                                    if (!resObj.containsKey("message")) {
                                        if (resObj.containsKey("next_marker")) {
                                            // The returned next_marker becomes the folder's
                                            // marker, which decides below whether another page is
                                            // fetched.
                                            fileItem.setFolder_next_marker(resObj.getString("next_marker"));
                                        }
                                        if (resObj.containsKey("items")) {
                                            JSONArray items = resObj.getJSONArray("items");
                                            int len = items.size();
                                            for (int i = 0; i < len; i++) {
                                                FileItem item = AliApiUtils.initFileItem(items.getJSONObject(i));
                                                if (null != item) {
                                                    // 加入到左侧列表
                                                    FilterableTreeItem<FileItem> left_Item = new FilterableTreeItem<>(item);
                                                    left_Item.setGraphic(new ImageView(folderIcon));
                                                    treeItems.add(left_Item);
                                                }
                                            }
                                        }
                                    } else {
                                        isCancel = true;
                                        String message = resObj.getString("message");
                                        Platform.runLater(() -> {
                                            Alerts.error("错误提示", "搜索文件夹出错了", message).show();
                                        });
                                    }
                                } catch (Exception e) {
                                    // Any failure, a cancelled call included (取消搜索), stops
                                    // the paging chain, so a bad page is not requested again.
                                    isCancel = true;
                                } finally {
                                    // Platform.runLater runs tasks in the order they are posted,
                                    // so this clear always happens before the add of the same
                                    // page.
                                    if (finalNeedClear) {
                                        Platform.runLater(() -> treeItem.getInternalChildren().clear());
                                    }
                                    if (!isCancel) {
                                        if (!treeItems.isEmpty()) {
                                            Platform.runLater(() -> {
                                                treeItem.getInternalChildren().addAll(treeItems);
                                                if (expend) {
                                                    if (!treeItem.isExpanded()) {
                                                        treeItem.setExpanded(true);
                                                    }
                                                }
                                            });
                                        }
                                        // The next page is requested from this callback's thread;
                                        // the UI changes stay queued on the UI thread.
                                        if (StringUtils.isNotEmpty(fileItem.getFolder_next_marker()) && !isCancel) {
                                            loadTree(treeItem, false);
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
            }
            return;
        } else if ("favorite".equalsIgnoreCase(fileItem.getFile_id())) {
            // 分页逻辑
            try {
                // 收藏的文件夹列表
                ObservableList<FilterableTreeItem<FileItem>> treeItems = FXCollections.observableArrayList();
                // Favorites page by a 1-based page number kept as a string in the marker; "first"
                // maps to page 1.
                String history_next_marker = fileItem.getFolder_next_marker();
                if ("first".equalsIgnoreCase(history_next_marker)) {
                    history_next_marker = "1";
                }
                int page = Integer.parseInt(history_next_marker);
                QueryBuilder<FavoriteRecord, Integer> statementBuilder = DatabaseHelper.getInstance().favoriteRecordDao
                        .queryBuilder();
                // Limits the query to the current user's favorite records of type folder.
                statementBuilder.where().eq("user_id", DatabaseHelper.getInstance().nowUserRecord.user_id).
                        and().eq("type", "folder");
                // Page size is 100, so page 3 skips the first 200 records.
                statementBuilder.offset(Long.valueOf((page - 1) * 100)).limit(100L);
                // Sorts by the same column name as the toolbar setting, ascending only when the
                // direction is "ASC".
                statementBuilder.orderBy(order_by, order_direction.equalsIgnoreCase("ASC"));
                List<FavoriteRecord> historyRecords = DatabaseHelper.getInstance().favoriteRecordDao.query(statementBuilder.prepare());
                // An empty page sets the marker to "" and ends the chain, so a full listing always
                // ends with one empty query.
                if (historyRecords.isEmpty()) {
                    fileItem.setFolder_next_marker("");
                } else {
                    fileItem.setFolder_next_marker("" + (page + 1));
                }

                // Each record becomes a FileItem with a folder icon, and its parent is recorded in
                // folderPathMap.
                for (FavoriteRecord historyRecord : historyRecords) {
                    FileItem hItem = new FileItem();
                    hItem.setFile_id(historyRecord.getFile_id());
                    hItem.setDrive_id(historyRecord.getDrive_id());
                    hItem.setName(historyRecord.getName());
                    hItem.setType(historyRecord.getType());
                    hItem.setCategory(historyRecord.getCategory());
                    hItem.setReal_parent_file_id(historyRecord.getParent_file_id());
                    hItem.setUpdated_at(StringUtils.formateTime(
                            new Date(historyRecord.getUpdated_at()), "yyyy-MM-dd HH:mm:ss"));
                    hItem.setParent_file_id(historyRecord.getParent_file_id());
                    hItem.setSize(historyRecord.getSize());
                    folderPathMap.put(hItem.getFile_id(), hItem.getParent_file_id());
                    FilterableTreeItem<FileItem> left_Item = new FilterableTreeItem<>(hItem);
                    left_Item.setGraphic(new ImageView(folderIcon));
                    treeItems.add(left_Item);
                }
                if (finalNeedClear) {
                    // This clear runs at once on the calling thread, before the page's add is
                    // queued.
                    treeItem.getInternalChildren().clear();
                }
                if (!treeItems.isEmpty()) {
                    Platform.runLater(() -> {
                        treeItem.getInternalChildren().addAll(treeItems);
                        if (expend) {
                            if (!treeItem.isExpanded()) {
                                treeItem.setExpanded(true);
                            }
                        }
                    });
                }
                if (StringUtils.isNotEmpty(fileItem.getFolder_next_marker())) {
                    // The next page is loaded by a direct recursive call on the same thread, so
                    // all favorite pages are queried before loadTree returns.
                    loadTree(treeItem, false);
                }
            } catch (Exception e) {
                logger.error("load favorite folders failed", e);
            }
            return;
        }
        // Lists the folder's child folders using its drive id, file_id and current marker, with
        // the panel's sort settings.
        AliApiUtils.listFile(fileItem.getDrive_id(), fileItem.getFile_id(), fileItem.getFolder_next_marker(),
                "folder", "", 480, 100, order_by, order_direction, new okhttp3.Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {

                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // 子文件夹列表
                        ObservableList<FilterableTreeItem<FileItem>> treeItems = FXCollections.observableArrayList();
                        // Cleared on a null body, an error message or an exception, which stops
                        // the paging chain after this page.
                        boolean loadMore = true;
                        try {
                            String msg = response.body().string();
                            // 获取文件列表
                            JSONObject resObj = JSON.parseObject(msg);
                            if (null == resObj) {
                                loadMore = false;
                                return;
                            }
                            if (!resObj.containsKey("message")) {
                                if (resObj.containsKey("next_marker")) {
                                    fileItem.setFolder_next_marker(resObj.getString("next_marker"));
                                }
                                if (resObj.containsKey("items")) {
                                    JSONArray items = resObj.getJSONArray("items");
                                    int len = items.size();
                                    for (int i = 0; i < len; i++) {
                                        FileItem item = AliApiUtils.initFileItem(items.getJSONObject(i));
                                        if (null != item) {
                                            // 加入到左侧列表
                                            FilterableTreeItem<FileItem> left_Item = new FilterableTreeItem<>(item);
                                            // Records each listed folder's parent so getTreePath
                                            // can walk upward from it later.
                                            folderPathMap.put(item.getFile_id(), item.getParent_file_id());
                                            left_Item.setGraphic(new ImageView(getClass().getResource("/image/folder.png").toExternalForm()));
                                            treeItems.add(left_Item);
                                        }
                                    }
                                }
                            } else {
                                loadMore = false;
                                String message = resObj.getString("message");
                                Platform.runLater(() -> {
                                    logger.error(msg);
                                    Alerts.error("错误提示", "获取文件夹列表出错了", message).show();
                                });
                                // When the folder no longer exists on the drive, its parent is
                                // looked up by id and reloaded, so the missing folder drops out of
                                // the tree.
                                if (message.indexOf("The resource file_id cannot be found") != -1) {
                                    reloadTree(null, fileItem.getParent_file_id(), true);
                                }
                            }
                        } catch (Exception e) {
                            loadMore = false;
                            e.printStackTrace();
                        } finally {
                            if (finalNeedClear) {
                                // Queued before the add below, and runLater keeps that order, so
                                // the old children are gone before the first page appears.
                                Platform.runLater(() -> treeItem.getInternalChildren().clear());
                            }
                            if (!treeItems.isEmpty()) {
                                Platform.runLater(() -> {
                                    treeItem.getInternalChildren().addAll(treeItems);
                                    // 根据设置进行排序
                                    if (order_by.
                                            equalsIgnoreCase("name")) {
                                        FXCollections.sort(treeItem.getInternalChildren(), new FolderTreeNameComparator(
                                                order_direction.
                                                        equalsIgnoreCase("ASC")
                                        ));
                                    }
                                    if (expend) {
                                        if (!treeItem.isExpanded()) {
                                            treeItem.setExpanded(true);
                                        }
                                    }
                                });
                            }
                            // Requests the next page only while the server gave a non-empty marker
                            // and this page had no error.
                            if (StringUtils.isNotEmpty(fileItem.getFolder_next_marker()) && loadMore) {
                                loadTree(treeItem, false);
                            }
                        }
                    }
                });
    }
}
