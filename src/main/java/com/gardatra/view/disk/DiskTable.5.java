package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.DragItem;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.DateUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.transfer.UploadManager;
import de.saxsys.mvvmfx.utils.commands.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;

public class DiskTable extends VBox {

	DynamicTableView<FileItem> dynamicTableView;
	ScrollBar center_verticalBar;
	
	private DiskView diskView;
	private Command command;

	private boolean filelistLoading = false;

	/**
	 * Turns one page of a listing response into table rows and stores the resume marker on
	 * fileItem. loadNum grows for every parsed item, even ones filtered out, so 10 in with 3
	 * parsed items returns 13.
	 */
	private int getDataItems(String gardatra_request_id, FileItem fileItem, JSONObject dataList, int loadNum) {
		// A response without a request id gets "none", so the comparisons below never see null.
		String check_gardatra_request_id = dataList.getString("gardatra_request_id");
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
							// Album rows get a made-up id: album_id "abc" becomes file_id
							// "album_-_abc". image_count fills both file_count and size.
							item.setFile_id("album_-_" + items.getJSONObject(j).getString("album_id"));
							item.setFile_count(items.getJSONObject(j).getInteger("image_count"));
							item.setSize(items.getJSONObject(j).getInteger("image_count"));
							if (StringUtils.isNotEmpty(item.getUpdated_at())) {
								try {
									// Here updated_at holds epoch milliseconds and is rewritten as
									// a date string. If parsing fails, the raw value is kept.
									item.setUpdated_at(DateUtils.formatDate(new Date(Long.parseLong(item.getUpdated_at())), "yyyy-MM-dd HH:mm:ss"));
								} catch (Exception e) {
								}
							}
							item.setType("folder");
						}
						loadNum++;
						// New rows start with the marker "first", so opening one lists from its
						// first page.
						item.setFolder_next_marker("first");
						item.setNext_marker("first");
						// An item is kept if the listed folder id contains "remote_", or the
						// response's request id matches the caller's, or the item's parent is the
						// folder now shown. A page that answers an older request for another
						// folder is dropped.
						if (fileItem.getFile_id().indexOf("remote_") != -1 || 
								check_gardatra_request_id.equalsIgnoreCase(gardatra_request_id) || 
								item.getParent_file_id().equalsIgnoreCase(getCurrentFolder().getFile_id())) {
							// This drops only a file named update.txt (any case) whose parent is
							// empty or "root" and whose drive is the user's own drive. Every other
							// item passes.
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
					// Rows are added on the FX application thread, and only if they are new, so a
					// repeated page adds nothing twice.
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
			// With no next_marker, only an album folder's marker is set to empty. Other folders
			// keep the marker they had.
			if (StringUtils.isNotEmpty(getCurrentFolder().getAlbum_id())) {
				fileItem.setNext_marker(""); // 中断点next_marker
			}
		}
		// 上一次中断的地方结束
		initScrollLoading();
		return loadNum;
	}

	private void initScrollLoading() {
		//----------------------向下滚动列表自动加载--------------------------
		if (null == center_verticalBar) {
			center_verticalBar = (ScrollBar) dynamicTableView.lookup(".scroll-bar:vertical");
			if (null != center_verticalBar) {
				center_verticalBar.valueProperty().addListener((obs, oldValue, newValue) -> {
					if (filelistLoading) {
						return;
					}
					// Reaching within 0.1 of the maximum loads the next page, unless a load is
					// flagged as running.
					if (newValue.doubleValue() >= center_verticalBar.getMax() - 0.1) {
						command.execute();
					}
				});
			}
		}
	}

	private void initKeyCopyCutPaste() {
		//------------------- ctrl + c ctrl + x ctrl + v -------------------------
		final KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
		// SHORTCUT maps to Cmd on macOS and Ctrl elsewhere, so both key forms are bound.
		final KeyCodeCombination keyCodeCopy2 = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination keyCodeCut = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodeCut2 = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination keyCodePaste = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodePaste2 = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination keyCodeDel = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
		final KeyCodeCombination keyCodeDel2 = new KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN);
		dynamicTableView.setOnKeyPressed(event -> {
			// Every key press is consumed here, matched or not, so none reaches parent nodes.
			event.consume(); // 阻止事件传递
			if (keyCodeCopy.match(event) || keyCodeCopy2.match(event)) {
				if (dynamicTableView.getSelectionModel().getSelectedItems().isEmpty()) {
					return;
				}
				BaseViewModel.keyCopyCutData.setType("copy");
				// The shared clipboard is cleared before refilling, so an earlier copy or cut does
				// not mix in.
				BaseViewModel.keyCopyCutData.getFileItems().clear();
				for (FileItem item : dynamicTableView.getSelectionModel().getSelectedItems()) {
					BaseViewModel.keyCopyCutData.getFileItems()
							.add(new DragItem(item.getDrive_id(), item.getParent_file_id(), item.getType(), item.getFile_id(), item.getName()));
				}
				// The selection was checked as non-empty above, so get(0) exists.
				BaseViewModel.MsgCenter.publish("message", 200, "拟复制文件：《" + BaseViewModel.keyCopyCutData.getFileItems().get(0).getName() + "》等");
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
				dialog.setDiaglogCallBack(result -> {
					// The refresh target is read from the first selected row before the worker
					// thread starts.
					final String toFolderId = dynamicTableView.getSelectionModel().getSelectedItems().get(0).getParent_file_id();
					final String toDriveId = dynamicTableView.getSelectionModel().getSelectedItems().get(0).getDrive_id();
					new Thread(() -> {
						if (!dynamicTableView.getSelectionModel().getSelectedItems().isEmpty()) {
							AtomicBoolean hasFolder = new AtomicBoolean(false);
							StringBuffer ids = new StringBuffer();
							for (FileItem item : dynamicTableView.getSelectionModel().getSelectedItems()) {
								// Ids are joined with a leading comma that deleteCharAt(0)
								// removes: "a","b" gives ",a,b" and then "a,b". The non-empty
								// check keeps the buffer from being empty.
								ids.append(",").append(item.getFile_id());
								if ("folder".equalsIgnoreCase(item.getType())) {
									hasFolder.set(true);
								}
							}
							//把选中行进行删除
							BaseViewModel.MsgCenter.publish("message", 200, "选中的" + dynamicTableView.getSelectionModel().getSelectedItems().size() + "个文件已删除");
							if (BaseViewModel.userRecord.getDisk_type() == 1) {
								AliWebApiUtils.trashItems(dynamicTableView.getSelectionModel().getSelectedItems());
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
							// The folder tree is refreshed only when a folder was among the
							// deleted rows.
							if (hasFolder.get()) {
								BaseViewModel.MsgCenter.publish("refreshFolder_" + toDriveId, toFolderId);
							}
						}
						// Deleting also empties the copy/cut clipboard.
						BaseViewModel.keyCopyCutData.getFileItems().clear();
					}).start();
				});
				dialog.show();
			}
			else if (keyCodePaste.match(event) || keyCodePaste2.match(event)) {
				// The paste target is taken on the FX thread before the worker thread reads
				// anything.
				final String toFolderId = getCurrentFolder().getFile_id();
				final String toDriveId = getCurrentFolder().getDrive_id();
				AtomicBoolean hasFolder = new AtomicBoolean(false);
				new Thread(() -> {
					List<FileItem> fileItems = new ArrayList<FileItem>();
					for (DragItem item : BaseViewModel.keyCopyCutData.getFileItems()) {
						// Only the drive and file ids are carried into the API calls.
						FileItem fileItem = new FileItem();
						fileItem.setDrive_id(item.getDriver_id());
						fileItem.setFile_id(item.getFile_id());
						fileItems.add(fileItem);
						if ("folder".equalsIgnoreCase(item.getType())) {
							hasFolder.set(true);
						}
					}
					// Any clipboard type other than "copy" is handled as a move.
					if ("copy".equalsIgnoreCase(BaseViewModel.keyCopyCutData.getType())) {
						BaseViewModel.MsgCenter.publish("message", 200, "开始拷贝" + fileItems.size() + "个文件...");
						if (BaseViewModel.userRecord.getDisk_type() == 1) {
							AliWebApiUtils.copyItems(fileItems, getCurrentFolder().getDrive_id(), toFolderId, true);
						} else if (BaseViewModel.userRecord.getDisk_type() == 2) {
							StringBuffer idBuffer = new StringBuffer();
							for (FileItem handleFileitem : fileItems) {
								idBuffer.append(",").append(handleFileitem.getFile_id());
							}
							BaseViewModel.pan115Api.copyFile(BaseViewModel.userRecord.getOpen_access_token(), toFolderId, idBuffer.deleteCharAt(0).toString(), "0");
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
							BaseViewModel.pan115Api.moveFile(BaseViewModel.userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString(), toFolderId);
						}
						BaseViewModel.MsgCenter.publish("message", 200, "完成移动文件！");
						// 刷新当前文件列表
						BaseViewModel.MsgCenter.publish("refreshFileList_" + toDriveId, toFolderId);
					}
					if (hasFolder.get()) {
						BaseViewModel.MsgCenter.publish("refreshFolder_" + toDriveId, toFolderId);
					}
					// Clearing the clipboard means each copy or cut can be pasted once.
					BaseViewModel.keyCopyCutData.getFileItems().clear();
				}).start();
			}
		});
		//------------------- ctrl + c ctrl + x ctrl + v 结束 -------------------------
	}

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
			// Drags that start from this table, or carry no files, are not accepted.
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
				// Uploads run off the FX thread. Directories go through uploadFolder, plain files
				// through uploadFile, and other entries are skipped.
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
				// The drop is reported complete once uploads are started, not when they finish.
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

}
