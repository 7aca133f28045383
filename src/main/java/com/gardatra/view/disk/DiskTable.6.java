package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.DataCenter;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.extend.FileJumpDialog;
import com.gardatra.view.extend.InputDialog;
import com.gardatra.view.extend.ShowPathDialog;
import com.gardatra.view.transfer.DownloadManager;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class DiskTable extends VBox {

	DynamicTableView<FileItem> dynamicTableView;

	private static void _lambda$getMenus$138(List selectedItems, ActionEvent event) {
		try {
			Platform.runLater(() -> {
				// Only the first selected item is passed to the jump dialog.
				FileJumpDialog fileJumpDialog = new FileJumpDialog(BaseViewModel.modalPane, (FileItem) selectedItems.get(0));
				fileJumpDialog.show();
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}


	private void _lambda$getMenus$136(List selectedItems, ActionEvent event) {
		InputDialog dialog = new InputDialog(BaseViewModel.modalPane, "新建文件夹", "输入文件夹名称，名称不能以 / 结尾", "名称", "");
		dialog.setClearOnClose(true);
		dialog.setDiaglogCallBack(res -> {
			String name = (String) res;
			if (StringUtils.isNotEmpty(name)) {
				if (name.trim().endsWith("/")) {
					BaseViewModel.MsgCenter.publish("message", 500, "名称不能以 / 结尾");
				} else {
					// The create call goes over the network, so it runs off the JavaFX thread, and
					// its error message is posted back through runLater.
					new Thread(() -> {
						// The first selected item is the parent of the new folder; a drive id of
						// "115" goes to the 115 API, any other to the Ali API.
						if ("115".equalsIgnoreCase(((FileItem) selectedItems.get(0)).getDrive_id())) {
							JSONObject rObj = BaseViewModel.pan115Api.createFolder(BaseViewModel.userRecord.getOpen_access_token(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim());
							if (null != rObj && StringUtils.isNotEmpty(rObj.getString("message"))) {
								Platform.runLater(() -> BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message")));
							}
						} else {
							// Asks the service to auto-rename, so a name clash does not fail the
							// create.
							BaseViewModel.aliOpenApi.createFile(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id(), name.trim(), "folder", "auto_rename");
						}
						// Refreshes the parent in the folder tree, then points this table back at
						// that parent so the new folder shows up.
						BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id());
						BaseViewModel.MsgCenter.publish("changeFolder_" + dynamicTableView.getTable_id(), ((FileItem) selectedItems.get(0)).getFile_id(), ((FileItem) selectedItems.get(0)).getDrive_id());
					}).start();
				}
			}
		});
		dialog.show();
	}

	private static void _lambda$getMenus$131(List selectedItems, ActionEvent event) {
		if (BaseViewModel.userRecord.getDisk_type() == 1) {
			// Download links are only offered for disk type 1; when no link comes back, no dialog
			// is shown.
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
	private void _lambda$getMenus$129(List selectedItems, ActionEvent event) {
		InputDialog dialog = new InputDialog(BaseViewModel.modalPane, "过滤下载", "请输入需要下载的文件后缀，多个后缀用逗号分隔，如：mp4,mkv,avi \r\n没有输入则下载所有文件", "需要下载的文件后缀", "");
		dialog.setClearOnClose(true);
		dialog.setDiaglogCallBack(res -> {
			String filter = (String) res;

			String checkExt;
			if (StringUtils.isNotEmpty(filter)) {
				// The lookup string opens with ";" and ends each extension with ".", so "mp4,.MKV"
				// becomes ";.mp4..mkv." and the trailing dot stops ".mp" from matching inside
				// ".mp4".
				StringBuffer extBuffer = new StringBuffer(";");
				// Splits on both the ASCII comma and the full-width comma, so either separator
				// works.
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

			if (StringUtils.isEmpty(saveDir) || download_show_select_folder) {//目录为空或需要选择目录，先选择目录
				// The chooser is modal UI, so it is opened on the JavaFX thread; downloads start
				// only after a directory is picked, and cancelling starts none.
				Platform.runLater(() -> {
					DirectoryChooser directoryChooser = new DirectoryChooser();
					if (StringUtils.isNotEmpty(saveDir) && new File(saveDir).exists()) {
						directoryChooser.setInitialDirectory(new File(saveDir));
					}
					directoryChooser.setTitle("选择保存路径");
					File file = directoryChooser.showDialog(BaseViewModel.appStage);
					if (null != file) {
						String path = file.getPath();
						// A directory chosen here becomes the default only when none was saved
						// yet, so an existing default is never overwritten.
						if (StringUtils.isEmpty(saveDir)) {
							BaseViewModel.putSetting("default_download_path", path);
						}
						BaseViewModel.MsgCenter.publish("changeDownloadPath", path);

						for (FileItem selectedItem : (List<FileItem>) selectedItems) {
							if ("folder".equalsIgnoreCase(selectedItem.getType())) {
								// Folders get the raw filter text, not the built lookup string, so
								// the folder download does its own matching.
								DownloadManager.downloadFolder(BaseViewModel.userRecord.getUser_id(), selectedItem, path, filter);
							} else {
								String savePath = path;
								if (auto_create_folder) {
									// The subfolder comes from the folder open in the tree, not
									// from the item, so every selected file lands under the same
									// relative path.
									savePath += File.separator + getDiskView().getFolderTree().getCurrentFolderPath();
								}
								if (StringUtils.isNotEmpty(checkExt)) {
									int index = selectedItem.getName().lastIndexOf(".");
									// A file name with no dot skips the filter and is always
									// downloaded.
									if (index != -1) {
										// The name's extension gets the same trailing dot as the
										// stored entries, so "a.MKV" is looked up as ".mkv.".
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

	private void _lambda$getMenus$126(List selectedItems, ActionEvent event) {
		String saveDir = BaseViewModel.getSetting("default_download_path", "");
		boolean auto_create_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_create_folder", "true"));
		boolean download_show_select_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("download_show_select_folder", "false"));
		// Same flow as the filtered download, but with an empty filter and no extension check, so
		// every selected item is downloaded.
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

	private static void _lambda$getMenus$124(List selectedItems, ActionEvent event) {
		FileItem countItem = (FileItem) selectedItems.get(0);
		String key = countItem.getDrive_id() + "_" + countItem.getFile_id();
		// The cache entry and the item's size are both reset before queueing, so the recount does
		// not start from the old cached value.
		DataCenter.folderSizeCache.remove(key);
		countItem.setSize(-1L);
		CountFolderSizeUtils.addTask(countItem);
	}

	private static void _lambda$getMenus$123(List selectedItems, ActionEvent event) {
		if (BaseViewModel.userRecord.getDisk_type() == 1) {
			JSONObject pathObj = BaseViewModel.aliWebApi.getFilePath(((FileItem) selectedItems.get(0)).getDrive_id(), ((FileItem) selectedItems.get(0)).getFile_id());
			if (null != pathObj && pathObj.containsKey("items")) {
				JSONArray pathItems = pathObj.getJSONArray("items");
				StringBuffer stringBuffer = new StringBuffer();
				// A drive label is put in front of the folder names when the item's drive matches
				// the user's resource, backup or album drive.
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
					// The response items are walked from last to first, so names are appended in
					// reverse of the order the service returns them, and trashed entries are left
					// out.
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
					for (Object obj : paths) {
						JSONObject iObj = (JSONObject) obj;
						stringBuffer.append("/").append(iObj.getString("file_name"));
					}
					// The listed paths hold only the ancestors, so the item's own name is appended
					// last.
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

	private void _lambda$getMenus$120(List selectedItems, ActionEvent event) {
		BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
		BaseViewModel.copyMoveDialog.selectTab(0);
		BaseViewModel.copyMoveDialog.setOprType(2);//移动
		BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
		BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
			FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
			Platform.runLater(() -> {
				// Moved rows are removed at once on the JavaFX thread, without waiting for the
				// source list reload.
				dynamicTableView.getItems().removeAll(selectedItems);
				dynamicTableView.refresh();
			});
			// The source folder to reload is taken from the first selected item, so all moved
			// items are taken to share its parent and drive.
			String reloadFolder = ((FileItem) selectedItems.get(0)).getParent_file_id();
			String reloadFolderDrive = ((FileItem) selectedItems.get(0)).getDrive_id();
			BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
			BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) destTreeItem.getValue()).getDrive_id(), ((FileItem) destTreeItem.getValue()).getFile_id());
			BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) destTreeItem.getValue()).getDrive_id(),((FileItem) destTreeItem.getValue()).getFile_id());
		});
		BaseViewModel.copyMoveDialog.show();
	}

	private static void _lambda$getMenus$117(List selectedItems, ActionEvent event) {
		BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
		BaseViewModel.copyMoveDialog.selectTab(0);
		BaseViewModel.copyMoveDialog.setOprType(1);//复制
		BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
		BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
			FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
			// A copy leaves the source unchanged, so only the destination list and tree are
			// refreshed.
			BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) destTreeItem.getValue()).getDrive_id(), ((FileItem) destTreeItem.getValue()).getFile_id());
			BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) destTreeItem.getValue()).getDrive_id(), ((FileItem) destTreeItem.getValue()).getFile_id());
		});
		BaseViewModel.copyMoveDialog.show();
	}


	private void _lambda$getMenus$115(List selectedItems, ActionEvent event) {
		BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
		// Same move as the first-tab version, but it opens the dialog on its second tab.
		BaseViewModel.copyMoveDialog.selectTab(1);//第二个Tab
		BaseViewModel.copyMoveDialog.setOprType(2);//移动
		BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
		BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
			FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
			Platform.runLater(() -> {
				dynamicTableView.getItems().removeAll(selectedItems);
				dynamicTableView.refresh();
			});
			String reloadFolder = ((FileItem) selectedItems.get(0)).getParent_file_id();
			String reloadFolderDrive = ((FileItem) selectedItems.get(0)).getDrive_id();
			BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
			BaseViewModel.MsgCenter.publish("refreshFolder_" + ((FileItem) destTreeItem.getValue()).getDrive_id(), ((FileItem) destTreeItem.getValue()).getFile_id());
			BaseViewModel.MsgCenter.publish("refreshFileList_" + ((FileItem) destTreeItem.getValue()).getDrive_id(),((FileItem) destTreeItem.getValue()).getFile_id());
		});
		BaseViewModel.copyMoveDialog.show();
	}


}
