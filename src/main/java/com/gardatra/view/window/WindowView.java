/*
 * Acts as the application's root window. It swaps a login, main or update view into contentPane,
 * shows short-lived notifications in messagePane, and layers draggable folder shortcut tiles and
 * three modal panes over rootPane. Everything is driven by MsgCenter topics that initialize
 * subscribes to, so initialize must run before any of those topics are published. Shortcut tiles
 * share the static shortCutFileItems map, keyed "drive_id file_id". When the remember_shortcut
 * setting is on, the map's keys are mirrored into the per-user shortcutHistory setting and
 * restored from it. A drop on a tile copies, moves or uploads into that tile's folder on a
 * background thread.
 */
package com.gardatra.view.window;

import static com.gardatra.view.BaseViewModel.MsgCenter;
import static com.gardatra.view.BaseViewModel.pan115Api;
import static com.gardatra.view.BaseViewModel.userRecord;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Notification;
import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.DragItem;
import com.gardatra.entity.DragVo;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.Animations;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.NodeUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.DataCenter;
import com.gardatra.view.UpdateView;
import com.gardatra.view.login.LoginView;
import com.gardatra.view.login.LoginViewModel;
import com.gardatra.view.main.MainView;
import com.gardatra.view.main.MainViewModel;
import com.gardatra.view.transfer.UploadManager;
import com.gardatra.view.user.UserInfoViewModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * mvvmfx injects the view model before initialize runs. Its mainViewVisible flag controls whether
 * the message pane shows and whether showMessage displays anything at all.
 */
public class WindowView implements FxmlView<WindowViewModel>, Initializable {
    @InjectViewModel
    private WindowViewModel windowViewModel;
    @FXML
    private VBox messagePane;
    @FXML
    private StackPane rootPane;
    @FXML
    private StackPane contentPane;
    
    /**
     * Insertion order matters: it is the order written to shortcutHistory, and the map size at
     * creation time picks a new tile's starting grid slot. The map is static so changeShortCutSize
     * can resize tiles without an instance.
     */
    private static LinkedHashMap<String, StackPane> shortCutFileItems = new LinkedHashMap<>();
    
    /**
     * The press offsets are kept in holders shared by the two handlers, so a drag continues from
     * where the tile was grabbed instead of snapping its corner to the pointer.
     */
    private void setMove(StackPane node) {
        AtomicReference<Double> xOffset = new AtomicReference<>(0D);
        AtomicReference<Double> yOffset = new AtomicReference<>(0D);

        // The cursor shows a hand only while the tile is pressed, and reverts automatically
        // through the binding.
        node.cursorProperty().bind(Bindings.createObjectBinding(() -> node.isPressed() ? Cursor.HAND : Cursor.DEFAULT, node.pressedProperty()));
        
        node.setOnMousePressed(m -> {
            // The press is consumed so it does not also reach the views underneath the overlay.
            m.consume();

            if(m.isPrimaryButtonDown()) {
                xOffset.set(m.getScreenX() - node.getTranslateX());
                yOffset.set(m.getScreenY() - node.getTranslateY());
            }
        });
        
        node.setOnMouseDragged(m -> {
            m.consume();

            if(m.isPrimaryButtonDown()) {
            	double newX = m.getScreenX() - xOffset.get();
        	    double newY = m.getScreenY() - yOffset.get();
                
                // These bounds are the translate range that keeps layout plus translate inside
                // rootPane. For example, with layoutX 500, a root width of 1000 and a tile width
                // of 100, translateX must stay between -500 and 400.
                double minX = -1 * node.getLayoutX();
                double maxX = rootPane.getWidth() - node.getWidth() - node.getLayoutX();

                double minY = -1 * node.getLayoutY();
                double maxY = rootPane.getHeight() - node.getHeight() - node.getLayoutY();

        	    // An out-of-range value is rejected rather than clamped, and each axis is checked
        	    // separately. A drag past the right edge therefore still moves the tile
        	    // vertically, but it leaves the tile short of the edge.
        	    if(minX <= newX && newX <= maxX) {
        	        node.setTranslateX(newX);
        	    }

        	    if(minY <= newY && newY <= maxY) {
        	        node.setTranslateY(newY);
        	    }
            }
        });
    }
    
    /**
     * Applies the current shortcut_size setting to every existing tile. "中" (also the default)
     * gives 100, "小" gives 80, and any other value gives 120. createShortCutBox repeats this
     * mapping, so the two must be changed together.
     */
    public static void changeShortCutSize() {
    	int fixedSize = 120;
    	String shortcut_size = BaseViewModel.getSetting("shortcut_size", "中");
    	if("中".equalsIgnoreCase(shortcut_size)) {
    		fixedSize = 100;
    	}else if("小".equalsIgnoreCase(shortcut_size)) {
    		fixedSize = 80;
    	}
    	
    	for(StackPane stackPane : shortCutFileItems.values()) {
    		// Min, pref and max are pinned to the same value so the StackPane cannot stretch the
    		// tile.
    		stackPane.setPrefWidth(fixedSize);
    		stackPane.setMaxWidth(fixedSize);
    		stackPane.setMinWidth(fixedSize);
    		
    		stackPane.setPrefHeight(fixedSize);
    		stackPane.setMaxHeight(fixedSize);
    		stackPane.setMinHeight(fixedSize);
    	}
    }
    
    private void createShortCutBox(FileItem destFileItem) {
    	// The key pairs drive and file id, so the same folder id on different drives gets separate
    	// tiles.
    	String key = destFileItem.getDrive_id() + " " + destFileItem.getFile_id();
    	if(shortCutFileItems.containsKey(key)) {
    		// An already-pinned folder is not duplicated; its tile replays the flip animation to
    		// draw attention to it.
    		Animations.FlipInY(shortCutFileItems.get(key)).playFromStart();
    		return;
    	}
    	// The limit is 20 tiles. Further requests publish an error-coded (500) message and add
    	// nothing.
    	if(shortCutFileItems.size() >= 20) {
    		MsgCenter.publish("message", 500, "快捷整理的文件夹太多了，请酌情使用");
    		return;
    	}
    	
    	// The holder lets all the handlers below share the target folder.
    	AtomicReference<FileItem> fileItem = new AtomicReference<>();
        fileItem.set(destFileItem);
        
    	StackPane stackPane = new StackPane();
    	stackPane.setOnMouseClicked(event -> {
			event.consume();

			if (fileItem.get() == null) {
				return;
			}

			// On a double-click, the main menu is switched according to which of the user's drives
			// owns the folder, then the folder is opened and the matching changeFolder topic is
			// published. A drive id matching none of the three does nothing.
			if (NodeUtils.isDoubleClick(event)) {
				Platform.runLater(() -> {
					String drive_id = fileItem.get().getDrive_id();
					String file_id = fileItem.get().getFile_id();

					// The user's own drive maps to a different menu entry depending on disk_type
					// (1 or 2), but both open through the openFolder_resources channel.
					if (drive_id.equalsIgnoreCase(userRecord.getDrive_id())) {
						//资源库
						if(userRecord.getDisk_type() == 1) {
							MsgCenter.publish("change_main_menu", "资源库");
						}else if(userRecord.getDisk_type() == 2) {
							//网盘
							MsgCenter.publish("change_main_menu", "网盘");
						}
						
						BaseViewModel.openFolder("openFolder_resources", drive_id, file_id, msg -> {
							MsgCenter.publish("changeFolder_resources", file_id);
						});
					} else if (drive_id.equalsIgnoreCase(userRecord.getBackup_drive_id())) {
						//备份盘
						MsgCenter.publish("change_main_menu", "备份盘");
						
						BaseViewModel.openFolder("openFolder_back_up", drive_id, file_id, msg -> {
							MsgCenter.publish("changeFolder_back_up", file_id);
						});
					} else if (drive_id.equalsIgnoreCase(userRecord.getAlbum_drive_id())) {
						//相册
						MsgCenter.publish("change_main_menu", "相册");
						
						BaseViewModel.openFolder("openFolder_album", drive_id, file_id, msg -> {
							MsgCenter.publish("changeFolder_album", file_id);
						});
					}
				});
			}
		});
    	// This is the same size mapping as changeShortCutSize, applied to the new tile.
    	int fixedSize = 120;
    	String shortcut_size = BaseViewModel.getSetting("shortcut_size", "中");
    	if("中".equalsIgnoreCase(shortcut_size)) {
    		fixedSize = 100;
    	}else if("小".equalsIgnoreCase(shortcut_size)) {
    		fixedSize = 80;
    	}
    	
    	stackPane.setPrefWidth(fixedSize);
    	stackPane.setMaxWidth(fixedSize);
    	stackPane.setMinWidth(fixedSize);
    	
    	stackPane.setPrefHeight(fixedSize);
    	stackPane.setMaxHeight(fixedSize);
    	stackPane.setMinHeight(fixedSize);
    	
    	VBox shortCutVBox = new VBox(15);
    	shortCutVBox.setAlignment(Pos.CENTER);
    	shortCutVBox.setPadding(new Insets(20, 10, 10, 15));
    	shortCutVBox.getStyleClass().add("shortCutVBox");
    	
    	Label folderNameLabel = new Label(fileItem.get().getName());
		folderNameLabel.getStyleClass().add(Styles.TEXT_SMALL);
		folderNameLabel.setWrapText(true);
    	shortCutVBox.getChildren().add(folderNameLabel);
    	
    	setMove(stackPane);
    	stackPane.getChildren().add(shortCutVBox);
    	
    	StackPane.setAlignment(stackPane, Pos.BOTTOM_RIGHT);
    	// The starting slot is taken from the current tile count, in rows of five measured from
    	// the bottom-right corner with a fixed 130-pixel step. For example, count 6 gives 6/5 = 1
    	// and 6%5 = 1, so translateY is -130-60 = -190 and translateX is -130-50 = -180.
    	int panesNum = shortCutFileItems.size();
    	stackPane.setTranslateY(-1 * (panesNum/5)*(120+10)-60);
    	stackPane.setTranslateX(-1 * (panesNum%5)*(120+10)-50);
    	
    	HBox closeHBox = new HBox();
		FontIcon folderIcon = new FontIcon(BootstrapIcons.FOLDER_SYMLINK);
		folderIcon.getStyleClass().add(Styles.SMALL);
		closeHBox.getChildren().add(folderIcon);

		closeHBox.getChildren().add(new Spacer());
		closeHBox.setAlignment(Pos.TOP_RIGHT);
		closeHBox.setPadding(new Insets(5, 5, 0, 8));
		FontIcon closeIcon = new FontIcon(Feather.X);
		// Closing removes the tile from both the scene and the map, then rewrites shortcutHistory
		// from the remaining keys if remember_shortcut is on (default "true"). Any exception is
		// swallowed.
		closeIcon.setOnMouseClicked(event -> {
			event.consume();
			
			try {
				stackPane.setVisible(false);
				rootPane.getChildren().remove(stackPane);
				shortCutFileItems.remove(key);
				
				boolean remember_shortcut = "true".equalsIgnoreCase(BaseViewModel.getSetting("remember_shortcut", "true"));
				if(remember_shortcut) {
					//存储文件夹
					LinkedHashSet<String> keys = new LinkedHashSet<>();
					for(Map.Entry<String, StackPane> entry : shortCutFileItems.entrySet()) {
						keys.add(entry.getKey());
					}
					BaseViewModel.putSetting(userRecord.getUser_id(), "shortcutHistory", JSON.toJSONString(keys));
				}
			}catch (Exception e) {}
			
		});
		closeIcon.getStyleClass().add(Styles.SMALL);
		closeHBox.getChildren().add(closeIcon);
		StackPane.setAlignment(closeHBox, Pos.TOP_RIGHT);
		stackPane.getChildren().add(closeHBox);
		
		rootPane.getChildren().add(stackPane);
		
		// Tiles react only to the app's own serialized drag payload or to OS files; other drags
		// are ignored and not consumed.
		stackPane.setOnDragEntered(event -> {
			Dragboard db = event.getDragboard();
			
			if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE) || db.hasFiles()) {
                shortCutVBox.getStyleClass().add("shortCutVBox_focus");
				event.consume();
			}
		});
		
		stackPane.setOnDragOver(event -> {
			Dragboard db = event.getDragboard();
			
			if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE) || db.hasFiles()) {
				// Both modes are accepted here. For internal drags, DragVo's type decides whether
				// a copy or a move actually happens.
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                event.consume();
			}
		});
		
		stackPane.setOnDragExited(event -> {
			shortCutVBox.getStyleClass().remove("shortCutVBox_focus");
		});
		
		// The highlight is removed first, so it clears even when the drop is rejected below.
		stackPane.setOnDragDropped(event -> {
			shortCutVBox.getStyleClass().remove("shortCutVBox_focus");
			
			try {
				if (fileItem.get() == null) {
	                return;
	            }
				
				Dragboard db = event.getDragboard();
				if (!db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE) && !db.hasFiles()) {
	                return;
	            }
				
				if (db.hasContent(BaseViewModel.SERIALIZED_MIME_TYPE)) {
					String draggedStr = (String) db.getContent(BaseViewModel.SERIALIZED_MIME_TYPE);
					// An internal drag carries a JSON DragVo that lists the dragged items and the
					// copy or move type.
					DragVo dragVo = JSON.parseObject(draggedStr, DragVo.class);
					
					AtomicBoolean hasFolder = new AtomicBoolean(false);
					
					// The network calls run on a worker thread so the FX thread is not blocked.
					// Progress is reported only through MsgCenter messages.
					new Thread(() -> {
						List<FileItem> fileItems = new ArrayList<>();
						for(DragItem dItem : dragVo.getFileItems()) {
							FileItem tItem = new FileItem();
							
							tItem.setDrive_id(dItem.getDriver_id());
							tItem.setFile_id(dItem.getFile_id());
							
							//过滤选中的文件夹包含它自己
							if(dItem.getFile_id().equalsIgnoreCase(fileItem.get().getFile_id()) || dItem.getParent_file_id().equalsIgnoreCase(fileItem.get().getFile_id())) {
								continue;
							}
							
							fileItems.add(tItem);
							if("folder".equalsIgnoreCase(dItem.getType())) {
								hasFolder.set(true);
							}
						}
						
						// When every item was filtered out, nothing is published at all.
						if(fileItems.isEmpty()) {
							return;
						}
						
						if("copy".equalsIgnoreCase(dragVo.getType())) {
							//拷贝
							MsgCenter.publish("message", 200, "开始拷贝" + fileItems.size() + "个文件...");
							
							if(userRecord.getDisk_type() == 1) {
								//阿里网盘
								AliWebApiUtils.copyItems(fileItems, fileItem.get().getDrive_id(), fileItem.get().getFile_id(), true);
							}else if(userRecord.getDisk_type() == 2) {
								//115网盘
								StringBuffer idBuffer = new StringBuffer();
								for(FileItem handleFileitem : fileItems) {
									idBuffer.append(",").append(handleFileitem.getFile_id());
								}
								// The argument orders differ: copyFile takes the target folder
								// before the ids, while moveFile takes the ids first.
								pan115Api.copyFile(userRecord.getOpen_access_token(), fileItem.get().getFile_id(), idBuffer.deleteCharAt(0).toString(), "0");
							}
							
							MsgCenter.publish("message", 200, "完成拷贝文件！");
							// After a copy only the target folder's list changes, so only that
							// list is refreshed.
							MsgCenter.publish("refreshFileList_" + fileItem.get().getDrive_id(), fileItem.get().getFile_id());
						}else {
							//移动
							MsgCenter.publish("message", 200, "开始移动" + fileItems.size() + "个文件...");
							
							if(userRecord.getDisk_type() == 1) {
								//阿里网盘
								AliWebApiUtils.moveItems(fileItems, fileItem.get().getDrive_id(), fileItem.get().getFile_id(), "auto_rename");
							}else if(userRecord.getDisk_type() == 2) {
								//115网盘
								StringBuffer idBuffer = new StringBuffer();
								for(FileItem handleFileitem : fileItems) {
									idBuffer.append(",").append(handleFileitem.getFile_id());
								}
								pan115Api.moveFile(userRecord.getOpen_access_token(), idBuffer.deleteCharAt(0).toString(), fileItem.get().getFile_id());
							}
							
							MsgCenter.publish("message", 200, "完成移动文件！");
							// After a move, the list refreshed is the one named by the first
							// dragged item's drive and parent. It is read from the unfiltered
							// DragVo list.
							MsgCenter.publish("refreshFileList_" + dragVo.getFileItems().get(0).getDriver_id(), dragVo.getFileItems().get(0).getParent_file_id());
						}
						
						// The refreshFolder topic is published only when at least one kept item
						// was a folder.
						if(hasFolder.get()) {
			        		//刷新文件夹
			        		MsgCenter.publish("refreshFolder_" + fileItem.get().getDrive_id(), fileItem.get().getFile_id());
			        	}
					}).start();
					
				}else if(db.hasFiles()) {
					// For OS files, each directory is uploaded through uploadFolder and each
					// regular file through uploadFile into the tile's drive and folder. Paths that
					// are neither are skipped.
					FileItem dItem = fileItem.get();
	                if(null == dItem) {
						return;
					}
					
					List<File> uploadFiles = db.getFiles();

					//上传文件夹
					new Thread(() -> {
						for(File file : uploadFiles) {
							if(file.isDirectory()) {
								UploadManager.uploadFolder(userRecord.getUser_id(), dItem.getDrive_id(), dItem.getFile_id(), file, 0);
							}else if(file.isFile()) {
								UploadManager.uploadFile(userRecord.getUser_id(), dItem.getDrive_id(), dItem.getFile_id(), file, 0);
							}
						}
					}).start();
	            }
				
				// The drop is consumed only when it is handled; early returns and exceptions leave
				// it unconsumed.
				event.consume();
				return;
			}catch (Exception e) {
			}
		});
		
		// The map entry is added after positioning, so the count used for the slot above excludes
		// this tile.
		Animations.FlipInY(stackPane).playFromStart();
    	
		shortCutFileItems.put(key, stackPane);
		
		try {
			// The persisted list is the full key set in insertion order, rewritten after every
			// addition.
			boolean remember_shortcut = "true".equalsIgnoreCase(BaseViewModel.getSetting("remember_shortcut", "true"));
			if(remember_shortcut) {
				//存储文件夹
				LinkedHashSet<String> keys = new LinkedHashSet<>();
				for(Map.Entry<String, StackPane> entry : shortCutFileItems.entrySet()) {
					keys.add(entry.getKey());
				}
				BaseViewModel.putSetting(userRecord.getUser_id(), "shortcutHistory", JSON.toJSONString(keys));
			}
		}catch (Exception e) {}
    }

    public void initialize(URL location, ResourceBundle resources) {
        // The bidirectional binding lets either the view model flag or the pane's visibility drive
        // the other.
        messagePane.visibleProperty().bindBidirectional(windowViewModel.mainViewVisibleProperty());
        
        // A FileItem payload adds a tile. A null payload or a null first element clears all tiles
        // and, when remember_shortcut is on, rebuilds them from shortcutHistory on a worker
        // thread.
        MsgCenter.subscribe("changeShortCutFolder", (key, payload) -> {
        	if(payload!=null && payload[0]!=null) {
        		createShortCutBox((FileItem)payload[0]);
        	}else {
                for(StackPane stackPane: shortCutFileItems.values()) {
                	rootPane.getChildren().remove(stackPane);
                }
                shortCutFileItems.clear();
                
                boolean remember_shortcut = "true".equalsIgnoreCase(BaseViewModel.getSetting("remember_shortcut", "true"));
                if(remember_shortcut) {
                	new Thread(() -> {
        				try {
        					//恢复文件夹
                    		String shortcutHistory = BaseViewModel.getSetting(userRecord.getUser_id(), "shortcutHistory", "");
                    		ArrayList<String> shortSet = new ArrayList<>();
                    		if(StringUtils.isNotEmpty(shortcutHistory)) {
                    			// History is a JSON array of "drive_id file_id" keys, as written
                    			// by createShortCutBox.
                    			shortSet = JSON.parseObject(shortcutHistory, ArrayList.class);
                    		}
                    		
                    		if(null!=shortSet && !shortSet.isEmpty()) {
                    			// For disk_type 1, all keys are fetched in one batch. Only entries
                    			// with status 200 that are not trashed are restored, and root
                    			// folders get display names for the user's drive or backup drive.
                    			if(userRecord.getDisk_type() == 1) {
                    				//资源库
                    				JSONArray objs = AliWebApiUtils.getFileInfos(shortSet);
                    				for(int i=0;i<objs.size();i++) {
                    					JSONObject obj = objs.getJSONObject(i);
                    					int status = obj.getIntValue("status");
                    					if(status == 200) {
                    						FileItem fileItem = BaseViewModel.initFileItem(obj.getJSONObject("body"));
                    						if(null != fileItem && !fileItem.isTrashed()) {
                    							//null 或是 在回收站中的 忽略
                    							if(fileItem.getFile_id().equalsIgnoreCase("root")) {
                    								if(fileItem.getDrive_id().equalsIgnoreCase(userRecord.getDrive_id())) {
                    									//资源库
                    									fileItem.setName("资源库");
                    								}
                        							if(StringUtils.isNotEmpty(userRecord.getBackup_drive_id()) && fileItem.getDrive_id().equalsIgnoreCase(userRecord.getBackup_drive_id())) {
                        								//备份盘
                        								fileItem.setName("备份盘");
                        							}
                        						}
                    							
                    							// The tile is created on the FX thread because it
                    							// changes the scene graph. Each creation rewrites
                    							// shortcutHistory with the tiles restored so far, so
                    							// keys whose lookup failed drop out once any tile is
                    							// restored.
                    							Platform.runLater(() -> {
                    								createShortCutBox(fileItem);
                    							});
                    						}
                    					}
                    				}
                    			}else if(userRecord.getDisk_type() == 2) {
                    				//115网盘
                    				for(String shortInfo : shortSet) {
                    					try {
                    						// The key is split on its space, so infos[1] is the
                    						// file id. The drive id is set to "115" rather than
                    						// read from the key. The per-key try lets one failed
                    						// lookup skip only that folder.
                    						String[] infos = shortInfo.split(" ");
                    						JSONObject resObj = BaseViewModel.pan115Api.getFolderInfo(userRecord.getOpen_access_token(), infos[1]);
                        					boolean state = resObj.getBoolean("state");
                        					if (state && resObj.containsKey("data")) {
                    							JSONObject data = resObj.getJSONObject("data");
                    							
                    							if(null != data) {
                    								FileItem fileItem = new FileItem();
                    								fileItem.setFile_id(data.getString("file_id"));
                    								fileItem.setDrive_id("115");
                    								fileItem.setName(data.getString("file_name"));
                    								
                    								Platform.runLater(() -> {
                        								createShortCutBox(fileItem);
                        							});
                    							}
                    						}
                    					}catch (Exception e) {}
                    				}
                    			}
                    		}
                    	}catch (Exception e) {}
        			}).start();
                }
        	}
        });
        
        MsgCenter.subscribe("showUpdateView", (key, payload) -> {
    		//更新提示
        	Platform.runLater(() -> {
				// payload[0] carries the update information handed to UpdateView.
				showUpdateView((JSONObject)payload[0]);
			});
		});
        
        MsgCenter.subscribe("showMainView", (key, payload) -> {
        	Platform.runLater(this::showGardatraMainView);
		});
        
        MsgCenter.subscribe("showLoginRegister", (key, payload) -> {
        	Platform.runLater(() -> {
        		// Queued messages and cached account and space data are cleared before the login
        		// view is shown. payload[0] decides whether the login view checks the saved token.
        		MsgCenter.clearNeededMessages();
        		
        		UserInfoViewModel.vipObj = null;
        		UserInfoViewModel.spaceObj = null;
        		UserInfoViewModel.pan115Info = null;
        		BaseViewModel.userRecord = null;
        		showGardatraLoginView((Boolean)payload[0]);
			});
		});
        
        MsgCenter.subscribe("message", (key, payload) -> {
    		//消息提示
        	String msg = (String)payload[1];
        	// payload[0] is the status code and payload[1] the text. Messages containing "not
        	// valid driveId" are dropped without being shown.
        	if(msg.contains("not valid driveId")) {
        		return;
        	}
        	Platform.runLater(() -> {
				showMessage((Integer) payload[0], msg);
			});
        });
        
        MsgCenter.subscribe("exit", (key, payload) -> {
    		//Exit
        	Platform.runLater(() -> {
        		Stage stage = (Stage) rootPane.getScene().getWindow();
    			stage.close();
    			// The stage is closed first, then the whole JVM is ended, including any upload or
    			// worker threads.
    			System.exit(0);
			});
		});
        
        // The first screen is the login view, with token checking enabled.
        showGardatraLoginView(true);

        // The three overlay panes are created with view orders 0, -15 and -20; a lower view order
        // draws on top, so modalPaneTopmost covers the others. They are added after the existing
        // children and shared through BaseViewModel statics. Only the base pane gets center
        // alignment and 10 ms transitions.
        ModalPane modalPane = new ModalPane(0);
        modalPane.setId("modalPane");
        ModalPane modalPaneTop = new ModalPane(-15);
        modalPaneTop.setId("modalPaneTop");
        ModalPane modalPaneTopmost = new ModalPane(-20);
        modalPaneTopmost.setId("modalPaneTopmost");
        rootPane.getChildren().addAll(modalPane, modalPaneTop, modalPaneTopmost);
        modalPane.setAlignment(Pos.CENTER);
        modalPane.usePredefinedTransitionFactories(null, Duration.millis(10), Duration.millis(10));
        BaseViewModel.modalPane = modalPane;
        BaseViewModel.modalPaneTop = modalPaneTop;
        BaseViewModel.modalPaneTopmost = modalPaneTopmost;

        //初始化缓存管理器
        DataCenter.initCache(getClass().getResourceAsStream("/xml/ehcache.xml"));
        
        //启动文件夹统计Utils
        CountFolderSizeUtils.startCounting();
    }
    
    private void showUpdateView(JSONObject jsonObject) {
        // The content is cleared and the main flag lowered before the application stage closes,
        // and UpdateView then opens in its own new Stage.
        contentPane.getChildren().clear();
        windowViewModel.mainViewVisibleProperty().setValue(false);
        BaseViewModel.appStage.close();
        new UpdateView(jsonObject).start(new Stage());
    }
    
    private void showGardatraLoginView(boolean needCheckToken) {
        contentPane.getChildren().clear();
        // The flag is stored in a static before the login view is loaded, so it is already set
        // while that view is built.
        BaseViewModel.needCheckToken = needCheckToken;
        
        ViewTuple<LoginView, LoginViewModel> viewTuple = FluentViewLoader.fxmlView(LoginView.class).load();
        contentPane.getChildren().add(viewTuple.getView());
        // Lowering the flag hides the message pane and turns off showMessage.
        windowViewModel.mainViewVisibleProperty().setValue(false);
    }
    
    private void showGardatraMainView() {
        contentPane.getChildren().clear();
        ViewTuple<MainView, MainViewModel> load = FluentViewLoader.fxmlView(MainView.class).load();
        contentPane.getChildren().add(load.getView());
        // Raising the flag makes the message pane visible and enables notifications.
        windowViewModel.mainViewVisibleProperty().setValue(true);
    }

    /**
     * 消息提示
     */
    private void showMessage(int code, String msg) {
        // Notifications are shown only while the main view is visible; otherwise the message is
        // discarded, not queued.
        if(windowViewModel.isMainViewVisible()) {
            Platform.runLater(() -> {
                try {
                    Notification message = null;
                    // Code 200 gets the success style and icon; any other code gets the danger
                    // style.
                    if(code==200) {
                        message = new Notification(msg, new FontIcon(Material2OutlinedAL.CHECK_CIRCLE_OUTLINE));
                        message.getStyleClass().addAll(Styles.SUCCESS);
                    }else{
                        message = new Notification(msg, new FontIcon(Material2OutlinedAL.ERROR_OUTLINE));
                        message.getStyleClass().addAll(Styles.DANGER);
                    }
                    message.setPrefHeight(Region.USE_PREF_SIZE);
                    message.setMaxHeight(Region.USE_PREF_SIZE);
                    StackPane.setAlignment(message, Pos.TOP_RIGHT);
                    StackPane.setMargin(message, new Insets(10, 10, 0, 0));

                    Notification finalMessage = message;
                    message.setOnClose(event -> {
                        var out = atlantafx.base.util.Animations.slideOutUp(finalMessage, Duration.millis(250));
                        out.setOnFinished((f) -> messagePane.getChildren().remove(finalMessage));
                        out.playFromStart();
                    });
                    if(!messagePane.getChildren().contains(message)) {
                        // At most two older notifications are kept before adding a new one, so no
                        // more than three show at once. With four present, remove(0, 2) keeps the
                        // last two, and the add makes three.
                        if(messagePane.getChildren().size()>=2) {
                            messagePane.getChildren().remove(0, messagePane.getChildren().size()-2);
                        }

                        messagePane.getChildren().add(message);
                    }

                    // Each notification slides out and is removed after five seconds, or earlier
                    // through its close button, which uses the same 250 ms slide-out.
                    Timeline fiveSecondsWonder = new Timeline(new KeyFrame(Duration.seconds(5), event -> {
                        var out = atlantafx.base.util.Animations.slideOutUp(finalMessage, Duration.millis(250));
                        out.setOnFinished((f) -> messagePane.getChildren().remove(finalMessage));
                        out.playFromStart();
                    }));
                    fiveSecondsWonder.play();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

}
