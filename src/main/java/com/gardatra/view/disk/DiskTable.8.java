package com.gardatra.view.disk;
import atlantafx.base.controls.CustomTextField;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.utils.DateUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.FileJumpDialog;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.extend.ShareImportDialog;
import com.gardatra.view.transfer.UploadManager;
import com.gardatra.vo.RestoreVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class DiskTable extends VBox {

    private FileChooser uploadFileChooser = new FileChooser();
    private DirectoryChooser uploadDirectoryChooser = new DirectoryChooser();
    private Button reloadBtn;

    private CustomTextField treeFilter;

    DynamicTableView<FileItem> dynamicTableView;
    ObjectProperty<FileItem> currentFolder = new SimpleObjectProperty<>();

    
    private void removeSelectedHistory(List selectedItems, ActionEvent event) {
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "是否确认要删除选中的" + selectedItems.size() + "条播放记录？");
        dialog.setClearOnClose(true);
        // The confirm callback does its work on a new thread so the UI stays responsive. Table
        // changes go back through Platform.runLater because JavaFX controls must be changed on the
        // FX thread.
        dialog.setDiaglogCallBack(result -> new Thread(() -> {
            try {
                for (FileItem selectedItem : (List<FileItem>)selectedItems) {
                    DeleteBuilder<HistoryRecord, Integer> statementBuilder = BaseViewModel.historyRecordDao.deleteBuilder();
                    // Each selected item gets its own delete, limited to the current user and that
                    // file ID.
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

    private static void openSelectedByDrive(List selectedItems, ActionEvent event) {
        // Only the first selected item is used, so the list must not be empty. Its drive ID is
        // matched against the user's main, backup and album drives. A drive that matches none of
        // them does nothing.
        String drive_id = ((FileItem)selectedItems.get(0)).getDrive_id();
        if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
            // The main-menu label depends on the disk type. For other types no menu switch is
            // published, but the folder is still opened.
            if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "资源库");               
            } else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "网盘");
            }
            // The menu switch is published before the folder opens. The callback then publishes
            // the same file ID to move the view to that folder.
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
        // Only the first selected item is published, so the list must not be empty.
        BaseViewModel.MsgCenter.publish("changeShortCutFolder", selectedItems.get(0));
    }

    private void restoreSelectedFiles(List selectedItems, ActionEvent event) {
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "是否确认要恢复选中的" + selectedItems.size() + "个文件？");
        dialog.setClearOnClose(true);
        dialog.setDiaglogCallBack(result -> new Thread(() -> {
            // The disk type picks the API. Type 1 restores items one call at a time; type 2
            // restores them in batches. Any other type makes no call but still removes the rows.
            if (BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
                for (FileItem selectedItem : (List<FileItem>)selectedItems) {
                    BaseViewModel.aliWebApi.recyclebinRestore(selectedItem.getDrive_id(), selectedItem.getFile_id());
                }
            } else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
                // 按批提交，每批最多1100个ID
                StringBuffer idBuffer = new StringBuffer();
                // The IDs are sent in batches of at most 1100, joined by commas. For example, 2500
                // selected items produce three calls, with 1100, 1100 and 300 IDs.
                int num = 0;
                for (FileItem selectedItem : (List<FileItem>)selectedItems) {
                    idBuffer.append(",").append(selectedItem.getFile_id());
                    if (++num >= 1100) {
                        // Each ID is appended with a leading comma, so the first character is
                        // dropped before sending. This turns ",a,b" into "a,b".
                        BaseViewModel.pan115Api.recyclebinRevert(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString());
                        // The buffer and counter are reset after each full batch so the next batch
                        // starts empty.
                        idBuffer.delete(0, idBuffer.length());
                        num = 0;
                    }
                }
                // This sends the last partial batch. With no selected items the buffer stays empty
                // and no call is made.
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
        String path = "";
        // The save-path hint depends on which restore folder is open. If none match, the path
        // stays empty and the dialog shows only the first line.
        if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_resources")) {
            // The folder name ends with today's date as an eight-digit year-month-day stamp.
            path = "资源库 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        } else if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_backup")) {
            path = "备份盘 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        } else if (getCurrentFolder().getFile_id().equalsIgnoreCase("remote_restore_album")) {
            path = "相册 > 文件恢复" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        }

        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "恢复文件", "文件将保存到对应位置\r\n" + path, "是否确认要恢复选中的文件？");
        dialog.setClearOnClose(true);
        // The lambda needs an effectively final copy because path is reassigned above.
        String finalPath = path;
        dialog.setDiaglogCallBack(result -> new Thread(() -> {
            List<RestoreVo> restoreVos = new ArrayList<>();
            // The items to restore are read from the table's selection when the dialog is
            // confirmed, not from a list passed in.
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
            // The success message appears only for a non-null reply that has no "code" key.
            // Otherwise nothing is shown.
            if (null != obj && !obj.containsKey("code")) {
                Platform.runLater(() -> new MsgDialog(BaseViewModel.modalPane, "恢复文件", "恢复文件任务已提交，请稍后到路径 " + finalPath + " 下查看。").show());
            }
        }).start());
        dialog.show();
    }

    private static void openShareImport(MouseEvent event) {
        // The click is consumed so parent nodes do not handle it too.
        event.consume();
        Platform.runLater(() -> new ShareImportDialog(BaseViewModel.modalPane).show());
    }

    /**
     * 加入到上传队列
     */
    private void uploadFolderPrivate(ActionEvent event) {
        uploadDirectoryChooser.setTitle("请选择需要私密上传的文件夹");
        File selectFolder = uploadDirectoryChooser.showDialog(BaseViewModel.appStage.getScene().getWindow());
        if (null != selectFolder) {
            // The chooser remembers the parent of the chosen folder, so the next dialog opens
            // beside it.
            uploadDirectoryChooser.setInitialDirectory(selectFolder.getParentFile());
            // The last argument is the upload mode. The six upload handlers pass 0 for plain, 1
            // for encrypted and 2 for private uploads.
            UploadManager.uploadFolder(BaseViewModel.userRecord.getUser_id(), getCurrentFolder().getDrive_id(), getCurrentFolder().getFile_id(), selectFolder, 2);
        }
    }
    /**
     * 加入到上传队列
     */
    private void uploadFilesPrivate(ActionEvent event) {
        uploadFileChooser.setTitle("请选择需要私密上传的文件");
        List<File> fileList = uploadFileChooser.showOpenMultipleDialog(BaseViewModel.appStage.getScene().getWindow());
        // A cancelled chooser returns null, and in that case nothing is queued.
        if (null != fileList && !fileList.isEmpty()) {
            for (File file : fileList) {
                // Only regular files are queued. Anything else in the selection is skipped.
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
        try {
            // The try block only covers scheduling. The dialog itself is built later on the FX
            // thread, so its errors are not caught here.
            Platform.runLater(() -> {
                FileJumpDialog fileJumpDialog = new FileJumpDialog(BaseViewModel.modalPane, (FileItem) currentFolder.get());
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
        // No dialog opens when nothing is selected.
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


        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "恢复文件", "文件将保存到对应位置\r\n" + path, "是否确认要恢复选中的文件？");
        dialog.setClearOnClose(true);
        String finalPath = path;
        dialog.setDiaglogCallBack(result -> new Thread(() -> {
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
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "是否确认要清空播放记录？");
        dialog.setClearOnClose(true);
        dialog.setDiaglogCallBack(result -> new Thread(() -> {
            try {
                DeleteBuilder<HistoryRecord, Integer> deleteBuilder = BaseViewModel.historyRecordDao.deleteBuilder();
                // Every history row for the current user is deleted, not only the rows shown.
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
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "清空回收站后文件将无法恢复", "是否确认要清空回收站？");
        dialog.setClearOnClose(true);
        dialog.setDiaglogCallBack(result -> new Thread(() -> {

            // The call depends on the disk type. For other types the table is still cleared.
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
        // The reload button and the tree filter are always enabled or disabled together. The
        // signature matches a Boolean change listener.
        reloadBtn.setDisable(newValue);
        treeFilter.setDisable(newValue);
    }
    /**
     * 清空树上过滤器中的文本
     */
    private void clearTreeFilter(MouseEvent e) {
        // The click is consumed so it does not reach the filter's own handlers or its parent.
        e.consume();
        treeFilter.setText("");
    }
}
