package com.gardatra.view.disk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.Pan115GetFilesParam;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * File table whose context menu and paging depend on the current folder id, the table id and the
 * disk type.
 */
public class DiskTable extends VBox {
	public String order_by = "updated_at";
	public String order_direction = "DESC";

	DynamicTableView<FileItem> dynamicTableView;

	BooleanProperty showFolderProperty = new SimpleBooleanProperty();

	StringProperty categoryProperty = new SimpleStringProperty("");

	private String table_id;

	private boolean filelistLoading = false;

	/**
	 * Builds the context menu for the current selection. Every handler captures the selection list
	 * as it is at build time.
	 */
	public List<MenuItem> getMenus() {
		List<MenuItem> menuItems = new ArrayList<>();
		List<FileItem> selectedItems = dynamicTableView.getSelectionModel().getSelectedItems();
		// With no selection no menu entries are built.
		if (selectedItems == null || selectedItems.isEmpty()) {
			return new ArrayList<>();
		}
		// 恢复菜单
		MenuItem resotreDeletedMenu = new MenuItem("恢复选中", FontIcon.of(Material2MZ.RESTORE_FROM_TRASH));
		resotreDeletedMenu.setOnAction(event -> _lambda$getMenus$64(event));

		// 恢复菜单
		MenuItem resotreMenu = new MenuItem("恢复选中", FontIcon.of(Material2MZ.RESTORE_FROM_TRASH));
		resotreMenu.setOnAction(event -> _lambda$getMenus$68(selectedItems, event));

		// 快捷整理
		MenuItem shortCutItem = new MenuItem("快捷整理", FontIcon.of(BootstrapIcons.FOLDER_SYMLINK));
		shortCutItem.setOnAction(event -> _lambda$getMenus$69(selectedItems, event));

		// 打开位置
		MenuItem openLocationMenu = new MenuItem("打开位置", FontIcon.of(BootstrapIcons.GEO));
		openLocationMenu.setOnAction(event -> _lambda$getMenus$73(selectedItems, event));

		// 删除记录
		MenuItem delHistoryMenu = new MenuItem("删除记录", FontIcon.of(Feather.DELETE));
		delHistoryMenu.setOnAction(event -> _lambda$getMenus$77(selectedItems, event));

		// 选择清晰度
		MenuItem playMenu = new MenuItem("选择清晰度", FontIcon.of(Feather.FILM));
		playMenu.setOnAction(event -> _lambda$getMenus$79(selectedItems, event));

		// 重命名
		MenuItem renameMenu = new MenuItem(selectedItems.size() == 1 ? "重命名" : "批量重命名", FontIcon.of(BootstrapIcons.PENCIL_SQUARE));
		renameMenu.setOnAction(event -> _lambda$getMenus$83(selectedItems, event));

		// 删除菜单
		MenuItem trashItem = new MenuItem("放入回收站", FontIcon.of(Feather.TRASH));
		trashItem.setOnAction(event -> _lambda$getMenus$89(selectedItems, event));

		// 删除菜单
		MenuItem deleteItem = new MenuItem("彻底删除", FontIcon.of(BootstrapIcons.TRASH));
		deleteItem.setOnAction(event -> _lambda$getMenus$95(selectedItems, event));

		// This holds only when every selected item is starred, so a mixed selection offers "加入收藏".
		boolean isStarred = selectedItems.stream().allMatch(FileItem::isStarred);
		String favoriteTitle = isStarred ? "取消收藏" : "加入收藏";
		MenuItem favoriteItem = new MenuItem(favoriteTitle, isStarred ? FontIcon.of(BootstrapIcons.HEART_FILL) : FontIcon.of(BootstrapIcons.HEART));
		favoriteItem.setOnAction(event -> _lambda$getMenus$101(selectedItems, favoriteTitle, isStarred, event));

		// 复制到资源库
		MenuItem copyItem = new MenuItem("资源库", FontIcon.of(Feather.FOLDER));
		copyItem.setOnAction(event -> _lambda$getMenus$103(selectedItems, event));

		// 分享
		MenuItem shareItem = new MenuItem("分享", FontIcon.of(BootstrapIcons.SHARE));
		shareItem.setOnAction(event -> _lambda$getMenus$104(selectedItems, event));

		// 快传
		MenuItem kuaichuanItem = new MenuItem("快传", FontIcon.of(Feather.SEND));
		kuaichuanItem.setOnAction(event -> _lambda$getMenus$107(selectedItems, event));

		// 复制到备份盘事件
		MenuItem copyBackUpItem = new MenuItem("备份盘", FontIcon.of(Feather.CLOUD));
		copyBackUpItem.setOnAction(event -> _lambda$getMenus$109(selectedItems, event));

		// 复制菜单
		Menu copyMenu;
		// Backup-drive targets appear only when backup is enabled.
		if (BaseViewModel.checkBackUpEnable()) {
			copyMenu = new Menu("复制到", FontIcon.of(Material2OutlinedAL.FILE_COPY), copyItem, copyBackUpItem);
		} else {
			copyMenu = new Menu("复制到", FontIcon.of(Material2OutlinedAL.FILE_COPY), copyItem);
		}

		// 移动到资源库
		MenuItem moveItem = new MenuItem("资源库", FontIcon.of(Feather.FOLDER));
		moveItem.setOnAction(event -> _lambda$getMenus$112(selectedItems, event));

		// 移动到备份盘
		MenuItem moveBackUpItem = new MenuItem("备份盘", FontIcon.of(Feather.CLOUD));
		moveBackUpItem.setOnAction(event -> _lambda$getMenus$115(selectedItems, event));

		// 复制到115网盘事件
		MenuItem copyItem2 = new MenuItem("复制到", FontIcon.of(Material2OutlinedAL.FILE_COPY));
		copyItem2.setOnAction(event -> _lambda$getMenus$117(selectedItems, event));

		// 移动到115网盘事件
		MenuItem moveItem2 = new MenuItem("移动到", FontIcon.of(Feather.MOVE));
		moveItem2.setOnAction(event -> _lambda$getMenus$120(selectedItems, event));

		// 查看路径
		MenuItem showPathItem = new MenuItem("查看路径", FontIcon.of(BootstrapIcons.EYE));
		showPathItem.setOnAction(event -> _lambda$getMenus$123(selectedItems, event));

		// 重新计算
		MenuItem recountItem = new MenuItem("统计大小", FontIcon.of(Material2OutlinedAL.DATA_USAGE));
		recountItem.setOnAction(event -> _lambda$getMenus$124(selectedItems, event));

		// 移动菜单
		Menu moveMenu;
		if (BaseViewModel.checkBackUpEnable()) {
			moveMenu = new Menu("移动到", FontIcon.of(Feather.MOVE), moveItem, moveBackUpItem);
		} else {
			moveMenu = new Menu("移动到", FontIcon.of(Feather.MOVE), moveItem);
		}

		// 下载
		MenuItem downloadItem = new MenuItem("下载全部", FontIcon.of(BootstrapIcons.DOWNLOAD));
		downloadItem.setOnAction(event -> _lambda$getMenus$126(selectedItems, event));

		// 下载
		MenuItem downloadFilterItem = new MenuItem("过滤下载", FontIcon.of(Material2AL.FILTER_LIST));
		downloadFilterItem.setOnAction(event -> _lambda$getMenus$129(selectedItems, event));

		// 下载菜单
		Menu downloadMenu = new Menu("下载", FontIcon.of(Feather.DOWNLOAD), downloadItem, downloadFilterItem);

		// Inside this album only rename (for a single item) and delete are offered, and delete is
		// relabelled "删除".
		if ("remote_album_all".equalsIgnoreCase(this.getCurrentFolder().getFile_id())) {
			if (selectedItems.size() == 1) {
				menuItems.add(renameMenu);
			}
			deleteItem.setText("删除");
			menuItems.add(deleteItem);
			return menuItems;
		} else if (this.getCurrentFolder().getFile_id().indexOf("remote_recyclebin_") != -1 || (BaseViewModel.userRecord.getDisk_type().intValue() == 2 && this.getCurrentFolder().getFile_id().equalsIgnoreCase("remote_recyclebin"))) {
			menuItems.add(resotreMenu);
			menuItems.add(deleteItem);
			return menuItems;
		} else if (this.getCurrentFolder().getFile_id().indexOf("remote_restore_") != -1) {
			menuItems.add(resotreDeletedMenu);
			return menuItems;
		} else {
			boolean hasAddShowPath = false;
			// In these tables a single selection gets the path and location entries at the top.
			// hasAddShowPath keeps them from being added again at the bottom.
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
			showInfoItem.setOnAction(event -> _lambda$getMenus$131(selectedItems, event));

			// Quality choice is offered only for a single video on disk type 1.
			if (selectedItems.size() == 1 && "video".equalsIgnoreCase(selectedItems.get(0).getCategory()) && BaseViewModel.userRecord.getDisk_type().intValue() == 1) {
				menuItems.add(playMenu);
			}

			// A single file gets a plain download entry. Folders and multiple selections get the
			// submenu with the filter option.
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

				// Sharing needs at least one selected item outside the backup drive and a current
				// folder with no album id.
				boolean canShare = selectedItems.stream().anyMatch(item -> !item.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id()));
				if (canShare && StringUtils.isEmpty(this.getCurrentFolder().getAlbum_id())) {
					menuItems.add(shareItem);
				}
				menuItems.add(kuaichuanItem);
			} else if (BaseViewModel.userRecord.getDisk_type().intValue() == 2) {
				menuItems.add(copyItem2);
				menuItems.add(moveItem2);
			}

			// This reads the table_id field, while the check above reads the table view's own id.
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

			if (selectedItems.size() == 1 && "folder".equalsIgnoreCase(selectedItems.get(0).getType())) {
				MenuItem createFolderItem = new MenuItem("新建文件夹", FontIcon.of(Material2OutlinedAL.CREATE_NEW_FOLDER));
				createFolderItem.setOnAction(event -> _lambda$getMenus$136(selectedItems, event));
				// Insertion order matters here: createFolderItem goes to index 1 and shortCutItem
				// to 2, then fileConfigMenu is inserted at 1 and pushes both down. The result is
				// [first entry, 片头片尾设置, 新建文件夹, 快捷整理, ...].
				menuItems.add(1, createFolderItem);
				menuItems.add(2, shortCutItem);

				MenuItem fileConfigMenu = new MenuItem("片头片尾设置", FontIcon.of(BootstrapIcons.CLOCK));
				fileConfigMenu.setOnAction(event -> _lambda$getMenus$138(selectedItems, event));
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
	 * Disk type 1 uses the Ali list calls and type 2 the 115 calls; any other type loads nothing.
	 * The loading flag is reset in finally, even when loading throws.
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

	private void loadAliFileList(FileItem fileItem) {
		try {
			// A "first" marker means a fresh listing, so old rows are cleared. The table is
			// cleared on the FX thread, while the folder size cache is cleared at once on the
			// calling thread.
			if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
				Platform.runLater(() -> {
					dynamicTableView.getItems().clear();
				});
				CountFolderSizeUtils.clear();
			}
			String type = "file";
			// With folders shown the type filter is empty; otherwise only entries of type "file"
			// are listed.
			if (showFolderProperty.getValue()) {
				type = "";
			}
			int loadNum = 0;
			// Loading stops when the marker is empty or the count has passed 300. The count is
			// checked only before each request of up to 100 items.
			while (StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300) {
				String gardatra_request_id = UUID.randomUUID().toString();
				JSONObject dataList;
				if (StringUtils.isNotEmpty(fileItem.getAlbum_id())) {
					dataList = AliWebApiUtils.albumFileList(gardatra_request_id, fileItem, "", 100, order_by, order_direction, 480);
				} else if (fileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id()) && "root".equalsIgnoreCase(fileItem.getFile_id())) {
					// The "first" marker is sent as an empty marker, which requests the first
					// page.
					dataList = AliWebApiUtils.listFile(fileItem.getDrive_id(), fileItem.getFile_id(), "first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), type, categoryProperty.get(), 480, 100, order_by, order_direction);
				} else {
					dataList = AliOpenApiUtils.listFile(fileItem.getDrive_id(), fileItem.getFile_id(), "first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), type, categoryProperty.get(), 480, 100, order_by, order_direction);
				}
				loadNum = getDataItems(gardatra_request_id, fileItem, dataList, loadNum);
			}
		} catch (Exception e) {

		}
	}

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
			// Category names map to the numeric types of the 115 list call. Any other category,
			// including the empty default, stays 0.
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
			// For 115 the marker holds a page number as a string, and "first" means page 0. The
			// check runs before each request, so the last page can take the count past 5750.
			while (StringUtils.isNotEmpty(next_marker) && loadNum <= 5750) {
				if (!"first".equalsIgnoreCase(next_marker)) {
					page = Integer.parseInt(next_marker);
				}
				Pan115GetFilesParam param = new Pan115GetFilesParam();
				param.setType(type);
				param.setCid(fileItem.getFile_id());
				// Offset is page times the page limit. For example, with a limit of 100, page 2
				// starts at offset 200.
				param.setOffset(page * param.getLimit());
				param.setShow_dir(show_dir);
				param.setCur(1);
				// Any other order_by leaves the sort field unset.
				if ("name".equalsIgnoreCase(order_by)) {
					param.setO("file_name");
				} else if ("updated_at".equalsIgnoreCase(order_by)) {
					param.setO("user_utime");
				} else if ("size".equalsIgnoreCase(order_by)) {
					param.setO("file_size");
				}

				// The match ignores case, so the default "DESC" gives descending order; any other
				// value sorts ascending.
				if ("desc".equalsIgnoreCase(order_direction)) {
					param.setAsc(0);
				} else {
					param.setAsc(1);
				}

				JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
				boolean state = resObj.getBoolean("state");
				if (state) {
					List<FileItem> addItems = new ArrayList<>();
					// The marker moves to the next page before the items are read. A page shorter
					// than the limit clears it and ends the loop, so a full last page costs one
					// more request.
					next_marker = (page + 1) + "";
					if (resObj.containsKey("data")) {
						JSONArray items = resObj.getJSONArray("data");
						if (items.size() < param.getLimit()) {
							next_marker = "";
						}
						int len = items.size();
						for (int j = 0; j < len; j++) {
							FileItem item = BaseViewModel.initPan115FileItem(items.getJSONObject(j));
							if (null != item) {
								// Listed children start with "first" markers so that opening one
								// begins from its first page.
								item.setFolder_next_marker("first");
								item.setNext_marker("first");
								// Rows already in the table are skipped, and loadNum counts only
								// newly added rows.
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
				}
				// The marker is stored back on fileItem so a later call resumes from the next
				// page.
				fileItem.setNext_marker(next_marker);
				initScrollLoading();
			}
		} catch (Exception e) {}
	}

}
