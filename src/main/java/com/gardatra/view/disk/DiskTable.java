/*
 * Shows one folder's contents as a paged file table under a toolbar, and turns toolbar, context
 * menu, keyboard and drag-and-drop actions into calls on one of two disk back ends, chosen by
 * BaseViewModel.userRecord's disk type (1 or 2). Setting currentFolder fires
 * onCurrentFolderChanged, which reshapes the toolbar and, after a 200 ms timer, resets the
 * folder's next_marker to "first" and executes the command built in init. That command picks a
 * loader from the folder's file_id (starred, history, recycle bin, album, restore, search or a
 * plain folder). Each loader pages until the marker is empty or a row cap is reached, adds new
 * rows through Platform.runLater and writes the next marker back onto the folder item, so reaching
 * the bottom of the scroll bar resumes from there. The loaders share the fields filelistLoading,
 * order_by, order_direction, categoryProperty and showFolderProperty, and init must run before
 * anything else because it builds the command and then the view.
 */
package com.gardatra.view.disk;
import atlantafx.base.controls.CaptionMenuItem;
import atlantafx.base.controls.CustomTextField;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.AppStore;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.DragItem;
import com.gardatra.entity.FileConfigRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileNameComparator;
import com.gardatra.entity.FileSizeComparator;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.Pan115GetFilesParam;
import com.gardatra.feign.Pan115SearchFilesParam;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.DateUtils;
import com.gardatra.utils.MpvRunUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.DataCenter;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.FileJumpDialog;
import com.gardatra.view.extend.InputDialog;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.extend.RenameDialog;
import com.gardatra.view.extend.ShareDialog;
import com.gardatra.view.extend.ShareImportDialog;
import com.gardatra.view.extend.ShowPathDialog;
import com.gardatra.view.transfer.DownloadManager;
import com.gardatra.view.transfer.UploadManager;
import com.gardatra.vo.RestoreVo;
import com.gardatra.vo.ShareItemVo;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * Toolbar plus file table for one folder. Changing currentFolder triggers the listener registered
 * in init, and the command built there picks a loader by the folder's file_id.
 * <p>
 * File list panel: a toolbar with a right-aligned folder summary on top and the file table below,
 * stacked in this VBox.
 * <p>
 * File table whose context menu and paging depend on the current folder id, the table id and the
 * disk type.
 * <p>
 * This is a file table pane whose menu actions run network calls on worker threads and apply table
 * changes through Platform.runLater. Disk type 1 and disk type 2 call different APIs.
 */
public class DiskTable extends VBox {

    /**
     * Radio group of the six sort items; each item's user data, such as "name asc", is split by
     * onSortChanged into order_by and order_direction.
     */
    ToggleGroup sortToggleGroup;
    /**
     * Radio group of the category filter items; the selected item's user data becomes
     * categoryProperty, with the empty string meaning every category.
     */
    ToggleGroup filterToggleGroup;
    /**
     * Table that shows the rows; the loaders run off the FX thread and only add or clear rows
     * through Platform.runLater.
     */
    DynamicTableView<FileItem> dynamicTableView;
    /**
     * Factory for list-mode cells, installed by changeShowType when the show type is 1.
     */
    Supplier<DynamicTableCell<FileItem>> lineCell;
    /**
     * Factory for grid-mode cells, installed by changeShowType for any show type other than 1.
     */
    Supplier<DynamicTableCell<FileItem>> gridCell;
    /**
     * Folder whose contents are shown; its next_marker is the paging cursor, where "first" means
     * start over from page one and an empty marker means no more pages.
     */
    ObjectProperty<FileItem> currentFolder = new SimpleObjectProperty();
    /**
     * When true, disk type 1 loaders send an empty type so folders are listed too (otherwise
     * "file"), and disk type 2 loaders send show_dir 1 instead of 0.
     */
    BooleanProperty showFolderProperty = new SimpleBooleanProperty();
    /**
     * Category filter string shared with the loaders; disk type 1 passes it straight to the API,
     * and disk type 2 maps it to a numeric type code.
     */
    StringProperty categoryProperty = new SimpleStringProperty("");
    /**
     * Vertical scroll bar of the table, looked up lazily by initScrollLoading; it stays null until
     * the table skin has created the bar, and the scroll listener is attached only once, when it
     * is first found.
     */
    ScrollBar center_verticalBar;
    private Button reloadBtn;
    /**
     * Search keyword set by setKey; for the remote_search folder it takes priority over
     * searchQuery and is searched with keyType 1.
     */
    private String key = "";
    /**
     * Fallback search text, used with keyType 2 only when key is empty.
     */
    private SimpleStringProperty searchQuery = new SimpleStringProperty("");
    /**
     * Back/forward history of folder tree items; navigate appends to it and searchFile clears it
     * when a search finishes.
     */
    private NavigationHistory history = new NavigationHistory();
    /**
     * Set by init; used in settings keys such as "lastShowType_<id>" and compared with "history"
     * and "save_history" to pick sort defaults and menu entries.
     */
    private String table_id;
    //当前显示类型，0 未初始化，1列表显示，2 网格显示
    private int now_show_type = 0;
    /**
     * Delayed load scheduled by onCurrentFolderChanged; the previous timer is cancelled first, so
     * switching folders quickly only loads the last one.
     */
    private Timer loadTimer;
    /**
     * Toolbar whose items onCurrentFolderChanged removes or adds for the history, recycle bin and
     * restore folders.
     */
    private ToolBar toolBar;
    /**
     * Right-aligned summary text; for disk type 1 it is bound to the row totals, for disk type 2
     * the command sets it from the folder info call.
     */
    private Label folderInfoLabel;
    /**
     * Local text filter over the rows already loaded; reload and resetAndReload clear it before
     * loading again.
     */
    private CustomTextField treeFilter;
    /**
     * Loader command built in init; executing it runs the dispatch on file_id, and its running
     * property disables the reload button and the filter field.
     */
    private Command command;
    private FileChooser uploadFileChooser = new FileChooser();
    private DirectoryChooser uploadDirectoryChooser = new DirectoryChooser();
    /**
     * True while a loader runs; the scroll listener ignores bottom-reached events meanwhile, so
     * one scroll cannot start a second overlapping page load.
     */
    private boolean filelistLoading = false;
    /**
     * Sort field sent to the back ends; onSortChanged sets it and a stored per-folder
     * configuration can overwrite it, sometimes in lower case, so every comparison ignores case.
     */
    public  String order_by = "updated_at";
    /**
     * Sort direction, upper case when set by onSortChanged ("ASC"/"DESC") but possibly lower case
     * when restored from a stored configuration; the loaders compare it ignoring case.
     */
    public  String order_direction = "DESC";
    /**
     * Owning view, used to reach the folder tree for history navigation, selection and the current
     * folder path.
     */
    private DiskView diskView;
    private MenuButton uploadMenu;
    private Button timeMenu;
    private Button crosshairBtn;
    private Button createFolderMenu;
    private MenuButton filterMenu;
    private CheckMenuItem showFolder;
    private RadioMenuItem onlyFolderItem;
    private MenuButton sortMenu;
    private Button clearRecyclebinMenu;
    private Button clearHistoryMenu;
    private Button restoreMenu;
    private Button importShareBtn;

    public NavigationHistory getHistory() {
        return this.history;
    }

    /**
     * Moves one step back in the history and, when an entry exists, points the folder tree at it
     * and selects it; currentFolder itself is not set here.
     */
    public void back() {
        this.history.back().ifPresent((treeItem) -> {
            if (null != treeItem) {
                this.diskView.folderTree.setNavFileItem(treeItem.getValue());
                this.diskView.folderTree.selectTreeItem(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
            }
        });
    }

    /**
     * Mirror of back: moves one step forward and points the folder tree at that entry.
     */
    public void forth() {
        this.history.forth().ifPresent((treeItem) -> {
            if (null != treeItem) {
                this.diskView.folderTree.setNavFileItem(treeItem.getValue());
                this.diskView.folderTree.selectTreeItem(treeItem.getValue().getDrive_id(), treeItem.getValue().getFile_id());
            }
        });
    }

    /**
     * A null tree item is ignored. Setting currentFolder fires the listener registered in init,
     * which schedules the load; pass false for saveInHistory to show a folder without adding a
     * history entry.
     */
    public void navigate(FilterableTreeItem<FileItem> treeItem, boolean saveInHistory) {
        if (null == treeItem) {
        } else {
            this.currentFolder.set(treeItem.getValue());
            if (saveInHistory) {
                this.history.append(treeItem);
            }

        }
    }

    public String getSearchQuery() {
        return this.searchQuery.get();
    }

    public SimpleStringProperty searchQueryProperty() {
        return this.searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery.set(searchQuery);
    }

    public void setDiskView(DiskView diskView) {
        this.diskView = diskView;
    }

    /**
     * Enables the filter menu only while a keyword is set. filterMenu is created by createView, so
     * this must be called after init.
     */
    public void setKey(String key) {
        this.key = key;
        this.filterMenu.setDisable(!StringUtils.isNotEmpty(key));
    }

    /**
     * Only disk type 2 changes anything here. Entering remote_search disables sorting and the
     * crosshair button and swaps the show-folder toggle for the folder-only filter; any other
     * folder turns them back on and restores the toggle. The contains checks keep repeated calls
     * from changing the menu twice.
     */
    public void refreshSearchFilterMenu(FileItem fileItem) {
        if (BaseViewModel.userRecord.getDisk_type() == 2) {
            if (fileItem.getFile_id().equalsIgnoreCase("remote_search")) {
                this.sortMenu.setDisable(true);
                this.crosshairBtn.setDisable(true);
                // remote search: replace the show-folder item and its separator with the folder-only filter
                if (!this.filterMenu.getItems().contains(this.onlyFolderItem)) {
                    this.filterMenu.getItems().remove(0);
                    this.filterMenu.getItems().remove(0);
                    // Trace: the disk type 2 menu starts as [showFolder, separator, caption, all,
                    // video, ...]; the two removals at index 0 leave [caption, all, video, ...],
                    // and inserting at 2 gives [caption, all, onlyFolder, video, ...].
                    this.filterMenu.getItems().add(2, this.onlyFolderItem);
                }
            } else {
                this.sortMenu.setDisable(false);
                this.crosshairBtn.setDisable(false);
                if (this.filterMenu.getItems().contains(this.onlyFolderItem)) {
                    this.filterMenu.getItems().remove(this.onlyFolderItem);
                }
                if (!this.filterMenu.getItems().contains(this.showFolder)) {
                    // Restores the toggle at the top with a fresh separator after it, which is the
                    // layout initFilterMenu built.
                    this.filterMenu.getItems().add(0, this.showFolder);
                    this.filterMenu.getItems().add(1, new SeparatorMenuItem());
                }
            }
        }
    }

    /**
     * Must be called once, before the pane is used. The steps run in this order because createView
     * binds to command.runningProperty and initTableView reads table_id, so both must already be
     * set.
     */
    public void init(String table_id) {
        this.table_id = table_id;
        // Every change of currentFolder, whether from navigate, setCurrentFolder or elsewhere,
        // goes through onCurrentFolderChanged.
        this.currentFolder.addListener((observable, oldValue, newValue) -> {
            this.onCurrentFolderChanged(table_id, observable, oldValue, newValue);
        });
        // The true argument makes mvvmfx run the action in the background, so every loader below
        // runs off the FX thread and must reach the table through Platform.runLater.
        this.command = new DelegateCommand(() -> {
            return new Action() {
                protected void action() {
                    FileItem loadItem = DiskTable.this.getCurrentFolder();
                    if (null != loadItem) {
                        // Branch order matters: the exact "remote_starred" id loads only for disk
                        // type 2, while the "remote_starred_" sub-folders load for either type;
                        // likewise, exact "remote_recyclebin" is disk type 2 only, while
                        // "remote_recyclebin_" ids load for both.
                        if ("remote_starred".equalsIgnoreCase(loadItem.getFile_id()) && BaseViewModel.userRecord.getDisk_type() == 2) {
                            DiskTable.this.loadStarredList(loadItem);
                        } else if (loadItem.getFile_id().startsWith("remote_starred_")) {
                            DiskTable.this.loadStarredList(loadItem);
                        } else if (loadItem.getFile_id().equalsIgnoreCase("remote_history")) {
                            DiskTable.this.loadHistoryList(loadItem);
                        } else if (loadItem.getFile_id().equalsIgnoreCase("remote_save_history")) {
                            DiskTable.this.loadSaveHistoryList(loadItem);
                        } else if (loadItem.getFile_id().equalsIgnoreCase("remote_recyclebin") && BaseViewModel.userRecord.getDisk_type() == 2) {
                            DiskTable.this.loadRecyclebinList(loadItem);
                        } else if (loadItem.getFile_id().equalsIgnoreCase("remote_album_all")) {
                            DiskTable.this.loadAlbumList(loadItem);
                        } else if (loadItem.getFile_id().indexOf("remote_recyclebin_") != -1) {
                            DiskTable.this.loadRecyclebinList(loadItem);
                        } else if (!loadItem.getFile_id().equalsIgnoreCase("remote_restore") && !loadItem.getFile_id().equalsIgnoreCase("remote_photo")) {
                            if (loadItem.getFile_id().indexOf("remote_restore_") != -1) {
                                DiskTable.this.loadRestoreList(loadItem);
                            } else if (loadItem.getFile_id().equalsIgnoreCase("remote_search")) {
                                // If both key and searchQuery are empty, no search runs and the
                                // table keeps its rows.
                                if (StringUtils.isNotEmpty(DiskTable.this.key)) {
                                    DiskTable.this.searchFile(loadItem, DiskTable.this.key, 1);
                                } else if (StringUtils.isNotEmpty(DiskTable.this.getSearchQuery())) {
                                    DiskTable.this.searchFile(loadItem, DiskTable.this.getSearchQuery(), 2);
                                }
                            } else {
                                // Only for the drive id in this condition, and only on the first
                                // page (marker "0" or "first"), is the folder summary fetched
                                // before listing, so scroll-triggered continuations do not request
                                // it again.
                                if ("115".equalsIgnoreCase(loadItem.getDrive_id()) && ("0".equalsIgnoreCase(loadItem.getNext_marker()) || "first".equalsIgnoreCase(loadItem.getNext_marker()))) {
                                    try {
                                        JSONObject resObj;
                                        Platform.runLater(() -> {
                                            // Cleared first so the previous folder's summary does
                                            // not linger when the info call fails or returns
                                            // nothing usable.
                                            DiskTable.this.folderInfoLabel.setText("");
                                        });
                                        resObj = BaseViewModel.pan115Api.getFolderInfo(BaseViewModel.userRecord.getOpen_access_token(), loadItem.getFile_id());
                                        boolean state = resObj.getBoolean("state");
                                        if (state && resObj.containsKey("data")) {
                                            resObj = resObj.getJSONObject("data");
                                            if (null != resObj && resObj.containsKey("size")) {
                                                String sizeStr = resObj.getString("size");
                                                Long folder_count = resObj.getLong("folder_count");
                                                Long count = resObj.getLong("count");
                                                // Example: folder_count 3, count 12 and size "1.2GB"
                                                // give "3个文件夹     12个文件     1.2GB"; a zero or
                                                // missing count is left out entirely.
                                                StringBuffer msgBuffer = new StringBuffer();
                                                if (folder_count != null && folder_count > 0L) {
                                                    msgBuffer.append(folder_count).append("个文件夹 ").append("    ");
                                                }

                                                if (count != null && count > 0L) {
                                                    msgBuffer.append(count).append("个文件 ").append("    ");
                                                }

                                                if (StringUtils.isNotEmpty(sizeStr)) {
                                                    msgBuffer.append(sizeStr);
                                                }

                                                // When every part is empty, the label stays cleared
                                                // from the earlier runLater.
                                                if (msgBuffer.length() > 0) {
                                                    Platform.runLater(() -> {
                                                        DiskTable.this.folderInfoLabel.setText(msgBuffer.toString());
                                                    });
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failed summary is only printed; the listing below
                                        // still runs.
                                        e.printStackTrace();
                                    }
                                }

                                // Reached for every plain folder on either disk type, with or
                                // without the summary step.
                                DiskTable.this.loadFileList(loadItem);
                            }
                        }
                    }
                }
            };
        }, true);
        this.createView();
    }

    /**
     * keyType 1 searches by keyword with the type and category filters, keyType 2 by a query
     * string without them; both apply to disk type 1 only, while disk type 2 always searches by
     * keyword with its own category mapping. Whatever happens, the finally block resets the
     * loading flag and clears the navigation history.
     */
    public void searchFile(FileItem fileItem, String key, int keyType) {
        try {
            if (StringUtils.isEmpty(key)) {
                return;
            }

            this.filelistLoading = true;
            // The table is cleared only when starting from page one, so scroll-triggered
            // continuations append to the rows already shown.
            if (!this.dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> {
                    this.dynamicTableView.getItems().clear();
                });
                CountFolderSizeUtils.clear();
            }

            int loadNum;
            String type;
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                loadNum = 0;
                type = "file";
                if (this.showFolderProperty.getValue()) {
                    type = "";
                }

                // Pages of 100 are fetched until the marker empties or loadNum exceeds 300; for
                // example, three full pages bring loadNum to exactly 300, still within the bound,
                // so a fourth page is fetched before the loop stops at 400.
                while(StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300) {
                    JSONObject dataList = null;
                    if (keyType == 1) {
                        dataList = AliWebApiUtils.search(this.currentFolder.getValue().getDrive_id(), type, this.categoryProperty.get(), key, 100, fileItem.getNext_marker(), this.order_by, this.order_direction, 480);
                    } else if (keyType == 2) {
                        dataList = AliWebApiUtils.searchByQuery(this.currentFolder.getValue().getDrive_id(), key, 100, fileItem.getNext_marker(), this.order_by, this.order_direction, 480);
                    }

                    // getDataItems keeps a non-album folder's marker when the response has items
                    // but no next_marker, so without this the loop would keep requesting the same
                    // page; emptying it here ends paging.
                    if (dataList.containsKey("items") && !dataList.containsKey("next_marker")) {
                        fileItem.setNext_marker("");
                    }
                    loadNum = this.getDataItems("", fileItem, dataList, loadNum);
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                // Disk type 2 pages by number: "first" means page 0, any other marker is parsed as
                // the page index, the offset is page × 1150, and the loop stops after more than 5
                // × 1150 = 5750 new rows.
                loadNum = 0;
                String next_marker = fileItem.getNext_marker();
                int page = 0;
                int limit = 1150;
                String fc = "2";
                // map the category to the 115 search type code
                int type1 = 0;
                if ("video".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 4;
                } else if ("audio".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 3;
                } else if ("image".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 2;
                } else if ("doc".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 1;
                } else if ("zip".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 5;
                } else if ("application".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 6;
                } else if ("others".equalsIgnoreCase(this.categoryProperty.get())) {
                    type1 = 7;
                } else if ("folder".equalsIgnoreCase(this.categoryProperty.get())) {
                    fc = "1";
                } else if ("".equalsIgnoreCase(this.categoryProperty.get())) {
                    fc = "";
                }

                while(StringUtils.isNotEmpty(next_marker) && loadNum <= limit * 5) {
                    if (!"first".equalsIgnoreCase(next_marker)) {
                        // Example: marker "2" gives page 2 and an offset of 2 × 1150 = 2300.
                        page = Integer.parseInt(next_marker);
                    }

                    Pan115SearchFilesParam param = new Pan115SearchFilesParam();
                    param.setSearch_value(key);
                    param.setType("" + type1);
                    param.setLimit(limit);
                    param.setFc(fc);
                    param.setOffset(page * param.getLimit());
                    JSONObject resObj = BaseViewModel.pan115Api.searchFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                    boolean state = resObj.getBoolean("state");
                    if (state) {
                        List<FileItem> addItems = new ArrayList();
                        // The next page is assumed until a short page proves otherwise; a failed
                        // state empties the marker, which also ends the loop.
                        next_marker = "" + (page + 1);
                        JSONArray items;
                        int len;
                        if (resObj.containsKey("data")) {
                            items = resObj.getJSONArray("data");
                            // Fewer results than the limit means this was the last page, so the
                            // marker becomes empty and the loop ends.
                            if (items.size() < param.getLimit()) {
                                next_marker = "";
                            }

                            len = items.size();

                            for(int j = 0; j < len; ++j) {
                                FileItem item = BaseViewModel.initPan115SearchFileItem(items.getJSONObject(j));
                                if (null != item) {
                                    item.setFolder_next_marker("first");
                                    item.setNext_marker("first");
                                    // Only rows not already in the table are queued and counted,
                                    // so loadNum measures new rows rather than returned ones.
                                    if (!this.dynamicTableView.containsItem(item)) {
                                        addItems.add(item);
                                        ++loadNum;
                                    }
                                }
                            }
                        }

                        if (!addItems.isEmpty()) {
                            Platform.runLater(() -> {
                                this.dynamicTableView.getItems().addAll(addItems);
                            });
                        }
                    } else {
                        next_marker = "";
                    }

                    // Writing the marker back lets a later scroll-triggered run continue from the
                    // next page.
                    fileItem.setNext_marker(next_marker);
                    // Called after each page so the scroll listener gets attached as soon as the
                    // table has created its scroll bar.
                    this.initScrollLoading();
                }
            }
        } catch (Exception e) {
        } finally {
            this.filelistLoading = false;
            this.history.clear();
        }

    }

    /**
     * Lists files saved from shares, one page of 100 per run; getDataItems stores the next marker,
     * and later pages come from scrolling. On the first page a separate call is made first, and
     * any error from it is ignored so the listing still runs.
     */
    private void loadSaveHistoryList(FileItem fileItem) {
        try {
            if ("first".equalsIgnoreCase(fileItem.getNext_marker())) {
                BaseViewModel.aliWebApi.getLatestShareSaveTime(new HashMap());
            }
        } catch (Exception e) {
        }

        try {
            if (StringUtils.isEmpty(fileItem.getNext_marker())) {
                return;
            }

            this.filelistLoading = true;
            // Cleared only on the first page, so scrolling appends to what is shown.
            if (!this.dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> {
                    this.dynamicTableView.getItems().clear();
                });
            }

            // The "first" marker is sent as an empty marker, which requests the first page.
            JSONObject dataList = BaseViewModel.aliWebApi.recentSaveFileFromShare("first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), 100);
            this.getDataItems("", fileItem, dataList, 0);
        } catch (Exception e) {
        } finally {
            this.filelistLoading = false;
        }

    }

    /**
     * Disk type 1 takes recent files from the API in one call; disk type 2 reads the local play
     * history table. Both branches return early on an empty marker and empty the marker after
     * loading, so scrolling to the bottom does not load the same rows again.
     */
    private void loadHistoryList(FileItem fileItem) {
        JSONObject dataList;
        try {
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                if (StringUtils.isEmpty(fileItem.getNext_marker())) {
                    return;
                }

                this.filelistLoading = true;
                // Unlike the paged loaders, this clears on any run with a non-empty marker,
                // because the whole list is reloaded each time.
                if (!this.dynamicTableView.getItems().isEmpty()) {
                    Platform.runLater(() -> {
                        this.dynamicTableView.getItems().clear();
                    });
                }

                dataList = BaseViewModel.aliOpenApi.recentList(480);
                this.getDataItems("", fileItem, dataList, 0);
                fileItem.setNext_marker("");
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                if (StringUtils.isEmpty(fileItem.getNext_marker())) {
                    return;
                }

                this.filelistLoading = true;
                if (!this.dynamicTableView.getItems().isEmpty()) {
                    Platform.runLater(() -> {
                        this.dynamicTableView.getItems().clear();
                    });
                }

                QueryBuilder<HistoryRecord, Integer> statementBuilder = BaseViewModel.historyRecordDao.queryBuilder();
                statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id());
                // Ordered by id, highest first, so the most recently stored records come first.
                statementBuilder.orderBy("id", false);
                List<HistoryRecord> records = BaseViewModel.historyRecordDao.query(statementBuilder.prepare());
                List<FileItem> addItems = new ArrayList();
                records.forEach((record) -> {
                    FileItem item = new FileItem();
                    item.setDrive_id(record.getDrive_id());
                    item.setFile_id(record.getFile_id());
                    item.setName(record.getName());
                    item.setSize(record.getSize());
                    item.setParent_file_id(record.getParent_file_id());
                    item.setDuration(record.getDuration());
                    // The stored elapsed time becomes the row's play cursor.
                    item.setPlay_cursor(record.getElapsed());
                    item.setCategory(record.getCategory());
                    item.setPickCode(record.getPick_code());
                    item.setFolder_next_marker("first");
                    item.setNext_marker("first");
                    if (!this.dynamicTableView.containsItem(item)) {
                        addItems.add(item);
                    }

                });
                // All records were read at once, so the marker is emptied to mark the list as
                // complete.
                fileItem.setNext_marker("");
                if (!addItems.isEmpty()) {
                    Platform.runLater(() -> {
                        this.dynamicTableView.getItems().addAll(addItems);
                    });
                }
            }
        } catch (Exception e) {
        } finally {
            this.filelistLoading = false;
        }

    }

    /**
     * Lists albums in pages of 100, always sorted by updated_at descending regardless of the sort
     * menu. getDataItems turns each album into a folder row because the folder id is
     * remote_album_all.
     */
    private void loadAlbumList(FileItem fileItem) {
        JSONObject dataList;
        try {
            this.filelistLoading = true;
            if (!this.dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> {
                    this.dynamicTableView.getItems().clear();
                });
            }

            int loadNum = 0;

            // Same 300-row bound as the other disk type 1 loaders, so at most four pages per run.
            while(StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300) {
                dataList = BaseViewModel.aliWebApi.albumList("first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), 100, "updated_at", "DESC");
                loadNum = this.getDataItems("", fileItem, dataList, loadNum);
            }
        } catch (Exception e) {
        } finally {
            this.filelistLoading = false;
        }

    }

    public ObjectProperty<FileItem> currentFolderProperty() {
        return currentFolder;
    }
    public void setCurrentFolder(FileItem currentFolder) {
        this.currentFolder.set(currentFolder);
    }
    public FileItem getCurrentFolder() {
        return this.currentFolder.get();
    }

    /**
     * Lists the recycle bin. Disk type 1 pages by marker per drive; disk type 2 pages by number
     * with 200 entries per page, and its data arrives as a JSON object whose object values are the
     * entries.
     */
    private void loadRecyclebinList(FileItem fileItem) {
        try {
            filelistLoading = true;

            // Cleared only on the first page so continuations append.
            if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> dynamicTableView.getItems().clear());
            }
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                JSONObject dataList;
                for (int loadNum = 0; StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300; ) {
                    dataList = BaseViewModel.aliWebApi.recyclebinList(fileItem.getDrive_id(), "first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), 100);

                    loadNum = getDataItems("", fileItem, dataList, loadNum);
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                int loadNum = 0;
                String next_marker = fileItem.getNext_marker();

                int page = 0;

                int limit = 200;//每页展示多少条数据

                // Example: marker "3" gives page 3 and an offset of 600.
                while (StringUtils.isNotEmpty(next_marker) && loadNum <= (limit * 5)) {
                    if (!"first".equalsIgnoreCase(next_marker)) {
                        page = Integer.parseInt(next_marker);
                    }

                    JSONObject resObj = BaseViewModel.pan115Api.recyclebinList(BaseViewModel.userRecord.getOpen_access_token(), limit, page * limit);
                    boolean state = resObj.getBoolean("state");

                    if (state) {
                        List<FileItem> addItems = new ArrayList<>();
                        next_marker = (page + 1) + "";

                        if (resObj.containsKey("data")) {
                            JSONObject data = resObj.getJSONObject("data");

                            // A page is treated as the last when the data object has fewer than
                            // 200 keys.
                            if (data.keySet().size() < limit) {
                                next_marker = "";
                            }

                            data.entrySet().forEach(entry -> {
                                // Only object values become rows; any other value in the data
                                // object is skipped.
                                if (entry.getValue() instanceof JSONObject) {
                                    FileItem item = BaseViewModel.initPan115RecycleFileItem((JSONObject) entry.getValue());

                                    if (null != item) {
                                        item.setFolder_next_marker("first");
                                        item.setNext_marker("first");

                                        if (!dynamicTableView.containsItem(item)) {
                                            addItems.add(item);
                                        }
                                    }
                                }
                            });
                        }

                        if (!addItems.isEmpty()) {

                            Platform.runLater(() -> dynamicTableView.getItems().addAll(addItems));
                        }
                    } else {
                        next_marker = "";
                    }

                    fileItem.setNext_marker(next_marker);
                    initScrollLoading();
                }
            }
        } catch (Exception e) {
            // Unlike most loaders, errors here are printed; the finally block still resets the
            // loading flag.
            e.printStackTrace();
        } finally {
            filelistLoading = false;
        }
    }

    /**
     * Lists deleted files that can be recovered, 100 per page and within the same 300-row bound,
     * for the drive of the restore folder item.
     */
    private void loadRestoreList(FileItem fileItem) {
        try {
            filelistLoading = true;

            if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> dynamicTableView.getItems().clear());
            }
            JSONObject dataList;
            for (int loadNum = 0; StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300; ) {
                dataList = BaseViewModel.aliWebApi.listDeleted("first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), fileItem.getDrive_id(), 100);

                loadNum = getDataItems("", fileItem, dataList, loadNum);
            }
        } catch (Exception e) {
        } finally {
            filelistLoading = false;
        }
    }

    /**
     * Lists starred items. Disk type 1 uses the helper with the folder item itself; disk type 2
     * lists files with star set to 1 under the folder's id, paged by number.
     */
    private void loadStarredList(FileItem fileItem) {
        try {
            filelistLoading = true;

            if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> dynamicTableView.getItems().clear());
                CountFolderSizeUtils.clear();
            }
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                String type = "file";
                if (showFolderProperty.getValue()) {
                    type = "";
                }
                JSONObject dataList;
                for (int loadNum = 0; StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300; ) {
                    dataList = AliWebApiUtils.starredList(fileItem, type, 100, order_by, order_direction, 480);

                    loadNum = getDataItems("", fileItem, dataList, loadNum);
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {

                int show_dir = 0;
                if (showFolderProperty.getValue()) {
                    show_dir = 1;
                }

                int loadNum = 0;
                String next_marker = fileItem.getNext_marker();

                int page = 0;

                                // 115 × 50 = 5750, the same bound as the other disk type 2
                                // loaders.
                                while (StringUtils.isNotEmpty(next_marker) && loadNum <= (115 * 50)) {
                    if (!"first".equalsIgnoreCase(next_marker)) {
                        page = Integer.parseInt(next_marker);
                    }

                    Pan115GetFilesParam param = new Pan115GetFilesParam();

                    param.setType(0);
                    param.setCid(fileItem.getFile_id());
                    // The page size comes from the parameter object's own default limit, which is
                    // also the size used below to detect a short page.
                    param.setOffset(page * param.getLimit());
                    param.setShow_dir(show_dir);
                    param.setStar(1);
                    param.setCur(0);

                    // Sort field mapping: name → file_name, updated_at → user_utime, size →
                    // file_size; any other order_by leaves the parameter's default order.
                    if ("name".equalsIgnoreCase(order_by)) {
                        param.setO("file_name");
                    } else if ("updated_at".equalsIgnoreCase(order_by)) {
                        param.setO("user_utime");
                    } else if ("size".equalsIgnoreCase(order_by)) {
                        param.setO("file_size");
                    }

                    // "desc" in any case sends asc 0; every other direction sends asc 1.
                    if ("desc".equalsIgnoreCase(order_direction)) {
                        param.setAsc(0);
                    } else {
                        param.setAsc(1);
                    }

                    JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                    boolean state = resObj.getBoolean("state");

                    if (state) {
                        List<FileItem> addItems = new ArrayList<>();
                        next_marker = (page + 1) + "";

                        if (resObj.containsKey("data")) {
                            JSONArray items = resObj.getJSONArray("data");

                            if (items.size() < param.getLimit()) {
                                next_marker = "";
                            }

                            for (int j = 0, len = items.size(); j < len; j++) {
                                JSONObject item = items.getJSONObject(j);
                                FileItem one = BaseViewModel.initPan115FileItem(item);
                                if (null != one) {
                                    one.setFolder_next_marker("first");
                                    one.setNext_marker("first");

                                    if (!dynamicTableView.containsItem(one)) {
                                        addItems.add(one);
                                        loadNum++;
                                    }
                                }
                            }
                        }

                        if (!addItems.isEmpty()) {

                            Platform.runLater(() -> dynamicTableView.getItems().addAll(addItems));
                        }
                    } else {
                        next_marker = "";
                    }

                    fileItem.setNext_marker(next_marker);
                    initScrollLoading();
                }
            }
        } catch (Exception e) {
        } finally {
            filelistLoading = false;
        }
    }

    public DynamicTableView<FileItem> getDynamicTableView() {
        return dynamicTableView;
    }

    /**
     * Builds the table: the items list uses an extractor on each row's size property, so a size
     * change raises a list change and the totals binding in createView recomputes. Key and drag
     * handlers are installed here, and the last saved show type is applied at the end.
     */
    private void initTableView() {
        dynamicTableView = new DynamicTableView<>();
        dynamicTableView.setItems(FXCollections.<FileItem>observableArrayList(rec -> sizeObservables(rec)));
        ScrollThumbSizing.enable(dynamicTableView);
        dynamicTableView.setTable_id(this.table_id);
        dynamicTableView.setPlaceHolder(new Label("暂无数据"));

        initKeyCopyCutPaste();
        initDragUpload();

        lineCell = () -> {
            return new LineCell(dynamicTableView);
        };

        gridCell = () -> {
            return new GridCell(dynamicTableView);
        };

        // A filter, not a handler, so it sees clicks before the cells do. Any click hides the
        // previous menu; a right click builds a fresh menu from the current selection, and with
        // nothing selected getMenus returns an empty list, giving an empty menu.
        dynamicTableView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;

            @Override
            public void handle(MouseEvent event) {
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton() == MouseButton.SECONDARY) {
                    ContextMenu newContextMenu = new ContextMenu();
                    newContextMenu.getItems().addAll(getMenus());
                    newContextMenu.show(dynamicTableView, event.getScreenX(), event.getScreenY());
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                }
            }
        });

        VBox.setVgrow(dynamicTableView, Priority.ALWAYS);

        // The show type is remembered per table, defaulting to 1 (list); a value that does not
        // parse also falls back to 1.
        int lastShowType = StringUtils.strToInt(BaseViewModel.getSetting("lastShowType_" + dynamicTableView.getTable_id(), "1"), 1);

        // now_show_type starts at 0, so this first call is never skipped by the equality check.
        this.changeShowType(lastShowType);
    }

    /**
     * Returns at once when the type is unchanged; otherwise the choice is saved under the table's
     * key and the cell factory is swapped on the FX thread.
     */
    public void changeShowType(int showType) {
        if (this.now_show_type == showType) {
            return;
        }

        this.now_show_type = showType;
        BaseViewModel.putSetting("lastShowType_" + dynamicTableView.getTable_id(), showType + "");
        if (showType == 1) {
            Platform.runLater(() -> {
                // In list mode each cell is as wide as the pane minus 20, tracking resizes through
                // the binding.
                dynamicTableView.cellWidthProperty().bind(widthProperty().subtract(20));
                dynamicTableView.setCellHeight(30);
                dynamicTableView.setCellFactory(lineCell);
                System.gc();
            });
        } else {
            Platform.runLater(() -> {
                // The width must be unbound before setting it, because JavaFX throws when a bound
                // property is set directly.
                dynamicTableView.cellWidthProperty().unbind();
                dynamicTableView.setCellWidth(240);
                dynamicTableView.setCellHeight(220);
                dynamicTableView.setCellFactory(gridCell);
                System.gc();
            });
        }
    }

    /**
     * Builds the sort menu and restores the saved order. The listener is added before the saved
     * item is selected, so restoring it runs onSortChanged, which sets order_by and
     * order_direction and executes the command; with no current folder yet, the command does
     * nothing.
     */
    private Node initSortMenu() {
        sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));
        sortMenu.getStyleClass().add("flat");

        sortToggleGroup = new ToggleGroup();

        sortToggleGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            onSortChanged(ob, ov, nv);
        });

        RadioMenuItem nameAsc = new RadioMenuItem("名称升序");
        nameAsc.setUserData("name asc");
        nameAsc.setToggleGroup(sortToggleGroup);

        RadioMenuItem nameDesc = new RadioMenuItem("名称降序");
        nameDesc.setUserData("name desc");
        nameDesc.setToggleGroup(sortToggleGroup);

        RadioMenuItem timeAsc = new RadioMenuItem("时间升序");
        timeAsc.setUserData("updated_at asc");
        timeAsc.setToggleGroup(sortToggleGroup);

        RadioMenuItem timeDesc = new RadioMenuItem("时间降序");
        timeDesc.setUserData("updated_at desc");
        timeDesc.setToggleGroup(sortToggleGroup);

        RadioMenuItem sizeAsc = new RadioMenuItem("大小升序");
        sizeAsc.setUserData("size asc");
        sizeAsc.setToggleGroup(sortToggleGroup);

        RadioMenuItem sizeDesc = new RadioMenuItem("大小降序");
        sizeDesc.setUserData("size desc");
        sizeDesc.setToggleGroup(sortToggleGroup);

        sortMenu.getItems().addAll(nameAsc, nameDesc, timeAsc, timeDesc, sizeAsc, sizeDesc);

        //设置初始菜单值
        String history_order = BaseViewModel.getSetting("file_order_" + dynamicTableView.getTable_id(), "name asc");
        if ("history".equalsIgnoreCase(table_id)) {
            history_order = "updated_at desc";
        }

        if ("save_history".equalsIgnoreCase(table_id)) {
            history_order = "updated_at desc";
        }

        // When no item matches the saved value, nothing is selected and the field defaults
        // "updated_at" and "DESC" stay in effect.
        for (MenuItem item : sortMenu.getItems()) {
            String itemStr = (String) item.getUserData();
            if (itemStr.equalsIgnoreCase(history_order)) {
                RadioMenuItem radioItem = (RadioMenuItem) item;
                radioItem.setSelected(true);
            }
        }

        return sortMenu;
    }

    /**
     * Builds the filter menu: a show-folder toggle, a separator, a caption, then category radio
     * items; the folder-only item is created but added only by refreshSearchFilterMenu.
     */
    private MenuButton initFilterMenu() {
        filterMenu = new MenuButton();
        filterMenu.setGraphic(new FontIcon(BootstrapIcons.FUNNEL));
        filterMenu.getStyleClass().add("flat");

        showFolder = new CheckMenuItem("显示文件夹");
        String list_show_folder = BaseViewModel.getSetting("list_show_folder_" + dynamicTableView.getTable_id(), "true");

        // The toggle and the property are set before the listener is attached, so restoring the
        // saved value does not start a reload.
        showFolder.setSelected("true".equalsIgnoreCase(list_show_folder));
        showFolderProperty.setValue("true".equalsIgnoreCase(list_show_folder));

        showFolder.selectedProperty().addListener((ob, ov, nv) -> {
            onShowFolderChanged(ob, ov, nv);
        });

        CaptionMenuItem captionItem = new CaptionMenuItem("显示文件类型");

        filterToggleGroup = new ToggleGroup();
        filterToggleGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            onFilterTypeChanged(ob, ov, nv);
        });

        onlyFolderItem = new RadioMenuItem("只显示文件夹");
        onlyFolderItem.setUserData("folder");
        onlyFolderItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem allItem = new RadioMenuItem("全部");
        allItem.setUserData("");
        allItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem videoItem = new RadioMenuItem("视频");
        videoItem.setUserData("video");
        videoItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem audioItem = new RadioMenuItem("音频");
        audioItem.setUserData("audio");
        audioItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem imageItem = new RadioMenuItem("图片");
        imageItem.setUserData("image");
        imageItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem docItem = new RadioMenuItem("文档");
        docItem.setUserData("doc");
        docItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem zipItem = new RadioMenuItem("压缩包");
        zipItem.setUserData("zip");
        zipItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem otherItem = new RadioMenuItem("其他");
        otherItem.setUserData("others");
        otherItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem appItem = new RadioMenuItem("应用");
        appItem.setUserData("application");
        appItem.setToggleGroup(filterToggleGroup);

        // Disk type 2 has one more category, "application", placed before "others".
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            filterMenu.getItems().addAll(showFolder, new SeparatorMenuItem(), captionItem, allItem, videoItem, audioItem, imageItem, docItem, zipItem, otherItem);
        } else {
            filterMenu.getItems().addAll(showFolder, new SeparatorMenuItem(), captionItem, allItem, videoItem, audioItem, imageItem, docItem, zipItem, appItem ,otherItem);
        }
        //设置初始菜单值
        String history_order = BaseViewModel.getSetting("list_filter_" + dynamicTableView.getTable_id(), "");
        // Set before the radio selection below, so the category is in place when
        // onFilterTypeChanged runs for the restored item.
        categoryProperty.setValue(history_order);
        // subList(3) skips the toggle, separator and caption, which carry no user data and would
        // fail the cast-and-compare below.
        for (MenuItem item : filterMenu.getItems().subList(3, filterMenu.getItems().size())) {
            String itemStr = (String) item.getUserData();
            if (itemStr.equalsIgnoreCase(history_order)) {
                RadioMenuItem radioItem = (RadioMenuItem) item;
                radioItem.setSelected(true);
            }
        }

        return filterMenu;
    }

    /**
     * Same as resetAndReload but wrapped in Platform.runLater, so it can be called from any
     * thread.
     */
    public void reload() {
        Platform.runLater(() -> {
            treeFilter.setText("");

            if (null != getCurrentFolder()) {

                // Resetting the marker makes the next load start over and clear the table.
                getCurrentFolder().setNext_marker("first");

            }

            command.execute();
        });
    }

    /**
     * Assembles the pane: the table is built first because the sort and filter menus read its
     * table id for their settings keys, and the toolbar and summary row go above the table.
     */
    private void createView(){

        getStyleClass().add("bordered");

        VBox.setVgrow(this, Priority.ALWAYS);

        initTableView();

        BorderPane topBorderPane = new BorderPane();

        toolBar = new ToolBar();
        toolBar.setPadding(new Insets(5, 10, 5, 10));

        CheckBox allCheckBox = new CheckBox("全选");
        allCheckBox.setPrefHeight(35);
        // Selects or clears every row through onSelectAllChanged.
        allCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> ob, Boolean ov, Boolean nv) -> {
            onSelectAllChanged(ob, ov, nv);
        });

        toolBar.getItems().add(allCheckBox);

        //分割线
        toolBar.getItems().add(new Separator(Orientation.VERTICAL));

        //刷新按钮
        reloadBtn = new Button(null, new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        reloadBtn.getStyleClass().addAll("small");
        reloadBtn.setOnMouseClicked(event -> {
            resetAndReload(event);
        });

        toolBar.getItems().add(reloadBtn);

        // 聚焦按钮
        crosshairBtn = new Button(null, new FontIcon(Feather.CROSSHAIR));
        crosshairBtn.getStyleClass().addAll("small");
        crosshairBtn.setOnMouseClicked(event -> {
            selectCurrentFolderInTree(event);
        });

        toolBar.getItems().add(crosshairBtn);

        // 新建文件夹按钮
        createFolderMenu = new Button(null, new FontIcon(BootstrapIcons.FOLDER_PLUS));
        createFolderMenu.getStyleClass().addAll("small");
        createFolderMenu.setOnMouseClicked(event -> {
            showCreateFolderDialog(event);
        });

        toolBar.getItems().add(createFolderMenu);

        treeFilter = new CustomTextField();
        treeFilter.getStyleClass().add("small");
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setOnMouseClicked(event -> {
            clearTreeFilter(event);
        });
        treeFilter.setRight(clearBtn);
        treeFilter.setPrefWidth(130);
        treeFilter.setMaxWidth(130);
        treeFilter.setMinWidth(130);
        treeFilter.setPromptText("过滤");
        treeFilter.setFocusTraversable(false);
        // An empty text removes the predicate; any other text rebuilds it so each row is tested
        // against the current text.
        treeFilter.textProperty().addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                if(StringUtils.isNotEmpty(newValue)){
                    dynamicTableView.setPredicate(item -> {
                        String key = treeFilter.getText().trim().toLowerCase();

                        StringBuffer conditionBuffer = new StringBuffer(".*");
                        // Each typed character must fall, in order, inside consecutive
                        // parenthesised groups of letters and digits; for a pinyin string shaped
                        // like "(zhang)(san)", the key "zs" matches. Pattern.quote makes regex
                        // symbols typed by the user literal.
                        for(int i=0; i<key.trim().length(); i++){
                            //拼音匹配
                            conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                        }
                        conditionBuffer.append(".*");

                        // A row matches by pinyin or by a case-insensitive substring of its name;
                        // rows without pinyin match by name only.
                        if(StringUtils.isNotEmpty(item.getPinyin())){
                            return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                        }else{
                            return item.getName().toLowerCase().contains(key);
                        }
                    });
                }else {
                    dynamicTableView.setPredicate(null);
                }

            }
        });

        // While the command runs, the reload button and the filter field are disabled.
        command.runningProperty().addListener((ObservableValue<? extends Boolean> ob, Boolean ov, Boolean nv) -> {
            setControlsDisabled(ob, ov, nv);
        });

        //排序菜单
        toolBar.getItems().add(initSortMenu());
        //筛选菜单
        toolBar.getItems().add(initFilterMenu());

        //清空回收站
        clearRecyclebinMenu = new Button("清空回收站", new FontIcon(BootstrapIcons.ERASER));
        clearRecyclebinMenu.getStyleClass().addAll("small");
        clearRecyclebinMenu.setOnMouseClicked(event -> {
            clearRecycleBin(event);
        });

        //清空播放记录
        clearHistoryMenu = new Button("清空播放记录", new FontIcon(BootstrapIcons.ERASER));
        clearHistoryMenu.getStyleClass().addAll("small");
        clearHistoryMenu.setOnMouseClicked(event -> {
            clearHistory(event);
        });

        //恢复选中
        restoreMenu = new Button("恢复选中", new FontIcon(BootstrapIcons.ERASER));
        restoreMenu.getStyleClass().addAll("small");
        restoreMenu.setOnMouseClicked(event -> {
            restoreDeletedFromTable(event);
        });
        //绑定
        restoreMenu.disableProperty().bind(Bindings.isEmpty(dynamicTableView.getSelectionModel().getSelectedItems()));

        //时间菜单
        timeMenu = new Button("片头片尾", new FontIcon(BootstrapIcons.CLOCK));
        timeMenu.getStyleClass().add("flat");
        timeMenu.setOnAction(event -> {
            jumpToFolder(event);
        });

        //上传菜单
        uploadMenu = new MenuButton();
        uploadMenu.setGraphic(new FontIcon(BootstrapIcons.UPLOAD));
        uploadMenu.getStyleClass().add("flat");

        MenuItem uploadFileBtn = new MenuItem("上传文件", new FontIcon(BootstrapIcons.FILE_EARMARK_TEXT));
        uploadFileBtn.setOnAction(event -> {
            uploadFiles(event);
        });
        MenuItem uploadFolderBtn = new MenuItem("上传文件夹", new FontIcon(BootstrapIcons.FOLDER));
        uploadFolderBtn.setOnAction(event -> {
            uploadFolder(event);
        });

        uploadMenu.getItems().add(new CaptionMenuItem("普通上传"));
        uploadMenu.getItems().addAll(uploadFileBtn,uploadFolderBtn);

        // The encrypted and private upload entries appear only for disk type 1 with encryption
        // upload enabled; they pass upload modes 1 and 2, against mode 0 for normal uploads.
        if(AppStore.EncryptionUpload && BaseViewModel.userRecord.getDisk_type() == 1){
            uploadMenu.getItems().add(new SeparatorMenuItem());
            uploadMenu.getItems().add(new CaptionMenuItem("加密上传（加密视频、音频、图片）\r\n加密后蜗牛云盘内可分享"));
            MenuItem uploadFileBtn2 = new MenuItem("上传文件（加密）", new FontIcon(BootstrapIcons.FILE_EARMARK_LOCK));
            uploadFileBtn2.setOnAction(event -> {
                uploadFilesEncrypted(event);
            });
            MenuItem uploadFolderBtn2 = new MenuItem("上传文件夹（加密）", Utils.mixIcon(Material2OutlinedAL.LOCK, 10, BootstrapIcons.FOLDER, 20));
            uploadFolderBtn2.setOnAction(event -> {
                uploadFolderEncrypted(event);
            });
            uploadMenu.getItems().addAll(uploadFileBtn2,uploadFolderBtn2);

            uploadMenu.getItems().add(new SeparatorMenuItem());
            uploadMenu.getItems().add(new CaptionMenuItem("私密上传（加密视频、音频、图片）\r\n加密后仅限本人观看"));
            MenuItem uploadFileBtn3 = new MenuItem("上传文件（私密）", Utils.mixIcon(Material2OutlinedAL.ENHANCED_ENCRYPTION,10, BootstrapIcons.FILE_EARMARK, 20));
            uploadFileBtn3.setOnAction(event -> {
                uploadFilesPrivate(event);
            });
            MenuItem uploadFolderBtn3 = new MenuItem("上传文件夹（私密）", Utils.mixIcon(Material2OutlinedAL.ENHANCED_ENCRYPTION,10, BootstrapIcons.FOLDER, 20));
            uploadFolderBtn3.setOnAction(event -> {
                uploadFolderPrivate(event);
            });
            uploadMenu.getItems().addAll(uploadFileBtn3,uploadFolderBtn3);

        }

        toolBar.getItems().add(uploadMenu);

        //导入分享
        importShareBtn = new Button(null, new FontIcon(Feather.LINK));
        importShareBtn.setTooltip(new Tooltip("导入分享"));
        importShareBtn.getStyleClass().addAll("small");
        importShareBtn.setOnMouseClicked(event -> {
            openShareImport(event);
        });
        // The import-share button is added to the toolbar only for disk type 1, though
        // onCurrentFolderChanged still toggles its disabled state for both types.
        if(BaseViewModel.userRecord.getDisk_type() == 1) {
            toolBar.getItems().add(importShareBtn);
        }

        toolBar.getItems().add(timeMenu);
        toolBar.getItems().add(treeFilter);

        HBox infoBox = new HBox(10);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        infoBox.getStyleClass().add("tool-bar");
        infoBox.setPadding(new Insets(0, 20, 0, 0));
        folderInfoLabel = new Label("");
        folderInfoLabel.getStyleClass().add("info");
        folderInfoLabel.setAlignment(Pos.CENTER_RIGHT);

        infoBox.getChildren().add(folderInfoLabel);

        // For disk type 1 the summary is computed from the loaded rows and recomputed whenever the
        // list, or a row's size, changes.
        if(BaseViewModel.userRecord.getDisk_type() == 1) {
            StringBinding totalSize = Bindings.createStringBinding(() -> {
                long fileNum = 0;
                long folderNum = 0;
                long size = 0;
                ObservableList<FileItem> items = dynamicTableView.getItems();
                for (FileItem item : items) {
                    if ("file".equalsIgnoreCase(item.getType())) {
                        fileNum++;
                    } else {
                        folderNum++;
                    }
                    // Negative sizes are skipped; recountFolderSize sets -1 while a folder is
                    // being counted.
                    if (item.getSize() >= 0) {
                        size += item.getSize();
                    }
                }

                StringBuffer msgBuffer = new StringBuffer();
                // In the album root, size holds each album's image count, so the total is an item
                // count: two albums with 10 and 5 images show "2个相册     共 15 项".
                if (getCurrentFolder() != null && StringUtils.isNotEmpty(getCurrentFolder().getFile_id()) && getCurrentFolder().getFile_id().equalsIgnoreCase("remote_album_all")) {
                    if (folderNum > 0) {
                        msgBuffer.append(folderNum).append("个相册 ").append("    ");
                    }
                    if (fileNum > 0) {
                        msgBuffer.append(fileNum).append("个文件 ").append("    ");
                    }
                    if (size > 0) {
                        msgBuffer.append("共 " + size + " 项");
                    }
                } else {
                    if (folderNum > 0) {
                        msgBuffer.append(folderNum).append("个文件夹 ").append("    ");
                    }
                    if (fileNum > 0) {
                        msgBuffer.append(fileNum).append("个文件 ").append("    ");
                    }
                    if (size > 0) {
                        msgBuffer.append(StringUtils.formatFileSize(size));
                    }
                }
                if (msgBuffer.length() > 0) {
                    return msgBuffer.toString();
                }
                return "";
            }, dynamicTableView.getItems());

            // Because the label is bound, its text comes only from this binding for disk type 1.
            folderInfoLabel.textProperty().bind(totalSize);
        }

        topBorderPane.setRight(infoBox);

        topBorderPane.setCenter(toolBar);

        getChildren().add(topBorderPane);
        getChildren().add(dynamicTableView);

    }

	/**
	 * Builds the right-click menu for the current selection. Album root, recycle bin and restore
	 * folders get short fixed menus; every other folder gets a menu shaped by the selection size,
	 * the item type, the disk type and the table id. The handlers receive the selection model's
	 * list.
	 */
	public List<MenuItem> getMenus() {
		List<MenuItem> menuItems = new ArrayList<>();
		List<FileItem> selectedItems = dynamicTableView.getSelectionModel().getSelectedItems();
		// Nothing selected gives no entries, so the menu shown is empty.
		if (selectedItems == null || selectedItems.isEmpty()) {
			return new ArrayList<>();
		}
		// 恢复菜单
		MenuItem restoreDeletedItem = new MenuItem("恢复选中", FontIcon.of(Material2MZ.RESTORE_FROM_TRASH));
		restoreDeletedItem.setOnAction(event -> restoreDeletedFromMenu(event));

		// 恢复菜单
		MenuItem restoreItem = new MenuItem("恢复选中", FontIcon.of(Material2MZ.RESTORE_FROM_TRASH));
		restoreItem.setOnAction(event -> restoreSelectedFiles(selectedItems, event));

		// 快捷整理
		MenuItem shortCutItem = new MenuItem("快捷整理", FontIcon.of(BootstrapIcons.FOLDER_SYMLINK));
		shortCutItem.setOnAction(event -> publishShortCutFolder(selectedItems, event));

		// 打开位置
		MenuItem openLocationMenu = new MenuItem("打开位置", FontIcon.of(BootstrapIcons.GEO));
		openLocationMenu.setOnAction(event -> openSelectedByDrive(selectedItems, event));

		// 删除记录
		MenuItem delHistoryMenu = new MenuItem("删除记录", FontIcon.of(Feather.DELETE));
		delHistoryMenu.setOnAction(event -> removeSelectedHistory(selectedItems, event));

		// 选择清晰度
		MenuItem playMenu = new MenuItem("选择清晰度", FontIcon.of(Feather.FILM));
		playMenu.setOnAction(event -> playSelectedItem(selectedItems, event));

		// 重命名
		MenuItem renameMenu = new MenuItem(selectedItems.size() == 1 ? "重命名" : "批量重命名", FontIcon.of(BootstrapIcons.PENCIL_SQUARE));
		renameMenu.setOnAction(event -> renameSelectedItems(selectedItems, event));

		// 删除菜单
		MenuItem trashItem = new MenuItem("放入回收站", FontIcon.of(Feather.TRASH));
		trashItem.setOnAction(event -> moveSelectedItemsToTrash(selectedItems, event));

		// 删除菜单
		MenuItem deleteItem = new MenuItem("彻底删除", FontIcon.of(BootstrapIcons.TRASH));
		deleteItem.setOnAction(event -> deleteSelectedItems(selectedItems, event));

		// The label offers "remove" only when every selected item is starred; a mixed selection
		// offers "add".
		boolean isStarred = selectedItems.stream().allMatch(FileItem::isStarred);
		String favoriteTitle = isStarred ? "取消收藏" : "加入收藏";
		MenuItem favoriteItem = new MenuItem(favoriteTitle, isStarred ? FontIcon.of(BootstrapIcons.HEART_FILL) : FontIcon.of(BootstrapIcons.HEART));
		favoriteItem.setOnAction(event -> toggleStarredItems(selectedItems, favoriteTitle, isStarred, event));

		// 复制到资源库
		MenuItem copyItem = new MenuItem("资源库", FontIcon.of(Feather.FOLDER));
		copyItem.setOnAction(event -> copySelectedItemsTab0(selectedItems, event));

		// 分享
		MenuItem shareItem = new MenuItem("分享", FontIcon.of(BootstrapIcons.SHARE));
		shareItem.setOnAction(event -> shareSelectedItems(selectedItems, event));

		// 快传
		MenuItem kuaichuanItem = new MenuItem("快传", FontIcon.of(Feather.SEND));
		kuaichuanItem.setOnAction(event -> createKuaiChuanLink(selectedItems, event));

		// 复制到备份盘事件
		MenuItem copyBackUpItem = new MenuItem("备份盘", FontIcon.of(Feather.CLOUD));
		copyBackUpItem.setOnAction(event -> copySelectedItemsTab1(selectedItems, event));

		// 复制菜单
		Menu copyMenu;
		// The backup destination appears under "copy to" and "move to" only when the backup drive
		// is enabled.
		if (BaseViewModel.checkBackUpEnable()) {
			copyMenu = new Menu("复制到", FontIcon.of(Material2OutlinedAL.FILE_COPY), copyItem, copyBackUpItem);
		} else {
			copyMenu = new Menu("复制到", FontIcon.of(Material2OutlinedAL.FILE_COPY), copyItem);
		}

		// 移动到资源库
		MenuItem moveItem = new MenuItem("资源库", FontIcon.of(Feather.FOLDER));
		moveItem.setOnAction(event -> moveSelectedItems(selectedItems, event));

		// 移动到备份盘
		MenuItem moveBackUpItem = new MenuItem("备份盘", FontIcon.of(Feather.CLOUD));
		moveBackUpItem.setOnAction(event -> moveSelectedItemsTab1(selectedItems, event));

		// 复制到115网盘事件
		MenuItem copyItem2 = new MenuItem("复制到", FontIcon.of(Material2OutlinedAL.FILE_COPY));
		copyItem2.setOnAction(event -> copySelectedItemsTab0(selectedItems, event));

		// 移动到115网盘事件
		MenuItem moveItem2 = new MenuItem("移动到", FontIcon.of(Feather.MOVE));
		moveItem2.setOnAction(event -> moveSelectedItems(selectedItems, event));

		// 查看路径
		MenuItem showPathItem = new MenuItem("查看路径", FontIcon.of(BootstrapIcons.EYE));
		// The selection is copied before the path lookup runs on its own thread, so the lookup
		// works on the rows selected when the menu was used.
		showPathItem.setOnAction(event -> { List<FileItem> pathItems = new ArrayList<>(selectedItems); new Thread(() -> showSelectedPath(pathItems, event)).start(); });

		// 重新计算
		MenuItem recountItem = new MenuItem("统计大小", FontIcon.of(Material2OutlinedAL.DATA_USAGE));
		recountItem.setOnAction(event -> recountFolderSize(selectedItems, event));

		// 移动菜单
		Menu moveMenu;
		if (BaseViewModel.checkBackUpEnable()) {
			moveMenu = new Menu("移动到", FontIcon.of(Feather.MOVE), moveItem, moveBackUpItem);
		} else {
			moveMenu = new Menu("移动到", FontIcon.of(Feather.MOVE), moveItem);
		}

		// 下载
		MenuItem downloadItem = new MenuItem("下载全部", FontIcon.of(BootstrapIcons.DOWNLOAD));
		downloadItem.setOnAction(event -> downloadSelectedItems(selectedItems, event));

		// 下载
		MenuItem downloadFilterItem = new MenuItem("过滤下载", FontIcon.of(Material2AL.FILTER_LIST));
		downloadFilterItem.setOnAction(event -> downloadSelectedFiltered(selectedItems, event));

		// 下载菜单
		Menu downloadMenu = new Menu("下载", FontIcon.of(Feather.DOWNLOAD), downloadItem, downloadFilterItem);

		// Album root: a single selection can be renamed, and the delete entry is relabelled
		// because it deletes albums.
		if ("remote_album_all".equalsIgnoreCase(this.getCurrentFolder().getFile_id())) {
			if (selectedItems.size() == 1) {
				menuItems.add(renameMenu);
			}
			deleteItem.setText("删除");
			menuItems.add(deleteItem);
			return menuItems;
		} else if (this.getCurrentFolder().getFile_id().indexOf("remote_recyclebin_") != -1 || (BaseViewModel.userRecord.getDisk_type().intValue() == 2 && this.getCurrentFolder().getFile_id().equalsIgnoreCase("remote_recyclebin"))) {
			menuItems.add(restoreItem);
			menuItems.add(deleteItem);
			return menuItems;
		} else if (this.getCurrentFolder().getFile_id().indexOf("remote_restore_") != -1) {
			menuItems.add(restoreDeletedItem);
			return menuItems;
		} else {
			boolean hasAddShowPath = false;
			// In the search, save-history, history and favorite tables, a single selection gets
			// the path and open-location entries at the top, plus size counting for folders;
			// hasAddShowPath then stops the path entry being added again at the end.
			if (("search".equalsIgnoreCase(dynamicTableView.getTable_id()) || "save_history".equalsIgnoreCase(dynamicTableView.getTable_id()) || "history".equalsIgnoreCase(dynamicTableView.getTable_id()) || "favorite".equalsIgnoreCase(dynamicTableView.getTable_id())) && selectedItems.size() == 1) {
				menuItems.add(showPathItem);
				menuItems.add(openLocationMenu);
				if ("folder".equalsIgnoreCase(selectedItems.get(0).getType())) {
					menuItems.add(recountItem);
				}
				hasAddShowPath = true;
				menuItems.add(new SeparatorMenuItem());
			}

			//查看信息
			MenuItem showInfoItem = new MenuItem("下载地址", FontIcon.of(Feather.INFO));
			showInfoItem.setOnAction(event -> showDownloadUrl(selectedItems, event));

			// Quality choice is offered only for a single disk type 1 video.
			if (selectedItems.size() == 1 && "video".equalsIgnoreCase(selectedItems.get(0).getCategory()) && BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
				menuItems.add(playMenu);
			}

			// A single file gets a plain download entry (plus the download URL for disk type 1);
			// anything else gets the submenu with full and filtered download.
			if (selectedItems.size() == 1 && "file".equalsIgnoreCase(selectedItems.get(0).getType())) {
				downloadItem.setText("下载");
				menuItems.add(downloadItem);
				if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
					menuItems.add(showInfoItem);
				}
			} else {
				menuItems.add(downloadMenu);
			}

			menuItems.add(renameMenu);
			menuItems.add(new SeparatorMenuItem());
			menuItems.add(favoriteItem);

			if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
				menuItems.add(copyMenu);
				menuItems.add(moveMenu);

				// Sharing is offered when at least one item is outside the backup drive and the
				// folder is not an album; shareSelectedItems then leaves the backup items out.
				boolean canShare = selectedItems.stream().anyMatch(item -> !item.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id()));
				if (canShare && StringUtils.isEmpty(this.getCurrentFolder().getAlbum_id())) {
					menuItems.add(shareItem);
				}
				menuItems.add(kuaichuanItem);
			} else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
				menuItems.add(copyItem2);
				menuItems.add(moveItem2);
			}

			// In the history table, disk type 2 gets record deletion and disk type 1 gets no
			// delete entry; every other table gets move-to-trash, and disk type 1 also gets
			// permanent delete.
			if ("history".equalsIgnoreCase(table_id)) {
				if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
					menuItems.add(new SeparatorMenuItem());
					menuItems.add(delHistoryMenu);
				}
			} else {
				menuItems.add(new SeparatorMenuItem());
				menuItems.add(trashItem);
				if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
					menuItems.add(deleteItem);
				}
			}

			// For a single folder the inserts give the order [first entry, jump settings, new
			// folder, quick organise, ...]: create goes to 1, shortcut to 2, then jump settings at
			// 1 pushes both down.
			if (selectedItems.size() == 1 && "folder".equalsIgnoreCase(selectedItems.get(0).getType())) {
				MenuItem createFolderItem = new MenuItem("新建文件夹", FontIcon.of(Material2OutlinedAL.CREATE_NEW_FOLDER));
				createFolderItem.setOnAction(event -> createFolderInSelected(selectedItems, event));
				menuItems.add(1, createFolderItem);
				menuItems.add(2, shortCutItem);

				MenuItem fileConfigMenu = new MenuItem("片头片尾设置", FontIcon.of(BootstrapIcons.CLOCK));
				fileConfigMenu.setOnAction(event -> showSelectedFileJump(selectedItems, event));
				menuItems.add(1, fileConfigMenu);
			}
			//菜单中添加查看路径
			if (selectedItems.size() == 1 && !hasAddShowPath) {
				menuItems.add(new SeparatorMenuItem());
				menuItems.add(showPathItem);
				if ("folder".equalsIgnoreCase(selectedItems.get(0).getType())) {
					menuItems.add(recountItem);
				}
			}
			return menuItems;
		}
	}

	/**
	 * Picks the plain-folder loader by disk type; the loading flag covers the whole call and is
	 * reset even when the loader throws.
	 */
	public void loadFileList(FileItem fileItem) {
		try {
			filelistLoading = true;
			if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
				loadAliFileList(fileItem);
			} else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
				loadPan115FileList(fileItem);
			}
		} catch (Exception e) {

		} finally {
			filelistLoading = false;
		}
	}

	/**
	 * Lists a disk type 1 folder page by page, up to the 300-row bound. Album folders, the album
	 * drive's root and every other folder each use a different list call.
	 */
	private void loadAliFileList(FileItem fileItem) {
		try {
			// Cleared only on the first page, so scrolling appends.
			if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
				Platform.runLater(() -> {
					dynamicTableView.getItems().clear();
				});
				CountFolderSizeUtils.clear();
			}
			String type = "file";
			if (showFolderProperty.getValue()) {
				type = "";
			}
			int loadNum = 0;
			while (StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300) {
				// A fresh id per request; getDataItems accepts the rows when the response echoes
				// this id, which tells a response for the current request apart from an older one.
				String gardatra_request_id = UUID.randomUUID().toString();
				JSONObject dataList;
				if (StringUtils.isNotEmpty(fileItem.getAlbum_id())) {
					dataList = AliWebApiUtils.albumFileList(gardatra_request_id, fileItem, "", 100, order_by, order_direction, 480);
				} else if (fileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id()) && "root".equalsIgnoreCase(fileItem.getFile_id())) {
					dataList = AliWebApiUtils.listFile(fileItem.getDrive_id(), fileItem.getFile_id(), "first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), type, categoryProperty.get(), 480, 100, order_by, order_direction);
				} else {
					dataList = AliOpenApiUtils.listFile(fileItem.getDrive_id(), fileItem.getFile_id(), "first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), type, categoryProperty.get(), 480, 100, order_by, order_direction);
				}
				loadNum = getDataItems(gardatra_request_id, fileItem, dataList, loadNum);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Lists a disk type 2 folder by page number with the category code and sort mapping, up to
	 * 5750 new rows per run. cur is 1 here and 0 in the starred loader.
	 */
	private void loadPan115FileList(FileItem fileItem) {
		try {
			if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
				Platform.runLater(() -> {
					dynamicTableView.getItems().clear();
				});
				CountFolderSizeUtils.clear();
			}
			int show_dir = 0;
			if (showFolderProperty.getValue()) {
				show_dir = 1;
			}
			int type = 0;
			// Same category codes as searchFile, except that "folder" has no code here and lists
			// with type 0.
			if ("video".equalsIgnoreCase(categoryProperty.get())) {
				type = 4;
			} else if ("audio".equalsIgnoreCase(categoryProperty.get())) {
				type = 3;
			} else if ("image".equalsIgnoreCase(categoryProperty.get())) {
				type = 2;
			} else if ("doc".equalsIgnoreCase(categoryProperty.get())) {
				type = 1;
			} else if ("zip".equalsIgnoreCase(categoryProperty.get())) {
				type = 5;
			} else if ("application".equalsIgnoreCase(categoryProperty.get())) {
				type = 6;
			} else if ("others".equalsIgnoreCase(categoryProperty.get())) {
				type = 7;
			}
			int loadNum = 0;
			String next_marker = fileItem.getNext_marker();
			int page = 0;
			while (StringUtils.isNotEmpty(next_marker) && loadNum <= 5750) {
				if (!"first".equalsIgnoreCase(next_marker)) {
					page = Integer.parseInt(next_marker);
				}
				Pan115GetFilesParam param = new Pan115GetFilesParam();
				param.setType(type);
				param.setCid(fileItem.getFile_id());
				param.setOffset(page * param.getLimit());
				param.setShow_dir(show_dir);
				param.setCur(1);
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
					List<FileItem> addItems = new ArrayList<>();
					next_marker = (page + 1) + "";
					if (resObj.containsKey("data")) {
						JSONArray items = resObj.getJSONArray("data");
						// A short page means the last page, so the marker is emptied and the loop
						// ends.
						if (items.size() < param.getLimit()) {
							next_marker = "";
						}
						int len = items.size();
						for (int j = 0; j < len; j++) {
							FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
							if (null != item) {
								item.setFolder_next_marker("first");
								item.setNext_marker("first");
								if (!dynamicTableView.containsItem(item)) {
									addItems.add(item);
									loadNum++;
								}
							}
						}
					}
					if (!addItems.isEmpty()) {
						Platform.runLater(() -> {
							dynamicTableView.getItems().addAll(addItems);
						});
					}
				} else {
					next_marker = "";
				}
				fileItem.setNext_marker(next_marker);
				initScrollLoading();
			}
		} catch (Exception e) {}
	}

	/**
	 * Converts one disk type 1 response into rows and advances the marker; returns loadNum plus
	 * every parsed row, counting rows that are later filtered out or already present.
	 */
	private int getDataItems(String gardatra_request_id, FileItem fileItem, JSONObject dataList, int loadNum) {
		String check_gardatra_request_id = dataList.getString("gardatra_request_id");
		// A response without a request id becomes "none", which never equals the ids the loaders
		// send, empty or generated.
		if (null == check_gardatra_request_id) {
			check_gardatra_request_id = "none";
		}
		FileItem item;
		if (dataList.containsKey("items")) {
			JSONArray items = dataList.getJSONArray("items");
			if (null != items) {
				List<FileItem> addItems = new ArrayList<FileItem>();
				int len = items.size();
				for (int j = 0; j < len; j++) {
					item = BaseViewModel.initFileItem(items.getJSONObject(j));
					if (null != item) {
						// 如果是所有相册文件夹，模拟一套属性出来
						if (fileItem.getFile_id().equalsIgnoreCase("remote_album_all")) {
							item.setParent_file_id("remote_album_all");
							item.setDrive_id(fileItem.getDrive_id());
							item.setAlbum_id(items.getJSONObject(j).getString("album_id"));
							item.setFile_id("album_-_" + items.getJSONObject(j).getString("album_id"));
							item.setFile_count(items.getJSONObject(j).getInteger("image_count"));
							item.setSize(items.getJSONObject(j).getInteger("image_count"));
							if (StringUtils.isNotEmpty(item.getUpdated_at())) {
								try {
									item.setUpdated_at(DateUtils.formatDate(new Date(Long.parseLong(item.getUpdated_at())), "yyyy-MM-dd HH:mm:ss"));
								} catch (Exception e) {
								}
							}
							item.setType("folder");
						}
						loadNum++;
						item.setFolder_next_marker("first");
						item.setNext_marker("first");
						// A row is kept when the folder is a virtual "remote_" folder, when the
						// response echoes this request's id, or when the row's parent is the
						// folder now shown; a late response for a folder the user has left fails
						// all three and is dropped.
						if (fileItem.getFile_id().indexOf("remote_") != -1 || 
								check_gardatra_request_id.equalsIgnoreCase(gardatra_request_id) || 
								item.getParent_file_id().equalsIgnoreCase(getCurrentFolder().getFile_id())) {
							// Skips only a file named update.txt (any case) at the root of the
							// user's main drive; a different drive, a non-root parent or another
							// name is enough for the row to be kept.
							if (!BaseViewModel.userRecord.getDrive_id().equalsIgnoreCase(item.getDrive_id()) || (!StringUtils.isEmpty(item.getParent_file_id()) && !"root"
									.equalsIgnoreCase(item.getParent_file_id())) || !item.getName().equalsIgnoreCase("update.txt")) {
							    if (!dynamicTableView.containsItem(item)) {
	                                addItems.add(item);
							    }
							}
						}
					}
				}
				if (!addItems.isEmpty()) {
					Platform.runLater(() -> {
						dynamicTableView.getItems().addAll(addItems);
					});
				}
			}
		}

		// 上一次中断的地方开始
		if (dataList.containsKey("next_marker")) { // 中断开始标志next_marker
			String next_marker = dataList.getString("next_marker");
			fileItem.setNext_marker(next_marker); // 中断点next_marker
		} else {
			// With no next_marker, an album folder's marker, or any marker when the response has
			// no items, is set to empty. Other folders keep the marker they had.
			if (StringUtils.isNotEmpty(getCurrentFolder().getAlbum_id()) || !dataList.containsKey("items")) {
				fileItem.setNext_marker(""); // 中断点next_marker
			}
		}
		// 上一次中断的地方结束
		initScrollLoading();
		return loadNum;
	}

	/**
	 * Attaches the infinite-scroll listener once the table skin has a vertical scroll bar; calls
	 * made before then look it up again next time.
	 */
	private void initScrollLoading() {
		//----------------------向下滚动列表自动加载--------------------------
		if (null == center_verticalBar) {
			center_verticalBar = (ScrollBar) dynamicTableView.lookup(".scroll-bar:vertical");
			if (null != center_verticalBar) {
				center_verticalBar.valueProperty().addListener((obs, oldValue, newValue) -> {
					if (filelistLoading) {
						return;
					}
					// Within 0.1 of the maximum counts as the bottom; executing the command then
					// loads the next page from the stored marker, unless a load is already
					// running.
					if (newValue.doubleValue() >= center_verticalBar.getMax() - 0.1) {
						command.execute();
					}
				});
			}
		}
	}

	/**
	 * Keyboard clipboard: copy and cut record the selection in the shared keyCopyCutData, Ctrl+D
	 * deletes after confirmation, and paste copies or moves the recorded items into the current
	 * folder. Each shortcut is matched with both CONTROL and SHORTCUT, so Ctrl works everywhere
	 * and Command also works on macOS.
	 */
	private void initKeyCopyCutPaste() {
		//------------------- ctrl + c ctrl + x ctrl + v -------------------------
		final KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodeCopy2 = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination keyCodeCut = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodeCut2 = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination keyCodePaste = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodePaste2 = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination keyCodeDel = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodeDel2 = new KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN);
		dynamicTableView.setOnKeyPressed(event -> {
			event.consume(); // 阻止事件传递
			if (keyCodeCopy.match(event) || keyCodeCopy2.match(event)) {
				if (dynamicTableView.getSelectionModel().getSelectedItems().isEmpty()) {
					return;
				}
				BaseViewModel.keyCopyCutData.setType("copy");
				// Each copy or cut replaces the recorded items instead of adding to them.
				BaseViewModel.keyCopyCutData.getFileItems().clear();
				for (FileItem item : dynamicTableView.getSelectionModel().getSelectedItems()) {
					BaseViewModel.keyCopyCutData.getFileItems()
							.add(new DragItem(item.getDrive_id(), item.getParent_file_id(), item.getType(), item.getFile_id(), item.getName()));
				}
				BaseViewModel.MsgCenter.publish("message", 200, "拟复制文件：《" + BaseViewModel.keyCopyCutData.getFileItems().get(0).getName() + "》等");
				// The copy/move dialog opens at once only when the setting allows it; otherwise
				// the recorded items wait for a paste.
				boolean auto_show_copymove_dialog = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_show_copymove_dialog", "false"));
				if (auto_show_copymove_dialog) {
					// 弹出对话框并复制
					BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
					BaseViewModel.copyMoveDialog.selectTab(0);
					BaseViewModel.copyMoveDialog.setOprType(1);
					BaseViewModel.copyMoveDialog.setHandleFileitems(dynamicTableView.getSelectionModel().getSelectedItems());
					BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
						// 刷新当前文件列表、文件树
						BaseViewModel.MsgCenter.publish("refreshFileList_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id());
						BaseViewModel.MsgCenter.publish("refreshFolder_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getParent_file_id());
					});
					BaseViewModel.copyMoveDialog.show();
				}
			}
			else if (keyCodeCut.match(event) || keyCodeCut2.match(event)) {
				if (dynamicTableView.getSelectionModel().getSelectedItems().isEmpty()) {
					return;
				}
				BaseViewModel.keyCopyCutData.setType("move");
				BaseViewModel.keyCopyCutData.getFileItems().clear();
				for (FileItem item : dynamicTableView.getSelectionModel().getSelectedItems()) {
					BaseViewModel.keyCopyCutData.getFileItems()
							.add(new DragItem(item.getDrive_id(), item.getParent_file_id(), item.getType(), item.getFile_id(), item.getName()));
				}
				BaseViewModel.MsgCenter.publish("message", 200, "拟移动文件：《" + BaseViewModel.keyCopyCutData.getFileItems().get(0).getName() + "》等");
				boolean auto_show_copymove_dialog = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_show_copymove_dialog", "false"));
				if (auto_show_copymove_dialog) {
					// 弹出对话框并移动
					BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
					BaseViewModel.copyMoveDialog.selectTab(0);
					BaseViewModel.copyMoveDialog.setOprType(2);
					BaseViewModel.copyMoveDialog.setHandleFileitems(dynamicTableView.getSelectionModel().getSelectedItems());
					BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
						// 刷新当前文件列表、文件树
						BaseViewModel.MsgCenter.publish("refreshFileList_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id());
						BaseViewModel.MsgCenter.publish("refreshFolder_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getParent_file_id());
					});
					BaseViewModel.copyMoveDialog.show();
				}
			}
			else if (keyCodeDel.match(event) || keyCodeDel2.match(event)) {
				if (dynamicTableView.getSelectionModel().getSelectedItems().isEmpty()) {
					return;
				}
				final ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "确定要删除选中的文件么？");
				dialog.setClearOnClose(true);
				dialog.setDialogCallback(result -> {
					// The target folder for the refresh is the first selected item's parent, read
					// when the dialog is confirmed.
					final String toFolderId = dynamicTableView.getSelectionModel().getSelectedItems().get(0).getParent_file_id();
					final String toDriveId = dynamicTableView.getSelectionModel().getSelectedItems().get(0).getDrive_id();
					final List<FileItem> deleteItems = new ArrayList<FileItem>(dynamicTableView.getSelectionModel().getSelectedItems());
					new Thread(() -> {
						if (!deleteItems.isEmpty()) {
							AtomicBoolean hasFolder = new AtomicBoolean(false);
							StringBuffer ids = new StringBuffer();
							for (FileItem item : deleteItems) {
								// Ids are joined with a leading comma that deleteCharAt(0) strips
								// before sending; for example, ids a and b become ",a,b" and then
								// "a,b".
								ids.append(",").append(item.getFile_id());
								if ("folder".equalsIgnoreCase(item.getType())) {
									hasFolder.set(true);
								}
							}
							//把选中行进行删除
							BaseViewModel.MsgCenter.publish("message", 200, "选中的" + deleteItems.size() + "个文件已删除");
							if (BaseViewModel.userRecord.getDisk_type() == 1) {
								AliWebApiUtils.trashItems(deleteItems);
							} else {
								JSONObject rObj = BaseViewModel.pan115Api.deleteFiles(BaseViewModel.userRecord.getOpen_access_token(), ids.deleteCharAt(0).toString(), "");
								if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
									Platform.runLater(() -> {
										BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message"));
									});
								}
							}
							// 刷新当前文件列表
							BaseViewModel.MsgCenter.publish("refreshFileList_" + dynamicTableView.getTable_id(), toFolderId);
							if (hasFolder.get()) {
								BaseViewModel.MsgCenter.publish("refreshFolder_" + toDriveId, toFolderId);
							}
						}
						BaseViewModel.keyCopyCutData.getFileItems().clear();
					}).start();
				});
				dialog.show();
			}
			else if (keyCodePaste.match(event) || keyCodePaste2.match(event)) {
				// The target is read on the FX thread before the worker starts, so a folder change
				// during the paste does not move the destination.
				final String toFolderId = getCurrentFolder().getFile_id();
				final String toDriveId = getCurrentFolder().getDrive_id();
				AtomicBoolean hasFolder = new AtomicBoolean(false);
				new Thread(() -> {
					List<FileItem> fileItems = new ArrayList<FileItem>();
					for (DragItem item : BaseViewModel.keyCopyCutData.getFileItems()) {
						FileItem fileItem = new FileItem();
						fileItem.setDrive_id(item.getDriver_id());
						fileItem.setFile_id(item.getFile_id());
						fileItems.add(fileItem);
						if ("folder".equalsIgnoreCase(item.getType())) {
							hasFolder.set(true);
						}
					}
					// Any recorded type other than "copy" is handled as a move.
					if ("copy".equalsIgnoreCase(BaseViewModel.keyCopyCutData.getType())) {
						BaseViewModel.MsgCenter.publish("message", 200, "开始拷贝" + fileItems.size() + "个文件...");
						if (BaseViewModel.userRecord.getDisk_type() == 1) {
							AliWebApiUtils.copyItems(fileItems, getCurrentFolder().getDrive_id(), toFolderId, true);
						} else if (BaseViewModel.userRecord.getDisk_type() == 2) {
							StringBuffer idBuffer = new StringBuffer();
							for (FileItem handleFileitem : fileItems) {
								idBuffer.append(",").append(handleFileitem.getFile_id());
							}
							if (idBuffer.length() > 0) {
								BaseViewModel.pan115Api.copyFile(BaseViewModel.userRecord.getOpen_access_token(), toFolderId, idBuffer.deleteCharAt(0).toString(), "0");
							}
						}
						BaseViewModel.MsgCenter.publish("message", 200, "完成拷贝文件！");
						// 刷新当前文件列表
						BaseViewModel.MsgCenter.publish("refreshFileList_" + toDriveId, toFolderId);
					} else {
						BaseViewModel.MsgCenter.publish("message", 200, "开始移动" + fileItems.size() + "个文件...");
						if (BaseViewModel.userRecord.getDisk_type() == 1) {
							AliWebApiUtils.moveItems(fileItems, getCurrentFolder().getDrive_id(), toFolderId, "auto_rename");
						} else if (BaseViewModel.userRecord.getDisk_type() == 2) {
							StringBuffer idBuffer = new StringBuffer();
							for (FileItem handleFileitem : fileItems) {
								idBuffer.append(",").append(handleFileitem.getFile_id());
							}
							if (idBuffer.length() > 0) {
								BaseViewModel.pan115Api.moveFile(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString(), toFolderId);
							}
						}
						BaseViewModel.MsgCenter.publish("message", 200, "完成移动文件！");
						// 刷新当前文件列表
						BaseViewModel.MsgCenter.publish("refreshFileList_" + toDriveId, toFolderId);
					}
					if (hasFolder.get()) {
						BaseViewModel.MsgCenter.publish("refreshFolder_" + toDriveId, toFolderId);
					}
					// The recorded items are cleared after each paste, so one copy or cut is
					// pasted once.
					BaseViewModel.keyCopyCutData.getFileItems().clear();
				}).start();
			}
		});
		//------------------- ctrl + c ctrl + x ctrl + v 结束 -------------------------
	}

	/**
	 * Accepts files dragged from outside the table and queues them as normal uploads (mode 0) into
	 * the current folder: directories as folder uploads, regular files as file uploads.
	 */
	private void initDragUpload() {
		//------------------------------ for upload ---------------------------
		dynamicTableView.setOnDragEntered(event -> {
			if (event.getDragboard().hasFiles()) {
				dynamicTableView.getStyleClass().add("tree-cell-dragover");
			}
			event.consume();
		});
		dynamicTableView.setOnDragExited(event -> {
			dynamicTableView.getStyleClass().remove("tree-cell-dragover");
			event.consume();
		});

		// DragOver、DragDropped must consume()
		dynamicTableView.setOnDragOver(event -> {
			// Drags that start in this table are not accepted, so rows dragged within the table
			// are not uploaded.
			if (event.getGestureSource() != dynamicTableView && event.getDragboard().hasFiles()) {
				/* allow for both copying and moving, whatever user chooses */
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
			event.consume();
		});

		dynamicTableView.setOnDragDropped(event -> {
			dynamicTableView.getStyleClass().remove("tree-cell-dragover");
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasFiles()) {
				FileItem fileItem = getCurrentFolder();
				if (null == fileItem) {
					return;
				}
				final List<File> uploadFiles = db.getFiles();
				// Upload queueing runs on a worker thread; the drop is reported complete as soon
				// as the thread starts.
				new Thread(() -> {
					for (File file : uploadFiles) {
						if (file.isDirectory()) {
							UploadManager.uploadFolder(BaseViewModel.userRecord.getUser_id(),
									fileItem.getDrive_id(), fileItem.getFile_id(), file, 0);
						} else if (file.isFile()) {
							UploadManager.uploadFile(BaseViewModel.userRecord.getUser_id(),
									fileItem.getDrive_id(), fileItem.getFile_id(), file, 0);
						}
					}
				}).start();
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
		});
		//------------------------------ for upload 结束 ---------------------------
	}

	public DiskView getDiskView() {
		return diskView;
	}

	/**
	 * Opens the jump-settings dialog for the first selected item.
	 */
	private static void showSelectedFileJump(List selectedItems, ActionEvent event) {
		try {
			Platform.runLater(() -> {
				FileJumpDialog fileJumpDialog = new FileJumpDialog(BaseViewModel.modalPane, (FileItem) selectedItems.get(0));
				fileJumpDialog.show();
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Creates a folder inside the selected folder, then refreshes that folder in the tree and
	 * publishes changeFolder for this table so the view switches into it.
	 */
	private void createFolderInSelected(List selectedItems, ActionEvent event) {
		InputDialog dialog = new InputDialog(BaseViewModel.modalPane, "新建文件夹", "输入文件夹名称，名称不能以 / 结尾", "名称", "");
		dialog.setClearOnClose(true);
		dialog.setDialogCallback(res -> {
			String name = (String) res;
			if (StringUtils.isNotEmpty(name)) {
				// A trailing "/" is rejected with an error message and nothing is created.
				if (name.trim().endsWith("/")) {
					BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
				} else {
					new Thread(() -> {
						// This drive id selects the disk type 2 client; every other drive uses the
						// disk type 1 create call with auto_rename.
						if ("115".equalsIgnoreCase(((FileItem) selectedItems.get(0)).getDrive_id())) {
							JSONObject rObj = BaseViewModel.pan115Api.createFolder(BaseViewModel.userRecord.getOpen_access_token(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim());
							if (null != rObj && StringUtils.isNotEmpty(rObj.getString("message"))) {
								Platform.runLater(() -> BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message")));
							}
						} else {
							BaseViewModel.aliOpenApi.createFile(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim(), "folder", "auto_rename");
						}
						BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id());
						BaseViewModel.MsgCenter.publish("changeFolder_" + dynamicTableView.getTable_id(), ((FileItem) selectedItems.get(0)).getFile_id(), ((FileItem) selectedItems.get(0)).getDrive_id());
					}).start();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Disk type 1 only: fetches the first item's download URL and shows it in a dialog; an empty
	 * URL shows nothing.
	 */
	private static void showDownloadUrl(List selectedItems, ActionEvent event) {
		if (BaseViewModel.userRecord.getDisk_type() == 1) {
			String download_url = AliOpenApiUtils.getAliDownloadUrl(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id());
			if (StringUtils.isNotEmpty(download_url)) {
				Platform.runLater(() -> {
					ShowPathDialog logDialog = new ShowPathDialog(BaseViewModel.modalPane, "下载地址", download_url);
					logDialog.setSize(600, 300);
					logDialog.show();
				});
			}
		}
	}

	/**
	 * 过滤下载
	 */
	private void downloadSelectedFiltered(List selectedItems, ActionEvent event) {
		// Downloads the selection, keeping only files whose extension is in a comma list the user
		// enters; folders receive the raw filter text.
		InputDialog dialog = new InputDialog(BaseViewModel.modalPane, "过滤下载", "请输入需要下载的文件后缀，多个后缀用逗号分隔，如：mp4,mkv,avi \r\n没有输入则下载所有文件", "需要下载的文件后缀", "");
		dialog.setClearOnClose(true);
		dialog.setDialogCallback(res -> {
			String filter = (String) res;

			String checkExt;
			if (StringUtils.isNotEmpty(filter)) {
				StringBuffer extBuffer = new StringBuffer(";");
				// Splits on ASCII or full-width commas. Example: "mp4，.MKV" gives ";.mp4..mkv.",
				// each extension lower-cased, dot-prefixed and followed by a dot.
				String[] exts = filter.trim().split("[,，]");
				for (String ext : exts) {
					if (ext.startsWith(".")) {
						extBuffer.append(ext.toLowerCase());
					} else {
						extBuffer.append(".").append(ext.toLowerCase());
					}
					extBuffer.append(".");
				}
				checkExt = extBuffer.toString();
			} else {
				checkExt = "";
			}
			String saveDir = BaseViewModel.getSetting("default_download_path", "");
			boolean auto_create_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_create_folder", "true"));
			boolean download_show_select_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("download_show_select_folder", "false"));

			// The directory chooser is used when no default download path is set or the user
			// always wants to choose; the first chosen path becomes the default only when none
			// existed.
			if (StringUtils.isEmpty(saveDir) || download_show_select_folder) {//目录为空或需要选择目录，先选择目录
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

						for (FileItem selectedItem : (List<FileItem>) selectedItems) {
							if ("folder".equalsIgnoreCase(selectedItem.getType())) {
								DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), selectedItem, path, filter);
							} else {
								String savePath = path;
								if (auto_create_folder) {
									// With auto-create on (the default), files go into a
									// sub-folder named after the current tree folder path; folders
									// are left to the download manager.
									savePath += File.separator + getDiskView().getFolderTree().getCurrentFolderPath();
								}
								if (StringUtils.isNotEmpty(checkExt)) {
									int index = selectedItem.getName().lastIndexOf(".");
									if (index != -1) {
										// The trailing dot stops partial matches: "a.mp" gives
										// ".mp.", which is not found in ";.mp4.", while "a.MP4"
										// gives ".mp4.", which is. A name without a dot is
										// downloaded whatever the filter.
										String ext = selectedItem.getName().substring(index).toLowerCase() + ".";
										if (checkExt.indexOf(ext) == -1) continue; //ext mismatch
									}
								}
								DownloadManager.downloadFile(BaseViewModel.userRecord.getUser_id(), selectedItem, savePath);
							}
						}
					}
				});
			} else {
				for (FileItem selectedItem : (List<FileItem>) selectedItems) {
					if ("folder".equalsIgnoreCase(selectedItem.getType())) {
						DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), selectedItem, saveDir, filter);
					} else {
						String savePath = saveDir;

						if (auto_create_folder) {
							savePath += File.separator + getDiskView().getFolderTree().getCurrentFolderPath();
						}
						if (StringUtils.isNotEmpty(checkExt)) {
							int index = selectedItem.getName().lastIndexOf(".");
							if (index != -1) {
								String ext = selectedItem.getName().substring(index).toLowerCase() + ".";
								if (checkExt.indexOf(ext) == -1) continue; //ext mismatch
							}
						}
						DownloadManager.downloadFile(BaseViewModel.userRecord.getUser_id(), selectedItem, savePath);
					}
				}
			}
		});
		dialog.show();
	}

	/**
	 * Same flow as the filtered download with an empty filter, so every selected file and folder
	 * is downloaded.
	 */
	private void downloadSelectedItems(List selectedItems, ActionEvent event) {
		String saveDir = BaseViewModel.getSetting("default_download_path", "");
		boolean auto_create_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_create_folder", "true"));
		boolean download_show_select_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("download_show_select_folder", "false"));
		if (StringUtils.isEmpty(saveDir) || download_show_select_folder) {//目录为空或需要选择目录，先选择目录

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
					for (FileItem selectedItem : (List<FileItem>) selectedItems) {
						if ("folder".equalsIgnoreCase(selectedItem.getType())) {
							DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), selectedItem, path, "");
						} else {
							String savePath = path;
							if (auto_create_folder) {
								savePath += File.separator + getDiskView().getFolderTree().getCurrentFolderPath();
							}
							DownloadManager.downloadFile(BaseViewModel.userRecord.getUser_id(), selectedItem, savePath);
						}
					}
				}
			});
		} else {
			for (FileItem selectedItem : (List<FileItem>) selectedItems) {
				if ("folder".equalsIgnoreCase(selectedItem.getType())) {
					DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), selectedItem, saveDir, "");
				} else {
					String savePath = saveDir;
					if (auto_create_folder) {
						savePath += File.separator + getDiskView().getFolderTree().getCurrentFolderPath();
					}
					DownloadManager.downloadFile(BaseViewModel.userRecord.getUser_id(), selectedItem, savePath);
				}
			}
		}
	}

	private static void recountFolderSize(List selectedItems, ActionEvent event) {
		FileItem countItem = (FileItem) selectedItems.get(0);
		String key = countItem.getDrive_id() + "_" + countItem.getFile_id();
		DataCenter.folderSizeCache.remove(key);
		countItem.setSize(-1L);
		CountFolderSizeUtils.addTask(countItem);
	}

	/**
	 * Shows the first item's full path in a dialog. It is started on its own thread by the menu,
	 * so the network call stays off the FX thread.
	 */
	private static void showSelectedPath(List selectedItems, ActionEvent event) {
		if (BaseViewModel.userRecord.getDisk_type() == 1) {
			JSONObject pathObj = BaseViewModel.aliWebApi.getFilePath(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id());
			if (null != pathObj && pathObj.containsKey("items")) {
				JSONArray pathItems = pathObj.getJSONArray("items");
				StringBuffer stringBuffer = new StringBuffer();
				// The drive gets a leading label: library, backup or album, the last two only when
				// that drive is enabled.
				if (((FileItem) selectedItems.get(0)).getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
					stringBuffer.append("/").append("资源库");
				}
				if (BaseViewModel.checkBackUpEnable() && ((FileItem) selectedItems.get(0)).getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
					stringBuffer.append("/").append("备份盘");
				}
				if (BaseViewModel.checkAlbumEnable() && ((FileItem) selectedItems.get(0)).getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
					stringBuffer.append("/").append("相册");
				}
				if (!pathItems.isEmpty()) {
					// The path array is read from its last entry to its first and trashed entries
					// are skipped; for example, [b, a] on the main drive gives "/资源库/a/b".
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
			JSONObject resObj = BaseViewModel.pan115Api.getFolderInfo(BaseViewModel.userRecord.getOpen_access_token(), ((FileItem) selectedItems.get(0)).getFile_id());
			boolean state = resObj.getBoolean("state");
			if (state && resObj.containsKey("data")) {
				JSONObject data = resObj.getJSONObject("data");
				if (null != data && data.containsKey("paths")) {
					JSONArray paths = data.getJSONArray("paths");
					StringBuffer stringBuffer = new StringBuffer();
					// For disk type 2 the path entries are joined in the order given, then the
					// item's own name is appended.
					for (Object obj : paths) {
						JSONObject iObj = (JSONObject) obj;
						stringBuffer.append("/").append(iObj.getString("file_name"));
					}
					stringBuffer.append("/").append(((FileItem) selectedItems.get(0)).getName());

					Platform.runLater(() -> {
						ShowPathDialog logDialog = new ShowPathDialog(BaseViewModel.modalPane, "查看路径", stringBuffer.toString());
						logDialog.setSize(600, 300);
						logDialog.show();
					});
				}
			}
		}
	}

	/**
	 * Moves the selection to a folder picked on the dialog's second tab; on success the rows are
	 * removed here, and both the source list and the destination tree and list are refreshed.
	 */
	private void moveSelectedItemsTab1(List selectedItems, ActionEvent event) {
		BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
		BaseViewModel.copyMoveDialog.selectTab(1);//第二个Tab
		BaseViewModel.copyMoveDialog.setOprType(2);//移动
		BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
		BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
			FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
			Platform.runLater(() -> {
				dynamicTableView.getItems().removeAll(selectedItems);
				dynamicTableView.refresh();
			});
			// The source to refresh is taken from the first selected item, so every moved item is
			// assumed to share its parent and drive.
			String reloadFolder = ((FileItem) selectedItems.get(0)).getParent_file_id();
			String reloadFolderDrive = ((FileItem) selectedItems.get(0)).getDrive_id();
			BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
			BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
			BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
		});
		BaseViewModel.copyMoveDialog.show();
	}

    /**
     * 菜单选项——移动到
     */
    private void moveSelectedItems(List selectedItems, ActionEvent event) {
        // Same as moveSelectedItemsTab1, but starting on the first tab.
        BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(0);
        BaseViewModel.copyMoveDialog.setOprType(2);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        BaseViewModel.copyMoveDialog.setSuccessCallback((obj) -> {
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
            // 同时删除界面上的文件
            Platform.runLater(() -> {
                dynamicTableView.getItems().removeAll(selectedItems);
                dynamicTableView.refresh();
            });
            // 刷新源目录
            // The source folder to reload is taken from the first selected item, so all moved
            // items are taken to share its parent and drive.
            String reloadFolder = ((FileItem) selectedItems.get(0)).getParent_file_id();
            String reloadFolderDrive = ((FileItem) selectedItems.get(0)).getDrive_id();
            BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
            // 刷新目标目录的文件列表
            BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(),
                    destTreeItem.getValue().getFile_id());
            BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(),
                    destTreeItem.getValue().getFile_id());
        });
        BaseViewModel.copyMoveDialog.show();
    }

    /**
     * 菜单选项——复制到
     */
    private static void copySelectedItemsTab1(List selectedItems, ActionEvent event) {
        // Copy to a folder picked on the second tab; the rows stay in this table, and only the
        // destination list and tree are refreshed.
        BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(1);
        BaseViewModel.copyMoveDialog.setOprType(1);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        BaseViewModel.copyMoveDialog.setSuccessCallback((obj) -> {
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
            // 刷新目标目录的文件列表
            BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(),
                    destTreeItem.getValue().getFile_id());
            BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(),
                    destTreeItem.getValue().getFile_id());
        });
        BaseViewModel.copyMoveDialog.show();
    }

    /**
     * 菜单选项——创建快传链接
     */
    private static void createKuaiChuanLink(List selectedItems, ActionEvent event) {
        // Sends every selected item's drive and file id to the quick-transfer call on a worker
        // thread; on success the text "【快传链接】《name》  url" is copied to the clipboard, and on
        // failure nothing is shown.
        List<ShareItemVo> shareItemVos = new ArrayList<>();
        for (FileItem item : (List<FileItem>) selectedItems) {
            shareItemVos.add(new ShareItemVo(item.getDrive_id(), item.getFile_id()));
        }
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
    }

    /**
     * 菜单选项——创建分享链接，备份盘中的文件不参与分享
     */
    private static void shareSelectedItems(List selectedItems, ActionEvent event) {
        // Items on the backup drive are left out; the dialog title still uses the first selected
        // item's name.
        List<ShareItemVo> shareItemVos = new ArrayList<>();
        for (FileItem item : (List<FileItem>) selectedItems) {
            if (!item.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                shareItemVos.add(new ShareItemVo(item.getDrive_id(), item.getFile_id()));
            }
        }
        ShareDialog shareDialog = new ShareDialog(BaseViewModel.modalPane, ((FileItem) selectedItems.get(0)).getName(),
                shareItemVos);
        shareDialog.show();
    }

    /**
     * 菜单选项——复制到
     */
    private static void copySelectedItemsTab0(List selectedItems, ActionEvent event) {
        // Same as copySelectedItemsTab1, but starting on the first tab.
        BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(0);
        BaseViewModel.copyMoveDialog.setOprType(1);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        BaseViewModel.copyMoveDialog.setSuccessCallback((obj) -> {
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
            // A copy leaves the source unchanged, so only the destination list and tree are
            // refreshed.
            // 刷新目标目录的文件列表
            BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(),
                    destTreeItem.getValue().getFile_id());
            BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(),
                    destTreeItem.getValue().getFile_id());
        });
        BaseViewModel.copyMoveDialog.show();
    }

    /**
     * 菜单选项——添加到文件收藏夹
     * @param isStarred  是否已经加星标
     */
    private void toggleStarredItems(List selectedItems, String favoriteTitle, boolean isStarred, ActionEvent event) {
        // isStarred true means the items are unstarred: disk type 1 receives !isStarred, and disk
        // type 2 receives "0" to unstar and "1" to star, one call per item. The favorite folders
        // and lists are refreshed afterwards.
        Platform.runLater(() -> {
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "",
                    "是否确认要把选中的" + selectedItems.size() + "个文件" + favoriteTitle + "？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback((result) -> {
                new Thread(() -> {
                    //支持批量加星标
                    if (BaseViewModel.userRecord.getDisk_type() == 1) {
                        AliWebApiUtils.updateItems(selectedItems, "auto_rename", !isStarred);
                    } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                        for (FileItem selectedItem : (List<FileItem>) selectedItems) {
                            BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), selectedItem.getFile_id(), selectedItem.getName(), isStarred ? "0" :"1");
                        }

                    }

                    // The rows leave the table at once only when unstarring inside a starred
                    // folder, where they no longer belong.
                    if (getCurrentFolder().getFile_id().startsWith("remote_starred") && isStarred) {
                        //在星标根目录下取消加星标，则立即从列表中删除
                        Platform.runLater(() -> {
                            dynamicTableView.getItems().removeAll(selectedItems);
                            dynamicTableView.refresh();
                        });
                    }

                    BaseViewModel.MsgCenter.publish("refreshFolder_favorite", "remote_starred_resources");
                    BaseViewModel.MsgCenter.publish("refreshFolder_favorite", "remote_starred_backup");
                    BaseViewModel.MsgCenter.publish("refreshFolder_favorite", "remote_starred_album");
                    BaseViewModel.MsgCenter.publish("refreshFileList_favorite", "remote_starred_resources");
                    BaseViewModel.MsgCenter.publish("refreshFileList_favorite", "remote_starred_backup");
                    BaseViewModel.MsgCenter.publish("refreshFileList_favorite", "remote_starred_album");

                    Platform.runLater(() -> {
                        new MsgDialog(BaseViewModel.modalPane, "操作结果", favoriteTitle + "成功！").show();
                    });

                }).start();
            });

            dialog.show();
        });
    }

    /**
     * 菜单选项——彻底删除
     */
    private void deleteSelectedItems(List selectedItems, ActionEvent event) {
        // Permanent delete after confirmation. In the album root each row is an album and is
        // deleted through its id; in other folders disk type 1 deletes in one call and disk type 2
        // sends ids in batches. The rows are then removed from the table.
        Platform.runLater(() -> {
            ConfirmDialog dialog;
            if ("remote_album_all".equalsIgnoreCase(getCurrentFolder().getFile_id())) {
                dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "",
                        "是否确认要彻底删除选中的" + selectedItems.size() + "个相册？");
            } else {
                dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "文件删除后将不可恢复",
                        "是否确认要彻底删除选中的" + selectedItems.size() + "个文件？");
            }

            dialog.setClearOnClose(true);
            dialog.setDialogCallback((result) -> {
                new Thread(() -> {
                    if ("remote_album_all".equalsIgnoreCase(getCurrentFolder().getFile_id())) {
                        for (FileItem selectedItem : (List<FileItem>) selectedItems) {
                            //选中的相册，手工删除
                            String album_id = selectedItem.getFile_id().substring("album_-_".length());
                            BaseViewModel.aliWebApi.deleteAlbum(album_id);
                        }
                        //删除相册目录后，更新左侧相册目录与当前相册目录
                        BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                ((FileItem) selectedItems.get(0)).getParent_file_id());
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                ((FileItem) selectedItems.get(0)).getParent_file_id());
                        //删除界面上的文件列表
                        Platform.runLater(() -> {
                            dynamicTableView.getItems().removeAll(selectedItems);
                            dynamicTableView.refresh();
                        });
                    } else {
                        AtomicBoolean hasFolder = new AtomicBoolean(false);
                        for (FileItem selectedItem : (List<FileItem>) selectedItems) {
                            if ("folder".equalsIgnoreCase(selectedItem.getType())) {
                                hasFolder.set(true);
                            }
                        }
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            AliWebApiUtils.deleteItems(selectedItems);
                        }else if(BaseViewModel.userRecord.getDisk_type() == 2){
                            // 按每批 1100 个文件 id 分批删除
                            StringBuffer idBuffer = new StringBuffer();
                            int num = 0;
                            for (FileItem selectedItem : (List<FileItem>) selectedItems) {

                                idBuffer.append(',').append(selectedItem.getFile_id());
                                num++;
                                // Example: 2500 ids are sent as 1100, 1100 and then the last 300
                                // after the loop; the buffer and counter are reset after each
                                // batch.
                                if (num >= 1100) {
                                    BaseViewModel.pan115Api.recyclebinDel(BaseViewModel.userRecord.getOpen_access_token(),
                                            idBuffer.deleteCharAt(0).toString());
                                    idBuffer.delete(0, idBuffer.length());
                                    num = 0;
                                }

                            }
                            if (idBuffer.length() > 0) {
                                BaseViewModel.pan115Api.recyclebinDel(BaseViewModel.userRecord.getOpen_access_token(),
                                        idBuffer.deleteCharAt(0).toString());
                            }

                        }

                        // The folder tree and list are refreshed only when a folder was among the
                        // deleted items; the table rows are removed either way.
                        if (hasFolder.get()) {
                            //删除目录后，更新左侧目录与当前目录
                            BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                    ((FileItem) selectedItems.get(0)).getParent_file_id());
                            BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                    ((FileItem) selectedItems.get(0)).getParent_file_id());
                        }

                        //删除界面上的文件列表
                        Platform.runLater(() -> {
                            dynamicTableView.getItems().removeAll(selectedItems);
                            dynamicTableView.refresh();
                        });
                    }

                }).start();
            });
            dialog.show();
        });
    }

    /**
     * 菜单选项——移动到回收站
     */
    private void moveSelectedItemsToTrash(List selectedItems, ActionEvent event) {
        // Moves the selection to the recycle bin after confirmation. Disk type 2 sends all ids in
        // one call and shows any message the reply carries as an error. The rows are removed from
        // the table afterwards.
        Platform.runLater(() -> {
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "放入回收站的文件可以在回收站进行恢复", "是否确认要把选中的" + selectedItems.size() + "个文件放入回收站？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback((result) -> {
                new Thread(() -> {
                    AtomicBoolean hasFolder = new AtomicBoolean(false);
                    StringBuffer ids = new StringBuffer();
                    for (FileItem selectedItem : (List<FileItem>) selectedItems) {
                        ids.append(",").append(selectedItem.getFile_id());
                        if ("folder".equalsIgnoreCase(selectedItem.getType())) {
                            hasFolder.set(true);
                        }
                    }
                    if (BaseViewModel.userRecord.getDisk_type() == 1) {
                        //阿里云盘
                        AliWebApiUtils.trashItems(selectedItems);
                    } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                        //115
                        JSONObject rObj = BaseViewModel.pan115Api.deleteFiles(BaseViewModel.userRecord.getOpen_access_token(), ids.deleteCharAt(0).toString(), "");
                        if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                            Platform.runLater(() -> BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message")));
                        }
                    }
                    if (hasFolder.get()) {
                        //删除目录后，更新左侧目录与当前目录
                        BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                ((FileItem) selectedItems.get(0)).getParent_file_id());
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                ((FileItem) selectedItems.get(0)).getParent_file_id());
                    }
                    //删除界面上的文件列表
                    Platform.runLater(() -> {
                        dynamicTableView.getItems().removeAll(selectedItems);
                        dynamicTableView.refresh();
                    });
                }).start();
            });
            dialog.show();
        });
    }

    /**
     * 菜单选项——重命名
     */
    private void renameSelectedItems(List selectedItems, ActionEvent event) {
        // A single item gets an input dialog; several items open the batch dialog on the live
        // selection.
        if (selectedItems.size() == 1) {
            InputDialog dialog = new InputDialog(BaseViewModel.modalPane, "重命名", "输入新名称，名称不能以 / 结尾", "新名称", ((FileItem) selectedItems.get(0)).getName());
            dialog.setClearOnClose(true);
            dialog.setDialogCallback((result) -> {
                String name = (String) result;

                if (StringUtils.isNotEmpty(name)) {
                    // A trailing "/" is rejected with an error message and nothing is renamed.
                    if (name.trim().endsWith("/")) {
                        BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                        return;
                    }
                    new Thread(() -> {
                        String newName = name.trim();
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            //阿里云盘
                            JSONObject rObj;
                            // Album rows carry the "album_-_" prefix, so they are renamed through
                            // the album call using the id after the prefix.
                            if (((FileItem) selectedItems.get(0)).getFile_id().startsWith("album_-_")) {
                                //相册重命名
                                String album_id = ((FileItem) selectedItems.get(0)).getFile_id().substring("album_-_".length());
                                rObj = BaseViewModel.aliWebApi.updateAlbum(album_id, name, "");
                            } else {
                                //阿里云盘——文件重命名
                                rObj = BaseViewModel.aliOpenApi.update(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim(), "auto_rename");
                            }

                            // The name returned by the server is preferred, since auto_rename may
                            // change it; an empty reply falls back to the trimmed input.
                            newName = StringUtils.isNotEmpty(rObj.getString("name")) ? rObj.getString("name") : name.trim();

                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            //115 文件重命名
                            JSONObject rObj = BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim(), "");
                            // For disk type 2 the new name comes from data.file_name on success;
                            // otherwise the trimmed input stays.
                            boolean state = rObj.getBoolean("state");
                            if (state && rObj.containsKey("data")) {
                                newName = rObj.getJSONObject("data").getString("file_name");
                            }
                        }
                        //更新左侧目录的缓存
                        if ("folder".equalsIgnoreCase(((FileItem) selectedItems.get(0)).getType())) {
                            BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                    ((FileItem) selectedItems.get(0)).getParent_file_id());
                        }
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                ((FileItem) selectedItems.get(0)).getFile_id());

                        //更新界面上的文件列表
                        String finalNewName = newName;
                        // The row's name is updated in place and the table refreshed, so no reload
                        // is needed.
                        Platform.runLater(() -> {
                            ((FileItem) selectedItems.get(0)).setName(finalNewName);
                            dynamicTableView.refresh();
                        });
                    }).start();

                }
            });
            dialog.show();
        } else {
            new RenameDialog(BaseViewModel.modalPane, "批量重命名", dynamicTableView.getSelectionModel().getSelectedItems()).show();
        }
    }

    /**
     * 菜单选项——播放
     */
    private static void playSelectedItem(List selectedItems, ActionEvent event) {
        Platform.runLater(() -> {
            MpvRunUtils.playFileItem((FileItem) selectedItems.get(0), true);
        });
    }

    /**
     * Deletes the play history rows matching the user and each selected file id after
     * confirmation; database errors are ignored and the rows leave the table either way.
     */
    private void removeSelectedHistory(List selectedItems, ActionEvent event) {
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "是否确认要删除选中的" + selectedItems.size() + "条播放记录？");
        dialog.setClearOnClose(true);
        dialog.setDialogCallback(result -> new Thread(() -> {
            try {
                for (FileItem selectedItem : (List<FileItem>)selectedItems) {
                    DeleteBuilder<HistoryRecord, Integer> statementBuilder = BaseViewModel.historyRecordDao.deleteBuilder();
                    statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id()).and().eq("file_id", selectedItem.getFile_id());
                    BaseViewModel.historyRecordDao.delete(statementBuilder.prepare());
                }
            } catch (Exception e1) {}
            Platform.runLater(() -> {
                dynamicTableView.getItems().removeAll(selectedItems);
                dynamicTableView.refresh();
            });
        }).start());
        dialog.show();
    }

    /**
     * Switches the main menu to the first item's drive and opens its folder there, then publishes
     * changeFolder with the file id; an item on any other drive does nothing.
     */
    private static void openSelectedByDrive(List selectedItems, ActionEvent event) {
        String drive_id = ((FileItem)selectedItems.get(0)).getDrive_id();
        if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
            if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "资源库");               
            } else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "网盘");
            }
            BaseViewModel.openFolder("openFolder_resources", drive_id, ((FileItem)selectedItems.get(0)).getFile_id(), msg -> BaseViewModel.MsgCenter.publish("changeFolder_resources", ((FileItem)selectedItems.get(0)).getFile_id()));  
        } else if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
            BaseViewModel.MsgCenter.publish("change_main_menu", "备份盘");
            BaseViewModel.openFolder("openFolder_back_up", drive_id, ((FileItem)selectedItems.get(0)).getFile_id(), msg -> BaseViewModel.MsgCenter.publish("changeFolder_back_up", ((FileItem)selectedItems.get(0)).getFile_id()));  
        } else if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
            BaseViewModel.MsgCenter.publish("change_main_menu", "相册");
            BaseViewModel.openFolder("openFolder_album", drive_id, ((FileItem)selectedItems.get(0)).getFile_id(), msg -> BaseViewModel.MsgCenter.publish("changeFolder_album", ((FileItem)selectedItems.get(0)).getFile_id()));  
        }
    }

    /**
     * 通知切换到选中的快捷文件夹
     */
    private static void publishShortCutFolder(List selectedItems, ActionEvent event) {
        // Publishes the first selected item so the quick-organise view can switch to it.
        BaseViewModel.MsgCenter.publish("changeShortCutFolder", selectedItems.get(0));
    }

    /**
     * Restores recycle bin items: disk type 1 makes one call per item, disk type 2 sends batches
     * of up to 1100 ids. The rows are removed from the table afterwards.
     */
    private void restoreSelectedFiles(List selectedItems, ActionEvent event) {
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "是否确认要恢复选中的" + selectedItems.size() + "个文件？");
        dialog.setClearOnClose(true);
        dialog.setDialogCallback(result -> new Thread(() -> {
            if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
                for (FileItem selectedItem : (List<FileItem>)selectedItems) {
                    BaseViewModel.aliWebApi.recyclebinRestore(selectedItem.getDrive_id(), selectedItem.getFile_id());
                }
            } else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
                // 按批提交，每批最多1100个ID
                StringBuffer idBuffer = new StringBuffer();
                int num = 0;
                for (FileItem selectedItem : (List<FileItem>)selectedItems) {
                    idBuffer.append(",").append(selectedItem.getFile_id());
                    // The counter is incremented before the check, so a batch goes out on the
                    // 1100th id; for example, 1100 ids make one call inside the loop and none
                    // after it.
                    if (++num >= 1100) {
                        BaseViewModel.pan115Api.recyclebinRevert(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString());
                        idBuffer.delete(0, idBuffer.length());
                        num = 0;
                    }
                }
                if (idBuffer.length() > 0) {
                    BaseViewModel.pan115Api.recyclebinRevert(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString());
                }
            }
            Platform.runLater(() -> {
                dynamicTableView.getItems().removeAll(selectedItems);
                dynamicTableView.refresh();
            });
        }).start());
        dialog.show();
    }

    /**
     * 从选择菜单栏恢复被删除的数据
     */
    private void restoreDeletedFromMenu(ActionEvent event) {
        // The message names the target folder: the drive label plus "文件恢复" and today's date as
        // yyyyMMdd; any other folder id gives an empty path.
        String path = "";
        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_resources")) {
            path = "资源库 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        } else if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_backup")) {
            path = "备份盘 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        } else if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_album")) {
            path = "相册 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        }

        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "恢复文件", "文件将保存到对应位置\r\n" + path, "是否确认要恢复选中的文件？");
        dialog.setClearOnClose(true);
        String finalPath = path;
        dialog.setDialogCallback(result -> new Thread(() -> {
            List<RestoreVo> restoreVos = new ArrayList<>();
            // The selection is read when the dialog is confirmed, not when the menu was opened.
            for (FileItem selectedItem : dynamicTableView.getSelectionModel().getSelectedItems()) {
                RestoreVo restoreVo = new RestoreVo();
                restoreVo.setDrive_id(selectedItem.getDrive_id());
                restoreVo.setFile_id(selectedItem.getFile_id());
                restoreVo.setName(selectedItem.getName());
                restoreVo.setSize(selectedItem.getSize());
                restoreVo.setContent_hash(selectedItem.getContent_hash());
                restoreVos.add(restoreVo);
            }
            JSONObject obj = BaseViewModel.aliWebApi.resumeDeleted(restoreVos);
            // A reply without a "code" key counts as success and shows where to find the restored
            // files.
            if (null != obj && !obj.containsKey("code")) {
                Platform.runLater(() -> new MsgDialog(BaseViewModel.modalPane, "恢复文件", "恢复文件任务已提交，请稍后到路径 " + finalPath + " 下查看。").show());
            }
        }).start());
        dialog.show();
    }

    /**
     * Consumes the click so it goes no further, then opens the import dialog on the FX thread.
     */
    private static void openShareImport(MouseEvent event) {
        event.consume();
        Platform.runLater(() -> new ShareImportDialog(BaseViewModel.modalPane).show());
    }

    /**
     * 加入到上传队列
     */
    private void uploadFolderPrivate(ActionEvent event) {
        // Private upload (mode 2) of one chosen folder into the current folder; the chooser then
        // starts in that folder's parent the next time.
        uploadDirectoryChooser.setTitle("请选择需要私密上传的文件夹");
        File selectFolder = uploadDirectoryChooser.showDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != selectFolder) {
            uploadDirectoryChooser.setInitialDirectory(selectFolder.getParentFile());
            UploadManager.uploadFolder(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), selectFolder, 2);
        }
    }
    /**
     * 加入到上传队列
     */
    private void uploadFilesPrivate(ActionEvent event) {
        // Private upload (mode 2) of chosen files; only regular files are queued.
        uploadFileChooser.setTitle("请选择需要私密上传的文件");
        List<File> fileList = uploadFileChooser.showOpenMultipleDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != fileList && !fileList.isEmpty()) {
            for (File file : fileList) {
                if (file.isFile()) {
                    UploadManager.uploadFile(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), file, 2);
                }
            }
        }
    }
    /**
     * 加入到上传队列
     */
    private void uploadFolderEncrypted(ActionEvent event) {
        // Encrypted upload (mode 1) of one chosen folder; the chooser remembers the parent
        // directory as in the other folder uploads.
        uploadDirectoryChooser.setTitle("请选择需要加密上传的文件夹");
        File selectFolder = uploadDirectoryChooser.showDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != selectFolder) {
            uploadDirectoryChooser.setInitialDirectory(selectFolder.getParentFile());
            UploadManager.uploadFolder(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), selectFolder, 1);
        }
    }
    /**
    * 加入到上传队列
    */
    private void uploadFilesEncrypted(ActionEvent event) {
        // Encrypted upload (mode 1) of chosen files; only regular files are queued.
        uploadFileChooser.setTitle("请选择需要加密上传的文件");
        List<File> fileList = uploadFileChooser.showOpenMultipleDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != fileList && !fileList.isEmpty()) {
            for (File file : fileList) {
                if (file.isFile()) {
                    UploadManager.uploadFile(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), file, 1);
                }
            }
        }
    }
    /**
     * 加入到上传队列
     */
    private void uploadFolder(ActionEvent event) {
        // Normal upload (mode 0) of one chosen folder into the current folder.
        uploadDirectoryChooser.setTitle("请选择需要上传的文件夹");
        File selectFolder = uploadDirectoryChooser.showDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != selectFolder) {
            uploadDirectoryChooser.setInitialDirectory(selectFolder.getParentFile());
            UploadManager.uploadFolder(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), selectFolder, 0);
        }
    }
    /**
     * 加入到上传队列
     */
    private void uploadFiles(ActionEvent event) {
        // Normal upload (mode 0) of chosen files; a cancelled or empty choice queues nothing.
        uploadFileChooser.setTitle("请选择需要上传的文件");
        List<File> fileList = uploadFileChooser.showOpenMultipleDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != fileList && !fileList.isEmpty()) {
            for (File file : fileList) {
                if (file.isFile()) {
                    UploadManager.uploadFile(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), file, 0);
                }
            }
        }
    }
    /**
     * 跳转到指定文件夹
     */
    private void jumpToFolder(ActionEvent event) {
        // Opens the intro/outro jump dialog for the current folder.
        try {
            Platform.runLater(() -> {
                FileJumpDialog fileJumpDialog = new FileJumpDialog(BaseViewModel.modalPane, currentFolder.get());
                fileJumpDialog.show();
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * 恢复被删除的数据
     */
    private void restoreDeletedFromTable(MouseEvent event) {
        // Toolbar version of restoreDeletedFromMenu, which returns at once when nothing is
        // selected; the button is also disabled while the selection is empty.
        if (dynamicTableView.getSelectionModel().getSelectedItems().isEmpty()) {
            return;
        }
        String path = "";
        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_resources")) {
            path = "资源库 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        } else if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_backup")) {
            path = "备份盘 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        } else if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_album")) {
            path = "相册 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        }

        // The restore path shown is built the same way as in the menu version.
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "恢复文件", "文件将保存到对应位置\r\n" + path, "是否确认要恢复选中的文件？");
        dialog.setClearOnClose(true);
        String finalPath = path;
        dialog.setDialogCallback(result -> new Thread(() -> {
            List<RestoreVo> restoreVos = new ArrayList<>();
            for (FileItem selectedItem : dynamicTableView.getSelectionModel().getSelectedItems()) {
                RestoreVo restoreVo = new RestoreVo();
                restoreVo.setDrive_id(selectedItem.getDrive_id());
                restoreVo.setFile_id(selectedItem.getFile_id());
                restoreVo.setName(selectedItem.getName());
                restoreVo.setSize(selectedItem.getSize());
                restoreVo.setContent_hash(selectedItem.getContent_hash());
                restoreVos.add(restoreVo);
            }
            JSONObject obj = BaseViewModel.aliWebApi.resumeDeleted(restoreVos);
            if (null != obj && !obj.containsKey("code")) {
                Platform.runLater(() -> new MsgDialog(BaseViewModel.modalPane, "恢复文件", "恢复文件任务已提交，请稍后到路径 " + finalPath + " 下查看。").show());
            }
        }).start());
        dialog.show();
    }
    /**
     * 清空历史播放记录
     */
    private void clearHistory(MouseEvent event) {
        // Deletes every play history row of the user after confirmation; database errors are
        // ignored and the table is cleared either way.
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "是否确认要清空播放记录？");
        dialog.setClearOnClose(true);
        dialog.setDialogCallback(result -> new Thread(() -> {
            try {
                DeleteBuilder<HistoryRecord, Integer> deleteBuilder = BaseViewModel.historyRecordDao.deleteBuilder();
                deleteBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id());
                BaseViewModel.historyRecordDao.delete(deleteBuilder.prepare());
            } catch (Exception e1) {}
            Platform.runLater(() -> {
                dynamicTableView.getItems().clear();
                dynamicTableView.refresh();
            });
        }).start());
        dialog.show();
    }
    /**
     * 清空回收站
     */
    private void clearRecycleBin(MouseEvent event) {
        // Empties the recycle bin after confirmation: disk type 1 for the current folder's drive,
        // disk type 2 through the delete call with an empty id list. The table is cleared
        // afterwards.
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "清空回收站后文件将无法恢复", "是否确认要清空回收站？");
        dialog.setClearOnClose(true);
        dialog.setDialogCallback(result -> new Thread(() -> {

            if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
                BaseViewModel.aliWebApi.recyclebinClear(getCurrentFolder().getDrive_id());
            } else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
                BaseViewModel.pan115Api.recyclebinDel(BaseViewModel.userRecord.getOpen_access_token(), "");
            }
            Platform.runLater(() -> {
                dynamicTableView.getItems().clear();
                dynamicTableView.refresh();
            });
        }).start());
        dialog.show();
    }
    /**
     * control设置可用性
     */
    private void setControlsDisabled(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // Bound to the command's running state: true disables the reload button and the filter
        // field, false enables them.
        reloadBtn.setDisable(newValue);
        treeFilter.setDisable(newValue);
    }
    /**
     * 清空树上过滤器中的文本
     */
    private void clearTreeFilter(MouseEvent e) {
        e.consume();
        // The empty text makes the text listener remove the predicate, so every loaded row shows
        // again.
        treeFilter.setText("");
    }

    /**
     * Creates an album when the album root is shown and a folder otherwise, inside the current
     * folder, then refreshes the current list and tree.
     */
    private void showCreateFolderDialog(MouseEvent event) {
        // 创建文件夹
        InputDialog dialog;
        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_album_all")) {
            dialog = new InputDialog(BaseViewModel.modalPane, "新建相册", "输入相册名称，名称不能以 / 结尾", "名称", "");
        } else {
            dialog = new InputDialog(BaseViewModel.modalPane, "新建文件夹", "输入文件夹名称，名称不能以 / 结尾", "名称", "");
        }
        dialog.setClearOnClose(true);
        dialog.setDialogCallback(result -> {
            String name = (String) result;
            if (StringUtils.isNotEmpty(name)) {
                if (name.trim().endsWith("/")) {
                    BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                    return;
                }
                new Thread(() -> {
                    // This drive id selects the disk type 2 client, which shows any message the
                    // reply carries; otherwise the album or folder is created through the disk
                    // type 1 calls.
                    if ("115".equalsIgnoreCase(getCurrentFolder().getDrive_id())) {
                        JSONObject rObj = BaseViewModel.pan115Api.createFolder(BaseViewModel.userRecord.getOpen_access_token(), getCurrentFolder().getFile_id(), name.trim());
                        if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                            Platform.runLater(() -> BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message")));
                        }
                    } else {
                        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_album_all")) {
                            BaseViewModel.aliWebApi.createAlbum(name.trim());
                        } else {
                            BaseViewModel.aliOpenApi.createFile(getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), name.trim(), "folder", "auto_rename");
                        }
                    }
                    BaseViewModel.MsgCenter.publish("refreshFileList_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id());
                    BaseViewModel.MsgCenter.publish("refreshFolder_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id());
                }).start();
            }
        });
        dialog.show();
    }

    private void selectCurrentFolderInTree(MouseEvent event) {
        // Selects the current folder in the left tree by its drive and file id.
        Platform.runLater(() -> diskView.getFolderTree().selectTreeItem(currentFolder.get().getDrive_id(), currentFolder.get().getFile_id()));
    }

    /**
     * Clears the filter and restarts paging from page one on the calling thread; the toolbar's
     * reload button uses it.
     */
    private void resetAndReload(MouseEvent event) {
        treeFilter.setText("");
        if (null != getCurrentFolder()) {
            getCurrentFolder().setNext_marker("first");
        }
        command.execute();
    }

    /**
     * Runs on the FX thread: checked selects every row, unchecked clears the selection.
     */
    private void onSelectAllChanged(ObservableValue ob, Boolean ov, Boolean nv) {
        Platform.runLater(() -> {
            if (nv) {
                dynamicTableView.getSelectionModel().selectAll();
            } else {
                dynamicTableView.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * Sets a placeholder naming the chosen category, saves it per table, stores it in
     * categoryProperty and reloads from page one; the empty category, meaning all, restores the
     * default placeholder.
     */
    private void onFilterTypeChanged(ObservableValue ob, Toggle ov, Toggle nv) {
        String newStr = (String) nv.getUserData();
        if (StringUtils.isNotEmpty(newStr)) {
            String typeMsg = "";
            if ("video".equalsIgnoreCase(newStr)) {
                typeMsg = "视频";
            } else if ("audio".equalsIgnoreCase(newStr)) {
                typeMsg = "音频";
            } else if ("image".equalsIgnoreCase(newStr)) {
                typeMsg = "图片";
            } else if ("doc".equalsIgnoreCase(newStr)) {
                typeMsg = "文档";
            } else if ("zip".equalsIgnoreCase(newStr)) {
                typeMsg = "压缩包";
            } else if ("application".equalsIgnoreCase(newStr)) {
                typeMsg = "应用";
            } else if ("others".equalsIgnoreCase(newStr)) {
                typeMsg = "其他";
            } else if ("folder".equalsIgnoreCase(newStr)) {
                typeMsg = "文件夹";
            }
            dynamicTableView.setPlaceHolder(new Label("没有\"" + typeMsg + "\"类型的文件"));
        } else {
            dynamicTableView.setPlaceHolder(new Label("暂无数据"));
        }
        BaseViewModel.putSetting("list_filter_" + dynamicTableView.getTable_id(), newStr);
        categoryProperty.setValue(newStr);
        if (null != getCurrentFolder()) {
            getCurrentFolder().setNext_marker("first");
        }
        command.execute();
    }

    /**
     * Saves the toggle per table, updates showFolderProperty and reloads from page one; a null
     * value changes nothing.
     */
    private void onShowFolderChanged(ObservableValue ob, Boolean ov, Boolean nv) {
        if (nv != null) {
            BaseViewModel.putSetting("list_show_folder_" + dynamicTableView.getTable_id(), nv.toString());
            showFolderProperty.setValue(nv);
            if (null != getCurrentFolder()) {
                getCurrentFolder().setNext_marker("first");
            }
            command.execute();
        }
    }

    /**
     * Example: "size desc" sets order_by "size" and order_direction "DESC" and is saved as "size
     * DESC". The order is then stored per folder when enabled, a local comparator is chosen, and
     * the list reloads.
     */
    private void onSortChanged(ObservableValue ob, Toggle ov, Toggle nv) {
        String newStr = (String) nv.getUserData();
        String[] newOrders = newStr.split(" ");
        order_by = newOrders[0];
        order_direction = newOrders[1].toUpperCase();
        BaseViewModel.putSetting("file_order_" + dynamicTableView.getTable_id(), order_by + " " + order_direction);

        // When per-folder sorting is on, the order is also written to the current folder's config,
        // except in the history tables; errors, such as having no current folder yet, are ignored.
        if ("true".equalsIgnoreCase(BaseViewModel.getSetting("store_folder_sort", "false")) && !"history".equalsIgnoreCase(table_id) && !"save_history".equalsIgnoreCase(table_id)) {
            try {
                FileConfigRecord fileConfigRecord = BaseViewModel.getFileConfigRecord(getCurrentFolder().getFile_id());
                fileConfigRecord.setOrderBy(order_by);
                fileConfigRecord.setOrderDirection(order_direction);
                BaseViewModel.fileConfigRecordDao.createOrUpdate(fileConfigRecord);
            } catch (Exception e) {
            }
        }

        // Disk type 2 keeps the server's order; disk type 1 sorts by name or size locally, and
        // updated_at uses no comparator.
        if (BaseViewModel.userRecord.getDisk_type() == 2) {
            dynamicTableView.changeComparator(null);
        } else if ("name".equalsIgnoreCase(order_by)) {
            dynamicTableView.changeComparator(new FileNameComparator("ASC".equals(order_direction)));
        } else if ("size".equalsIgnoreCase(order_by)) {
            dynamicTableView.changeComparator(new FileSizeComparator("ASC".equals(order_direction)));
        } else {
            dynamicTableView.changeComparator(null);
        }

        // 刷新数据
        if (null != getCurrentFolder()) {
            getCurrentFolder().setNext_marker("first");
        }
        command.execute();
    }

    /**
     * Extractor for the items list, so a row's size change is reported as a list change.
     */
    private static Observable[] sizeObservables(FileItem rec) {
        return new Observable[]{rec.sizeProperty()};
    }

    /**
     * Reacts to a new folder: updates the filter menu, shows or hides toolbar controls by folder
     * id, then schedules a load 200 ms later. A null folder, the disk type 1 "remote_starred" root
     * and "remote_photo" stop before any load.
     */
    private void onCurrentFolderChanged(String table_id, ObservableValue ob, FileItem ov, FileItem nv) {
        if (nv == null) {
            return;
        }
        refreshSearchFilterMenu(nv);
        if (BaseViewModel.userRecord.getDisk_type() == 1 && nv.getFile_id().equalsIgnoreCase("remote_starred")) {
            return;
        }
        if (nv.getFile_id().equalsIgnoreCase("remote_photo")) {
            return;
        }
        // Starred and search folders cannot receive uploads, new folders or imports, and have no
        // jump settings.
        if (nv.getFile_id().startsWith("remote_starred") || "remote_search".equalsIgnoreCase(nv.getFile_id())) {
            uploadMenu.setDisable(true);
            timeMenu.setDisable(true);
            createFolderMenu.setDisable(true);
            importShareBtn.setDisable(true);
        } else if (nv.getFile_id().startsWith("album_-_")) {
            // 在相册中
            uploadMenu.setDisable(false);
            timeMenu.setDisable(false);
            createFolderMenu.setDisable(true);
            importShareBtn.setDisable(true);
        } else if (nv.getFile_id().equalsIgnoreCase("remote_album_all")) {
            // 所有相册
            createFolderMenu.setDisable(false);
            uploadMenu.setDisable(true);
            timeMenu.setDisable(true);
            importShareBtn.setDisable(true);
        } else if ("remote_history".equalsIgnoreCase(nv.getFile_id()) || "remote_save_history".equalsIgnoreCase(nv.getFile_id())) {
            // History, recycle bin and restore folders remove these controls from the toolbar
            // rather than disabling them, and add their own clear or restore button once.
            toolBar.getItems().remove(filterMenu);
            toolBar.getItems().remove(uploadMenu);
            toolBar.getItems().remove(timeMenu);
            toolBar.getItems().remove(importShareBtn);
            toolBar.getItems().remove(createFolderMenu);
            toolBar.getItems().remove(sortMenu);

            if ("remote_history".equalsIgnoreCase(nv.getFile_id())) {
                if (!toolBar.getItems().contains(clearHistoryMenu)) {
                    toolBar.getItems().add(clearHistoryMenu);
                }
            }
        } else if ("remote_recyclebin".equalsIgnoreCase(nv.getFile_id())) {
            toolBar.getItems().remove(filterMenu);
            toolBar.getItems().remove(uploadMenu);
            toolBar.getItems().remove(timeMenu);
            toolBar.getItems().remove(importShareBtn);
            toolBar.getItems().remove(createFolderMenu);
            toolBar.getItems().remove(sortMenu);
            if (!toolBar.getItems().contains(clearRecyclebinMenu)) {
                toolBar.getItems().add(clearRecyclebinMenu);
            }
        } else if ("remote_restore".equalsIgnoreCase(nv.getFile_id())) {
            toolBar.getItems().remove(filterMenu);
            toolBar.getItems().remove(uploadMenu);
            toolBar.getItems().remove(timeMenu);
            toolBar.getItems().remove(importShareBtn);
            toolBar.getItems().remove(createFolderMenu);
            toolBar.getItems().remove(sortMenu);
            if (!toolBar.getItems().contains(restoreMenu)) {
                toolBar.getItems().add(restoreMenu);
                // The tip label is added together with the restore button, so the contains check
                // also keeps it from appearing twice.
                Label tipLabel = new Label("仅会员可用，可恢复60天内彻底删除的文件");
                tipLabel.getStyleClass().add("info");
                tipLabel.getStyleClass().add("tag");
                tipLabel.getStyleClass().add("warning");
                toolBar.getItems().add(tipLabel);
            }
        } else {
            importShareBtn.setDisable(false);
            uploadMenu.setDisable(false);
            timeMenu.setDisable(false);
            createFolderMenu.setDisable(false);
        }
        // Cancelling the earlier timer means only the most recent folder change loads.
        if (null != this.loadTimer) {
            loadTimer.cancel();
            loadTimer.purge();
            loadTimer = null;
        }
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; the marker is reset before the FX-thread work, so the
                // load starts from page one.
                nv.setNext_marker("first");
                Platform.runLater(() -> {
                    treeFilter.setText("");
                    boolean hasChangeSort = false;
                    // When per-folder sorting is on, a stored order for this folder replaces the
                    // current one; the recycle bin always uses updated_at descending.
                    if ("true".equalsIgnoreCase(BaseViewModel.getSetting("store_folder_sort", "false")) && !"history".equalsIgnoreCase(table_id) && !"save_history".equalsIgnoreCase(table_id)) {
                        FileConfigRecord fileConfigRecord = BaseViewModel.getFileConfigRecord(getCurrentFolder().getFile_id());
                        if (null != fileConfigRecord && StringUtils.isNotEmpty(fileConfigRecord.getOrderBy()) && StringUtils.isNotEmpty(fileConfigRecord.getOrderDirection())) {
                            order_by = fileConfigRecord.getOrderBy();
                            order_direction = fileConfigRecord.getOrderDirection();

                            if ("remote_recyclebin".equalsIgnoreCase(getCurrentFolder().getFile_id())) {
                                order_by = "updated_at";
                                order_direction = "desc";
                            }

                            for (MenuItem item : sortMenu.getItems()) {
                                String itemStr = (String) item.getUserData();
                                RadioMenuItem menuItem = (RadioMenuItem) item;
                                // Selecting a different sort item fires onSortChanged, which
                                // already executes the command; hasChangeSort keeps the load below
                                // from running a second time.
                                if (!menuItem.isSelected() && itemStr.equalsIgnoreCase(order_by + " " + order_direction)) {
                                    menuItem.setSelected(true);
                                    hasChangeSort = true;
                                }
                            }
                        }
                    }
                    // Runs the load when the stored order matched the already selected item or no
                    // stored order applied.
                    if (!hasChangeSort) {
                        command.execute();
                    }
                });
            }
        }, 200);
    }

}
