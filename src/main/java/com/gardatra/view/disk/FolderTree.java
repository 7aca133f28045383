/*
 * Shows one drive's folder hierarchy as a lazily filled JavaFX tree and runs the folder operations
 * offered from it. A background command picks the selected item, or the root when nothing is
 * selected, and getFolders routes it by file_id to a listing method. That method pages through the
 * server using the FileItem's folder_next_marker, where "first" means start over and empty means
 * done, and adds each new child on the FX thread. Selecting an item loads its children, tells the
 * attached DiskTable to navigate and redraws the breadcrumbs. Context-menu, drag-and-drop and
 * keyboard actions call the remote APIs on new threads and publish refreshFileList_ and
 * refreshFolder_ messages through BaseViewModel.MsgCenter, which this tree also subscribes to.
 * folderTreeId must be set before init runs, because init and createView both read it.
 */
package com.gardatra.view.disk;

import atlantafx.base.controls.Breadcrumbs;
import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.DragItem;
import com.gardatra.entity.DragVo;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.Pan115GetFilesParam;
import com.gardatra.feign.Pan115SearchFilesParam;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.TreeItemPredicate;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.FileJumpDialog;
import com.gardatra.view.extend.InputDialog;
import com.gardatra.view.extend.ShareDialog;
import com.gardatra.view.extend.ShowPathDialog;
import com.gardatra.view.transfer.DownloadManager;
import com.gardatra.view.transfer.UploadManager;
import com.gardatra.vo.ShareItemVo;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * As a VBox, it stacks the optional toolbar above the tree view. createView adds both as children,
 * and the pane stays between 300 and 600 pixels wide.
 */
public class FolderTree extends VBox {
    /**
     * Selects the view this tree serves. It is compared, ignoring case, with ids such as "share",
     * "recyclebin", "restore", "favorite", "search", "back_up", "save_history" and "album" to
     * choose the toolbar, menu entries and subscriptions. It also forms the message topic names
     * and the stored sort-setting key, so it must be non-null before init.
     */
    private String folderTreeId;
    /**
     * Folder the caller marks as the current navigation target. When the tree selects an item with
     * the same file_id, diskTable.navigate receives saveFlag false instead of true.
     */
    private FileItem navFileItem;
    /**
     * Advanced search text. It is used only when key is empty: the command then relabels the root
     * and calls searchFolder with keyType 2.
     */
    private SimpleStringProperty searchQuery = new SimpleStringProperty("");
    /**
     * Keyword search text. It is checked before searchQuery, so a non-empty key always wins and
     * searchFolder runs with keyType 1.
     */
    private SimpleStringProperty key = new SimpleStringProperty("");

    /**
     * When it equals "copymove", cells get no drag handlers and ordinary folders get a shorter
     * context menu without download, share, trash or move entries.
     */
    private String treeType = "";
    /**
     * Sort field sent with every listing and search. The sort menu sets it to "name" or
     * "updated_at". getStarredList also maps "size", while loadPan115Folders maps only the first
     * two.
     */
    private String order_by = "updated_at";
    /**
     * Sort direction. The sort menu stores it upper-cased, and the disk_type 2 loaders compare it
     * with "desc", ignoring case, to choose asc 0 or 1.
     */
    private String order_direction = "DESC";
    private ToolBar toolBar;
    private CustomTextField treeFilter;
    /**
     * Pane that the context-menu dialogs attach to. It defaults to the shared
     * BaseViewModel.modalPane and setNextModalPane can replace it. The segment-settings and path
     * dialogs always use the shared pane instead.
     */
    private ModalPane nextModalPane = BaseViewModel.modalPane;
    private FileItem rootFileItem;
    /**
     * Tree item wrapping rootFileItem, created in createView. Loads, searches and openFolder path
     * rebuilds hang their nodes under it, and several lookups fall back to it when nothing is
     * selected.
     */
    private FilterableTreeItem<FileItem> root;
    private TreeView<FileItem> treeView;
    private DiskTable diskTable;
    /**
     * Optional breadcrumb bar. When it is set, each selection change rebuilds it from the last
     * four levels of the selected path, and a normal reload clears its selected crumb.
     */
    private Breadcrumbs<FilterableTreeItem<FileItem>> breadcrumbs;
    /**
     * Created in init. Each execute clears the target item's children and lists them again, or
     * runs a search when key or searchQuery is set.
     */
    private Command command;
    /**
     * Root label saved from rootFileItem. A normal reload restores it after a search has replaced
     * the root's name with a search title.
     */
    private String rootName;
    /**
     * Toolbar sort button. The selection listener disables it while the selected item's file_id is
     * "remote_search".
     */
    private MenuButton sortMenu;

    public String getSearchQuery() {
        return searchQuery.get();
    }

    public SimpleStringProperty searchQueryProperty() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery.set(searchQuery);
    }

    public FileItem getNavFileItem() {
        return navFileItem;
    }

    public void setNavFileItem(FileItem navFileItem) {
        this.navFileItem = navFileItem;
    }

    /**
     * Sets the root and id first because init reads both, then builds the view and starts the
     * first load immediately.
     */
    public FolderTree(FileItem rootFileItem, String folderTreeId) {
        this.rootFileItem = rootFileItem;
        this.folderTreeId = folderTreeId;
        treeView = new TreeView<>();
        init();
    }

    /**
     * Builds only the empty tree view. The caller must then call setFolderTreeId and then
     * setRootFileItem, which runs init. Reversing that order leaves folderTreeId null when init
     * compares it.
     */
    public FolderTree() {
        treeView = new TreeView<>();
    }

    public void setFolderTreeId(String folderTreeId) {
        this.folderTreeId = folderTreeId;

    }

    public void setNextModalPane(ModalPane modalPane) {
        this.nextModalPane = modalPane;
    }

    /**
     * Creates the load command, builds the view, runs the first load and, for trees other than
     * save_share_file, share, recyclebin and restore, subscribes to four message topics. rootName
     * is only taken here when rootFileItem is already set.
     */
    public void init() {
        if (rootFileItem != null) {
            rootName = rootFileItem.getName();
        }
        // The true flag makes the mvvmFX DelegateCommand run the action in the background. This is
        // why tree changes inside the loaders go through Platform.runLater, and why
        // runningProperty is used to disable the reload button and filter while a load runs.
        command = new DelegateCommand(() -> new Action() {
            @Override
            protected void action() {
                FilterableTreeItem<FileItem> selectedTreeItem = (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
                FilterableTreeItem<FileItem> loadTreeItem = null != selectedTreeItem ? selectedTreeItem : root;
                // With disk_type 1, a root whose file_id is "remote_starred" is never reloaded by
                // the command. getFolders would also load nothing for it on that disk type.
                if (loadTreeItem == root && BaseViewModel.userRecord.getDisk_type() == 1 && root.getValue().getFile_id().equalsIgnoreCase("remote_starred")) {
                    return;
                }
                // A reload of the root with a pending key or searchQuery becomes a search. The
                // root's children are replaced by the results and its label becomes a search title
                // instead of a folder listing.
                if (loadTreeItem == root && (StringUtils.isNotEmpty(getKey()) || StringUtils.isNotEmpty(getSearchQuery()))) {
                    if (!root.getInternalChildren().isEmpty()) {
                        root.getInternalChildren().clear();
                    }
                    if (StringUtils.isNotEmpty(getKey())) {
                        root.getValue().setName("关键字“" + getKey() + "”的搜索结果");
                        searchFolder(getKey(), 1);
                    } else if (StringUtils.isNotEmpty(getSearchQuery())) {
                        root.getValue().setName("高级搜索");
                        searchFolder(getSearchQuery(), 2);
                    }
                } else {
                    // This is the normal reload. The selection is cleared so that the loader's
                    // final step, which selects the loaded item when nothing is selected,
                    // reselects the target. The marker is set to "first" so listing restarts from
                    // the first page rather than continuing from a stored cursor.
                    root.getValue().setName(rootName);
                    treeView.getSelectionModel().clearSelection();
                    if (null != breadcrumbs) {
                        Platform.runLater(() -> breadcrumbs.setSelectedCrumb(null));
                    }
                    loadTreeItem.getValue().setFolder_next_marker("first");
                    if (!loadTreeItem.getInternalChildren().isEmpty()) {
                        loadTreeItem.getInternalChildren().clear();
                    }
                    root.getValue().setName(rootFileItem.getName());
                    // Passing expand true makes each child folder added by this load expanded as
                    // soon as it is attached.
                    getFolders(loadTreeItem, true);
                }
            }
        }, true);

        createView();
        // The first load starts here, on the command's background thread, so init returns before
        // any children arrive.
        command.execute(); //初始化后立即执行command以加载数据
        // Share, recyclebin, restore and save_share_file trees receive no refresh, change or open
        // messages.
        if (!getFolderTreeId().equalsIgnoreCase("save_share_file") && !getFolderTreeId().equalsIgnoreCase("share") && !getFolderTreeId().equalsIgnoreCase("recyclebin") && !getFolderTreeId().equalsIgnoreCase("restore")) {
            // Refresh requests can be addressed by drive id or by tree id. payload[0] is a
            // file_id, and reloadTreeList(TreeItem, String) finds that folder among loaded nodes
            // and relists it on the FX thread.
            BaseViewModel.MsgCenter.subscribe(true, "refreshFolder_" + rootFileItem.getDrive_id(), (key, payload) -> Platform.runLater(() -> reloadTreeList(null, (String) payload[0])));
            BaseViewModel.MsgCenter.subscribe(true, "refreshFolder_" + getFolderTreeId(), (key, payload) -> Platform.runLater(() -> reloadTreeList(null, (String) payload[0])));
            // A one-element payload means the folder is on this tree's own drive. A two-element
            // payload carries the drive id second, after the file_id.
            BaseViewModel.MsgCenter.subscribe(true, "changeFolder_" + getFolderTreeId(), (key, payload) -> Platform.runLater(() -> {
                if (payload.length == 1) {
                    openFolder(rootFileItem.getDrive_id(), (String) payload[0]);
                } else if (payload.length == 2) {
                    openFolder((String) payload[1], (String) payload[0]);
                }
            }));
            // Payload is drive id, file id and an optional SuccessCallback that receives
            // diskTable's table view. The callback runs as soon as openFolder returns, which can
            // happen before a background path lookup has finished rebuilding the tree.
            BaseViewModel.MsgCenter.subscribe(true, "openFolder_" + getFolderTreeId(), (key, payload) -> Platform.runLater(() -> {
                openFolder((String) payload[0], (String) payload[1]);
                if (payload.length == 3) {
                    SuccessCallback successCallback = (SuccessCallback) payload[2];
                    successCallback.success(diskTable.getDynamicTableView());
                }
            }));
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

    public void setTreeType(String treeType) {
        this.treeType = treeType;
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public CustomTextField getTreeFilter() {
        return treeFilter;
    }

    public TreeView<FileItem> getTreeView() {
        return treeView;
    }

    public Command getCommand() {
        return command;
    }

    private MenuItem createItem(String text, Ikon ikon) {
        MenuItem item = new MenuItem(text);
        if (ikon != null) {
            item.setGraphic(new FontIcon(ikon));
        }
        return item;
    }

    /**
     * Builds and shows the context menu for the selected tree item based on its properties.
     *
     * @param me The MouseEvent that triggered the call.
     * @return The shown context menu, or null if none applies.
     */
    public ContextMenu showContextMenu(MouseEvent me) {
        // Share, recyclebin and restore trees show no folder menu at all.
        if (getFolderTreeId().equalsIgnoreCase("share")) {
            return null;
        }
        if (getFolderTreeId().equalsIgnoreCase("recyclebin")) {
            return null;
        }
        if (getFolderTreeId().equalsIgnoreCase("restore")) {
            return null;
        }
        // The menu acts on the currently selected item, not on the item under the mouse. With no
        // selection, nothing is shown and null is returned.
        FilterableTreeItem<FileItem> treeItem = (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
        if (null == treeItem) {
            return null;
        }
        // The starred and search pseudo-folders have no operations. Every other id reaches the
        // branch table at the end, which picks a subset of the items built below.
        if (treeItem.getValue().getFile_id().equalsIgnoreCase("remote_starred") || treeItem.getValue().getFile_id().equalsIgnoreCase("remote_search")) {
            return null;
        }
        // 配置并返回contextmenu，根据实际需求选择不同的选项
        ContextMenu contextMenu = new ContextMenu();
        // Clears the filter before reloading, so that the predicate bound to the filter text does
        // not hide the freshly loaded children.
        MenuItem reloadItem = createItem("刷新", BootstrapIcons.ARROW_CLOCKWISE);
        reloadItem.setOnAction(event -> {
            treeFilter.setText("");
            command.execute();
        });
        // Publishes the folder's FileItem itself, not its id, to whoever handles shortcut
        // organising.
        MenuItem shortCutItem = createItem("快捷整理", BootstrapIcons.FOLDER_SYMLINK);
        shortCutItem.setOnAction(event -> {
            BaseViewModel.MsgCenter.publish("changeShortCutFolder", treeItem.getValue());
        });
        // Expansion is posted to the FX thread per node by expandTreeView. The reselect is posted
        // after those calls, so it runs after all of them. Only children already loaded are
        // visited.
        MenuItem expandAllItem = createItem("展开全部", BootstrapIcons.ARROWS_EXPAND);
        expandAllItem.setOnAction(event -> {
            expandTreeView(treeItem);
            Platform.runLater(() -> treeView.getSelectionModel().select(treeItem));
        });
        MenuItem collapseItem = createItem("折叠全部", BootstrapIcons.ARROWS_COLLAPSE);
        collapseItem.setOnAction(event -> {
            collapseTreeView(treeItem);
            Platform.runLater(() -> treeView.getSelectionModel().select(treeItem));
        });

        // Matches the item's drive id against the user's main, backup and album drives in that
        // order. It switches the main menu to the matching page, then opens the folder there and
        // publishes a changeFolder_ message from the callback. Items on any other drive do
        // nothing.
        MenuItem openLocationMenu = new MenuItem("打开位置", new FontIcon(BootstrapIcons.GEO));
        openLocationMenu.setOnAction(event -> {
            String drive_id = treeItem.getValue().getDrive_id();
            if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
                if (BaseViewModel.userRecord.getDisk_type() == 1) {
                    BaseViewModel.MsgCenter.publish("change_main_menu", "资源库");
                } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                    BaseViewModel.MsgCenter.publish("change_main_menu", "网盘");
                }
                BaseViewModel.openFolder("openFolder_resources", drive_id, treeItem.getValue().getFile_id(), msg -> {
                    BaseViewModel.MsgCenter.publish("changeFolder_resources", treeItem.getValue().getFile_id());
                });
            } else if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "备份盘");
                BaseViewModel.openFolder("openFolder_back_up", drive_id, treeItem.getValue().getFile_id(), msg -> {
                    BaseViewModel.MsgCenter.publish("changeFolder_back_up", treeItem.getValue().getFile_id());
                });
            } else if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "相册");
                BaseViewModel.openFolder("openFolder_album", drive_id, treeItem.getValue().getFile_id(), msg -> {
                    BaseViewModel.MsgCenter.publish("changeFolder_album", treeItem.getValue().getFile_id());
                });
            }
        });
        // Rejects a trimmed name ending in "/" with a code 500 message. An empty or null name does
        // nothing. The album is created on a new thread, after which the file list is refreshed
        // and this node is relisted on the FX thread.
        MenuItem createAlbumItem = createItem("新建相册", Material2OutlinedAL.CREATE_NEW_FOLDER);
        createAlbumItem.setOnAction(event -> {
            InputDialog dialog = new InputDialog(nextModalPane, "新建相册", "输入相册名称，名称不能以 / 结尾", "名称", "");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                String name = (String) result;
                if (StringUtils.isNotEmpty(name)) {
                    if (name.trim().endsWith("/")) {//名称不能以斜杠结尾;
                        BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                        return;
                    }
                    new Thread(() -> {
                        BaseViewModel.aliWebApi.createAlbum(name.trim());
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
                        Platform.runLater(() -> reloadTreeList(treeItem));
                    }).start();
                }
            });
            dialog.show();
        });
        // Drive id "115" chooses pan115Api.createFolder with the user's access token, and a
        // non-empty "message" in its reply is shown as an error. Other drives use
        // aliOpenApi.createFile with type "folder" and "auto_rename".
        MenuItem createFolderItem = createItem("新建文件夹", Material2OutlinedAL.CREATE_NEW_FOLDER);
        createFolderItem.setOnAction(event -> {
            InputDialog dialog = new InputDialog(nextModalPane, "新建文件夹", "输入文件夹名称，名称不能以 / 结尾", "名称", "");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                String name = (String) result;
                if (StringUtils.isNotEmpty(name)) {
                    if (name.trim().endsWith("/")) {//名称不能以斜杠结尾;
                        BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                        return;
                    }
                    new Thread(() -> {
                        if ("115".equalsIgnoreCase(treeItem.getValue().getDrive_id())) {
                            JSONObject rObj = BaseViewModel.pan115Api.createFolder(BaseViewModel.userRecord.getOpen_access_token(), treeItem.getValue().getFile_id(), name.trim());
                            if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                                Platform.runLater(() -> {
                                    BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message"));
                                });
                            }
                        } else {
                            BaseViewModel.aliOpenApi.createFile(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id(), name.trim(), "folder", "auto_rename");
                        }
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
                        // reloadTreeList(TreeItem) lists synchronously. Here that happens on the
                        // FX thread because the call is posted through runLater.
                        Platform.runLater(() -> reloadTreeList(treeItem));
                    }).start();
                }
            });
            dialog.show();
        });


        // The new name shown in the tree is the server's reply when it provides one, since
        // auto_rename may change it. Otherwise the trimmed input is used. For disk_type 2 the name
        // is read from data.file_name only when state is true.
        MenuItem renameItem = createItem("重命名", BootstrapIcons.PENCIL_SQUARE);
        renameItem.setOnAction(event -> {
            InputDialog dialog = new InputDialog(nextModalPane, "重命名", "输入文件夹名称，名称不能以 / 结尾", "新名称", treeItem.getValue().getName());
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                String name = (String) result;
                if (StringUtils.isNotEmpty(name)) {
                    if (name.trim().endsWith("/")) {//名称不能以斜杠结尾;
                        BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                        return;
                    }
                    new Thread(() -> {
                        JSONObject rObj = null;
                        String newName = name.trim();
                        if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            rObj = BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), treeItem.getValue().getFile_id(), name.trim(), "");
                            boolean state = rObj.getBoolean("state");
                            if (state && rObj.containsKey("data")) {
                                newName = rObj.getJSONObject("data").getString("file_name");
                            }
                        } else if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            // Album nodes carry file_id "album_-_" plus the album id. Stripping
                            // the prefix turns, for example, "album_-_abc" into "abc" for
                            // updateAlbum.
                            if (treeItem.getValue().getFile_id().startsWith("album_-_")) {
                                String album_id = treeItem.getValue().getFile_id().substring("album_-_".length());
                                rObj = BaseViewModel.aliWebApi.updateAlbum(album_id, name.trim(), "");
                            } else {
                                rObj = BaseViewModel.aliOpenApi.update(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id(), name.trim(), "auto_rename");
                            }
                            newName = StringUtils.isNotEmpty(rObj.getString("name")) ? rObj.getString("name") : name.trim();
                        }
                        // The list refresh is addressed to the renamed folder's own id on its
                        // drive. The tree label is changed in place, and refresh redraws the cell.
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
                        String finalNewName = newName;
                        Platform.runLater(() -> {
                            treeItem.getValue().setName(finalNewName);
                            treeView.refresh();
                        });
                    }).start();
                }
            });
            dialog.show();
        });

        // disk_type 2 deletes through pan115Api.deleteFiles and shows any returned message.
        // disk_type 1 trashes through aliOpenApi. Either way the parent's file list is refreshed
        // and the node is removed from its parent, which is cast to FilterableTreeItem.
        MenuItem trashItem = createItem("放入回收站", Feather.TRASH);
        trashItem.setOnAction(event -> {
            ConfirmDialog dialog = new ConfirmDialog(nextModalPane, "操作确认", "放入回收站的文件可以在回收站进行恢复", "是否确认要把文件夹《" + treeItem.getValue().getName() + "》放入回收站？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                new Thread(() -> {
                    if (BaseViewModel.userRecord.getDisk_type() == 2) {
                        JSONObject rObj = BaseViewModel.pan115Api.deleteFiles(BaseViewModel.userRecord.getOpen_access_token(), treeItem.getValue().getFile_id(), "");
                        if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                            Platform.runLater(() -> {
                                BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message"));
                            });
                        }
                    } else if (BaseViewModel.userRecord.getDisk_type() == 1) {
                        BaseViewModel.aliOpenApi.trashFile(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
                    }
                    BaseViewModel.MsgCenter.publish("refreshFileList_" + treeItem.getValue().getDrive_id(), treeItem.getValue().getParent_file_id());
                    Platform.runLater(() -> {
                        ((FilterableTreeItem<FileItem>) treeItem.getParent()).getInternalChildren().remove(treeItem);
                        treeView.refresh();
                    });
                }).start();
            });
            dialog.show();
        });
        // Albums are deleted by album id. Every other folder goes through
        // AliWebApiUtils.deleteItems, whatever the disk_type. The node is then removed from its
        // parent on the FX thread, as in the trash action.
        MenuItem deleteItem = createItem("彻底删除", BootstrapIcons.TRASH);
        deleteItem.setOnAction(event -> {

            ConfirmDialog dialog;
            if (treeItem.getValue().getFile_id().startsWith("album_-_")) {
                dialog = new ConfirmDialog(nextModalPane, "操作确认", "", "是否确认要删除相册《" + treeItem.getValue().getName() + "》？");

            } else {
                dialog = new ConfirmDialog(nextModalPane, "操作确认", "文件夹删除后将不可恢复", "是否确认要彻底删除文件夹《" + treeItem.getValue().getName() + "》？");
            }
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                new Thread(() -> {
                    if (treeItem.getValue().getFile_id().startsWith("album_-_")) {
                        String album_id = treeItem.getValue().getFile_id().substring("album_-_".length());
                        BaseViewModel.aliWebApi.deleteAlbum(album_id);
                    } else {
                        List<FileItem> deleteItems = new ArrayList<>();
                        deleteItems.add(treeItem.getValue());
                        AliWebApiUtils.deleteItems(deleteItems);
                    }
                    BaseViewModel.MsgCenter.publish("refreshFileList_" + treeItem.getValue().getDrive_id(), treeItem.getValue().getParent_file_id());
                    Platform.runLater(() -> {
                        ((FilterableTreeItem<FileItem>) treeItem.getParent()).getInternalChildren().remove(treeItem);
                        treeView.refresh();
                    });
                }).start();
            });
            dialog.show();

        });
        // The starred state is captured when the menu is built, and both the label and the
        // requested new state come from this snapshot.
        boolean isStarred = treeItem.getValue().isStarred();
        MenuItem favoriteItem = createItem(isStarred ? "取消收藏" : "加入收藏", isStarred ? BootstrapIcons.HEART_FILL : BootstrapIcons.HEART);
        favoriteItem.setOnAction(event -> {
            new Thread(() -> {
                boolean success = false;
                if (BaseViewModel.userRecord.getDisk_type() == 1) {
                    // disk_type 1 counts any non-null reply as success. disk_type 2 needs state
                    // true and a data key, and passes "0" or "1" as the fourth updateFile argument
                    // to clear or set the star.
                    JSONObject rObj = BaseViewModel.aliOpenApi.favorite(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id(), !isStarred);
                    if (null != rObj) {
                        success = true;
                    }
                } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                    JSONObject rObj = BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), treeItem.getValue().getFile_id(), treeItem.getValue().getName(), isStarred ? "0" : "1");
                    boolean state = rObj.getBoolean("state");
                    if (state && rObj.containsKey("data")) {
                        success = true;
                    }
                }
                if (success) {
                    // The parent id is read before any removal is posted, so the favorite tree can
                    // still be told which folder to refresh.
                    String parentFileId = treeItem.getParent().getValue().getFile_id();
                    // In the favorite tree an unstarred folder no longer belongs there, so its
                    // node is removed as well.
                    if ("favorite".equalsIgnoreCase(folderTreeId) && isStarred) {
                        //从收藏列表取消收藏，由于列表中没有收藏状态切换按钮，所以列表中删除取消过的项
                        Platform.runLater(() -> {
                            ((FilterableTreeItem<FileItem>) treeItem.getParent()).getInternalChildren().remove(treeItem);
                            treeView.refresh();
                        });
                    }
                    // Both favorite topics are published and the local starred flag flips, all
                    // from the background thread. The success message uses the old state to choose
                    // its wording.
                    BaseViewModel.MsgCenter.publish("refreshFolder_favorite", parentFileId);
                    BaseViewModel.MsgCenter.publish("refreshFileList_favorite", treeItem.getValue().getFile_id());
                    treeItem.getValue().setStarred(!isStarred);
                    BaseViewModel.MsgCenter.publish("message", 200, "《" + treeItem.getValue().getName() + "》已" + (isStarred ? "取消收藏" : "加入收藏"));
                }
            }).start();
        });

        // Drives the shared copyMoveDialog: tab 0 is the main library and oprType 1 is copy. The
        // callback receives the chosen destination tree item and refreshes both its file list and
        // its folder tree.
        MenuItem copyItem = createItem("资源库", Feather.FOLDER);
        copyItem.setOnAction(event -> {
            List<FileItem> handleFileitems = new ArrayList<>();
            handleFileitems.add(treeItem.getValue());
            BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(0);
            BaseViewModel.copyMoveDialog.setOprType(1);
            BaseViewModel.copyMoveDialog.setHandleFileitems(handleFileitems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });

        // Same as the copy entry above, but tab 1 opens the backup drive as the destination.
        MenuItem copyBackUpItem = createItem("备份盘", Feather.CLOUD);
        copyBackUpItem.setOnAction(event -> {
            List<FileItem> handleFileitems = new ArrayList<>();
            handleFileitems.add(treeItem.getValue());
            BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(1);
            BaseViewModel.copyMoveDialog.setOprType(1);
            BaseViewModel.copyMoveDialog.setHandleFileitems(handleFileitems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });


        // The backup destination is offered only when BaseViewModel.checkBackUpEnable returns
        // true. Otherwise the submenu holds just the main library entry.
        Menu copyMenu = null;
        if (BaseViewModel.checkBackUpEnable()) {
            copyMenu = new Menu("复制到", new FontIcon(Material2OutlinedAL.FILE_COPY), copyItem, copyBackUpItem);
        } else {
            copyMenu = new Menu("复制到", new FontIcon(Material2OutlinedAL.FILE_COPY), copyItem);
        }


        // oprType 2 is move. On success the source node is removed from its parent. The source
        // parent's file list and the destination's folder tree and file list are refreshed.
        MenuItem moveItem = createItem("资源库", Feather.FOLDER);
        moveItem.setOnAction(event -> {
            List<FileItem> handleFileitems = new ArrayList<>();
            handleFileitems.add(treeItem.getValue());
            BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(0);
            BaseViewModel.copyMoveDialog.setOprType(2);
            BaseViewModel.copyMoveDialog.setHandleFileitems(handleFileitems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                Platform.runLater(() -> {
                    ((FilterableTreeItem<FileItem>) treeItem.getParent()).getInternalChildren().remove(treeItem);
                    treeView.refresh();
                });
                String reloadFolder = treeItem.getParent().getValue().getFile_id();
                String reloadFolderDrive = treeItem.getParent().getValue().getDrive_id();
                BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);

                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });

        MenuItem moveBackUpItem = createItem("备份盘", Feather.CLOUD);
        moveBackUpItem.setOnAction(event -> {
            List<FileItem> handleFileitems = new ArrayList<>();
            handleFileitems.add(treeItem.getValue());
            BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(1);
            BaseViewModel.copyMoveDialog.setOprType(2);
            BaseViewModel.copyMoveDialog.setHandleFileitems(handleFileitems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                Platform.runLater(() -> {
                    ((FilterableTreeItem<FileItem>) treeItem.getParent()).getInternalChildren().remove(treeItem);
                    treeView.refresh();
                });
                String reloadFolder = treeItem.getParent().getValue().getFile_id();
                String reloadFolderDrive = treeItem.getParent().getValue().getDrive_id();
                BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });

        // Built the same way as the copy submenu: the backup target appears only when backup is
        // enabled.
        Menu moveMenu = null;
        if (BaseViewModel.checkBackUpEnable()) {
            moveMenu = new Menu("移动到", new FontIcon(Feather.MOVE), moveItem, moveBackUpItem);
        } else {
            moveMenu = new Menu("移动到", new FontIcon(Feather.MOVE), moveItem);
        }

        // Flat copy entry, used instead of the submenu for disk_type 2. It always opens tab 0.
        MenuItem copyItem2 = createItem("复制到", Material2OutlinedAL.FILE_COPY);
        copyItem2.setOnAction(event -> {
            List<FileItem> handleFileitems = new ArrayList<>();
            handleFileitems.add(treeItem.getValue());
            BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(0);
            BaseViewModel.copyMoveDialog.setOprType(1);
            BaseViewModel.copyMoveDialog.setHandleFileitems(handleFileitems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });

        // Flat move entry for disk_type 2, using the same tab 0 and the same refresh steps as
        // moveItem.
        MenuItem moveItem2 = createItem("移动到", Feather.MOVE);
        moveItem2.setOnAction(event -> {
            List<FileItem> handleFileitems = new ArrayList<>();
            handleFileitems.add(treeItem.getValue());
            BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(0);
            BaseViewModel.copyMoveDialog.setOprType(2);
            BaseViewModel.copyMoveDialog.setHandleFileitems(handleFileitems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                Platform.runLater(() -> {
                    ((FilterableTreeItem<FileItem>) treeItem.getParent()).getInternalChildren().remove(treeItem);
                    treeView.refresh();
                });
                String reloadFolder = treeItem.getParent().getValue().getFile_id();
                String reloadFolderDrive = treeItem.getParent().getValue().getDrive_id();
                BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });

        // Shares just this folder, identified by its drive id and file id pair, through
        // ShareDialog.
        MenuItem shareItem = createItem("分享", BootstrapIcons.SHARE);
        shareItem.setOnAction(event -> {
            List<ShareItemVo> shareItemVos = new ArrayList<>();
            shareItemVos.add(new ShareItemVo(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id()));
            ShareDialog shareDialog = new ShareDialog(nextModalPane, treeItem.getValue().getName(), shareItemVos);
            shareDialog.show();
        });
        // Requests the link on a new thread. Only when the reply contains share_url is the
        // name-and-link text placed on the clipboard and a success message shown. Otherwise
        // nothing is reported.
        MenuItem kuaichuanItem = createItem("快传", Feather.SEND);
        kuaichuanItem.setOnAction(event -> {
            List<ShareItemVo> shareItemVos = new ArrayList<>();
            shareItemVos.add(new ShareItemVo(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id()));
            new Thread(() -> {
                JSONObject obj = BaseViewModel.aliWebApi.kuaiChuan(shareItemVos);
                if (null != obj && obj.containsKey("share_url")) {
                    String share_url = obj.getString("share_url");
                    StringBuffer msgBuffer = new StringBuffer();
                    String share_name = obj.getString("share_name");
                    msgBuffer.append("【快传链接】《" + share_name + "》  ").append(share_url);
                    Platform.runLater(() -> {
                        Utils.setClipboardString(msgBuffer.toString());
                        BaseViewModel.MsgCenter.publish("message", 200, "创建快传链接成功！快传信息已拷贝至剪贴板！");
                    });
                }
            }).start();

        });

        // Downloads straight to default_download_path when it is set and
        // download_show_select_folder is not "true". Otherwise a directory chooser opens, starting
        // at the saved path if it exists. The first chosen path is stored as the default only when
        // none was saved.
        MenuItem downloadItem = createItem("下载全部", BootstrapIcons.CLOUD_DOWNLOAD);
        downloadItem.setOnAction(event -> {
            String saveDir = BaseViewModel.getSetting("default_download_path", "");
            boolean download_show_select_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("download_show_select_folder", "false"));
            if (!StringUtils.isEmpty(saveDir) && !download_show_select_folder) {
                DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), treeItem.getValue(), saveDir, "");
            } else {
                Platform.runLater(() -> {
                    DirectoryChooser directoryChooser = new DirectoryChooser();
                    if (StringUtils.isNotEmpty(saveDir) && new File(saveDir).exists()) {
                        directoryChooser.setInitialDirectory(new File(saveDir));
                    }
                    directoryChooser.setTitle("选择保存路径");
                    File file = directoryChooser.showDialog(BaseViewModel.appStage);
                    if (null != file) {
                        String path = file.getPath();
                        if (StringUtils.isEmpty(saveDir)) {
                            BaseViewModel.putSetting("default_download_path", path);
                        }
                        BaseViewModel.MsgCenter.publish("changeDownloadPath", path);
                        DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), treeItem.getValue(), path, "");
                    }
                });
            }

        });

        // Same path choice as the download-all entry above, but the typed suffix list is passed to
        // downloadFolder as the filter. An empty entry passes an empty filter.
        MenuItem downloadFilterItem = createItem("过滤下载", Material2AL.FILTER_LIST);
        downloadFilterItem.setOnAction(event -> {
            InputDialog dialog = new InputDialog(nextModalPane, "过滤下载", "请输入需要下载的文件后缀，多个后缀用逗号分隔，如：mp4,mkv,avi \r\n没有输入则下载所有文件", "需要下载的文件后缀", "");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                String filter = (String) result;
                String saveDir = BaseViewModel.getSetting("default_download_path", "");
                boolean download_show_select_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("download_show_select_folder", "false"));
                if (!StringUtils.isEmpty(saveDir) && !download_show_select_folder) {
                    DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), treeItem.getValue(), saveDir, filter);
                } else {
                    Platform.runLater(() -> {
                        DirectoryChooser directoryChooser = new DirectoryChooser();
                        if (StringUtils.isNotEmpty(saveDir) && new File(saveDir).exists()) {
                            directoryChooser.setInitialDirectory(new File(saveDir));
                        }
                        directoryChooser.setTitle("选择保存路径");
                        File file = directoryChooser.showDialog(BaseViewModel.appStage);
                        if (null != file) {
                            String path = file.getPath();
                            if (StringUtils.isEmpty(saveDir)) {
                                BaseViewModel.putSetting("default_download_path", path);
                            }
                            BaseViewModel.MsgCenter.publish("changeDownloadPath", path);
                            DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), treeItem.getValue(), path, filter);
                        }
                    });
                }
            });
            dialog.show();
        });

        Menu downloadMenu = new Menu("下载", new FontIcon(Feather.DOWNLOAD), downloadItem, downloadFilterItem);

        // The whole merge runs on one new thread after confirmation. moveAllSubfolder blocks that
        // thread until every phase ends, and the file list refresh is published only afterwards.
        MenuItem otherItem = createItem("合并子目录文件", Material2AL.CALL_MERGE);
        otherItem.setOnAction(event -> {
            ConfirmDialog dialog = new ConfirmDialog(nextModalPane, "操作确认", "合并子目录文件：将选中目录下的所有层级子目录的文件合并到选中目录，并删除所有子目录！", "是否确认要合并子目录的文件？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result -> {
                new Thread(() -> {
                    moveAllSubfolder(treeItem);
                    BaseViewModel.MsgCenter.publish("refreshFileList_" + treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
                }).start();

            });
            dialog.show();
        });
        Menu otherMenu = new Menu("其他", new FontIcon(Material2OutlinedAL.EXTENSION), otherItem);

        // Opens FileJumpDialog on the shared BaseViewModel.modalPane rather than nextModalPane,
        // posted to the FX thread.
        MenuItem fileConfigMenu = new MenuItem("片头片尾设置", new FontIcon(BootstrapIcons.CLOCK));
        fileConfigMenu.setOnAction(event -> {
            try {
                Platform.runLater(() -> {
                    FileJumpDialog fileJumpDialog = new FileJumpDialog(BaseViewModel.modalPane, treeItem.getValue());
                    fileJumpDialog.show();
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        });

        // For disk_type 1, a drive label prefix is chosen by drive id, and the path items are
        // appended from the last index down to the first, skipping trashed ones. For example,
        // items [B, A] give "/label/A/B". For disk_type 2, getFolderInfo paths are appended in
        // order, followed by the folder's own name.
        MenuItem showPathItem = new MenuItem("查看路径", new FontIcon(BootstrapIcons.EYE));
        showPathItem.setOnAction(event -> {
            new Thread(() -> {
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                JSONObject pathObj = BaseViewModel.aliWebApi.getFilePath(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
                if (null != pathObj && pathObj.containsKey("items")) {
                    JSONArray pathItems = pathObj.getJSONArray("items");
                    StringBuffer stringBuffer = new StringBuffer();
                    if (treeItem.getValue().getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
                        stringBuffer.append("/").append("资源库");
                    }
                    if (BaseViewModel.checkBackUpEnable() && treeItem.getValue().getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                        stringBuffer.append("/").append("备份盘");
                    }
                    if (BaseViewModel.checkAlbumEnable() && treeItem.getValue().getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
                        stringBuffer.append("/").append("相册");
                    }
                    if (!pathItems.isEmpty()) {
                        for (int i = pathItems.size() - 1; i >= 0; i--) {
                            JSONObject iObj = pathItems.getJSONObject(i);
                            Boolean trashed = iObj.getBoolean("trashed");
                            if (!trashed) {
                                stringBuffer.append("/").append(iObj.getString("name"));
                            }
                        }
                    }
                    Platform.runLater(() -> {
                        ShowPathDialog logDialog = new ShowPathDialog(BaseViewModel.modalPane, "查看路径", stringBuffer.toString());
                        logDialog.setSize(600, 300);
                        logDialog.show();
                    });
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                JSONObject resObj = BaseViewModel.pan115Api.getFolderInfo(BaseViewModel.userRecord.getOpen_access_token(), treeItem.getValue().getFile_id());
                boolean state = resObj.getBoolean("state");
                if (state && resObj.containsKey("data")) {
                    JSONObject data = resObj.getJSONObject("data");
                    if (null != data && data.containsKey("paths")) {
                        JSONArray paths = data.getJSONArray("paths");
                        StringBuffer stringBuffer = new StringBuffer();
                        for (Object obj : paths) {
                            JSONObject iObj = (JSONObject) obj;
                            stringBuffer.append("/").append(iObj.getString("file_name"));
                        }
                        stringBuffer.append("/").append(treeItem.getValue().getName());
                        Platform.runLater(() -> {
                            ShowPathDialog logDialog = new ShowPathDialog(BaseViewModel.modalPane, "查看路径", stringBuffer.toString());
                            logDialog.setSize(600, 300);
                            logDialog.show();
                        });
                    }
                }
            }
            }).start();
        });

        // Branch order matters. The "album_-_" prefix and the exact "remote_album_all" id are
        // tested before the broader contains("remote_") test, which would otherwise catch
        // "remote_album_all" with only a reload entry. Root ids "root" and "0" get reload,
        // shortcut and new folder.
        if (treeItem.getValue().getFile_id().startsWith("album_-_")) {
            //相册显示
            deleteItem.setText("删除");
            contextMenu.getItems().addAll(renameItem, deleteItem);
        } else if (treeItem.getValue().getFile_id().equalsIgnoreCase("remote_album_all")) {
            //所有相册选项显示
            contextMenu.getItems().addAll(reloadItem, createAlbumItem);
        } else if (treeItem.getValue().getFile_id().contains("remote_")) {
            //重新加载选项显示
            contextMenu.getItems().addAll(reloadItem);
        } else if ("root".equalsIgnoreCase(treeItem.getValue().getFile_id()) || "0".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            contextMenu.getItems().addAll(reloadItem, shortCutItem, createFolderItem);
        } else {
            //复制文件夹树托放右键菜单简化
            if ("copymove".equalsIgnoreCase(treeType)) {
                contextMenu.getItems().addAll(reloadItem, expandAllItem, collapseItem, new SeparatorMenuItem(), createFolderItem, renameItem);
            } else if ("back_up".equalsIgnoreCase(folderTreeId)) {
                // The back_up tree always gets the full disk_type 1 style menu, including copy,
                // move, trash and delete, but no share entry.
                contextMenu.getItems().addAll(reloadItem, downloadMenu, shortCutItem, expandAllItem, collapseItem, new SeparatorMenuItem(), createFolderItem, renameItem, new SeparatorMenuItem(), favoriteItem, kuaichuanItem, copyMenu, moveMenu, new SeparatorMenuItem(), fileConfigMenu, new SeparatorMenuItem(), trashItem, deleteItem, new SeparatorMenuItem(), otherMenu);
            } else {
                contextMenu.getItems().addAll(reloadItem, downloadMenu, shortCutItem, expandAllItem, collapseItem, new SeparatorMenuItem(), createFolderItem, renameItem, new SeparatorMenuItem(), favoriteItem);
                // Sharing is offered only on disk_type 1 and only for folders outside the backup
                // drive. disk_type 2 gets the flat copy and move entries and no permanent delete.
                if (BaseViewModel.userRecord.getDisk_type() == 1) {
                    if (!treeItem.getValue().getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                        contextMenu.getItems().add(shareItem);
                    }
                    contextMenu.getItems().add(kuaichuanItem);
                    contextMenu.getItems().addAll(copyMenu, moveMenu, new SeparatorMenuItem(), fileConfigMenu, new SeparatorMenuItem(), trashItem, deleteItem, new SeparatorMenuItem(), otherMenu);
                } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                    contextMenu.getItems().addAll(copyItem2, moveItem2, new SeparatorMenuItem(), fileConfigMenu, new SeparatorMenuItem(), trashItem, new SeparatorMenuItem());
                }
            }
            // Each insert at 0 shifts the earlier ones down. After these three calls the menu
            // starts with show path, open location, a separator, then the entries added above.
            if ("favorite".equalsIgnoreCase(getFolderTreeId()) || "search".equalsIgnoreCase(getFolderTreeId())) {
                contextMenu.getItems().add(0, openLocationMenu);
                contextMenu.getItems().add(0, showPathItem);
                contextMenu.getItems().add(2, new SeparatorMenuItem());
            }
        }
        // Shown at the mouse's screen position. The menu is returned so the tree's click handler
        // can hide it on the next click.
        contextMenu.show(treeView, me.getScreenX(), me.getScreenY());
        return contextMenu;
    }

    /**
     * Merges every file below treeItem into treeItem in three blocking phases that share one pool
     * of 5 threads. First all descendants are scanned, then files are moved into the base folder
     * in batches of 100, and then the direct subfolders are deleted in batches of 100. The tree
     * and table reload on the FX thread at the end. Any exception publishes a failure message and
     * skips the reload, and the pool is shut down in finally.
     */
    private void moveAllSubfolder(FilterableTreeItem<FileItem> treeItem) {
        FileItem baseFileItem = treeItem.getValue();
        BaseViewModel.MsgCenter.publish("message", 200, "开始合并《" + baseFileItem.getName() + "》下的所有子目录下的文件...");
        int poolSize = 5;//线程池数量
        ThreadPoolExecutor pool = null;
        CompletionService<List<JSONObject>> poolServices = null;
        LinkedList<FileItem> folders = new LinkedList<>();
        List<FileItem> batchItems = new ArrayList<>();
        List<FileItem> allFileItems = new ArrayList<>();
        // Holds only folders whose parent is the base folder. Deeper folders are only walked to
        // collect their files, and the delete phase targets just these direct children.
        Set<FileItem> subfolders = new HashSet<>();
        // Maps file_id to FileItem so a listing reply's id can find the folder whose next_marker
        // must be updated.
        Map<String, FileItem> treeItemMap = new HashMap<>();
        // Marker "first" marks a folder as still needing listing. An empty marker later means all
        // its pages are read.
        baseFileItem.setNext_marker("first");
        folders.add(baseFileItem);
        int taskcount = 0;
        int perNum = 0;
        try {
            while (!folders.isEmpty()) {
                batchItems.clear();
                taskcount = 0;
                perNum = 0;
                // The iterator never advances, so hasNext stays true until removeFirst has emptied
                // the list. Because perNum is 1 after its first increment, the continue check
                // never holds, and each folder with a marker becomes its own GetItemsThread task.
                for (Iterator<FileItem> iterator = folders.iterator(); iterator.hasNext(); ) { // 依次取出待扫描的文件夹
                    FileItem item = folders.removeFirst();
                    if (StringUtils.isEmpty(item.getNext_marker())) {
                        continue;
                    }
                    batchItems.add(item);
                    treeItemMap.put(item.getFile_id(), item);
                    if (++perNum < 1 && iterator.hasNext()) {
                        continue;
                    }

                    // The pool is created lazily with the first task. The move and delete phases
                    // reuse the same completion service.
                    if (null == poolServices) {
                        pool = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<Runnable>());
                        poolServices = new ExecutorCompletionService<List<JSONObject>>(pool);
                    }
                    // A copy of the batch is submitted because batchItems is cleared right after.
                    poolServices.submit(new GetItemsThread(2, batchItems.stream().collect(Collectors.toList()), order_by, order_direction));
                    taskcount++;
                    perNum = 0;
                    batchItems.clear();
                }

                // Waits for exactly as many results as tasks were submitted this round, in the
                // order they complete.
                for (int i = 0; i < taskcount; i++) {
                    Future<List<JSONObject>> future = poolServices.take();
                    List<JSONObject> dataList = future.get();
                    for (JSONObject resObj : dataList) {
                        // The id is cut at the first underscore before the map lookup. For example
                        // "abc_2" becomes "abc", and an id without "_" stays as is.
                        String file_id = resObj.getString("id");
                        if (file_id.indexOf("_") != -1) {
                            file_id = file_id.split("_")[0];
                        }
                        // A folder with more pages goes back to the head of the queue, so its next
                        // page is fetched in the next round with the stored marker.
                        if (resObj.containsKey("next_marker")) {
                            String next_marker = resObj.getString("next_marker");
                            treeItemMap.get(file_id).setNext_marker(next_marker);
                            if (StringUtils.isNotEmpty(next_marker)) {
                                folders.add(0, treeItemMap.get(file_id));
                            }
                        }
                        if (resObj.containsKey("items")) {
                            JSONArray items = resObj.getJSONArray("items");
                            int len = items.size();
                            for (int j = 0; j < len; j++) {
                                // Each listed folder is queued with marker "first" so it is listed
                                // in turn. Each file is collected for the move phase.
                                FileItem initedFileItem = BaseViewModel.initFileItem(items.getJSONObject(j));
                                if (null != initedFileItem) {
                                    initedFileItem.setNext_marker("first");
                                    if ("folder".equalsIgnoreCase(initedFileItem.getType())) {
                                        if (initedFileItem.getParent_file_id().equalsIgnoreCase(baseFileItem.getFile_id())) {
                                            subfolders.add(initedFileItem);
                                        }
                                        treeItemMap.put(initedFileItem.getFile_id(), initedFileItem);
                                        folders.add(initedFileItem);
                                    } else {
                                        allFileItems.add(initedFileItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            BaseViewModel.MsgCenter.publish("message", 200, "共扫描出 " + allFileItems.size() + " 个文件!开始移动文件到目录《" + baseFileItem.getName() + "》下...");
            batchItems.clear();
            taskcount = 0;
            perNum = 0;
            // Batches of up to 100. For example 250 files become tasks of 100, 100 and 50, since
            // the final item always flushes because hasNext is then false.
            for (Iterator<FileItem> iterator = allFileItems.iterator(); iterator.hasNext(); ) { // 每100个文件一批移动
                FileItem item = iterator.next();
                batchItems.add(item);
                if (++perNum < 100 && iterator.hasNext()) {
                    continue;
                }
                poolServices.submit(new MoveItemsThread(batchItems.stream().collect(Collectors.toList()), baseFileItem.getDrive_id(), baseFileItem.getFile_id(), "auto_rename"));
                taskcount++;
                perNum = 0;
                batchItems.clear();
            }
            // The move results are not inspected. This loop only waits until every batch has
            // finished before deleting folders.
            for (int i = 0; i < taskcount; i++) {
                Future<List<JSONObject>> future = poolServices.take();
                List<JSONObject> dataList = future.get();
            }

            BaseViewModel.MsgCenter.publish("message", 200, "移动文件到目录《" + baseFileItem.getName() + "》下完成！开始清理子文件夹...");

            batchItems.clear();
            taskcount = 0;
            perNum = 0;
            // Subfolders are deleted only after all moves have completed, so no file is still
            // inside them when the delete requests start.
            for (Iterator<FileItem> iterator = subfolders.iterator(); iterator.hasNext(); ) { // 每100个子文件夹一批删除
                FileItem item = iterator.next();
                batchItems.add(item);
                if (++perNum < 100 && iterator.hasNext()) {
                    continue;
                }
                poolServices.submit(new DeleteItemsThread(batchItems.stream().collect(Collectors.toList())));
                taskcount++;
                perNum = 0;
                batchItems.clear();
            }
            for (int i = 0; i < taskcount; i++) {
                Future<List<JSONObject>> future = poolServices.take();
                List<JSONObject> dataList = future.get();
            }
            // Setting the table's folder to null before the item forces it to see a change and
            // reload, with the item's marker reset to "first".
            Platform.runLater(() -> {
                reloadTreeList(treeItem);
                if (null != diskTable) {
                    treeItem.getValue().setNext_marker("first");
                    diskTable.setCurrentFolder(null);
                    diskTable.setCurrentFolder(treeItem.getValue());
                }
                treeView.getSelectionModel().clearSelection();
                treeView.getSelectionModel().select(treeItem);
            });
            BaseViewModel.MsgCenter.publish("message", 200, "清理子文件夹完成！合并子目录文件到《" + baseFileItem.getName() + "》完成！");
        } catch (Exception e) {
            BaseViewModel.MsgCenter.publish("message", 500, "合并子目录文件到《" + baseFileItem.getName() + "》失败！");
        } finally {
            if (null != pool) {
                try {
                    pool.shutdown();
                } catch (Exception e) {
                }
            }
        }

    }

    public FileItem getRootFileItem() {
        return rootFileItem;
    }

    /**
     * For disk_type 2 a root id of "root" is rewritten to "0" on the passed FileItem itself. Then
     * init builds the view and starts loading, so folderTreeId must already be set.
     */
    public void setRootFileItem(FileItem rootFileItem) {
        this.rootFileItem = rootFileItem;
        if (BaseViewModel.userRecord.getDisk_type() == 2 && "root".equalsIgnoreCase(rootFileItem.getFile_id())) {
            rootFileItem.setFile_id("0");
        }
        rootName = rootFileItem.getName();
        init();
    }

    /**
     * Clears the filter first so the reloaded children are not hidden, then runs the load command.
     */
    public void reload() {
        treeFilter.setText("");
        command.execute();
    }

    /**
     * Clears the item's children and lists them again: the marker is set to "first" before
     * loading. This call does the loading on the calling thread.
     */
    public void reloadTreeList(FilterableTreeItem<FileItem> treeItem) {
        treeItem.getValue().setFolder_next_marker("first");
        getFolders(treeItem, false);
    }

    /**
     * Root ids simply select and scroll to the root. Otherwise a direct child of the current
     * selection is tried first. Only when that fails is the path fetched from the server and the
     * missing nodes built.
     */
    public void openFolder(String drive_id, String file_id) {
        if ("root".equalsIgnoreCase(file_id) || "0".equalsIgnoreCase(file_id)) {
            Platform.runLater(() -> {
                try {
                    treeView.getSelectionModel().select(root);
                    treeView.scrollTo(0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });
            return;
        }
        // selectSubFolder looks one level below the selection only, so deeper targets always go
        // through the path lookup.
        boolean selected = selectSubFolder(file_id);
        if (selected) {
            return;
        }
        // The path lookup is a network call, so it runs off the FX thread. The tree changes are
        // posted to the FX thread, and from there the final selection and scroll after them.
        new Thread(() -> {
            try {
                if (BaseViewModel.userRecord.getDisk_type() == 1) {
                    JSONObject obj = BaseViewModel.aliWebApi.getFilePath(drive_id, file_id);
                    if (null != obj && obj.containsKey("items")) {
                        JSONArray pathItems = obj.getJSONArray("items");
                        if (!pathItems.isEmpty()) {
                            Platform.runLater(() -> {
                            Map<String, FilterableTreeItem<FileItem>> itemMap = new HashMap<>();
                            FilterableTreeItem<FileItem> lastItem = root;
                            // The path list is walked from its last entry to its first, descending
                            // one level per entry. At each level the current node's loaded
                            // children are indexed by file_id, and a matching node is reused or a
                            // new node is inserted at index 0. Trashed entries and entries of type
                            // "file" leave the current node unchanged.
                            for (int i = pathItems.size() - 1; i >= 0; i--) {
                                itemMap.clear();
                                for (TreeItem<FileItem> child : lastItem.getInternalChildren()) {
                                    itemMap.put(child.getValue().getFile_id(), (FilterableTreeItem<FileItem>) child);
                                }
                                JSONObject iObj = pathItems.getJSONObject(i);
                                Boolean trashed = iObj.getBoolean("trashed");
                                if (!trashed) {
                                    FileItem fileItem = BaseViewModel.initFileItem(iObj);
                                    if (!"file".equalsIgnoreCase(fileItem.getType())) {
                                        if (!itemMap.containsKey(fileItem.getFile_id())) {
                                            //父目录下不存在当前目录时新建节点
                                            FilterableTreeItem<FileItem> treeItem = new FilterableTreeItem<>(fileItem);
                                            treeItem.setItem_id(fileItem.getFile_id());
                                            lastItem.getInternalChildren().add(0, treeItem);
                                            lastItem = treeItem;
                                        } else {
                                            lastItem = itemMap.get(fileItem.getFile_id());
                                        }
                                        // A node that has no children yet is marked expanded, so
                                        // the children that a later load adds appear without a
                                        // further click.
                                        if (lastItem.isLeaf()) {
                                            lastItem.setExpanded(true);
                                        }
                                    }
                                }
                            }
                            FilterableTreeItem<FileItem> finalLastItem = lastItem;
                            Platform.runLater(() -> {
                                if (null != finalLastItem) {
                                    try {
                                        treeView.getSelectionModel().select(finalLastItem);
                                        // The scroll target keeps up to five rows above the
                                        // selected one. For example index 12 scrolls to 7, and
                                        // index 3 gives -2, which is clamped to 0.
                                        int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                                        if (scrollTo < 0) {
                                            scrollTo = 0;
                                        }
                                        treeView.scrollTo(scrollTo);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                            });
                        }
                    }
                } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                    // disk_type 2 uses getFolderInfo. When file_category is "0", the target folder
                    // itself is appended as a final path entry, because paths otherwise ends at
                    // its parent.
                    JSONObject resObj = BaseViewModel.pan115Api.getFolderInfo(BaseViewModel.userRecord.getOpen_access_token(), file_id);
                    boolean state = resObj.getBoolean("state");
                    if (state && resObj.containsKey("data")) {
                        JSONObject data = resObj.getJSONObject("data");
                        String file_category = data.getString("file_category");
                        if (null != data && data.containsKey("paths")) {
                            JSONArray paths = data.getJSONArray("paths");
                            Platform.runLater(() -> {
                            Map<String, FilterableTreeItem<FileItem>> itemMap = new HashMap<>();
                            FilterableTreeItem<FileItem> lastItem = root;
                            if ("0".equalsIgnoreCase(file_category)) {
                                JSONObject dObj = new JSONObject();
                                dObj.put("file_id", file_id);
                                dObj.put("file_name", data.getString("file_name"));
                                paths.add(dObj);
                            }
                            // The walk starts at index 1, so the first path entry is not matched
                            // against root's children. Built nodes carry drive id "115" and only
                            // the file id and name from the path entry.
                            for (int i = 1; i <= paths.size() - 1; i++) {
                                itemMap.clear();
                                for (TreeItem<FileItem> child : lastItem.getInternalChildren()) {
                                    itemMap.put(((FilterableTreeItem<FileItem>) child).getValue().getFile_id(), (FilterableTreeItem<FileItem>) child);
                                }
                                JSONObject iObj = paths.getJSONObject(i);
                                FileItem fileItem = new FileItem();
                                fileItem.setDrive_id("115");
                                fileItem.setFile_id(iObj.getString("file_id"));
                                fileItem.setName(iObj.getString("file_name"));
                                if (!itemMap.containsKey(fileItem.getFile_id())) {
                                    //父目录下不存在当前目录时新建节点
                                    FilterableTreeItem<FileItem> treeItem = new FilterableTreeItem<>(fileItem);
                                    treeItem.setItem_id(fileItem.getFile_id());
                                    lastItem.getInternalChildren().add(0, treeItem);
                                    lastItem = treeItem;
                                } else {
                                    lastItem = itemMap.get(fileItem.getFile_id());
                                }
                                if (lastItem.isLeaf()) {
                                    lastItem.setExpanded(true);
                                }
                            }
                            FilterableTreeItem<FileItem> finalLastItem = lastItem;
                            Platform.runLater(() -> {
                                if (null != finalLastItem) {
                                    try {
                                        treeView.getSelectionModel().select(finalLastItem);
                                        int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                                        if (scrollTo < 0) {
                                            scrollTo = 0;
                                        }
                                        treeView.scrollTo(scrollTo);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();

    }

    /**
     * Root ids, "remote_starred" and the tree's own root id relist the whole root. Otherwise the
     * loaded children are searched depth first from treeItem, or from root when it is null. A
     * direct match is relisted and ends that level of the search. A match found inside a recursive
     * call ends only that call, and the scan then goes on through later siblings.
     */
    public void reloadTreeList(FilterableTreeItem<FileItem> treeItem, String file_id) {
        if ("root".equalsIgnoreCase(file_id) || "0".equalsIgnoreCase(file_id) || "remote_starred".equalsIgnoreCase(file_id) || file_id.equalsIgnoreCase(rootFileItem.getFile_id())) {
            reloadTreeList(root);
            return;
        }
        if (null == treeItem) {
            treeItem = root;
        }
        ObservableList<TreeItem<FileItem>> treeItems = treeItem.getInternalChildren();
        if (!treeItems.isEmpty()) {
            for (TreeItem<FileItem> item : treeItems) {
                FilterableTreeItem<FileItem> filterableTreeItemItem = (FilterableTreeItem<FileItem>) item;
                if (filterableTreeItemItem.getValue().getFile_id().equalsIgnoreCase(file_id)) {
                    reloadTreeList(filterableTreeItemItem);
                    return;
                } else if (!filterableTreeItemItem.getInternalChildren().isEmpty()) {
                    reloadTreeList(filterableTreeItemItem, file_id);
                }
            }
        }
    }

    public FilterableTreeItem<FileItem> getRoot() {
        return root;
    }

    /**
     * When the tree already has a root, the table starts on the root's FileItem straight away.
     */
    public void setDiskTable(DiskTable diskTable) {
        this.diskTable = diskTable;
        if (diskTable != null && null != root) {
            diskTable.setCurrentFolder(root.getValue());
        }
    }

    public void setBreadcrumbs(Breadcrumbs<FilterableTreeItem<FileItem>> breadcrumbs) {
        this.breadcrumbs = breadcrumbs;
    }

    /**
     * Walks up through getParent, collecting at most limit items, then reverses so the root side
     * comes first. For example, with limit 4 an item six levels deep yields its three nearest
     * ancestors followed by itself. A null item yields an empty list.
     */
    private ArrayList<FilterableTreeItem<FileItem>> getParentPath(FilterableTreeItem<FileItem> treeItem, int limit) {
        ArrayList<FilterableTreeItem<FileItem>> result = new ArrayList<>();
        FilterableTreeItem<FileItem> cursor = treeItem;
        while (result.size() < limit && cursor != null) {
            result.add(cursor);
            cursor = (FilterableTreeItem<FileItem>) cursor.getParent();
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Children are processed before their parent, and the collapse itself is posted to the FX
     * thread. The root is never collapsed, so the top level stays visible.
     */
    private void collapseTreeView(TreeItem<?> item) {
        if (null != item) {
            for (TreeItem<?> child : item.getChildren()) {
                collapseTreeView(child);
            }

            // 非根节点且已展开时折叠它
            if (item != root && item.isExpanded()) {
                Platform.runLater(() -> item.setExpanded(false));
            }
        }
    }

    /**
     * Visits only children already loaded, expanding each node that is collapsed, the starting
     * item included. Each change is posted to the FX thread.
     */
    private void expandTreeView(TreeItem<?> item) {
        if (null != item) {
            for (TreeItem<?> child : item.getChildren()) {
                expandTreeView(child);
            }

            // 节点尚未展开时展开它
            if (!item.isExpanded()) {
                Platform.runLater(() -> item.setExpanded(true));
            }
        }

    }

    /**
     * Each radio item's user data is "field direction". For example, "name asc" sets order_by
     * "name" and order_direction "ASC", saves "name ASC" under "folder_order_" plus the tree id,
     * and runs the load command again.
     */
    private Node initSortMenu() {
        sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));
        sortMenu.getStyleClass().add("flat");
        sortMenu.getStyleClass().add("small");
        ToggleGroup viewToggleGroup = new ToggleGroup();
        viewToggleGroup.selectedToggleProperty().addListener((ChangeListener) (ob, ov, nv) -> {
            String newStr = (String) ((Toggle) nv).getUserData();
            String newOrders[] = newStr.split(" ");
            order_by = newOrders[0];
            order_direction = newOrders[1].toUpperCase();
            // The favorite tree keeps its selection across a sort change. Other trees clear it, so
            // the load targets the root.
            if (!folderTreeId.equalsIgnoreCase("favorite")) { //我的收藏不处理
                treeView.getSelectionModel().clearSelection();
            }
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
        // The saved order is matched ignoring case, so a stored "name ASC" selects the "name asc"
        // item. Selecting it here fires the listener above, which stores the order and runs the
        // command. The command already exists at this point because init creates it before
        // createView.
        String history_order = BaseViewModel.getSetting("folder_order_" + folderTreeId, "updated_at desc");
        for (MenuItem item : sortMenu.getItems()) {
            String itemStr = (String) item.getUserData();
            if (itemStr.equalsIgnoreCase(history_order)) {
                ((RadioMenuItem) item).setSelected(true);
            }
        }
        return sortMenu;
    }

    /**
     * Builds the toolbar, filter, root node, cell factory, selection and click listeners and key
     * bindings. Any change here runs once per init call.
     */
    private void createView() {
        int minSplitWidth = 300;
        int maxSplitWidth = minSplitWidth * 2;
        SplitPane.setResizableWithParent(this, false);
        this.setPrefWidth(minSplitWidth);
        this.setMinWidth(minSplitWidth);
        this.setMaxWidth(maxSplitWidth);

        this.getStyleClass().add("bordered");
        VBox.setVgrow(this, Priority.ALWAYS);

        toolBar = new ToolBar();
        toolBar.setPadding(new Insets(5, 5, 5, 5));

        // Refresh Button
        Button reloadBtn = new Button(null, new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        reloadBtn.getStyleClass().addAll("small");
        reloadBtn.setOnMouseClicked(event -> {
            treeFilter.setText("");
            command.execute();
        });
        toolBar.getItems().add(reloadBtn);

        treeFilter = new CustomTextField();
        treeFilter.getStyleClass().add("small");
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        // Clicking with an empty filter does nothing. Otherwise the selected item is kept, the
        // filter cleared, and that item is selected and scrolled into view again after the
        // unfiltered tree is back.
        clearBtn.setOnMouseClicked(event -> {
            if (StringUtils.isEmpty(treeFilter.getText())) {
                return;
            }
            FilterableTreeItem<FileItem> lastSelectItem = (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
            treeFilter.setText("");
            //清空后滚动到上一次选择的文件位置
            if (lastSelectItem != null) {
                treeView.getSelectionModel().select(lastSelectItem);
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

        // The root node's item_id follows the disk_type: "root" for 1 and "0" for 2.
        root = new FilterableTreeItem<>(rootFileItem);
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            root.setItem_id("root");
        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
            root.setItem_id("0");
        }
        // An empty filter gives a null predicate. A non-empty filter passes items without a drive
        // id, root-id items, and children of the selected folder whose parent id is not a root id.
        // The remaining items must match the key by pinyin or by name. Any exception during the
        // test lets the item through.
        root.predicateProperty().bind(Bindings.createObjectBinding(() -> {
            if (treeFilter.getText() == null || treeFilter.getText().isEmpty()) {
                return null;
            }
            return TreeItemPredicate.create(item -> {
                try {
                    if (StringUtils.isEmpty(item.getDrive_id())) {
                        return true;
                    }
                    if ("root".equalsIgnoreCase(item.getFile_id()) || "0".equalsIgnoreCase(item.getFile_id())) {
                        return true;
                    }
                    TreeItem<FileItem> selectedFolder = treeView.getSelectionModel().getSelectedItem();
                    if (selectedFolder != null && null != selectedFolder.getValue() && !"root".equalsIgnoreCase(item.getParent_file_id()) && !"0".equalsIgnoreCase(item.getParent_file_id()) && item.getParent_file_id().equalsIgnoreCase(selectedFolder.getValue().getFile_id())) {
                        return true;
                    }
                    String key = treeFilter.getText().trim().toLowerCase();
                    // Builds one regex group per key character, each of which must sit inside its
                    // own parenthesised syllable, in order. For example the key "zw" gives the equivalent of
                    // .*\([0-9a-z]*z[0-9a-z]*\)\([0-9a-z]*w[0-9a-z]*\).*, which matches a pinyin
                    // value such as "(zhong)(wen)".
                    StringBuffer conditionBuffer = new StringBuffer(".*");
                    for (int i = 0; i < key.trim().length(); i++) {
                        conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                    }
                    conditionBuffer.append(".*");
                    // With a pinyin value, either the syllable pattern or a plain case-insensitive
                    // substring of the name suffices. Without one, only the substring test is
                    // used.
                    if (StringUtils.isNotEmpty(item.getPinyin())) {
                        return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                    } else {
                        return item.getName().toLowerCase().contains(key);
                    }

                } catch (Exception e) {
                    return true;
                }

            });

        }, treeFilter.textProperty()));

        // While the command runs, the reload button and the filter are disabled, so a second
        // reload or a filter change cannot start during a load.
        command.runningProperty().addListener((ChangeListener) (ob, ov, nv) -> {
            reloadBtn.setDisable((Boolean) nv);
            treeFilter.setDisable((Boolean) nv);
        });

        Button collapseBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_COLLAPSE));
        collapseBtn.getStyleClass().addAll("small");
        collapseBtn.setTooltip(new Tooltip("全部折叠"));
        // The selection is cleared before collapsing, so no selected item sits inside a collapsed
        // branch.
        collapseBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                treeView.getSelectionModel().clearSelection();
                collapseTreeView(root);
                treeView.refresh();
            });
            event.consume();
        });
        Button expandBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_EXPAND));
        expandBtn.setTooltip(new Tooltip("全部展开"));
        expandBtn.getStyleClass().addAll("small");
        expandBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                expandTreeView(root);
                treeView.refresh();
            });
            event.consume();
        });

        // Set the order by menu
        toolBar.getItems().add(initSortMenu());
        // The save_history tree builds the sort menu but removes it from the toolbar. sortMenu
        // stays set because the selection listener still enables and disables it.
        if ("save_history".equalsIgnoreCase(getFolderTreeId()) && toolBar.getItems().contains(sortMenu)) {
            toolBar.getItems().remove(sortMenu);
        }

        toolBar.getItems().add(treeFilter);
        toolBar.getItems().add(expandBtn);
        toolBar.getItems().add(collapseBtn);
        // Share, recyclebin, restore and album trees show the tree without any toolbar.
        if (!getFolderTreeId().equalsIgnoreCase("share") && !getFolderTreeId().equalsIgnoreCase("recyclebin") && !getFolderTreeId().equalsIgnoreCase("restore") && !getFolderTreeId().equalsIgnoreCase("album")) {
            this.getChildren().add(toolBar);
        }
        VBox.setVgrow(treeView, Priority.ALWAYS);
        treeView.getStyleClass().addAll("dense", "edge-to-edge");
        treeView.setId("folder-tree");
        // lastDragCell is shared by every cell this factory creates, so entering a new cell can
        // clear the highlight left on the previous one.
        treeView.setCellFactory(new Callback<TreeView<FileItem>, TreeCell<FileItem>>() {
            TreeCell<FileItem> lastDragCell;

            @Override
            public TreeCell call(TreeView view) {
                TreeCell<FileItem> treeCell = new TreeCell<FileItem>() {

                    @Override
                    protected void updateItem(FileItem fileItem, boolean empty) {
                        super.updateItem(fileItem, empty);
                        if (!empty && fileItem != null) {
                            Label label = new Label(fileItem.getName().trim());
                            label.setMaxWidth(Double.MAX_VALUE);
                            if (StringUtils.isNotEmpty(fileItem.getIcon_code())) {
                                label.setGraphic(new FontIcon(fileItem.getIcon_code()));
                            } else {
                                label.setGraphic(new FontIcon(Feather.FOLDER));
                            }
                            //仅在在回收站、分享取件和恢复回收站时显示间隔大一些
                            if ("recyclebin".equalsIgnoreCase(folderTreeId) || "share".equalsIgnoreCase(folderTreeId) || "restore".equalsIgnoreCase(folderTreeId)) {
                                label.setPadding(new Insets(10, 0, 10, 0));
                            }
                            label.setGraphicTextGap(10);
                            setGraphic(label);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                // A primary click toggles expansion on any item except the one whose file_id
                // equals the root's. The toggle is posted and any exception is ignored.
                treeCell.setOnMouseClicked(event -> {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        Platform.runLater(() -> {
                            try {
                                if (treeCell.getTreeItem() != null && !root.getValue().getFile_id().equalsIgnoreCase(treeCell.getTreeItem().getValue().getFile_id())) {
                                    treeCell.getTreeItem().setExpanded(!treeCell.getTreeItem().isExpanded());
                                }
                            } catch (Exception e) {
                            }
                        });
                    }
                });
                // Trees used inside the copy and move dialog accept no drops.
                if (!"copymove".equalsIgnoreCase(treeType)) {
                    setDragEvent(treeCell);
                }
                return treeCell;
            }

            private void setDragEvent(TreeCell<FileItem> cell) {
                // A cell is highlighted only when the drag carries the app's serialized item
                // format or files. Empty cells are never highlighted.
                cell.setOnDragEntered(event -> {
                    if (lastDragCell != null) {
                        lastDragCell.getStyleClass().remove("tree-cell-dragover");
                    }
                    if (cell.getItem() == null) {
                        event.consume();
                        return;
                    }
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE) || db.hasFiles()) {
                        cell.getStyleClass().add("tree-cell-dragover");
                        lastDragCell = cell;
                        event.consume();
                    }
                });
                // Accepting COPY_OR_MOVE for the same content types lets the drop reach
                // setOnDragDropped. Other drags are left unaccepted.
                cell.setOnDragOver(event -> {
                    if (cell.getItem() == null) {
                        event.consume();
                        return;
                    }
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE) || db.hasFiles()) {
                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                        event.consume();
                    }
                });
                cell.setOnDragExited(event -> {
                    cell.getStyleClass().remove("tree-cell-dragover");
                });
                cell.setOnDragDropped(event -> {
                    if (cell.getItem() == null) {
                        event.consume();
                        return;
                    }
                    cell.getStyleClass().remove("tree-cell-dragover");
                    try {
                        Dragboard db = event.getDragboard();
                        if (!db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE) && !db.hasFiles()) {
                            return;
                        }
                        // Files take precedence over serialized items. Each dropped directory or
                        // file is uploaded into this folder, one after another on a single
                        // background thread.
                        if (db.hasFiles()) {
                            FileItem fileItem = cell.getItem();
                            if (null == fileItem) {
                                return;
                            }
                            //外部文件拖入文件夹时上传
                            List<File> uploadFiles = db.getFiles();
                            new Thread(() -> {
                                for (File file : uploadFiles) {
                                    if (file.isDirectory()) {
                                        UploadManager.uploadFolder(BaseViewModel.userRecord.getUser_id(), fileItem.getDrive_id(), fileItem.getFile_id(), file, 0);
                                    } else if (file.isFile()) {
                                        UploadManager.uploadFile(BaseViewModel.userRecord.getUser_id(), fileItem.getDrive_id(), fileItem.getFile_id(), file, 0);
                                    }
                                }
                            }).start();
                        } else if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE)) {
                            // Dragged items are parsed from JSON into DragVo. Items that are the
                            // target itself or already sit directly in it are left out, so
                            // dropping a folder onto itself does nothing.
                            String draggedStr = (String) db.getContent(BaseViewModel.SERIALIZED_MIME_TYPE);
                            DragVo dragVo = JSON.parseObject(draggedStr, DragVo.class);
                            AtomicBoolean hasFolder = new AtomicBoolean(false);
                            FileItem targetItem = cell.getItem();
                            new Thread(() -> {
                                List<FileItem> fileItems = new ArrayList<>();
                                for (DragItem item : dragVo.getFileItems()) {
                                    FileItem fileItem = new FileItem();
                                    fileItem.setDrive_id(item.getDriver_id());
                                    fileItem.setFile_id(item.getFile_id());
                                    if (!item.getFile_id().equalsIgnoreCase(targetItem.getFile_id()) && !item.getParent_file_id().equalsIgnoreCase(targetItem.getFile_id())) {
                                        fileItems.add(fileItem);
                                        if ("folder".equalsIgnoreCase(item.getType())) {
                                            hasFolder.set(true);
                                        }
                                    }
                                }
                                if (!fileItems.isEmpty()) { //有选项才开始
                                    // Type "copy" copies and any other type moves. For disk_type 2
                                    // the ids are joined with leading commas and the first comma
                                    // is removed, for example ids a and b give ",a,b" and then
                                    // "a,b".
                                    if ("copy".equalsIgnoreCase(dragVo.getType())) {
                                        //复制处理
                                        BaseViewModel.MsgCenter.publish("message", 200, "开始拷贝" + fileItems.size() + "个文件...");
                                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                                            AliWebApiUtils.copyItems(fileItems, targetItem.getDrive_id(), targetItem.getFile_id(), true);
                                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                                            StringBuffer idBuffer = new StringBuffer();
                                            for (FileItem handleFileitem : fileItems) {
                                                idBuffer.append(",").append(handleFileitem.getFile_id());
                                            }
                                            BaseViewModel.pan115Api.copyFile(BaseViewModel.userRecord.getOpen_access_token(), targetItem.getFile_id(), idBuffer.deleteCharAt(0).toString(), "0");
                                        }
                                        BaseViewModel.MsgCenter.publish("message", 200, "完成拷贝文件！");
                                        //复制操作要刷新下拖放目标路径
                                        BaseViewModel.MsgCenter.publish("refreshFileList_" + targetItem.getDrive_id(), targetItem.getFile_id());
                                    } else {
                                        BaseViewModel.MsgCenter.publish("message", 200, "开始移动" + fileItems.size() + "个文件...");
                                        //移出处理
                                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                                            AliWebApiUtils.moveItems(fileItems, targetItem.getDrive_id(), targetItem.getFile_id(), "auto_rename");
                                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                                            StringBuffer idBuffer = new StringBuffer();
                                            for (FileItem handleFileitem : fileItems) {
                                                idBuffer.append(",").append(handleFileitem.getFile_id());
                                            }
                                            BaseViewModel.pan115Api.moveFile(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString(), targetItem.getFile_id());
                                        }
                                        BaseViewModel.MsgCenter.publish("message", 200, "完成移动文件！");
                                        //移动操作要刷新下拖放来源路径
                                        BaseViewModel.MsgCenter.publish("refreshFileList_" + dragVo.getFileItems().get(0).getDriver_id(), dragVo.getFileItems().get(0).getParent_file_id());
                                    }
                                    // When a folder was among the items, the target's folder trees
                                    // are told to refresh, because its subfolder list changed.
                                    if (hasFolder.get()) {
                                        BaseViewModel.MsgCenter.publish("refreshFolder_" + targetItem.getDrive_id(), targetItem.getFile_id());
                                    }
                                }
                            }).start();
                        }
                        event.consume();
                    } catch (Exception e) {
                    }
                });
            }
        });
        // A null selection is ignored. Otherwise the selected item's children load on a new thread
        // with expand true, the table navigates to it, and the breadcrumbs are rebuilt with four
        // levels.
        treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, ov, nv) -> {
            if (null != nv) {
                FilterableTreeItem<FileItem> currentSelectItem = (FilterableTreeItem<FileItem>) nv;
                if (((TreeItem<FileItem>) nv).getValue().getFile_id().equalsIgnoreCase("remote_search")) {
                    sortMenu.setDisable(true);
                } else {
                    sortMenu.setDisable(false);
                }
                new Thread(() -> {
                    getFolders(currentSelectItem, true);
                }).start();
                if (null != diskTable) {
                    boolean saveFlag = true;
                    // saveFlag is false only when the selection matches navFileItem's file_id,
                    // ignoring case.
                    if (null != navFileItem && navFileItem.getFile_id().equalsIgnoreCase(currentSelectItem.getValue().getFile_id())) {
                        saveFlag = false;
                    }
                    diskTable.navigate(currentSelectItem, saveFlag);
                }
                createBreadcrumbs(4);
            }
        });
        treeView.setShowRoot(true);
        treeView.setRoot(root);

        // Any click hides the menu shown last. A right click builds a new one, and the field keeps
        // the last non-null menu so the next click can hide it.
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;

            @Override
            public void handle(MouseEvent event) {
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton() == MouseButton.SECONDARY) {
                    // 显示右键菜单
                    ContextMenu newContextMenu = showContextMenu(event);
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                }
            }

        });
        root.setExpanded(true);
        this.getChildren().add(treeView);
        initFolderKeyCopyCutPaste();
    }

    /**
     * Looks only at the direct loaded children of the selection, or of the root when nothing is
     * selected. On a match it selects the item at once and posts a second select with scrolling.
     * Returns whether a match was found.
     */
    public boolean selectSubFolder(String file_id) {
        FilterableTreeItem<FileItem> selectedItem = (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
        if (null == selectedItem) {
            selectedItem = root;
        }
        ObservableList<TreeItem<FileItem>> treeItems = selectedItem.getInternalChildren();
        if (!treeItems.isEmpty()) {
            for (TreeItem<FileItem> item : treeItems) {
                FilterableTreeItem<FileItem> filterableTreeItemItem = (FilterableTreeItem<FileItem>) item;
                if (filterableTreeItemItem.getValue().getFile_id().equalsIgnoreCase(file_id)) {
                    treeView.getSelectionModel().select(filterableTreeItemItem);
                    selectTreeItem(filterableTreeItemItem);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both CONTROL_DOWN and SHORTCUT_DOWN forms are matched, so Ctrl and the platform's shortcut
     * key work. Copy and cut replace the shared BaseViewModel.keyCopyCutData with a single item
     * for the selected folder, and paste targets the selected folder.
     */
    private void initFolderKeyCopyCutPaste() {
        KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
        KeyCodeCombination keyCodeCopy2 = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
        KeyCodeCombination keyCodeCut = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
        KeyCodeCombination keyCodeCut2 = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
        KeyCodeCombination keyCodePaste = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
        KeyCodeCombination keyCodePaste2 = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);

        treeView.setOnKeyPressed(event -> {
            if (keyCodeCopy.match(event) || keyCodeCopy2.match(event)) {
                BaseViewModel.keyCopyCutData.setType("copy");
                BaseViewModel.keyCopyCutData.getFileItems().clear();
                FileItem item = (FileItem) ((TreeItem) treeView.getSelectionModel().getSelectedItem()).getValue();
                BaseViewModel.keyCopyCutData.getFileItems().add(new DragItem(item.getDrive_id(), item.getParent_file_id(), item.getType(), item.getFile_id(), item.getName()));
                BaseViewModel.MsgCenter.publish("message", 200, "拟复制文件夹：《" + BaseViewModel.keyCopyCutData.getFileItems().get(0).getName() + "》");
            } else if (keyCodeCut.match(event) || keyCodeCut2.match(event)) {
                BaseViewModel.keyCopyCutData.setType("move");
                BaseViewModel.keyCopyCutData.getFileItems().clear();
                FileItem item = (FileItem) ((TreeItem) treeView.getSelectionModel().getSelectedItem()).getValue();
                BaseViewModel.keyCopyCutData.getFileItems().add(new DragItem(item.getDrive_id(), item.getParent_file_id(), item.getType(), item.getFile_id(), item.getName()));
                BaseViewModel.MsgCenter.publish("message", 200, "拟移动文件夹：《" + BaseViewModel.keyCopyCutData.getFileItems().get(0).getName() + "》");
            } else if (keyCodePaste.match(event) || keyCodePaste2.match(event)) {
                // The target is read on the FX thread before the background work starts, so later
                // selection changes do not affect it.
                String toFolderId = ((FileItem) ((TreeItem) treeView.getSelectionModel().getSelectedItem()).getValue()).getFile_id();
                String toDriveId = ((FileItem) ((TreeItem) treeView.getSelectionModel().getSelectedItem()).getValue()).getDrive_id();
                new Thread(() -> {
                    AtomicBoolean hasFolder = new AtomicBoolean(false);
                    List<FileItem> fileItems = new ArrayList<>();
                    for (DragItem item : BaseViewModel.keyCopyCutData.getFileItems()) {
                        FileItem fileItem = new FileItem();
                        fileItem.setDrive_id(item.getDriver_id());
                        fileItem.setFile_id(item.getFile_id());
                        fileItems.add(fileItem);
                        if ("folder".equalsIgnoreCase(item.getType())) {
                            hasFolder.set(true);
                        }
                    }
                    // An empty keyCopyCutData list, for example after a previous paste, ends the
                    // paste without any request.
                    if (fileItems.isEmpty()) {
                        return;
                    }
                    if ("copy".equalsIgnoreCase(BaseViewModel.keyCopyCutData.getType())) {
                        //复制处理
                        BaseViewModel.MsgCenter.publish("message", 200, "开始拷贝" + fileItems.size() + "个文件...");
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            AliWebApiUtils.copyItems(fileItems, toDriveId, toFolderId, true);
                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            StringBuffer idBuffer = new StringBuffer();
                            for (FileItem handleFileitem : fileItems) {
                                idBuffer.append(",").append(handleFileitem.getFile_id());
                            }
                            BaseViewModel.pan115Api.copyFile(BaseViewModel.userRecord.getOpen_access_token(), toFolderId, idBuffer.deleteCharAt(0).toString(), "0");
                        }
                        BaseViewModel.MsgCenter.publish("message", 200, "完成拷贝文件！");
                        // A copy relists the target folder node. A move below also relists the
                        // source parent, taken from the first stored item.
                        reloadTreeList(null, toFolderId);
                    } else {
                        //移出处理
                        BaseViewModel.MsgCenter.publish("message", 200, "开始移动" + fileItems.size() + "个文件...");
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            AliWebApiUtils.moveItems(fileItems, toDriveId, toFolderId, "auto_rename");
                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            StringBuffer idBuffer = new StringBuffer();
                            for (FileItem handleFileitem : fileItems) {
                                idBuffer.append(",").append(handleFileitem.getFile_id());
                            }
                            BaseViewModel.pan115Api.moveFile(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString(), toFolderId);
                        }
                        BaseViewModel.MsgCenter.publish("message", 200, "完成移动文件！");
                        reloadTreeList(null, BaseViewModel.keyCopyCutData.getFileItems().get(0).getParent_file_id());
                        reloadTreeList(null, toFolderId);
                    }
                    if (hasFolder.get()) {
                        BaseViewModel.MsgCenter.publish("refreshFolder_" + toDriveId, toFolderId);
                    }
                    // The shared list is emptied after every paste, so pasting twice sends the
                    // copy or move only once.
                    BaseViewModel.keyCopyCutData.getFileItems().clear();
                }).start();
            }
        });
    }

    /**
     * Pre-order, depth-first search over loaded children, matching drive id and file id ignoring
     * case. It returns the first match, or null when the folder is not loaded under treeItem.
     */
    public FilterableTreeItem<FileItem> getTreeItem(FilterableTreeItem<FileItem> treeItem, String drive_id, String file_id) {
        if (treeItem.getValue().getDrive_id().equalsIgnoreCase(drive_id) && treeItem.getValue().getFile_id().equalsIgnoreCase(file_id)) {
            return treeItem;
        }
        for (TreeItem<FileItem> child : treeItem.getInternalChildren()) {
            FilterableTreeItem<FileItem> result = getTreeItem((FilterableTreeItem<FileItem>) child, drive_id, file_id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * A loaded match is selected and scrolled to. Otherwise openFolder fetches the path and builds
     * the nodes.
     */
    public void selectTreeItem(String drive_id, String file_id) {
        FilterableTreeItem<FileItem> treeItem = getTreeItem(root, drive_id, file_id);
        if (treeItem != null) {
            Platform.runLater(() -> {
                treeView.getSelectionModel().select(treeItem);
                int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                if (scrollTo < 0) {
                    scrollTo = 0;
                }
                treeView.scrollTo(scrollTo);
            });
        } else {
            openFolder(drive_id, file_id);
        }
    }

    public void selectTreeItem(FilterableTreeItem<FileItem> treeItem) {
        Platform.runLater(() -> {
            treeView.getSelectionModel().select(treeItem);
            int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
            if (scrollTo < 0) {
                scrollTo = 0;
            }
            treeView.scrollTo(scrollTo);
        });
    }

    /**
     * The first path element, the root, is skipped, and so is any item with a root id. The rest
     * are joined with "/" and the leading slash removed. For example root, A, B gives "A/B". With
     * nothing selected, or the root selected, the result is "".
     */
    public String getCurrentFolderPath() {
        FilterableTreeItem<FileItem> selectedTreeItem = (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
        List<FilterableTreeItem<FileItem>> items = getParentPath(selectedTreeItem, 9999);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i < items.size(); i++) {
            if (!"root".equalsIgnoreCase(items.get(i).getValue().getFile_id()) && !"0".equalsIgnoreCase(items.get(i).getValue().getFile_id())) {
                stringBuffer.append("/").append(items.get(i).getValue().getName());
            }
        }
        if (stringBuffer.length() > 0) {
            return stringBuffer.deleteCharAt(0).toString();
        } else {
            return "";
        }
    }

    /**
     * Builds the crumb model on the FX thread from the selection at that moment, keeping at most
     * limit levels. The return value is just limit.
     */
    public int createBreadcrumbs(int limit) {
        if (null != breadcrumbs) {
            Platform.runLater(() -> {
                FilterableTreeItem<FileItem> selectedTreeItem = (FilterableTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
                breadcrumbs.setSelectedCrumb(Breadcrumbs.buildTreeModel(getParentPath(selectedTreeItem, limit).toArray(FilterableTreeItem[]::new)));
            });
        }
        return limit;
    }

    /**
     * Selecting the root first fires the selection listener before any results arrive. The caller
     * has already cleared the root's children. Results are posted one at a time, and the root is
     * expanded with the first of them.
     */
    public void searchFolder(String key, int keyType) {
        String next_marker = "first";
        if (StringUtils.isEmpty(key)) {
            return;
        }
        try {
            treeView.getSelectionModel().select(root);

            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                // Results are requested 100 at a time until the reply's next_marker is empty or
                // missing.
                while (StringUtils.isNotEmpty(next_marker)) {
                    JSONObject resObj = null;
                    if (keyType == 1) {
                        // keyType 1 is a keyword search restricted to folders. keyType 2 sends the
                        // text as a raw query. Both use the current order.
                        resObj = AliWebApiUtils.search(root.getValue().getDrive_id(), "folder", "", key, 100, next_marker, order_by, order_direction, 8 * 60);
                    } else if (keyType == 2) {
                        resObj = AliWebApiUtils.searchByQuery(root.getValue().getDrive_id(), key, 100, next_marker, order_by, order_direction, 8 * 60);
                    }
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
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                FilterableTreeItem filterableTreeItem = new FilterableTreeItem(item);
                                filterableTreeItem.setItem_id(item.getFile_id());
                                Platform.runLater(() -> {
                                    root.addChild(filterableTreeItem);
                                    if (!root.isExpanded()) {
                                        root.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                // disk_type 2 sends a single request with offset 0 and limit 1150, with no further
                // pages.
                int page = 0, limit = 1150;
                Pan115SearchFilesParam param = new Pan115SearchFilesParam();
                param.setSearch_value(key);
                param.setLimit(limit);
                param.setFc("1");
                param.setOffset(page * param.getLimit());
                JSONObject resObj = BaseViewModel.pan115Api.searchFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                boolean state = resObj.getBoolean("state");
                if (state && resObj.containsKey("data")) {
                    JSONArray items = resObj.getJSONArray("data");
                    int len = items.size();
                    for (int j = 0; j < len; j++) {
                        FileItem item = BaseViewModel.initPan115SearchFileItem(items.getJSONObject(j));
                        if (null != item) {
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");
                            FilterableTreeItem filterableTreeItem = new FilterableTreeItem(item);
                            filterableTreeItem.setItem_id(item.getFile_id());
                            Platform.runLater(() -> {
                                root.addChild(filterableTreeItem);
                                if (!root.isExpanded()) {
                                    root.setExpanded(true);
                                }
                            });
                        }
                    }
                }
            }


        } catch (Exception e) {

        }

    }

    /**
     * 获取收藏列表
     * @param treeItem
     */
    public void getStarredList(FilterableTreeItem<FileItem> treeItem) {
        // Children are cleared only when the marker is "first", so a call with a pending marker
        // appends the next pages instead of starting over.
        if (!treeItem.getInternalChildren().isEmpty() && "first".equalsIgnoreCase(treeItem.getValue().getFolder_next_marker())) {
            treeItem.getInternalChildren().clear();
        }
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            // disk_type 1 keeps asking for 100 items at a time until the reply's next_marker is
            // empty or missing. The marker is stored on the FileItem after every page.
            while (StringUtils.isNotEmpty(treeItem.getValue().getFolder_next_marker())) {
                JSONObject resObj = AliWebApiUtils.starredList(treeItem.getValue(), "folder", 100, order_by, order_direction, 8 * 60);
                if (resObj.containsKey("next_marker")) {
                    String next_marker = resObj.getString("next_marker");
                    treeItem.getValue().setFolder_next_marker(next_marker);
                } else {
                    treeItem.getValue().setFolder_next_marker("");
                }
                if (resObj.containsKey("items")) {
                    JSONArray items = resObj.getJSONArray("items");
                    int len = items.size();
                    for (int j = 0; j < len; j++) {
                        FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                        if (null != item) {
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");
                            FilterableTreeItem filterableTreeItem = new FilterableTreeItem(item);
                            filterableTreeItem.setItem_id(item.getFile_id());
                            Platform.runLater(() -> {
                                treeItem.addChild(filterableTreeItem);
                                if (!treeItem.isExpanded()) {
                                    treeItem.setExpanded(true);
                                }
                            });
                        }
                    }
                }
            }
        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
            // disk_type 2 markers are page numbers: "first" is page 0, and each successful page
            // stores page+1. A page shorter than the limit stores "", and a failed state stops the
            // loop with the marker unchanged. For example page 2 requests offset 2 times the
            // limit.
            String next_marker = treeItem.getValue().getFolder_next_marker();
            int page = 0;
            while (StringUtils.isNotEmpty(next_marker)) {
                if (!"first".equalsIgnoreCase(next_marker)) {
                    page = Integer.parseInt(next_marker);
                }
                Pan115GetFilesParam param = new Pan115GetFilesParam();
                param.setType(0);
                param.setCid(treeItem.getValue().getFile_id());
                param.setOffset(page * param.getLimit());
                param.setShow_dir(1);
                param.setStar(1);
                param.setCur(0);
                if ("name".equalsIgnoreCase(order_by)) {
                    param.setO("file_name");
                } else if ("updated_at".equalsIgnoreCase(order_by)) {
                    param.setO("user_utime");
                } else if ("size".equalsIgnoreCase(order_by)) {
                    param.setO("file_size");
                }
                if ("desc".equalsIgnoreCase(order_direction)) {
                    param.setAsc(0);
                } else {
                    param.setAsc(1);
                }
                JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                boolean state = resObj.getBoolean("state");
                if (state) {
                    next_marker = "" + (page + 1);
                    if (resObj.containsKey("data")) {
                        JSONArray items = resObj.getJSONArray("data");
                        if (items.size() < param.getLimit()) {
                            next_marker = "";
                        }
                        int len = items.size();
                        for (int j = 0; j < len; j++) {
                            FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
                            // Only items of type "folder" become nodes, since this tree lists
                            // folders only.
                            if (null != item && "folder".equalsIgnoreCase(item.getType())) {
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                FilterableTreeItem filterableTreeItem = new FilterableTreeItem(item);
                                filterableTreeItem.setItem_id(item.getFile_id());
                                Platform.runLater(() -> {
                                    treeItem.addChild(filterableTreeItem);
                                    if (!treeItem.isExpanded()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    break;
                }
                treeItem.getValue().setFolder_next_marker(next_marker);
            }
        }
        // With nothing selected, the listed item is selected, which fires the selection listener.
        Platform.runLater(() -> {
            if (null == treeView.getSelectionModel().getSelectedItem()) {
                treeView.getSelectionModel().select(treeItem);
            }
        });

    }

    /**
     * Loads folders saved from shares, 100 per request, until the marker is empty or at least 100
     * folders have been counted. The count includes folders the filter below hides. A "first"
     * marker is sent as an empty string.
     */
    public void getSaveHistoryList(FilterableTreeItem<FileItem> treeItem) {
        if (!treeItem.getInternalChildren().isEmpty() && "first".equalsIgnoreCase(treeItem.getValue().getFolder_next_marker())) {
            treeItem.getInternalChildren().clear();
        }
        int loadNum = 0;//获取文件夹为100个就暂停
        while (StringUtils.isNotEmpty(treeItem.getValue().getFolder_next_marker()) && loadNum < 100) {
            JSONObject dataList = BaseViewModel.aliWebApi.recentSaveFileFromShare("first".equalsIgnoreCase(treeItem.getValue().getFolder_next_marker()) ? "" : treeItem.getValue().getFolder_next_marker(), 100);
            if (dataList.containsKey("items")) {
                JSONArray items = dataList.getJSONArray("items");
                if (null != items) {
                    int len = items.size();
                    for (int j = 0; j < len; j++) {
                        FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                        if (null != item && "folder".equalsIgnoreCase(item.getType())) {
                            loadNum++;
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");
                            FilterableTreeItem filterableTreeItem = new FilterableTreeItem(item);
                            filterableTreeItem.setItem_id(item.getFile_id());
                            // A folder is hidden only when all three hold: it is on the user's
                            // main drive, its parent is empty or "root", and its name is
                            // "update.txt", ignoring case. Any other folder is shown.
                            if (!BaseViewModel.userRecord.getDrive_id().equalsIgnoreCase(item.getDrive_id()) || (!StringUtils.isEmpty(item.getParent_file_id()) && !"root".equalsIgnoreCase(item.getParent_file_id())) || !item.getName().equalsIgnoreCase("update.txt")) {
                                Platform.runLater(() -> {
                                    treeItem.addChild(filterableTreeItem);
                                    if (!treeItem.isExpanded()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            // A response without next_marker sets the marker to empty, which ends the loop.
            if (dataList.containsKey("next_marker")) {
                String next_marker = dataList.getString("next_marker");
                treeItem.getValue().setFolder_next_marker(next_marker);
            } else {
                treeItem.getValue().setFolder_next_marker("");
            }
        }
        Platform.runLater(() -> {
            if (null == treeView.getSelectionModel().getSelectedItem()) {
                treeView.getSelectionModel().select(treeItem);
            }
        });

    }

    /**
     * Dispatches on file_id, and the order matters. Exact "remote_starred" loads only for
     * disk_type 2 and must be tested before the "remote_starred_" prefix. The "remote_history"
     * prefix does not catch "remote_save_history". Folders with an empty marker and album nodes
     * return without any request.
     */
    public void getFolders(FilterableTreeItem<FileItem> treeItem, boolean expand) {
        if ("remote_starred".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            if (BaseViewModel.userRecord.getDisk_type() == 2) {
                getStarredList(treeItem);
            }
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
        if (treeItem.getValue().getFile_id().startsWith("remote_search")) {
            return;
        }
        if (treeItem.getValue().getFile_id().startsWith("remote_history")) {
            return;
        }
        if (treeItem.getValue().getFile_id().startsWith("remote_starred_")) {
            getStarredList(treeItem);
            return;
        }
        if ("remote_save_history".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            getSaveHistoryList(treeItem);
            return;
        }

        if (StringUtils.isEmpty(treeItem.getValue().getFolder_next_marker())) {
            return;
        }

        if (StringUtils.isNotEmpty(treeItem.getValue().getAlbum_id())) {
            return;
        }

        //目前只读取文件夹列表
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            loadAliFolders(treeItem, expand);
        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
            loadPan115Folders(treeItem, expand);
        }
    }

    /**
     * Lists only the child folders of treeItem, one page of 100 at a time, until the server
     * returns an empty next_marker. A response without next_marker ends the loop and leaves the
     * stored marker unchanged for a later call.
     */
    private void loadAliFolders(FilterableTreeItem<FileItem> treeItem, boolean expand) {
        try {
            String next_marker = treeItem.getValue().getFolder_next_marker();
            // A "first" marker means a full relist, so existing children are removed before the
            // first page.
            if ("first".equalsIgnoreCase(next_marker) && !treeItem.getInternalChildren().isEmpty()) {
                treeItem.getInternalChildren().clear();
            }
            while (StringUtils.isNotEmpty(next_marker)) {
                // Album pages ignore the chosen order and always sort by updated_at DESC. Each
                // album becomes a folder node with id "album_-_" plus album_id, its image_count as
                // folder_count, and an empty marker, so albums are never listed further.
                if ("remote_album_all".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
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
                            item.setFile_id("album_-_" + obj.getString("album_id"));
                            item.setFolder_count(obj.getInteger("image_count"));
                            if (null != item) {
                                item.setFolder_next_marker("");
                                item.setNext_marker("first");
                                FilterableTreeItem filterableTreeItem = new FilterableTreeItem(item);
                                filterableTreeItem.setItem_id(item.getFile_id());
                                Platform.runLater(() -> {
                                    treeItem.addChild(filterableTreeItem);
                                    if (!treeItem.isExpanded() && !treeItem.isLeaf()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    JSONObject resObj;
                    // Folders on the user's album drive are listed through AliWebApiUtils. All
                    // other drives use aliOpenApi, both asking for folders only, 100 per page.
                    if (treeItem.getValue().getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
                        resObj = AliWebApiUtils.listFile(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id(), "first".equalsIgnoreCase(next_marker) ? "" : next_marker, "folder", "", 8 * 60, 100, order_by, order_direction);
                    } else {
                        resObj = BaseViewModel.aliOpenApi.listFile(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id(), "first".equalsIgnoreCase(next_marker) ? "" : next_marker, "folder", "", 100, order_by, order_direction);
                    }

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
                            FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                            if (null != item) {
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                FilterableTreeItem<FileItem> filterableTreeItem = new FilterableTreeItem(item);
                                filterableTreeItem.setItem_id(item.getFile_id());
                                // The child's expanded state is set in a second posted task that
                                // runs after the add. Root-id children always expand, and others
                                // take the expand argument. The parent is expanded once it has
                                // children.
                                Platform.runLater(() -> {
                                    treeItem.addChild(filterableTreeItem);
                                    Platform.runLater(() -> {
                                        if (!"root".equalsIgnoreCase(filterableTreeItem.getValue().getFile_id()) && !"0".equalsIgnoreCase(filterableTreeItem.getValue().getFile_id())) {
                                            filterableTreeItem.setExpanded(expand);
                                        } else {
                                            filterableTreeItem.setExpanded(true);
                                        }
                                    });
                                    if (!treeItem.isExpanded() && !treeItem.isLeaf()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            // With nothing selected, the listed item becomes selected, which starts another
            // getFolders on it. When the last page left an empty marker, that second call returns
            // without a request.
            Platform.runLater(() -> {
                if (null == treeView.getSelectionModel().getSelectedItem()) {
                    treeView.getSelectionModel().select(treeItem);
                }
            });
        }
    }

    /**
     * Lists the child folders of treeItem for disk_type 2 by page number, using the same marker
     * rules as getStarredList. Only name and updated_at map to a sort field here, so another
     * order_by leaves the param's default field.
     */
    private void loadPan115Folders(FilterableTreeItem<FileItem> treeItem, boolean expand) {
        try {
            String next_marker = treeItem.getValue().getFolder_next_marker();
            if ("first".equalsIgnoreCase(next_marker) && !treeItem.getInternalChildren().isEmpty()) {
                treeItem.getInternalChildren().clear();
            }
            while (StringUtils.isNotEmpty(next_marker)) {
                int page = 0;
                if (!"first".equalsIgnoreCase(next_marker)) {
                    page = Integer.parseInt(next_marker);
                }
                Pan115GetFilesParam param = new Pan115GetFilesParam();
                param.setCid(treeItem.getValue().getFile_id());
                param.setOffset(page * param.getLimit());
                param.setShow_dir(1);
                param.setCur(1);
                if ("name".equalsIgnoreCase(order_by)) {
                    param.setO("file_name");
                } else if ("updated_at".equalsIgnoreCase(order_by)) {
                    param.setO("user_utime");
                }
                if ("desc".equalsIgnoreCase(order_direction)) {
                    param.setAsc(0);
                } else {
                    param.setAsc(1);
                }
                JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                boolean state = resObj.getBoolean("state");
                if (state) {
                    // On success the marker moves to the next page. A page shorter than the limit
                    // is the last one and sets the marker to empty. When state is false the loop
                    // stops and the stored marker keeps the same page for a later call.
                    next_marker = "" + (page + 1);
                    if (resObj.containsKey("data")) {
                        JSONArray items = resObj.getJSONArray("data");
                        if (items.size() < param.getLimit()) {
                            next_marker = "";
                        }
                        int len = items.size();
                        for (int j = 0; j < len; j++) {
                            FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
                            if (null != item && "folder".equalsIgnoreCase(item.getType())) {
                                item.setFolder_next_marker("first");
                                item.setNext_marker("first");
                                FilterableTreeItem<FileItem> filterableTreeItem = new FilterableTreeItem(item);
                                filterableTreeItem.setItem_id(item.getFile_id());
                                Platform.runLater(() -> {
                                    treeItem.addChild(filterableTreeItem);
                                    Platform.runLater(() -> {
                                        if (!"root".equalsIgnoreCase(filterableTreeItem.getValue().getFile_id()) && !"0".equalsIgnoreCase(filterableTreeItem.getValue().getFile_id())) {
                                            filterableTreeItem.setExpanded(expand);
                                        } else {
                                            filterableTreeItem.setExpanded(true);
                                        }
                                    });
                                    if (!treeItem.isExpanded() && !treeItem.isLeaf()) {
                                        treeItem.setExpanded(true);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    break;
                }
                // The marker is stored after every successful page, so an exception on a later
                // page leaves the last completed page number for the next call.
                treeItem.getValue().setFolder_next_marker(next_marker);
            }
        } catch (Exception e) {

        } finally {
            Platform.runLater(() -> {
                if (null == treeView.getSelectionModel().getSelectedItem()) {
                    treeView.getSelectionModel().select(treeItem);
                }
            });
        }
    }

    public String getFolderTreeId() {
        return folderTreeId;
    }


}
