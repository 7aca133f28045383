package com.gardatra.view.disk;
import atlantafx.base.controls.CustomTextField;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileConfigRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileNameComparator;
import com.gardatra.entity.FileSizeComparator;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.InputDialog;
import de.saxsys.mvvmfx.utils.commands.Command;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class DiskTable extends VBox {
    public String order_by = "updated_at";
    public String order_direction = "DESC";
    DynamicTableView<FileItem> dynamicTableView;
    ObjectProperty<FileItem> currentFolder = new SimpleObjectProperty<>();
    BooleanProperty showFolderProperty = new SimpleBooleanProperty();
    StringProperty categoryProperty = new SimpleStringProperty("");
    private DiskView diskView;
    private String table_id;
    private Timer loadTimer;
    private ToolBar toolBar;
    private CustomTextField treeFilter;
    private Command command;
    private MenuButton uploadMenu;
    private Button timeMenu;
    private Button createFolderMenu;
    private MenuButton filterMenu;
    private MenuButton sortMenu;
    private Button clearRecyclebinMenu;
    private Button clearHistoryMenu;
    private Button restoreMenu;
    private Button importShareBtn;

    private void showCreateFolderDialog(MouseEvent event) {
        // 创建文件夹
        InputDialog dialog;
        // In the album root the dialog and the call create an album rather than a folder.
        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_album_all")) {
            dialog = new InputDialog(BaseViewModel.modalPane, "新建相册", "输入相册名称，名称不能以 / 结尾", "名称", "");
        } else {
            dialog = new InputDialog(BaseViewModel.modalPane, "新建文件夹", "输入文件夹名称，名称不能以 / 结尾", "名称", "");
        }
        dialog.setClearOnClose(true);
        dialog.setDiaglogCallBack(result -> {
            String name = (String) result;
            if (StringUtils.isNotEmpty(name)) {
                // The name is trimmed before the check, so "a/ " is rejected too.
                if (name.trim().endsWith("/")) {
                    BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                    return;
                }
                // Remote calls run off the FX thread; messages for the UI are posted with
                // Platform.runLater.
                new Thread(() -> {
                    // On 115 drives only a non-empty "message" in the reply is shown to the user.
                    if ("115".equalsIgnoreCase(getCurrentFolder().getDrive_id())) {
                        JSONObject rObj = BaseViewModel.pan115Api.createFolder(BaseViewModel.userRecord.getOpen_access_token(), getCurrentFolder().getFile_id(), name.trim());
                        if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                            Platform.runLater(() -> BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message")));
                        }
                    } else {
                        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_album_all")) {
                            BaseViewModel.aliWebApi.createAlbum(name.trim());
                        } else {
                            // "auto_rename" asks the service to rename on a name clash instead of
                            // failing.
                            BaseViewModel.aliOpenApi.createFile(getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), name.trim(), "folder", "auto_rename");
                        }
                    }
                    // Both the file list and the folder tree of this drive are refreshed, even
                    // when creation returned an error.
                    BaseViewModel.MsgCenter.publish("refreshFileList_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id());
                    BaseViewModel.MsgCenter.publish("refreshFolder_" + getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id());
                }).start();
            }
        });
        dialog.show();
    }

    private void selectCurrentFolderInTree(MouseEvent event) {
        Platform.runLater(() -> diskView.getFolderTree().selectTreeItem(currentFolder.get().getDrive_id(), currentFolder.get().getFile_id()));
    }

    private void resetAndReload(MouseEvent event) {
        // Clearing the text filter and paging together makes the reload start from the first page
        // with no filter.
        treeFilter.setText("");
        if (null != getCurrentFolder()) {
            getCurrentFolder().setNext_marker("first");
        }
        command.execute();
    }

    private void onSelectAllChanged(ObservableValue ob, Boolean ov, Boolean nv) {
        Platform.runLater(() -> {
            if (nv) {
                dynamicTableView.getSelectionModel().selectAll();
            } else {
                dynamicTableView.getSelectionModel().clearSelection();
            }
        });
    }

    private void onFilterTypeChanged(ObservableValue ob, Toggle ov, Toggle nv) {
        // Empty user data means no type filter, which gets the generic placeholder.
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
            // An unknown type gives an empty typeMsg, so the placeholder shows empty quotes.
            dynamicTableView.setPlaceHolder(new Label("没有\"" + typeMsg + "\"类型的文件"));
        } else {
            dynamicTableView.setPlaceHolder(new Label("暂无数据"));
        }
        // The filter is saved per table id, including the empty value.
        BaseViewModel.putSetting("list_filter_" + dynamicTableView.getTable_id(), newStr);
        categoryProperty.setValue(newStr);
        if (null != getCurrentFolder()) {
            getCurrentFolder().setNext_marker("first");
        }
        command.execute();
    }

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

    private void onSortChanged(ObservableValue ob, Toggle ov, Toggle nv) {
        String newStr = (String) nv.getUserData();
        // The user data must be "field direction" separated by one space, e.g. "name asc" gives
        // order_by "name" and order_direction "ASC".
        String[] newOrders = newStr.split(" ");
        order_by = newOrders[0];
        order_direction = newOrders[1].toUpperCase();
        BaseViewModel.putSetting("file_order_" + dynamicTableView.getTable_id(), order_by + " " + order_direction);

        // A per-folder sort is stored only when store_folder_sort is on, and never for the history
        // and save_history tables.
        if ("true".equalsIgnoreCase(BaseViewModel.getSetting("store_folder_sort", "false")) && !"history".equalsIgnoreCase(table_id) && !"save_history".equalsIgnoreCase(table_id)) {
            // A failure to store the per-folder sort is ignored; the global file_order setting was
            // already saved above.
            try {
                FileConfigRecord fileConfigRecord = BaseViewModel.getFileConfigRecord(getCurrentFolder().getFile_id());
                fileConfigRecord.setOrderBy(order_by);
                fileConfigRecord.setOrderDirection(order_direction);
                BaseViewModel.fileConfigRecordDao.createOrUpdate(fileConfigRecord);
            } catch (Exception e) {
            }
        }

        // For disk type 2, and for fields other than name and size, no client comparator is set,
        // so rows keep their loaded order.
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
     * A list built with this extractor reports an update when a row's size property changes.
     */
    private static Observable[] sizeObservables(FileItem rec) {
        return new Observable[]{rec.sizeProperty()};
    }

    private void onCurrentFolderChanged(String table_id, ObservableValue ob, FileItem ov, FileItem nv) {
        if (nv == null) {
            return;
        }
        refreshSearchFilterMenu(nv);
        // Starred on disk type 1 and remote_photo leave the toolbar and the list untouched.
        if (BaseViewModel.userRecord.getDisk_type() == 1 && nv.getFile_id().equalsIgnoreCase("remote_starred")) {
            return;
        }
        if (nv.getFile_id().equalsIgnoreCase("remote_photo")) {
            return;
        }
        // Starred and search views cannot take uploads or new folders, so those actions are
        // disabled.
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
            // History views remove these controls from the toolbar instead of only disabling them.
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
            }
            Label tipLabel = new Label("仅会员可用，可恢复60天内彻底删除的文件");
            tipLabel.getStyleClass().add("info");
            tipLabel.getStyleClass().add("tag");
            tipLabel.getStyleClass().add("warning");
            toolBar.getItems().add(tipLabel);
        } else {
            importShareBtn.setDisable(false);
            uploadMenu.setDisable(false);
            timeMenu.setDisable(false);
            createFolderMenu.setDisable(false);
        }
        // Cancel any pending load so that quick folder switches within 200 ms end in a single load
        // for the last folder only.
        if (null != this.loadTimer) {
            loadTimer.cancel();
            loadTimer.purge();
            loadTimer = null;
        }
        // A new Timer per switch; the task runs on the timer thread, so UI work inside it goes
        // through Platform.runLater.
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reset paging to the first page before any reload of this folder.
                nv.setNext_marker("first");
                Platform.runLater(() -> {
                    treeFilter.setText("");
                    boolean hasChangeSort = false;
                    if ("true".equalsIgnoreCase(BaseViewModel.getSetting("store_folder_sort", "false")) && !"history".equalsIgnoreCase(table_id) && !"save_history".equalsIgnoreCase(table_id)) {
                        // Reads the current folder at the time the timer fires, which may differ
                        // from nv if the folder changed again meanwhile.
                        FileConfigRecord fileConfigRecord = BaseViewModel.getFileConfigRecord(getCurrentFolder().getFile_id());
                        if (null != fileConfigRecord && StringUtils.isNotEmpty(fileConfigRecord.getOrderBy()) && StringUtils.isNotEmpty(fileConfigRecord.getOrderDirection())) {
                            order_by = fileConfigRecord.getOrderBy();
                            order_direction = fileConfigRecord.getOrderDirection();

                            // The recycle bin always lists by updated_at descending, whatever
                            // order is stored for it.
                            if ("remote_recyclebin".equalsIgnoreCase(getCurrentFolder().getFile_id())) {
                                order_by = "updated_at";
                                order_direction = "desc";
                            }

                            for (MenuItem item : sortMenu.getItems()) {
                                String itemStr = (String) item.getUserData();
                                RadioMenuItem menuItem = (RadioMenuItem) item;
                                // Only an unselected item that matches counts as a change; if the
                                // matching item is already selected, nothing is changed here and
                                // the load falls through to the execute below.
                                if (!menuItem.isSelected() && itemStr.equalsIgnoreCase(order_by + " " + order_direction)) {
                                    menuItem.setSelected(true);
                                    hasChangeSort = true;
                                }
                            }
                        }
                    }
                    // When a sort item was newly selected, the sort toggle change is expected to
                    // reload, so executing here as well would load twice.
                    if (!hasChangeSort) {
                        command.execute();
                    }
                });
            }
        }, 200);
    }
}
