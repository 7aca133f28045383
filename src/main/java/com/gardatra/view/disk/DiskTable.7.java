package com.gardatra.view.disk;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.MpvRunUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.InputDialog;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.extend.RenameDialog;
import com.gardatra.view.extend.ShareDialog;
import com.gardatra.vo.ShareItemVo;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.layout.VBox;

/**
 * This is a file table pane whose menu actions run network calls on worker threads and apply table
 * changes through Platform.runLater. Disk type 1 and disk type 2 call different APIs.
 */
public class DiskTable extends VBox {

    DynamicTableView<FileItem> dynamicTableView;

    /**
     * 菜单选项——移动到
     */
    private void moveSelectedItems(List selectedItems, ActionEvent event) {
        BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(0);
        // Operation type 2 is a move, and the copy methods use 1 with the same dialog.
        BaseViewModel.copyMoveDialog.setOprType(2);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        BaseViewModel.copyMoveDialog.setSuccessCallback((obj) -> {
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
            // 同时删除界面上的文件
            Platform.runLater(() -> {
                // Moved items no longer belong to the current folder, so they are removed from the
                // table. Copying keeps them in place.
                dynamicTableView.getItems().removeAll(selectedItems);
                dynamicTableView.refresh();
            });
            // 刷新源目录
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
        List<ShareItemVo> shareItemVos = new ArrayList<>();
        for (FileItem item : (List<FileItem>) selectedItems) {
            shareItemVos.add(new ShareItemVo(item.getDrive_id(), item.getFile_id()));
        }
        // The network call runs off the FX thread, and the clipboard and message are updated back
        // on it. If the response is null or has no share_url, nothing is shown.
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
        List<ShareItemVo> shareItemVos = new ArrayList<>();
        for (FileItem item : (List<FileItem>) selectedItems) {
            // Items on the backup drive are left out of the share list, but the dialog title still
            // uses the name of the first selected item even when that item was left out.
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
        BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(0);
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
     * 菜单选项——添加到文件收藏夹
     * @param isStarred  是否已经加星标
     */
    private void toggleStarredItems(List selectedItems, String favoriteTitle, boolean isStarred, ActionEvent event) {
        Platform.runLater(() -> {
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "",
                    "是否确认要把选中的" + selectedItems.size() + "个文件" + favoriteTitle + "？");
            dialog.setClearOnClose(true);
            dialog.setDiaglogCallBack((result) -> {
                new Thread(() -> {
                    //支持批量加星标
                    if (BaseViewModel.userRecord.getDisk_type() == 1) {
                        // Disk type 1 updates the whole selection in one call with the inverted
                        // flag. Disk type 2 updates one file at a time and sends "0" when the file
                        // is already starred and "1" otherwise.
                        AliWebApiUtils.updateItems(selectedItems, "auto_rename", !isStarred);
                    } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                        for (FileItem selectedItem : (List<FileItem>) selectedItems) {
                            BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), selectedItem.getFile_id(), selectedItem.getName(), isStarred ? "0" :"1");
                        }

                    }

                    // The row is dropped right away only when a star is removed while a
                    // remote_starred folder is open. The startsWith check covers all three starred
                    // roots published below. In any other folder the row stays and only its star
                    // state changes.
                    if (getCurrentFolder().getFile_id().startsWith("remote_starred") && isStarred) {
                        //在星标根目录下取消加星标，则立即从列表中删除
                        Platform.runLater(() -> {
                            dynamicTableView.getItems().removeAll(selectedItems);
                            dynamicTableView.refresh();
                        });
                    }

                    // Any of the three starred folders may hold the changed files, so the tree and
                    // the list are refreshed for all of them.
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
        Platform.runLater(() -> {
            ConfirmDialog dialog;
            // The same current-folder check picks the confirmation wording here and then the album
            // delete path once the user confirms.
            if ("remote_album_all".equalsIgnoreCase(getCurrentFolder().getFile_id())) {
                dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "",
                        "是否确认要彻底删除选中的" + selectedItems.size() + "个相册？");
            } else {
                dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "文件删除后将不可恢复",
                        "是否确认要彻底删除选中的" + selectedItems.size() + "个文件？");
            }

            dialog.setClearOnClose(true);
            dialog.setDiaglogCallBack((result) -> {
                new Thread(() -> {
                    // In the album list every selected row is an album, so each one is deleted by
                    // its id rather than through the file delete calls.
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
                        // Plain files never appear in the left folder tree, so the tree and parent
                        // refresh happen only when a folder is among the selection.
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
                                // Each id is written with a leading comma, so deleteCharAt(0)
                                // drops only the first one before sending. For example, ids a and
                                // b give ",a,b", and "a,b" is sent. Once 1100 ids are in the
                                // buffer, that batch is sent and both the buffer and the counter
                                // are reset, so no request ever carries more than 1100 ids.
                                if (num >= 1100) {
                                    BaseViewModel.pan115Api.recyclebinDel(BaseViewModel.userRecord.getOpen_access_token(),
                                            idBuffer.deleteCharAt(0).toString());
                                    idBuffer.delete(0, idBuffer.length());
                                    num = 0;
                                }

                            }
                            // This sends the ids left over after the loop. If the selection size
                            // is an exact multiple of 1100 (for example 2200), the buffer is
                            // already empty and no extra call is made.
                            if (idBuffer.length() > 0) {
                                BaseViewModel.pan115Api.recyclebinDel(BaseViewModel.userRecord.getOpen_access_token(),
                                        idBuffer.deleteCharAt(0).toString());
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
        Platform.runLater(() -> {
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "放入回收站的文件可以在回收站进行恢复", "是否确认要把选中的" + selectedItems.size() + "个文件放入回收站？");
            dialog.setClearOnClose(true);
            dialog.setDiaglogCallBack((result) -> {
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
                        // A non-empty message in the response is shown as an error. The rows are
                        // still removed from the table below.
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
        // A single item is renamed through an input box. Several items go to the batch dialog,
        // which reads the table's current selection rather than this list.
        if (selectedItems.size() == 1) {
            InputDialog dialog = new InputDialog(BaseViewModel.modalPane, "重命名", "输入新名称，名称不能以 / 结尾", "新名称", ((FileItem) selectedItems.get(0)).getName());
            dialog.setClearOnClose(true);
            dialog.setDiaglogCallBack((result) -> {
                String name = (String) result;

                // An empty name closes the dialog without doing anything. The trailing-slash check
                // is made on the trimmed name.
                if (StringUtils.isNotEmpty(name)) {
                    if (name.trim().endsWith("/")) {
                        BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
                        return;
                    }
                    new Thread(() -> {
                        String newName = name.trim();
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            //阿里云盘
                            JSONObject rObj;
                            if (((FileItem) selectedItems.get(0)).getFile_id().startsWith("album_-_")) {
                                //相册重命名
                                String album_id = ((FileItem) selectedItems.get(0)).getFile_id().substring("album_-_".length());
                                rObj = BaseViewModel.aliWebApi.updateAlbum(album_id, name, "");
                            } else {
                                //阿里云盘——文件重命名
                                rObj = BaseViewModel.aliOpenApi.update(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim(), "auto_rename");
                            }

                            // The name returned by the server is preferred because it can differ
                            // from the input. If no name comes back, the trimmed input is used.
                            newName = StringUtils.isNotEmpty(rObj.getString("name")) ? rObj.getString("name") : name.trim();

                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            //115 文件重命名
                            JSONObject rObj = BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim(), "");
                            boolean state = rObj.getBoolean("state");
                            // The 115 response only replaces the name when state is true and data
                            // is present. Otherwise the trimmed input is shown.
                            if (state && rObj.containsKey("data")) {
                                newName = rObj.getJSONObject("data").getString("file_name");
                            }
                        }
                        //更新左侧目录的缓存
                        if ("folder".equalsIgnoreCase(((FileItem) selectedItems.get(0)).getType())) {
                            // Only folder renames affect the left tree, so only they trigger a
                            // refresh of the parent folder.
                            BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                    ((FileItem) selectedItems.get(0)).getParent_file_id());
                        }
                        BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) selectedItems.get(0)).getDrive_id(),
                                ((FileItem) selectedItems.get(0)).getFile_id());

                        //更新界面上的文件列表
                        String finalNewName = newName;
                        // FileItem is changed in place on the FX thread, and refresh is needed to
                        // redraw the row with the new name.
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
            // Only the first selected item is played.
            MpvRunUtils.playFileItem((FileItem) selectedItems.get(0), true);
        });
    }

}
