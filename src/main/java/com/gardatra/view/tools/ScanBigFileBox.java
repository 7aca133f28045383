/*
 * Provides a panel that walks a cloud drive, or a set of chosen folders, page by page on a
 * five-thread pool and adds each file it finds to a table that filters by minimum size and
 * category. The command built in the constructor runs scan in the background. Scan keeps a queue
 * of folders and submits one GetItemsThread per folder. For each returned page it requeues folders
 * with more pages, enqueues subfolders and posts files to the table through Platform.runLater. The
 * volatile stopped flag, set from the start/stop button on the FX thread, ends the traversal at
 * its next check. Selection changes feed a debounced counter for the status label, and a
 * right-click menu opens, plays, copies, moves, trashes or deletes the selection.
 */
package com.gardatra.view.tools;

import atlantafx.base.controls.Popover;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileSizeComparator;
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
import javafx.scene.control.Spinner;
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

/**
 * Keeps its controls as fields so that scan, the filter predicate and the menu handlers read their
 * current values when they run. Scan runs off the FX thread and changes controls only through
 * Platform.runLater.
 */
public class ScanBigFileBox extends VBox {

    /**
     * Runs scan. Its running property drives the button text and disables the disk choice and
     * folder button, and the start/stop button reads isRunning to choose between starting and
     * stopping.
     */
    private Command command;


    private ChoiceBox<String> diskChoiceBox;
    private ChoiceBox<String> typeBox;
    private Button refreshBtn;
    private CheckBox allCheckBox;
    private Spinner<Integer> sizeSpinner;

    private DynamicTableView<FileItem> tableView;
    /**
     * Folders picked in the folder dialog, kept in selection order. When the set is non-empty,
     * these folders replace the drive root as the scan's starting points.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> scanFolders = new LinkedHashSet<>();

    /**
     * Text of the selection summary label. It is bound in the constructor and written only by
     * countSelected through Platform.runLater.
     */
    private StringProperty selectedInfo = new SimpleStringProperty();

    private Label folderInfo;
    /**
     * Volatile because the FX thread sets it from the button while the background scan thread
     * polls it in each loop condition.
     */
    private volatile boolean stopped = false;

    /**
     * Created once by showTip and reused for every later scan.
     */
    private Popover tooltip;

    /**
     * Pending debounce timer; each selection change replaces it.
     */
    private Timer countSelectedTimer;

    /**
     * Debounces selection counting. Any pending timer is cancelled and a new daemon timer runs
     * countSelected 200 ms later, so a burst of changes such as select-all on a large table yields
     * one count. The daemon flag keeps the timer thread from holding the JVM open; scheduling
     * errors are swallowed.
     */
    public void startCountSelected() {
        try {
            if (null != countSelectedTimer) {
                countSelectedTimer.cancel();
                countSelectedTimer.purge();
                countSelectedTimer = null;
            }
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
     * Counts the selected rows and sums their sizes on the timer thread, then publishes the text
     * on the FX thread. With three selected files of 10, 20 and 30 bytes, the text is the count 3
     * followed by formatFileSize(60). Files of total size 0 show only the count, and an empty
     * selection clears the label.
     */
    private void countSelected() {
        StringBuffer msgBuffer = new StringBuffer();
        long totalNum = 0;
        long totalSelectedSize = 0;
        ObservableList<FileItem> allItems = tableView.getSelectionModel().getSelectedItems();
        for (FileItem allItem : allItems) {
            totalNum++;
            totalSelectedSize += allItem.getSize();
        }
        if (totalNum > 0) {
            msgBuffer.append("已选择 ").append(totalNum).append(" 个文件 ").append("    ");
        }
        if (totalSelectedSize > 0) {
            msgBuffer.append(StringUtils.formatFileSize(totalSelectedSize));
        }
        Platform.runLater(()->{
            if (msgBuffer.length() > 0) {
                selectedInfo.set(msgBuffer.toString());
            } else {
                selectedInfo.set("");
            }
        });
    }

    /**
     * Shows a hint under the start/stop button. The popover is centred on the button's screen
     * bounds and placed 10 px below its bottom edge: bounds x 100–200 and y 50–80 give (150, 90).
     * A new Timeline, started on each call, hides it after 5 seconds.
     */
    private void showTip() {
        if (null == tooltip) {
            tooltip = new Popover();
            tooltip.setDetachable(false);
            tooltip.setHeaderAlwaysVisible(false);
            tooltip.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
            tooltip.setContentNode(new Label("点击停止扫描任务"));
        }
        Bounds bounds = refreshBtn.localToScreen(refreshBtn.getBoundsInLocal());
        tooltip.show(refreshBtn, (bounds.getMinX() + bounds.getMaxX()) / 2, bounds.getMinY() + bounds.getHeight() + 10);
        new Timeline(new KeyFrame(Duration.seconds(5), event -> {
            tooltip.hide();
        })).play();
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Owning table; its showLoading and hideLoading bracket each scan.
     */
    private ToolsTable toolsTable;
    /**
     * 开始扫描
     */
    private void scan() {
        // 确定要扫描的网盘
        stopped = false;
        // Runs on the command's background thread, so control changes here are posted with
        // Platform.runLater. This batch shows the stop hint, empties earlier results and disables
        // the table until the finally block enables it again.
        Platform.runLater(() -> {
            showTip();
            if (!tableView.getItems().isEmpty()) {
                tableView.getItems().clear();
            }
            tableView.setDisable(true);
        });
        // Paired with hideLoading in the finally block, which runs even when the traversal throws.
        toolsTable.showLoading();
        // Maps the chosen disk name to one of the user record's three drive ids. A name matching
        // none of them leaves drive_id empty.
        String disk = diskChoiceBox.getValue();
        String drive_id = "";
        if ("资源库".equalsIgnoreCase(disk)) {
            drive_id = BaseViewModel.userRecord.getDrive_id();
        } else if ("备份盘".equalsIgnoreCase(disk)) {
            drive_id = BaseViewModel.userRecord.getBackup_drive_id();
        } else if ("相册".equalsIgnoreCase(disk)) {
            drive_id = BaseViewModel.userRecord.getAlbum_drive_id();
        }
        // folders is the work queue of folders still to list. folderMap maps each known folder's
        // file_id to its item so a child's path can be built from its parent's. treeItemMap maps
        // file_ids to the folder items whose next_marker is updated from each page. batchItems
        // gathers the items for one task.
        LinkedList<FileItem> folders = new LinkedList<>();
        Map<String, FileItem> folderMap = new HashMap<>();
        List<FileItem> batchItems = new ArrayList<>();
        Map<String, FileItem> treeItemMap = new HashMap<>();
        // Expected file count, fetched only for a whole-drive scan. It stays 0 when folders are
        // chosen, which turns off the percentage display.
        long total = 0;
        if (scanFolders.isEmpty()) {
            total = AliWebApiUtils.getDriveFileCount(drive_id, "file", "");
            // With no chosen folders, a single folder item built for the drive root is the only
            // seed.
            FileItem baseFileItem = new FileItem(drive_id, "root", disk, "", "folder");
            // The marker first means the folder's first page is still to be fetched; only an empty
            // marker means its listing is done, as the skip test in the loop shows.
            baseFileItem.setNext_marker("first");
            // Child paths extend this one. A folder A under the root gets "/" + disk + "/A", and
            // the files inside A take that same path.
            baseFileItem.setPath("/" + disk);
            folderMap.put(baseFileItem.getFile_id(), baseFileItem);
            folders.add(baseFileItem);
            Platform.runLater(()->{
                folderInfo.setText("扫描范围：" + disk);
            });
        } else {
            StringBuffer folderInfoBuffer = new StringBuffer();
            // Each chosen folder's own item is reset in place, with marker first and path "/" +
            // its name. Paths in the results are therefore relative to the chosen folder, e.g.
            // "/A/B" for subfolder B of chosen folder A.
            for (MyCheckBoxTreeItem<FileItem> scanFolder : scanFolders) {
                FileItem baseFileItem = scanFolder.getValue();
                baseFileItem.setNext_marker("first");
                baseFileItem.setPath("/" + baseFileItem.getName());
                folderMap.put(baseFileItem.getFile_id(), baseFileItem);
                folders.add(baseFileItem);
                folderInfoBuffer.append("，").append(baseFileItem.getName());
            }
            int folderNum=scanFolders.size(); // read now: the scan clears it before the label is set
            Platform.runLater(()->{
                folderInfo.setText("扫描范围：" + folderInfoBuffer.deleteCharAt(0).toString() + " 等" + folderNum + "个文件夹");
            });
        }
        // num counts files found so far, and poolSize fixes the thread count. The pool and
        // completion service are created on the first submit. taskcount counts the tasks of the
        // current round, and last_progress holds the last percentage text that was posted.
        long num = 0;
        int poolSize = 5;
        ThreadPoolExecutor pool = null;
        CompletionService poolServices = null;
        int taskcount = 0;
        int perNum = 0;
        String last_progress = "";
        try {
            // Each round drains the queue into tasks, then waits for exactly that round's results,
            // which may enqueue folders for the next round. The traversal ends when a round
            // enqueues nothing or a stop is requested.
            while (!folders.isEmpty() && !stopped) {
                batchItems.clear();
                taskcount = 0;
                perNum = 0;
                // The iterator is used only for hasNext while removeFirst shrinks the list, so a
                // pass keeps taking the head until folders is empty or a stop is requested.
                Iterator<FileItem> iterator = folders.iterator();
                while(iterator.hasNext() && !stopped) {
                    FileItem item = folders.removeFirst();
                    // An empty marker means the folder has no pages left, so it is not submitted
                    // again.
                    if (StringUtils.isEmpty(item.getNext_marker())) {
                        continue;
                    }
                    batchItems.add(item);
                    treeItemMap.put(item.getFile_id(), item);
                    perNum++;
                    // perNum is 1 right after the increment, so this test never passes and each
                    // folder is submitted as its own one-item task.
                    if (perNum < 1 && iterator.hasNext()) {
                        continue;
                    }
                    if (null == poolServices) {
                        // Five core and five maximum threads with an unbounded queue, so submit
                        // does not reject work. The completion service returns futures in
                        // completion order, not submission order.
                        pool = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                        poolServices = new ExecutorCompletionService<List<JSONObject>>(pool);
                    }
                    // A copy of the batch is passed because batchItems is cleared right after the
                    // submit.
                    poolServices.submit(new GetItemsThread(2, batchItems.stream().collect(Collectors.toList()), "name", "ASC"));
                    taskcount++;
                    perNum = 0;
                    batchItems.clear();
                }
                // Takes exactly as many futures as were submitted this round, and take blocks
                // until one finishes. After a stop the rest stay untaken. A failed task makes get
                // throw into the catch, which ends the whole scan.
                for (int i = 0; i < taskcount && !stopped; i++) {
                    Future<List<JSONObject>> future = poolServices.take();
                    List<JSONObject> dataList = future.get();
                    for (JSONObject resObj : dataList) {
                        // Only the part of the id before the first underscore is used as the
                        // lookup key: "abc_2" becomes "abc". That key must be in treeItemMap for
                        // the marker update below.
                        String file_id = resObj.getString("id");
                        if (file_id.indexOf("_") != -1) {
                            file_id = file_id.split("_")[0];
                        }
                        // A non-empty marker puts the folder back at the head of the queue, so its
                        // next page is fetched in the next round. An empty marker is stored, so
                        // the folder is skipped if it comes up again.
                        if (resObj.containsKey("next_marker")) {
                            String next_marker = resObj.getString("next_marker");
                            treeItemMap.get(file_id).setNext_marker(next_marker);
                            if (StringUtils.isNotEmpty(next_marker)) {
                                folders.add(0, treeItemMap.get(file_id));
                            }
                        }
                        if (resObj.containsKey("items")) {
                            JSONArray items = resObj.getJSONArray("items");
                            List<FileItem> additems = new ArrayList<>();
                            int len = items.size();
                            for (int j = 0; j < len; j++) {
                                // Entries that initFileItem turns into null are dropped.
                                FileItem initedFileItem = BaseViewModel.initFileItem(items.getJSONObject(j));
                                if (null != initedFileItem) {
                                    initedFileItem.setNext_marker("first");
                                    // The percentage is computed before num is raised for this
                                    // item. For example, num 250 and total 1000 give "25.0". It is
                                    // posted only when the text changes, which limits how many
                                    // updates reach the FX thread.
                                    if (total > 0) {
                                        String progress = String.format("%.1f", num * 1.0f / total * 100);
                                        if ((!last_progress.equalsIgnoreCase(progress)) & (!stopped)) {
                                            Platform.runLater(()->{
                                                refreshBtn.setText("正在扫描..." + progress + "%");
                                            });
                                            last_progress = progress;
                                        }
                                    }
                                    // A subfolder is queued and its path is built from its
                                    // parent's entry in folderMap. If parent_file_id is not in
                                    // folderMap, get returns null and the resulting exception ends
                                    // the scan through the catch.
                                    if ("folder".equalsIgnoreCase(initedFileItem.getType())) {
                                        treeItemMap.put(initedFileItem.getFile_id(), initedFileItem);
                                        folders.add(initedFileItem);
                                        initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath() + "/" + initedFileItem.getName());
                                        folderMap.put(initedFileItem.getFile_id(), initedFileItem);
                                    } else {
                                        // Files are counted, take their parent folder's path, and
                                        // are collected for one table update per page.
                                        num++;
                                        initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath());
                                        additems.add(initedFileItem);
                                    }
                                }
                            }
                            if (!additems.isEmpty()) {
                                Platform.runLater(() -> tableView.getItems().addAll(additems));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupted take or a task error, is logged and shown as a
            // message with code 500 and the exception text.
            e.printStackTrace();
            Platform.runLater(() -> {
                BaseViewModel.MsgCenter.publish("message", 500, "扫描未完成：" + e.getMessage());
            });
        } finally {
            if (null != pool) {
                try {
                    // shutdown accepts no new tasks but lets already queued ones run; their
                    // results are never read.
                    pool.shutdown();
                } catch (Exception e) {
                }
            }
            // Resetting stopped and clearing scanFolders means the next scan starts unstopped and
            // covers the whole drive unless new folders are chosen.
            stopped = false;
            scanFolders.clear();
            // Enables the table again and redraws it after the last queued row additions.
            Platform.runLater(() -> {
                tableView.refresh();
                tableView.setDisable(false);
            });
            toolsTable.hideLoading();
        }
    }

    /**
     * Builds the toolbar, the table and the status row, and wires their listeners. The
     * DelegateCommand's true argument runs scan in the background, so isRunning stays true for the
     * whole traversal.
     */
    public ScanBigFileBox(ToolsTable toolsTable) {
        this.toolsTable = toolsTable;
        command = new DelegateCommand(() -> new Action() {
            protected void action() throws Exception {
                scan();
            }
        }, true);
        setSpacing(10);
        VBox.setVgrow(this, Priority.ALWAYS);
        setPadding(new Insets(10));

        HBox hBox = new HBox(10);
        hBox.setStyle("-fx-font-size: 14px;");
        hBox.setAlignment(Pos.CENTER_LEFT);
        allCheckBox = new CheckBox("全选");
        // Selects or clears every row. The selection change then triggers the debounced count.
        allCheckBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob,ov,nv)->{
            Platform.runLater(()->{
                if (nv) {
                    tableView.getSelectionModel().selectAll();
                } else {
                    tableView.getSelectionModel().clearSelection();
                }
            });
        });
        hBox.getChildren().add(allCheckBox);
        hBox.getChildren().add(new Separator(Orientation.VERTICAL));

        // The backup and album choices appear only when enabled. The first choice is the default.
        diskChoiceBox = new ChoiceBox<>();
        diskChoiceBox.getItems().add("资源库");
        if (BaseViewModel.checkBackUpEnable()) {
            diskChoiceBox.getItems().add("备份盘");
        }
        if (BaseViewModel.checkAlbumEnable()) {
            diskChoiceBox.getItems().add("相册");
        }
        diskChoiceBox.setValue("资源库");
        diskChoiceBox.setPrefWidth(100);
        hBox.getChildren().add(diskChoiceBox);
        // Each type change rebuilds the predicate. getCategoryByName turns the chosen label into
        // the category that rows are compared against.
        typeBox = new ChoiceBox<>();
        typeBox.getItems().add("全部");
        typeBox.getItems().add("视频");
        typeBox.getItems().add("音频");
        typeBox.getItems().add("图片");
        typeBox.getItems().add("文档");
        typeBox.getItems().add("压缩包");
        typeBox.getItems().add("其他");
        typeBox.setValue("全部");
        typeBox.setPrefWidth(100);
        typeBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, ov, nv) -> changePredicate());
        hBox.getChildren().add(new Label("类型："));
        hBox.getChildren().add(typeBox);
        hBox.getChildren().add(new Label("大小>="));
        // Minimum size in MB: minimum 20, maximum 1024000, initial 100 and step 100.
        sizeSpinner = new Spinner<>(20, 1024000, 100, 100);
        sizeSpinner.setEditable(true);
        sizeSpinner.valueProperty().addListener((ChangeListener<Integer>) (ob, ov, nv) -> changePredicate());
        // Guards typed text. Text with non-digits resets the value to the old text, or to 100 if
        // the old text was empty; "1a" after "1" gives 1. Emptying the field sets 100. A number
        // above 1024000, such as 2000000, restores the old text's value.
        sizeSpinner.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                sizeSpinner.getValueFactory().setValue(StringUtils.isEmpty(oldValue) ? 100 : Integer.valueOf(oldValue));
            } else {
                if (StringUtils.isNotEmpty(newValue)) {
                    if (Long.parseLong(newValue) > 1024000) {
                        sizeSpinner.getValueFactory().setValue(Integer.valueOf(oldValue));
                    }
                } else {
                    sizeSpinner.getValueFactory().setValue(100);
                }
            }
        });
        sizeSpinner.setPrefWidth(120);
        hBox.getChildren().add(sizeSpinner);
        hBox.getChildren().add(new Label("MB"));
        hBox.getChildren().add(new Separator(Orientation.VERTICAL));
        // Cell width follows this box's width minus 40, with 30 px rows.
        tableView = new DynamicTableView<FileItem>();
        tableView.setTable_id("weigui_table");
        tableView.cellWidthProperty().bind(widthProperty().subtract(40));
        tableView.setCellHeight(30);
        Supplier<DynamicTableCell<FileItem>> lineCell = () -> new ToolsLineCell(tableView);
        tableView.setCellFactory(lineCell);
        // Any click hides the last menu. A right click builds a new menu from getMenus, so its
        // items match the selection at that moment; an empty selection gives a menu with no items.
        tableView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;
            @Override
            public void handle(MouseEvent event) {
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton() == MouseButton.SECONDARY) {
                    ContextMenu newContextMenu = new ContextMenu();
                    newContextMenu.getItems().addAll(getMenus());
                    newContextMenu.show(tableView, event.getScreenX(), event.getScreenY());
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                }
            }
        });
        VBox.setVgrow(tableView, Priority.ALWAYS);
        ScrollThumbSizing.enable(tableView);
        // The table is ordered by FileSizeComparator.
        tableView.changeComparator(new FileSizeComparator(false));
        tableView.setPlaceHolder(new Label("暂无数据"));
        refreshBtn = new Button("开始扫描");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.SEARCH));
        // While a scan runs, this button requests a stop. The scan loops check stopped and end at
        // their next check.
        refreshBtn.setOnMouseClicked(event -> {
            if (command.isRunning()) {
                stopped = true;
                if (null != tooltip) {
                    tooltip.hide();
                }
                refreshBtn.setText("正在停止...");
            } else {
                command.execute();
            }
        });
        Button selectFolderBtn = new Button("扫描指定目录", new FontIcon(Feather.FOLDER_PLUS));
        // The click is consumed so it does not reach parent handlers. The dialog returns a set of
        // tree items. A non-empty set replaces scanFolders and starts the scan, while an empty one
        // changes nothing.
        selectFolderBtn.setOnMouseClicked(event -> {
            event.consume();
            SelectFolderDialog selectFolderDialog = new SelectFolderDialog(BaseViewModel.modalPane, "选择目录", "");
            selectFolderDialog.setSuccessCallback((object) -> {
                LinkedHashSet<MyCheckBoxTreeItem<FileItem>> selectedFolders = (LinkedHashSet<MyCheckBoxTreeItem<FileItem>>) object;
                if (!selectedFolders.isEmpty()) {
                    scanFolders.clear();
                    scanFolders.addAll(selectedFolders);
                    command.execute();
                }
            });

            Platform.runLater(()->{
                selectFolderDialog.show();
            });
        });
        // While running, the disk choice and folder button are disabled. When the scan ends, the
        // text is reset, which replaces any progress or stopping text.
        command.runningProperty().addListener((ChangeListener<Boolean>) (ob, ov, nv)->{
            diskChoiceBox.setDisable(nv);
            selectFolderBtn.setDisable(nv);
            if (nv) {
                refreshBtn.setText("正在扫描...");
            } else {
                refreshBtn.setText("开始扫描");
            }
        });
        hBox.getChildren().add(refreshBtn);
        hBox.getChildren().add(selectFolderBtn);
        getChildren().add(hBox);
        // Installs the filter once at build time so the 100 MB default applies from the first
        // scan.
        changePredicate();

        getChildren().add(tableView);
        HBox hBox1 = new HBox(10);
        hBox1.setAlignment(Pos.CENTER_LEFT);
        Label selectInfo = new Label();
        selectInfo.getStyleClass().add("info");

        selectInfo.textProperty().bind(selectedInfo);

        hBox1.getChildren().add(selectInfo);
        hBox1.getChildren().add(new Spacer());
        // Capped at 600 px. Centre ellipsis keeps both the start and the end of a long folder list
        // visible.
        folderInfo = new Label();
        folderInfo.setMaxWidth(600.0);
        folderInfo.getStyleClass().add("info");
        folderInfo.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        hBox1.getChildren().add(folderInfo);
        hBox1.getChildren().add(new Spacer());
        Label label = new Label();
        label.getStyleClass().add("info");
        // The count shows filtered rows, not all rows; an empty list shows the waiting text.
        tableView.getTableView().getItems().addListener((ListChangeListener<FileItem>) change-> {
            Platform.runLater(()->{
                if (tableView.getItems().isEmpty()) {
                    label.setText("等待扫描");
                } else {
                    label.setText("已扫描出 " + tableView.getFilteredItems().size() + " 个文件");
                }
            });
        });
        // Each selection change restarts the 200 ms debounce.
        tableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<FileItem>) change-> {
            startCountSelected();
        });
        hBox1.getChildren().add(label);
        getChildren().add(hBox1);
    }

    /**
     * Installs a new predicate, which makes the table filter again; the lambda reads the spinner
     * and type box on each test. The MB value becomes bytes: 100 gives 104,857,600, so a 150 MB
     * file passes and a 99 MB file is hidden. An empty category turns off the type test; otherwise
     * categories must match, ignoring case.
     */
    private void changePredicate() {
        tableView.setPredicate((item)-> {
            long sizeLimit = Long.parseLong(sizeSpinner.getValue().toString()) * 1048576;
            boolean showData = item.getSize() >= sizeLimit;
            boolean sameType = true;
            String type = AliWebApiUtils.getCategoryByName(typeBox.getValue());
            if (StringUtils.isNotEmpty(type)) {
                sameType = item.getCategory().equalsIgnoreCase(type);
            }
            return showData && sameType;
        });
    }

    /**
     * Builds a fresh menu list on each call. selectedItems is the live selection list, so the
     * handlers act on whatever is selected when clicked, and several of them use only the first
     * item. An empty selection returns an empty list.
     */
    public List<MenuItem> getMenus() {
        List<MenuItem> menuItems = new ArrayList<>();

        List<FileItem> selectedItems = tableView.getSelectionModel().getSelectedItems();
        if (null == selectedItems || selectedItems.isEmpty()) {
            return new ArrayList<>();
        }
        // 打开位置
        final MenuItem openLocationMenu = new MenuItem("打开位置", new FontIcon(BootstrapIcons.GEO));
        // Routes by which of the user record's drive ids owns the first item. For the main drive,
        // disk_type 1 or 2 picks the menu to switch to. openFolder then opens the item's folder,
        // and its callback publishes the matching changeFolder event. A drive id matching none of
        // the three does nothing.
        openLocationMenu.setOnAction(event -> {
            String drive_id = selectedItems.get(0).getDrive_id();
            if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
                if (BaseViewModel.userRecord.getDisk_type() == 1) {
                    BaseViewModel.MsgCenter.publish("change_main_menu", "资源库");
                } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                    BaseViewModel.MsgCenter.publish("change_main_menu", "网盘");
                }
                BaseViewModel.openFolder("openFolder_resources", drive_id, selectedItems.get(0).getFile_id(), msg->{
                    BaseViewModel.MsgCenter.publish("changeFolder_resources", selectedItems.get(0).getFile_id());
                });
            } else if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "备份盘");
                BaseViewModel.openFolder("openFolder_back_up", drive_id, selectedItems.get(0).getFile_id(), msg->{
                    BaseViewModel.MsgCenter.publish("changeFolder_back_up", selectedItems.get(0).getFile_id());
                });
            } else if (drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
                BaseViewModel.MsgCenter.publish("change_main_menu", "相册");
                BaseViewModel.openFolder("openFolder_album", drive_id, selectedItems.get(0).getFile_id(), msg->{
                    BaseViewModel.MsgCenter.publish("changeFolder_album", selectedItems.get(0).getFile_id());
                });
            }
        });
        //清晰度
        final MenuItem playMenu = new MenuItem("选择清晰度", new FontIcon(Feather.FILM));
        // Added only for a single selected video; plays the first selected item.
        playMenu.setOnAction(event -> {
            Platform.runLater(() -> {
                MpvRunUtils.playFileItem(selectedItems.get(0), true);
            });
        });
        //回收站
        final MenuItem trashItem = new MenuItem("放入回收站", new FontIcon(Feather.TRASH));
        // After confirmation, the work runs on a new thread so the remote calls stay off the FX
        // thread. A folder anywhere in the selection sets hasFolder.
        trashItem.setOnAction(event -> {
            Platform.runLater(() -> {
                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "放入回收站的文件可以在回收站进行恢复", "是否确认要把选中的" + selectedItems.size() + "个文件放入回收站？");
                dialog.setClearOnClose(true);
                dialog.setDialogCallback(result -> {
                    new Thread(() -> {
                        AtomicBoolean hasFolder = new AtomicBoolean(false);
                        StringBuffer ids = new StringBuffer();
                        for (FileItem selectedItem : selectedItems) {
                            ids.append(",").append(selectedItem.getFile_id());
                            if ("folder".equalsIgnoreCase(selectedItem.getType())) {
                                hasFolder.set(true);
                            }
                        }
                        // disk_type 1 trashes through AliWebApiUtils and disk_type 2 deletes by id
                        // list. Other values make no remote call, but the rows are still removed
                        // below.
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            AliWebApiUtils.trashItems(selectedItems);
                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            // deleteCharAt(0) strips the leading comma: ",a,b" becomes "a,b". A
                            // non-empty message in the reply is shown as an error.
                            JSONObject rObj = BaseViewModel.pan115Api.deleteFiles(BaseViewModel.userRecord.getOpen_access_token(), ids.deleteCharAt(0).toString(), "");
                            if (rObj != null && StringUtils.isNotEmpty(rObj.getString("message"))) {
                                Platform.runLater(() -> {
                                    BaseViewModel.MsgCenter.publish("message", 500, rObj.getString("message"));
                                });
                            }
                        }
                        // Refresh events use the first item's drive and parent, even when the
                        // selection spans several folders.
                        if (hasFolder.get()) {
                            BaseViewModel.MsgCenter.publish("refreshFolder_" + selectedItems.get(0).getDrive_id(), selectedItems.get(0).getParent_file_id());
                            BaseViewModel.MsgCenter.publish("refreshFileList_" + selectedItems.get(0).getDrive_id(), selectedItems.get(0).getParent_file_id());
                        }
                        // Rows are removed from the table regardless of the remote outcome.
                        Platform.runLater(() -> {
                            tableView.getItems().removeAll(selectedItems);
                            tableView.refresh();
                        });
                    }).start();
                });
                dialog.show();
            });
        });
        //删除
        final MenuItem deleteItem = new MenuItem("彻底删除", new FontIcon(BootstrapIcons.TRASH));
        // Same flow as the trash handler, but the items are always deleted through AliWebApiUtils,
        // whatever the disk type.
        deleteItem.setOnAction(event -> {
            Platform.runLater(() -> {
                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "文件删除后将不可恢复", "是否确认要彻底删除选中的" + selectedItems.size() + "个文件？");
                dialog.setClearOnClose(true);
                dialog.setDialogCallback(result -> {
                    new Thread(() -> {
                        AtomicBoolean hasFolder = new AtomicBoolean(false);
                        for (FileItem selectedItem : selectedItems) {
                            if ("folder".equalsIgnoreCase(selectedItem.getType())) {
                                hasFolder.set(true);
                            }
                        }
                        AliWebApiUtils.deleteItems(selectedItems);
                        if (hasFolder.get()) {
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
        //复制到
        final MenuItem copyItem = new MenuItem("资源库", new FontIcon(Feather.FOLDER));
        // Configures the shared copyMoveDialog with tab 0 and operation type 1. On success it
        // refreshes the destination folder's list and tree.
        copyItem.setOnAction(event -> {
            BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(0);
            BaseViewModel.copyMoveDialog.setOprType(1);
            BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });
        // Same as the copy item above but opens tab 1.
        final MenuItem copyBackUpItem = new MenuItem("备份盘", new FontIcon(Feather.CLOUD));
        copyBackUpItem.setOnAction(event -> {
            BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(1);
            BaseViewModel.copyMoveDialog.setOprType(1);
            BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                BaseViewModel.MsgCenter.publish("refreshFileList_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
                BaseViewModel.MsgCenter.publish("refreshFolder_" + destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
            });
            BaseViewModel.copyMoveDialog.show();
        });
        // The backup-drive entries are offered only when backup is enabled.
        Menu copyMenu;
        if (BaseViewModel.checkBackUpEnable()) {
            copyMenu = new Menu("复制到", new FontIcon(Material2OutlinedAL.FILE_COPY), copyItem, copyBackUpItem);
        } else {
            copyMenu = new Menu("复制到", new FontIcon(Material2OutlinedAL.FILE_COPY), copyItem);
        }
        //移动到
        final MenuItem moveItem = new MenuItem("资源库", new FontIcon(Feather.FOLDER));
        // Operation type 2. On success it removes the rows, refreshes the first item's source
        // folder and refreshes the destination.
        moveItem.setOnAction(event -> {
            BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(0);
            BaseViewModel.copyMoveDialog.setOprType(2);
            BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                Platform.runLater(()->{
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
        final MenuItem moveBackUpItem = new MenuItem("备份盘", new FontIcon(Feather.CLOUD));
        moveBackUpItem.setOnAction(event -> {
            BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
            BaseViewModel.copyMoveDialog.selectTab(1);
            BaseViewModel.copyMoveDialog.setOprType(2);
            BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
            BaseViewModel.copyMoveDialog.setSuccessCallback(obj -> {
                FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) obj;
                Platform.runLater(()->{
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
        if (BaseViewModel.checkBackUpEnable()) {
            moveMenu = new Menu("移动到", new FontIcon(Feather.MOVE), moveItem, moveBackUpItem);
        } else {
            moveMenu = new Menu("移动到", new FontIcon(Feather.MOVE), moveItem);
        }

        // Menu order: open location for a single item only, play for a single video only, then
        // copy and move, then trash and delete.
        if (selectedItems.size() == 1) {
            menuItems.add(openLocationMenu);
        }
        if (selectedItems.size() == 1 && "video".equalsIgnoreCase(selectedItems.get(0).getCategory())) {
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
}
