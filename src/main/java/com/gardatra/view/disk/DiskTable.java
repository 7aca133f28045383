package com.gardatra.view.disk;
import atlantafx.base.controls.CustomTextField;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.Pan115SearchFilesParam;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Toolbar plus file table for one folder. Changing currentFolder triggers the listener registered
 * in init, and the command built there picks a loader by the folder's file_id.
 */
public class DiskTable extends VBox {

    ToggleGroup sortToggleGroup;
    ToggleGroup filterToggleGroup;
    DynamicTableView<FileItem> dynamicTableView;
    Supplier<DynamicTableCell<FileItem>> lineCell;
    Supplier<DynamicTableCell<FileItem>> gridCell;
    ObjectProperty<FileItem> currentFolder = new SimpleObjectProperty();
    BooleanProperty showFolderProperty = new SimpleBooleanProperty();
    StringProperty categoryProperty = new SimpleStringProperty("");
    ScrollBar center_verticalBar;
    private Button reloadBtn;
    private String key = "";
    private SimpleStringProperty searchQuery = new SimpleStringProperty("");
    private NavigationHistory history = new NavigationHistory();
    private String table_id;
    private int now_show_type = 0;
    private Timer loadTimer;
    private ToolBar toolBar;
    private Label folderInfoLabel;
    private CustomTextField treeFilter;
    private Command command;
    private FileChooser uploadFileChooser = new FileChooser();
    private DirectoryChooser uploadDirectoryChooser = new DirectoryChooser();
    private boolean filelistLoading = false;
    public  String order_by = "updated_at";
    public  String order_direction = "DESC";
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

    public void back() {
        // An empty history gives an empty Optional and nothing happens. Navigation goes through
        // folderTree rather than setting currentFolder directly.
        this.history.back().ifPresent((treeItem) -> {
            if (null != treeItem) {
                this.diskView.folderTree.setNavFileItem((FileItem)treeItem.getValue());
                this.diskView.folderTree.selectTreeItem(((FileItem)treeItem.getValue()).getDrive_id(), ((FileItem)treeItem.getValue()).getFile_id());
            }
        });
    }

    public void forth() {
        this.history.forth().ifPresent((treeItem) -> {
            if (null != treeItem) {
                this.diskView.folderTree.setNavFileItem((FileItem)treeItem.getValue());
                this.diskView.folderTree.selectTreeItem(((FileItem)treeItem.getValue()).getDrive_id(), ((FileItem)treeItem.getValue()).getFile_id());
            }
        });
    }

    /**
     * A null item is ignored. Setting currentFolder fires the listener from init, and the item is
     * recorded in history only when saveInHistory is true.
     */
    public void navigate(FilterableTreeItem<FileItem> treeItem, boolean saveInHistory) {
        if (null == treeItem) {
        } else {
            this.currentFolder.set((FileItem)treeItem.getValue());
            if (saveInHistory) {
                this.history.append(treeItem);
            }

        }
    }

    public String getSearchQuery() {
        return (String)this.searchQuery.get();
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

    public void setKey(String key) {
        this.key = key;
        // The filter menu is enabled only while a non-empty key is set.
        this.filterMenu.setDisable(!StringUtils.isNotEmpty(key));
    }

    public void refreshSearchFilterMenu(FileItem fileItem) {
        // Only disk type 2 rebuilds the filter menu; other disk types leave it untouched.
        if (BaseViewModel.userRecord.getDisk_type() == 2) {
            if (fileItem.getFile_id().equalsIgnoreCase("remote_search")) {
                this.sortMenu.setDisable(true);
                this.crosshairBtn.setDisable(true);
                // remote search: replace the show-folder item and its separator with the folder-only filter
                if (!this.filterMenu.getItems().contains(this.onlyFolderItem)) {
                    this.filterMenu.getItems().remove(0);
                    this.filterMenu.getItems().remove(0);
                    // After the two removals, inserting at index 2 needs at least two items left
                    // in the menu.
                    this.filterMenu.getItems().add(2, this.onlyFolderItem);
                }
            } else {
                this.sortMenu.setDisable(false);
                this.crosshairBtn.setDisable(false);
                if (this.filterMenu.getItems().contains(this.onlyFolderItem)) {
                    this.filterMenu.getItems().remove(this.onlyFolderItem);
                }
                // The contains check keeps repeated calls from adding the show-folder item and a
                // new separator more than once.
                if (!this.filterMenu.getItems().contains(this.showFolder)) {
                    this.filterMenu.getItems().add(0, this.showFolder);
                    this.filterMenu.getItems().add(1, new SeparatorMenuItem());
                }
            }
        }
    }

    /**
     * Must run before the other methods are used. It registers the folder listener, builds the
     * command and only then calls createView. The command is created with inBackground true, so
     * loaders run off the FX thread, and every table or label change inside them goes through
     * Platform.runLater.
     */
    public void init(String table_id) {
        this.table_id = table_id;
        this.currentFolder.addListener((observable, oldValue, newValue) -> {
            this._lambda$init$2(table_id, observable, oldValue, newValue);
        });
        this.command = new DelegateCommand(() -> {
            return new Action() {
                protected void action() {
                    // Order matters here. The exact "remote_recyclebin" test must come before the
                    // contains test for "remote_recyclebin_". The exact starred and recyclebin ids
                    // are handled only for disk type 2, while the "remote_starred_" prefix matches
                    // on every disk type.
                    FileItem loadItem = DiskTable.this.getCurrentFolder();
                    if (null != loadItem) {
                        if ("remote_starred".equalsIgnoreCase(loadItem.getFile_id()) && BaseViewModel.userRecord.getDisk_type() == 2) {
                            DiskTable.this.loadStarredList(loadItem);
                        } else if (loadItem.getFile_id().startsWith("remote_starred_")) {
                            DiskTable.this.loadStarredList(loadItem);
                        } else if (loadItem.getFile_id().equalsIgnoreCase("remote_history")) {
                            DiskTable.this.loadHisotryList(loadItem);
                        } else if (loadItem.getFile_id().equalsIgnoreCase("remote_save_history")) {
                            DiskTable.this.loadSaveHisotryList(loadItem);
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
                                // A key set through setKey wins over the search query. If both are
                                // empty, nothing is loaded.
                                if (StringUtils.isNotEmpty(DiskTable.this.key)) {
                                    DiskTable.this.searchFile(loadItem, DiskTable.this.key, 1);
                                } else if (StringUtils.isNotEmpty(DiskTable.this.getSearchQuery())) {
                                    DiskTable.this.searchFile(loadItem, DiskTable.this.getSearchQuery(), 2);
                                }
                            } else {
                                // Folder info is fetched only on the first page of a 115 folder,
                                // when the marker is "0" or "first". The label is cleared first,
                                // so a failed request leaves it empty rather than stale. Any
                                // exception is printed and the list still loads below.
                                if ("115".equalsIgnoreCase(loadItem.getDrive_id()) && ("0".equalsIgnoreCase(loadItem.getNext_marker()) || "first".equalsIgnoreCase(loadItem.getNext_marker()))) {
                                    try {
                                        JSONObject resObj;
                                        Platform.runLater(() -> {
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
                                                StringBuffer msgBuffer = new StringBuffer();
                                                // Zero or null counts are left out. For example, 3
                                                // folders, 12 files and size "1.2GB" give "3个文件夹"
                                                // and "12个文件", each followed by spaces, then
                                                // "1.2GB". If every part is missing the label stays
                                                // cleared.
                                                if (folder_count != null && folder_count > 0L) {
                                                    msgBuffer.append(folder_count).append("个文件夹 ").append("    ");
                                                }

                                                if (count != null && count > 0L) {
                                                    msgBuffer.append(count).append("个文件 ").append("    ");
                                                }

                                                if (StringUtils.isNotEmpty(sizeStr)) {
                                                    msgBuffer.append(sizeStr);
                                                }

                                                if (msgBuffer.length() > 0) {
                                                    Platform.runLater(() -> {
                                                        DiskTable.this.folderInfoLabel.setText(msgBuffer.toString());
                                                    });
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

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
     * Pages through search results until the marker runs out or the cap is passed. Because the
     * finally block runs even on the early return for an empty key, every call ends by clearing
     * the navigation history.
     */
    public void searchFile(FileItem fileItem, String key, int keyType) {
        try {
            if (StringUtils.isEmpty(key)) {
                return;
            }

            this.filelistLoading = true;
            // The table is cleared only when a fresh search starts on a non-empty table. The clear
            // is queued on the FX thread before any additions, and runLater runs tasks in posting
            // order, so old rows never mix with new ones.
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
                // Folders are included only when showFolderProperty is set; otherwise the search
                // is limited to "file".
                if ((Boolean)this.showFolderProperty.getValue()) {
                    type = "";
                }

                // Pages of 100 are fetched until loadNum, as returned by getDataItems, exceeds
                // 300.
                while(StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300) {
                    JSONObject dataList = null;
                    if (keyType == 1) {
                        dataList = AliWebApiUtils.search(((FileItem)this.currentFolder.getValue()).getDrive_id(), type, (String)this.categoryProperty.get(), key, 100, fileItem.getNext_marker(), this.order_by, this.order_direction, 480);
                    } else if (keyType == 2) {
                        dataList = AliWebApiUtils.searchByQuery(((FileItem)this.currentFolder.getValue()).getDrive_id(), key, 100, fileItem.getNext_marker(), this.order_by, this.order_direction, 480);
                    }

                    // A response with items but no next_marker is the last page, so the marker is
                    // emptied and the loop stops after this page.
                    if (dataList.containsKey("items") && !dataList.containsKey("next_marker")) {
                        fileItem.setNext_marker("");
                    }
                    loadNum = this.getDataItems("", fileItem, dataList, loadNum);
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                loadNum = 0;
                String next_marker = fileItem.getNext_marker();
                int page = 0;
                // 115 pages hold 1150 results, and the loop stops once more than 5750 (limit * 5)
                // new items have been added.
                int limit = 1150;
                String fc = "2";
                // map the category to the 115 search type code
                int type1 = 0;
                if ("video".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 4;
                } else if ("audio".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 3;
                } else if ("image".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 2;
                } else if ("doc".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 1;
                } else if ("zip".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 5;
                } else if ("application".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 6;
                } else if ("others".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    type1 = 7;
                } else if ("folder".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    fc = "1";
                } else if ("".equalsIgnoreCase((String)this.categoryProperty.get())) {
                    fc = "";
                }

                while(StringUtils.isNotEmpty(next_marker) && loadNum <= limit * 5) {
                    // "first" means page 0. Otherwise the marker is the page number, e.g. "2"
                    // gives offset 2 * 1150 = 2300.
                    if (!"first".equalsIgnoreCase(next_marker)) {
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
                        next_marker = "" + (page + 1);
                        JSONArray items;
                        int len;
                        if (resObj.containsKey("data")) {
                            items = resObj.getJSONArray("data");
                            // A page shorter than the limit is the last one. A response whose
                            // state is false also ends paging.
                            if (items.size() < param.getLimit()) {
                                next_marker = "";
                            }

                            len = items.size();

                            for(int j = 0; j < len; ++j) {
                                FileItem item = BaseViewModel.initPan115SearchFileItem(items.getJSONObject(j));
                                if (null != item) {
                                    // New entries get "first" markers so opening one later starts
                                    // from its first page.
                                    item.setFolder_next_marker("first");
                                    item.setNext_marker("first");
                                    // Rows already in the table are skipped and not counted in
                                    // loadNum.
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

                    // The marker is stored after every page so the next call resumes from here.
                    fileItem.setNext_marker(next_marker);
                    this.initScrollLoading();
                }
            }
        } catch (Exception e) {
        } finally {
            // Reset in finally so the flag clears even when a request throws. Exceptions in this
            // method are otherwise swallowed.
            this.filelistLoading = false;
            this.history.clear();
        }

    }

    /**
     * Loads one page of 100 per call, with "first" sent as an empty marker.
     */
    private void loadSaveHisotryList(FileItem fileItem) {
        try {
            // Called only on the first page. Its result is not used here, and its failure is
            // caught separately so it cannot stop the list from loading.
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
            if (!this.dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> {
                    this.dynamicTableView.getItems().clear();
                });
            }

            JSONObject dataList = BaseViewModel.aliWebApi.recentSaveFileFromShare("first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), 100);
            this.getDataItems("", fileItem, dataList, 0);
        } catch (Exception e) {
        } finally {
            this.filelistLoading = false;
        }

    }

    /**
     * Both branches empty the marker after one load, so the next call returns at once until the
     * marker is reset.
     */
    private void loadHisotryList(FileItem fileItem) {
        JSONObject dataList;
        try {
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                if (StringUtils.isEmpty(fileItem.getNext_marker())) {
                    return;
                }

                this.filelistLoading = true;
                // Unlike the other loaders, this clears the table whatever the marker value is.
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

                // For disk type 2 the history comes from the local database: only the current
                // user's records, newest id first.
                QueryBuilder<HistoryRecord, Integer> statementBuilder = BaseViewModel.historyRecordDao.queryBuilder();
                statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id());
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
                    // The stored elapsed value becomes the play cursor.
                    item.setPlay_cursor(record.getElapsed());
                    item.setCategory(record.getCategory());
                    item.setPickCode(record.getPick_code());
                    item.setFolder_next_marker("first");
                    item.setNext_marker("first");
                    if (!this.dynamicTableView.containsItem(item)) {
                        addItems.add(item);
                    }

                });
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
     * Has no early return for an empty marker; the loop condition alone prevents any request.
     * Sorting is always updated_at DESC and ignores order_by and order_direction. Like the type-1
     * search, it stops once loadNum passes 300.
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

            while(StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300) {
                dataList = BaseViewModel.aliWebApi.albumList("first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), 100, "updated_at", "DESC");
                loadNum = this.getDataItems("", fileItem, dataList, loadNum);
            }
        } catch (Exception e) {
        } finally {
            this.filelistLoading = false;
        }

    }

}
