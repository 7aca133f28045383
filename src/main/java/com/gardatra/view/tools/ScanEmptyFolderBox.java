/*
 * Scans a cloud drive, either from its root or from folders the user picks, for folders that have
 * no children, and lists each one in a table with context-menu actions. Clicking the scan button
 * runs scan() through an mvvmfx command that is flagged to run in the background. scan() lists
 * folders round by round with five worker threads, queues subfolders and further listing pages,
 * and hands each empty folder to the table through Platform.runLater. The volatile stopped flag is
 * the only link from the FX thread to a running scan: the button sets it and the scan loops poll
 * it. scanFolders is filled by the folder dialog and cleared when every scan ends, and selection
 * changes are debounced before the selected-size summary is recomputed.
 */
package com.gardatra.view.tools;

import atlantafx.base.controls.Popover;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.MpvRunUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.disk.GetItemsThread;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.SelectFolderDialog;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

public class ScanEmptyFolderBox extends VBox {
  private Command command;

  private ChoiceBox<String> diskChoiceBox;

  private Button refreshBtn;

  private CheckBox allCheckBox;

  private DynamicTableView<FileItem> tableView;

  /**
   * Folders chosen in the folder dialog, kept in the order they were picked; when empty, scan()
   * covers the whole drive from its root.
   */
  private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> scanFolders = new LinkedHashSet<MyCheckBoxTreeItem<FileItem>>();

  /**
   * Bound to the left-hand info label in the constructor, so it must only be set on the FX thread.
   */
  private StringProperty selectedInfo = new SimpleStringProperty();

  private Label folderInfo;

  /**
   * Written by the FX thread (stop click, end of scan) and read by the scan thread's loops, hence
   * volatile.
   */
  private volatile boolean stopped = false;

  private Popover tooltip;

  /**
   * Holds the pending debounce timer so a newer selection change can cancel an older count that
   * has not run yet.
   */
  private Timer countSelectedTimer;

  private ToolsTable toolsTable;

  public void startCountSelected() {

    try {
      // Cancels any count still waiting, so a burst of selection events such as select-all leaves
      // only the last one to run 200 ms after it.
      if(null != countSelectedTimer) {
        countSelectedTimer.cancel();
        countSelectedTimer.purge();
        countSelectedTimer = null;
      }
      // A daemon timer, so a pending count never keeps the JVM alive.
      countSelectedTimer = new Timer(true);
      countSelectedTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          countSelected();
        }
      }, 200);
    } catch (Exception e) {

    }
  }

  /**
   * Runs on the timer thread: counts the selected rows and sums their sizes, then posts the text
   * to the FX thread.
   */
  private void countSelected() {
    StringBuffer msgBuffer = new StringBuffer();
    long totalNum = 0;
    long totalSelectedSize = 0;
    ObservableList<FileItem> allItems = tableView.getSelectionModel().getSelectedItems();
    for(FileItem allItem : allItems) {
      totalNum += 1;
      totalSelectedSize += allItem.getSize();
    }
    // Each part is added only when non-zero; for example three selected rows whose sizes sum to 0
    // give only the count text, and no selection gives an empty string.
    if(totalNum > 0) {
      msgBuffer.append("已选择 ").append(totalNum).append(" 个空文件夹 ").append("    ");
    }
    if(totalSelectedSize > 0) {
      msgBuffer.append(StringUtils.formatFileSize(totalSelectedSize));
    }
    Platform.runLater(() -> {
      if(msgBuffer.length() > 0) {
        selectedInfo.set(msgBuffer.toString());
      } else {
        selectedInfo.set("");
      }
    });
  }

  /**
   * The popover is built once and reused; each call shows it centred horizontally under the scan
   * button, 10 px below its bottom edge, and a new timeline hides it after 5 seconds.
   */
  private void showTip() {
    if(null == tooltip) {
      tooltip = new Popover();
      tooltip.setDetachable(false);
      tooltip.setHeaderAlwaysVisible(false);
      tooltip.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
      tooltip.setContentNode(new Label("点击停止扫描任务"));
    }
    Bounds bounds = refreshBtn.localToScreen(refreshBtn.getBoundsInLocal());
    tooltip.show(refreshBtn, (bounds.getMinX() + bounds.getMaxX()) / 2, bounds.getMinY() + bounds.getHeight() + 10);
    Timeline animation = new Timeline(new KeyFrame(Duration.seconds(5), event -> tooltip.hide()));
    animation.play();
  }

  /**
   * Runs on the command's worker thread, so every change to the table, labels and button goes
   * through Platform.runLater.
   */
  private void scan() {
    // Resets the flag at the start, since a stop click before this point would otherwise end the
    // new scan at once.
    stopped = false;
    Platform.runLater(() -> {
      showTip();
      if(!tableView.getItems().isEmpty()) {
        tableView.getItems().clear();
      }
      tableView.setDisable(true);
    });
    toolsTable.showLoading();
    String disk = diskChoiceBox.getValue();
    // Stays empty unless the choice box holds one of its two known entries.
    String drive_id = "";
    if("资源库".equalsIgnoreCase(disk)) {
      drive_id = BaseViewModel.userRecord.getDrive_id();
    } else if("备份盘".equalsIgnoreCase(disk)) {
      drive_id = BaseViewModel.userRecord.getBackup_drive_id();
    }
    LinkedList<FileItem> folders = new LinkedList<>();
    Map<String,FileItem> folderMap = new HashMap<>();
    //<文件夹，文件夹子项总数>
    Map<String,Long> folderNumMap = new HashMap<>();
    long total = 0;

    // No folders chosen: the scan starts at the drive's root, and the drive-wide folder count is
    // fetched so progress can be shown as a percentage.
    if(scanFolders.isEmpty()) {
      total = AliWebApiUtils.getDriveFileCount(drive_id, "folder", "");
      FileItem baseFileItem = new FileItem(drive_id, "root", disk, "", "folder");
      // The "first" marker means the folder's first listing page is still to be fetched; items
      // whose marker is empty are skipped when the queue is drained.
      baseFileItem.setNext_marker("first");
      baseFileItem.setPath("/" + disk);
      folderMap.put(baseFileItem.getFile_id(), baseFileItem);
      folders.add(baseFileItem);
      Platform.runLater(() -> {
        folderInfo.setText("扫描范围：" + disk);
      });
    } else {
      // Chosen folders: each path starts at the folder's own name, and total stays 0, so no
      // percentage is shown for this kind of scan.
      StringBuffer folderInfoBuffer = new StringBuffer();
      for(MyCheckBoxTreeItem<FileItem> scanFolder : scanFolders) {
        FileItem baseFileItem = scanFolder.getValue();
        baseFileItem.setNext_marker("first");
        baseFileItem.setPath("/" + baseFileItem.getName());
        folderMap.put(baseFileItem.getFile_id(), baseFileItem);
        folders.add(baseFileItem);
        folderInfoBuffer.append("，").append(baseFileItem.getName());
      }
      int folderNum=scanFolders.size(); // read now: the scan clears it before the label is set
      Platform.runLater(() -> {
        folderInfo.setText("扫描范围："  + folderInfoBuffer.deleteCharAt(0).toString() + " 等" + folderNum + "个文件夹");
      });
    }
    // Counts folders discovered so far; together with total it drives the progress text.
    long num = 0;
    int poolSize = 5;
    ThreadPoolExecutor pool = null;
    CompletionService<List<JSONObject>> poolServices = null;
    List<FileItem> batchItems = new ArrayList<>();
    // Maps a file id to its queued item, so each listing result can be matched back to the folder
    // it belongs to and its next_marker updated.
    Map<String,FileItem> treeItemMap = new HashMap<>();
    int taskcount = 0;
    int perNum = 0;
    String last_progress = "";
    try {
      // Each round drains the whole queue into tasks, then waits for every result; the results
      // refill the queue for the next round, so the scan proceeds level by level until nothing is
      // left or a stop is requested.
      while(!folders.isEmpty() && !stopped) {
        batchItems.clear();
        taskcount = 0;
        perNum = 0;
        Iterator<FileItem> iterator = folders.iterator();
        // The iterator never advances, so hasNext() stays true while the list still has elements;
        // together with removeFirst() this drains the queue.
        while(iterator.hasNext() && !stopped) {
          FileItem item = folders.removeFirst();
          if(StringUtils.isEmpty(item.getNext_marker())) {
            continue;
          }
          batchItems.add(item);
          treeItemMap.put(item.getFile_id(), item);
          perNum ++;
          // perNum is at least 1 by this point, so every folder is submitted as its own
          // single-item task.
          if((perNum  >= 1  || !iterator.hasNext())) {
            // The pool and completion service are created on the first submission and reused by
            // every later round.
            if(null == poolServices) {
              pool = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
              poolServices = new ExecutorCompletionService<>(pool);
            }
            // A copy of batchItems is passed because batchItems is cleared right after submission.
            poolServices.submit(new GetItemsThread(2,
              batchItems.stream().collect(Collectors.toList()), "name", "ASC"));
            taskcount++;
            perNum = 0;
            batchItems.clear();
          }
        }
        // Takes exactly as many results as tasks were submitted this round, in completion order;
        // on a stop, the remaining futures are left to the pool shutdown in the finally block.
        for(int i = 0; i < taskcount && !stopped; i ++) {
          Future<List<JSONObject>> future = poolServices.take();
          List<JSONObject> dataList = future.get();
          for(JSONObject resObj : dataList) {
            String file_id = resObj.getString("id");
            // Keeps only the part of the id before its first underscore, so "abc_2" maps back to
            // "abc" in the lookup maps.
            if(file_id.indexOf("_") != -1) {
              file_id = file_id.split("_")[0];
            }
            // A non-empty next_marker puts the folder back at the front of the queue so its next
            // page is fetched next round; an empty one is stored too, so the folder is skipped if
            // it is seen again.
            if(resObj.containsKey("next_marker")) {
              String next_marker = resObj.getString("next_marker");
              treeItemMap.get(file_id).setNext_marker(next_marker);
              if(StringUtils.isNotEmpty(next_marker)) {
                folders.add(0, treeItemMap.get(file_id));
              }
            }
            if(resObj.containsKey("items")) {
              JSONArray items = resObj.getJSONArray("items");
              // Records that the folder has children, so a later, empty page of the same folder
              // does not list it as empty.
              if(!items.isEmpty()) {
                folderNumMap.put(file_id, Long.valueOf(items.size()));
              } else {
                //空文件夹
                if(!folderNumMap.containsKey(file_id)) {
                  FileItem emptyFolder = folderMap.get(file_id);
                  // The item is captured in a local variable because the table may only be changed
                  // on the FX thread.
                  Platform.runLater(() -> tableView.getItems().add(emptyFolder));
                }
              }
              int len = items.size();
              for(int j = 0; j < len; j ++) {
                FileItem initedFileItem = BaseViewModel.initFileItem(items.getJSONObject(j));
                if(null != initedFileItem) {
                  // Every child gets the "first" marker, but only folders are queued below, so
                  // files are never listed.
                  initedFileItem.setNext_marker("first");
                  if("folder".equalsIgnoreCase(initedFileItem.getType())) {
                    num ++;
                    if(total > 0) {
                      // For example 37 folders found out of 200 gives 18.5, shown as "18.5%".
                      String progress = String.format("%.1f" , num * 1.0f / total * 100f);
                      // The button text is updated only when the formatted value changes, which
                      // keeps the number of runLater calls low on large drives.
                      if(!last_progress.equalsIgnoreCase(progress) & !stopped) {
                        Platform.runLater(() -> {
                          refreshBtn.setText("正在扫描..." + progress + "%");
                        });
                        last_progress = progress;
                      }
                    }
                    // Registers the subfolder for the next round and builds its path from its
                    // parent's path; the parent is always in folderMap because it was queued
                    // before its children were listed.
                    treeItemMap.put(initedFileItem.getFile_id(), initedFileItem);
                    folders.add(initedFileItem);
                    initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath() + "/" + initedFileItem.getName());
                    folderMap.put(initedFileItem.getFile_id(), initedFileItem);
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Platform.runLater(() -> {
        BaseViewModel.MsgCenter.publish("message", 500, "扫描未完成：" + e.getMessage());
      });
    } finally {
      // Shutting the pool down lets its idle threads end, so each scan leaves no worker threads
      // behind.
      if(null != pool) {
        try {
          pool.shutdown();
        } catch (Exception e) {

        }
      }
      // Clears the flag and the chosen folders, so the next plain start scans the whole drive
      // unless new folders are picked.
      stopped = false;
      scanFolders.clear();
      Platform.runLater(() -> {
        tableView.refresh();
        tableView.setDisable(false);
      });
      // hideLoading is called on the scan thread in every case, matching the showLoading call at
      // the start.
      toolsTable.hideLoading();
    }
  }

  public ScanEmptyFolderBox(ToolsTable toolsTable) {
    this.toolsTable = toolsTable;
    // The true flag makes mvvmfx run scan() in the background; runningProperty then reflects
    // whether a scan is in progress.
    command = new DelegateCommand(() -> new Action() {
      @Override
      protected void action() throws Exception {
        scan();
      }
    }, true);
    this.setSpacing(10);
    this.setVgrow(this, Priority.ALWAYS);
    this.setPadding(new Insets(10));

    HBox hBox = new HBox(10);
    hBox.setStyle("-fx-font-size: 14px;");
    hBox.setAlignment(Pos.CENTER_LEFT);

    allCheckBox = new CheckBox("全选");
    // Select-all and clear both act on the table's selection model; the resulting selection events
    // feed the debounced count.
    allCheckBox.selectedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
      Platform.runLater(() -> {
        if(newValue) {
          tableView.getSelectionModel().selectAll();
        } else {
          tableView.getSelectionModel().clearSelection();
        }
      });
    });
    hBox.getChildren().add(allCheckBox);

    hBox.getChildren().add(new Separator(Orientation.VERTICAL));

    diskChoiceBox = new ChoiceBox<>();
    diskChoiceBox.getItems().add("资源库");
    // The backup-drive entry is offered only when backup is enabled, so scan() gets an empty drive
    // id only if neither entry is selected.
    if(BaseViewModel.checkBackUpEnable()) {
      diskChoiceBox.getItems().add("备份盘");
    }
    diskChoiceBox.setValue("资源库");
    diskChoiceBox.setPrefWidth(100);
    hBox.getChildren().add(diskChoiceBox);

    tableView = new DynamicTableView<FileItem>();
    tableView.setTable_id("weigui_table");
    // Keeps each row 40 px narrower than the panel as the panel is resized.
    tableView.cellWidthProperty().bind(this.widthProperty().subtract(40));
    tableView.setCellHeight(30);
    Supplier<DynamicTableCell<FileItem>> lineCell = () -> new ToolsLineCell(tableView);
    tableView.setCellFactory(lineCell);
    // An event filter sees every click first: any click closes the previous menu, and a
    // right-click builds a fresh menu from the current selection.
    tableView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      private ContextMenu contextMenu;

      @Override
      public void handle(MouseEvent event) {

        if (contextMenu != null) {
          contextMenu.hide();
        }

        if (event.getButton() == MouseButton.SECONDARY) {
          final ContextMenu newContextMenu = new ContextMenu();

          newContextMenu.getItems().addAll(getMenus());
          newContextMenu.show(tableView, event.getScreenX(), event.getScreenY());
          if(newContextMenu != null) {
            contextMenu = newContextMenu;
          }
        }
      }
    });
    VBox.setVgrow(tableView, Priority.ALWAYS);
    ScrollThumbSizing.enable(tableView);
    tableView.setPlaceHolder(new Label("暂无数据"));
    refreshBtn = new Button("开始扫描");
    refreshBtn.setGraphic(new FontIcon(BootstrapIcons.SEARCH));
    // The same button starts a scan or, while one runs, sets the stop flag; the scan ends after
    // the results it is already waiting for have arrived.
    refreshBtn.setOnMouseClicked(event -> {
      if(command.isRunning()) {
        stopped = true;
        if(null != tooltip) {
          tooltip.hide();
        }
        refreshBtn.setText("正在停止...");
      } else {
        command.execute();
      }
    });

    Button selectFolderBtn = new Button("扫描指定目录", new FontIcon(Feather.FOLDER_PLUS));
    selectFolderBtn.setOnMouseClicked(event -> {
      event.consume();
      SelectFolderDialog selectFolderDialog = new SelectFolderDialog(BaseViewModel.modalPane, "选择目录","");
      // The callback replaces the chosen folders and starts a scan; an empty selection leaves
      // everything unchanged.
      selectFolderDialog.setSuccessCallback(object -> {
        LinkedHashSet<MyCheckBoxTreeItem<FileItem>> selectedFolders = (LinkedHashSet<MyCheckBoxTreeItem<FileItem>>) object;
        if(!selectedFolders.isEmpty()) {
          scanFolders.clear();
          scanFolders.addAll(selectedFolders);
          command.execute();
        }
      });
      Platform.runLater(() -> {
        selectFolderDialog.show();
      });
    });

    // Folder choice and drive choice are locked while a scan runs, because scan() reads both when
    // it starts.
    command.runningProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
      selectFolderBtn.setDisable(newValue);
      diskChoiceBox.setDisable(newValue);
      if(newValue) {
        refreshBtn.setText("正在扫描...");
      } else {
        refreshBtn.setText("开始扫描");
      }
    });
    hBox.getChildren().add(refreshBtn);
    hBox.getChildren().add(selectFolderBtn);
    this.getChildren().add(hBox);
    this.getChildren().add(tableView);
    HBox hBox1 = new HBox(10);
    hBox1.setAlignment(Pos.CENTER_LEFT);
    Label selectInfo = new Label();
    selectInfo.getStyleClass().add("info");
    selectInfo.textProperty().bind(selectedInfo);
    hBox1.getChildren().add(selectInfo);
    hBox1.getChildren().add(new Spacer());
    folderInfo = new Label();
    folderInfo.setMaxWidth(600);
    folderInfo.getStyleClass().add("info");
    folderInfo.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
    hBox1.getChildren().add(folderInfo);
    hBox1.getChildren().add(new Spacer());
    Label label = new Label();
    label.getStyleClass().add("info");
    // The result count is read from the filtered items, so it reflects the table's current filter.
    tableView.getTableView().getItems().addListener((ListChangeListener.Change<? extends FileItem> change) -> {
      Platform.runLater(() -> {
        if(tableView.getItems().isEmpty()) {
          label.setText("等待扫描");
        } else {
          label.setText("已扫描出 " + tableView.getFilteredItems().size() + " 个空文件夹");
        }
      });
    });

    // Each selection change restarts the 200 ms debounce instead of recounting at once.
    tableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends FileItem> change) -> {
      startCountSelected();
    });
    hBox1.getChildren().add(label);

    this.getChildren().add(hBox1);
  }

  /**
   * 右键菜单
   */
  public List<MenuItem> getMenus() {
    // The menu handlers read selectedItems when an entry is clicked; most actions use the first
    // selected item for drive, parent and file ids.
    List<MenuItem> menuItems = new ArrayList<>();
    List<FileItem> selectedItems = tableView.getSelectionModel().getSelectedItems();
    if(null != selectedItems && !selectedItems.isEmpty()) {
      MenuItem openLocationMenu = new MenuItem("打开位置", new FontIcon(BootstrapIcons.GEO));

      openLocationMenu.setOnAction(event -> {
        // The first item's drive id decides which main view is opened and which open and
        // change-folder messages are sent; an id matching none of the user's drives does nothing.
        String drive_id = selectedItems.get(0).getDrive_id();
        if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
          //资源库
          if(BaseViewModel.userRecord.getDisk_type() == 1) {
            BaseViewModel.MsgCenter.publish("change_main_menu","资源库");
          } else if(BaseViewModel.userRecord.getDisk_type() == 2) {
            BaseViewModel.MsgCenter.publish("change_main_menu","网盘");
          }
          BaseViewModel.openFolder("openFolder_resources", drive_id, selectedItems.get(0).getFile_id(), msg -> BaseViewModel.MsgCenter.publish("changeFolder_resources", selectedItems.get(0).getFile_id()));
        } else if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
          //备份盘
          BaseViewModel.MsgCenter.publish("change_main_menu","备份盘");
          BaseViewModel.openFolder("openFolder_back_up", drive_id, selectedItems.get(0).getFile_id(), msg -> BaseViewModel.MsgCenter.publish("changeFolder_back_up", selectedItems.get(0).getFile_id()));
        } else if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
          //相册
          BaseViewModel.MsgCenter.publish("change_main_menu","相册");
          BaseViewModel.openFolder("openFolder_album", drive_id, selectedItems.get(0).getFile_id(), msg -> BaseViewModel.MsgCenter.publish("changeFolder_album", selectedItems.get(0).getFile_id()));
        }
      });

      MenuItem playMenu = new MenuItem("选择清晰度", new FontIcon(Feather.FILM));
      playMenu.setOnAction(event -> {
        Platform.runLater(() -> {
          MpvRunUtils.playFileItem(selectedItems.get(0), true);
        });
      });

      MenuItem trashItem = new MenuItem("放入回收站", new FontIcon(Feather.TRASH));
      trashItem.setOnAction(event -> {
        Platform.runLater(() -> {
          ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "放入回收站的文件可以在回收站进行恢复", "是否确认要把选中的" + selectedItems.size() + "个文件放入回收站？");
          dialog.setClearOnClose(true);
          dialog.setDialogCallback(result -> {
            // The remote calls run on a separate thread so the FX thread is not blocked; the rows
            // are removed on the FX thread afterwards.
            new Thread(() -> {
              //处理文件夹同步
              AtomicBoolean hasFolder = new AtomicBoolean(false);
              StringBuffer ids = new StringBuffer();
              for(FileItem selectedItem : selectedItems) {
                // Each id is prefixed with a comma and the first one is cut later, so ids a and b
                // become "a,b".
                ids.append(",").append(selectedItem.getFile_id());
                if("folder".equalsIgnoreCase(selectedItem.getType())) {
                  hasFolder.set(true);
                }
              }

              // disk_type picks which remote API performs the trash; for type 2 a non-empty
              // message in the reply is shown as an error.
              if(BaseViewModel.userRecord.getDisk_type() == 1) {
                AliWebApiUtils.trashItems(selectedItems);
              } else if(BaseViewModel.userRecord.getDisk_type() == 2) {
                //115
                JSONObject rObj = BaseViewModel.pan115Api.deleteFiles(BaseViewModel.userRecord.getOpen_access_token(), ids.deleteCharAt(0).toString(), "");
                if(rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                  Platform.runLater(() -> {
                    BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message"));
                  });
                }
              }

              // The first item's parent folder is refreshed in both the folder tree and the file
              // list only when a folder was among the selection.
              if(hasFolder.get()) {
                BaseViewModel.MsgCenter.publish("refreshFolder_" + selectedItems.get(0).getDrive_id(), selectedItems.get(0).getParent_file_id());
                BaseViewModel.MsgCenter.publish("refreshFileList_" + selectedItems.get(0).getDrive_id(), selectedItems.get(0).getParent_file_id());
              }
              Platform.runLater(() -> {
                tableView.getItems().removeAll(selectedItems);
                tableView.refresh();
              });
            }).start();
          });
          dialog.show();
        });
      });

      MenuItem deleteItem = new MenuItem("彻底删除", new FontIcon(BootstrapIcons.TRASH));
      // Same flow as the trash action, but the delete always goes through AliWebApiUtils whatever
      // the disk type.
      deleteItem.setOnAction(event -> {
        Platform.runLater(() -> {
          ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "文件删除后将不可恢复", "是否确认要彻底删除选中的" + selectedItems.size() + "个文件？");
          dialog.setClearOnClose(true);
          dialog.setDialogCallback(result -> {
            new Thread(() -> {
              //处理文件夹同步
              AtomicBoolean hasFolder = new AtomicBoolean(false);
              for(FileItem selectedItem : selectedItems) {
                if("folder".equalsIgnoreCase(selectedItem.getType())) {
                  hasFolder.set(true);
                }
              }
              AliWebApiUtils.deleteItems(selectedItems);
              if(hasFolder.get()) {
                BaseViewModel.MsgCenter.publish("refreshFolder_" + selectedItems.get(0).getDrive_id(), selectedItems.get(0).getParent_file_id());
                BaseViewModel.MsgCenter.publish("refreshFileList_" + selectedItems.get(0).getDrive_id(), selectedItems.get(0).getParent_file_id());
              }
              Platform.runLater(() -> {
                tableView.getItems().removeAll(selectedItems);
                tableView.refresh();
              });
            }).start();
          });
          dialog.show();
        });
      });

      MenuItem copyItem = new MenuItem("资源库", new FontIcon(Feather.FOLDER));
      copyItem.setOnAction(event -> {
        // The shared copy/move dialog is configured afresh each time because other views also use
        // it; tab 0 is the main library and oprType 1 is used for copying.
        BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(0);
        BaseViewModel.copyMoveDialog.setOprType(1);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        // After a copy only the destination is refreshed, since the source folders are unchanged.
        BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
          FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>)obj;
          BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
          BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
        });

        BaseViewModel.copyMoveDialog.show();
      });

      MenuItem copyBackUpItem = new MenuItem("备份盘", new FontIcon(Feather.CLOUD));
      copyBackUpItem.setOnAction(event -> {
        BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(1);
        BaseViewModel.copyMoveDialog.setOprType(1);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
          FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>)obj;
          BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
          BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
        });
        BaseViewModel.copyMoveDialog.show();
      });

      // The backup target is offered only when backup is enabled, matching the drive choice box.
      Menu copyMenu;
      if(BaseViewModel.checkBackUpEnable()) {
        copyMenu = new Menu("复制到", new FontIcon(Material2OutlinedAL.FILE_COPY), copyItem, copyBackUpItem);
      } else {
        copyMenu = new Menu("复制到", new FontIcon(Material2OutlinedAL.FILE_COPY), copyItem);
      }

      MenuItem moveItem = new MenuItem("资源库", new FontIcon(Feather.FOLDER));
      moveItem.setOnAction(event -> {
        BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(0);
        BaseViewModel.copyMoveDialog.setOprType(2);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        // After a move the rows leave the table, and both the source parent (taken from the first
        // item) and the destination are refreshed.
        BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
          FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>)obj;
          Platform.runLater(() -> {
            tableView.getItems().removeAll(selectedItems);
            tableView.refresh();
          });
          String reloadFolder = selectedItems.get(0).getParent_file_id();
          String reloadFolderDrive = selectedItems.get(0).getDrive_id();
          BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
          BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
          BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
        });
        BaseViewModel.copyMoveDialog.show();
      });

      MenuItem moveBackUpItem = new MenuItem("备份盘", new FontIcon(Feather.CLOUD));
      moveBackUpItem.setOnAction(event -> {
        BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
        BaseViewModel.copyMoveDialog.selectTab(1);
        BaseViewModel.copyMoveDialog.setOprType(2);
        BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
        BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
          FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>)obj;
          Platform.runLater(() -> {
            tableView.getItems().removeAll(selectedItems);
            tableView.refresh();
          });
          String reloadFolder = selectedItems.get(0).getParent_file_id();
          String reloadFolderDrive = selectedItems.get(0).getDrive_id();
          BaseViewModel.MsgCenter.publish("refreshFileList_" + reloadFolderDrive, reloadFolder);
          BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
          BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
        });
        BaseViewModel.copyMoveDialog.show();
      });

      Menu moveMenu;
      if(BaseViewModel.checkBackUpEnable()) {
        moveMenu = new Menu("移动到", new FontIcon(Feather.MOVE), moveItem, moveBackUpItem);
      } else {
        moveMenu = new Menu("移动到", new FontIcon(Feather.MOVE), moveItem);
      }
      // Open-location needs exactly one item, and playback additionally needs that item to be a
      // video.
      if(selectedItems.size() == 1) {
        menuItems.add(openLocationMenu);
      }
      if(selectedItems.size() == 1 && "video".equalsIgnoreCase(selectedItems.get(0).getCategory())) {
        menuItems.add(playMenu);
      }
      menuItems.add(new SeparatorMenuItem());
      menuItems.add(copyMenu);
      menuItems.add(moveMenu);
      menuItems.add(new SeparatorMenuItem());
      menuItems.add(trashItem);
      menuItems.add(deleteItem);
      return menuItems;
    }
    // With nothing selected the menu is built with no entries.
    return new ArrayList<>();
  }

  /**
   * Exposes the scan command so other code can start a scan or watch whether one is running.
   */
  public Command getCommand() {
    return command;
  }
}
