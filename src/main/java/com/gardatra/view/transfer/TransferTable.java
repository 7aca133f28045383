/*
 * Builds a panel with four views: live download and upload tables driven by DownloadManager and
 * UploadManager, and download and upload history tables loaded from the record DAOs in
 * BaseViewModel. createView builds every view once, which also assigns the four table fields. It
 * then subscribes to user changes and shows the live download view; changeTab later swaps which
 * single view is the panel's child. The constructor hands the two live tables to the managers'
 * pools. Row buttons, menus and double-clicks call back into those managers or delete database
 * rows directly. Several operations run on new threads and post list changes back through
 * Platform.runLater.
 */
package com.gardatra.view.transfer;

import atlantafx.base.controls.Spacer;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.TaskStatus;
import com.gardatra.entity.UploadRecord;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SystemUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.ConfirmDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A VBox whose only child at any time is one of the four boxes built below. All handlers reach the
 * tables through the fields, so the fields must be assigned before any handler runs or any binding
 * reads them.
 */
public class TransferTable extends VBox {

    /**
     * Set only through setRootPane. It is stored but not read elsewhere in this class; setting it
     * is what starts the speed timer.
     */
    StackPane rootPane;
    /**
     * Each box/table pair is built once by its init method. changeTab attaches and detaches the
     * boxes, so row state and selections survive switching tabs.
     */
    VBox downloadingBox;
    TableView<DownloadRecord> downloadingTableView;
    VBox downloadHistoryBox;
    TableView<DownloadRecord> downloadHistoryTableView;
    VBox uploadingBox;
    TableView<UploadRecord> uploadingTableView;
    VBox uploadHistoryBox;
    TableView<UploadRecord> uploadHistoryTableView;
    /**
     * Created by setRootPane. Its task fires first after 100 ms and then every 200 ms at a fixed
     * rate.
     */
    Timer showSpeedTimer;

    /**
     * Order matters: createView assigns downloadingTableView and uploadingTableView. Calling
     * initPool before it would pass null tables to the managers.
     */
    public TransferTable() {
        createView();
        // Both managers receive the live tables themselves, not copies of their items, so rows
        // they add or change appear in this panel.
        DownloadManager.initPool(downloadingTableView);
        UploadManager.initPool(uploadingTableView);
    }

    /**
     * Stores the pane and starts the periodic speed refresh. Each call creates and schedules a new
     * Timer. The task only posts work to the JavaFX thread, so the timer thread itself never
     * touches the UI.
     */
    public void setRootPane(StackPane rootPane) {
        this.rootPane = rootPane;
        showSpeedTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer's own background thread, so the calls into
                // the speed sessions are posted to the JavaFX application thread.
                Platform.runLater(() -> {
                    try {
                        // Both calls sit in one try. If the download call throws, the upload call
                        // is skipped for that tick, and the exception is swallowed so nothing
                        // reaches the FX thread's handler.
                        DownloadManager.GlobalDownloadSpeedSession.getSpeedStr("下载：");
                        UploadManager.GlobalUploadSpeedSession.getSpeedStr("上传：");
                    } catch (Exception e) {

                    }
                });
            }
        };
        showSpeedTimer.scheduleAtFixedRate(task, 100, 200);
    }

    /**
     * Builds the live download view: a toolbar (start all, pause all, clear menu, auto-clear
     * checkbox, an optional tip and a summary label) above downloadingTableView. The table has
     * name, progress, speed, size, status and action columns. This method assigns the
     * downloadingTableView field that the constructor later passes to DownloadManager.initPool.
     */
    private VBox initDownloading() {
        VBox downloadingBox = new VBox(10);
        VBox.setVgrow(downloadingBox, Priority.ALWAYS);
        downloadingBox.setPadding(new Insets(10));
        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.CENTER_LEFT);
        Button refreshBtn = new Button("开始全部");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.PLAY));
        // Runs on a new thread so the click returns at once. With an empty table nothing happens,
        // not even resume. Otherwise DownloadManager.resume is called, then each record that is
        // not finished and has no download thread is set to NEW with zero speed. Records that
        // already hold a thread are left as they are. Errors are swallowed.
        refreshBtn.setOnMouseClicked(event -> {
            new Thread(() -> {
                try {
                    if (!downloadingTableView.getItems().isEmpty()) {
                        DownloadManager.resume();
                        for (DownloadRecord record : downloadingTableView.getItems()) {
                            // Both conditions are needed: a finished record is never reset, and a
                            // record with a live thread keeps its current status.
                            if (record.getDownloadThread() == null && record.getStatus() != TaskStatus.FINISHED.getStatus()) {
                                record.setStatus(TaskStatus.NEW.getStatus());
                                record.setSpeedPro(0l);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }).start();
        });
        hBox.getChildren().add(refreshBtn);
        Button pauseBtn = new Button("暂停全部");
        pauseBtn.setGraphic(new FontIcon(BootstrapIcons.PAUSE));
        // Pausing is delegated entirely to DownloadManager on the JavaFX thread; this view changes
        // no record state itself.
        pauseBtn.setOnMouseClicked(event -> {
            DownloadManager.pause();
        });
        hBox.getChildren().add(pauseBtn);
        // Both clear-all items open a confirmation dialog and call DownloadManager.clearAll on a
        // new thread from its callback. This item passes false as the first argument and the "all
        // tasks and files" item passes true, matching the dialog texts that keep or delete the
        // files. Other arguments are identical.
        MenuItem clearMenu = new MenuItem("清除所有任务");
        clearMenu.setOnAction(event -> {
            try {
                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "确定要清除所有下载任务记录，并保留文件么？");
                dialog.setClearOnClose(true);
                dialog.setDialogCallback((result) -> {
                    new Thread(() -> {
                        DownloadManager.clearAll(false, true, null);
                    }).start();
                });
                dialog.show();
            } catch (Exception ex) {
            }
        });
        // Runs DownloadManager.clearFinish straight away on the JavaFX thread, with no
        // confirmation dialog.
        MenuItem clearFinishMenu = new MenuItem("清除已完成任务记录");
        clearFinishMenu.setOnAction(event -> {
            DownloadManager.clearFinish();
        });
        MenuItem clearMenu2 = new MenuItem("清除所有任务和文件");
        clearMenu2.setOnAction(event -> {
            try {
                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "确定要清除所有下载任务和删除对应的文件么？");
                dialog.setClearOnClose(true);
                dialog.setDialogCallback((result) -> {
                    new Thread(() -> {
                        DownloadManager.clearAll(true, true, null);
                    }).start();
                });
                dialog.show();
            } catch (Exception ex) {
            }
        });
        // Menu entries appear in this order: finished only, all records keeping files, all records
        // with files.
        MenuButton menuButton = new MenuButton("清除任务", null, clearFinishMenu, clearMenu, clearMenu2);
        hBox.getChildren().add(menuButton);
        // Starts selected. Switching it on removes rows whose status is FINISHED at once;
        // switching it off removes nothing and restores nothing. While it is on, the progress
        // column also removes rows as they reach 100 percent.
        CheckBox checkBoxRemoveFinished = new CheckBox("自动清除已完成任务记录");
        checkBoxRemoveFinished.setSelected(true);
        checkBoxRemoveFinished.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if ((boolean) newValue) {
                Platform.runLater(() -> {
                    try {
                        if (!downloadingTableView.getItems().isEmpty()) {
                            // removeIf tests every row in one pass. Rows that are not finished,
                            // including stopped and failed ones, stay.
                            downloadingTableView.getItems().removeIf((downloadRecord) ->
                                    downloadRecord.getStatus() == TaskStatus.FINISHED.getStatus()
                            );
                        }
                    } catch (Exception ex) {

                    }
                });
            }
        });
        hBox.getChildren().add(checkBoxRemoveFinished);

        // Created for every user but added to the toolbar only when the current user's disk_type
        // is 1. For any other value the label is never shown.
        Label tipLabel = new Label("    阿里云盘官方限制了并发数，建议设置为单任务、5线程，以免下载失败。");
        tipLabel.setStyle("-fx-font-size:12");
        tipLabel.getStyleClass().add("warning");
        tipLabel.setWrapText(true);
        tipLabel.setMaxWidth(600);
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            hBox.getChildren().add(tipLabel);
        }
        // The table is created here, after the toolbar handlers that mention it. Those handlers
        // read the field only when clicked. The summary binding and the name column's width
        // binding below read it immediately, so they must stay after this line.
        downloadingTableView = new TableView();
        ScrollThumbSizing.enable(downloadingTableView);

        Label infoLabel = new Label();
        infoLabel.getStyleClass().add("info");
        // Recomputed when the item list changes (rows added, removed or replaced), not when a
        // record's size changes in place. Every row is counted, but negative sizes are left out of
        // the total. Example: sizes 100, -1 and 200 give "3 个文件" followed by formatFileSize(300).
        // An empty list gives an empty string. A non-empty list whose sizes sum to 0 shows only
        // the count.
        StringBinding totalSize = Bindings.createStringBinding(() -> {
            long fileNum = 0;
            long size = 0;
            for (DownloadRecord item : downloadingTableView.getItems()) {
                fileNum++;
                if (item.getSize() >= 0) {
                    size = size + item.getSize();
                }
            }
            StringBuffer msgBuffer = new StringBuffer();
            if (fileNum > 0) {
                msgBuffer.append(fileNum).append(" 个文件 ").append("  ");
            }
            if (size > 0) {
                msgBuffer.append(StringUtils.formatFileSize(size));
            }
            if (msgBuffer.length() > 0) {
                return msgBuffer.toString();
            }
            return "";
        }, downloadingTableView.getItems());
        infoLabel.textProperty().bind(totalSize);
        hBox.getChildren().add(new Spacer());
        hBox.getChildren().add(infoLabel);
        hBox.getChildren().add(new Spacer(10));
        downloadingBox.getChildren().add(hBox);
        VBox.setVgrow(downloadingTableView, Priority.ALWAYS);
        // The instance initializer binds the name column's preferred width to the table width
        // minus 540. That leaves room for the five fixed columns (90+90+90+100+150 = 520) plus 20
        // pixels. Example: a 1200 px wide table gives the name column 660 px.
        TableColumn<DownloadRecord, String> nameColumn = new TableColumn<>("文件") {
            {  //注意，此处是一个代码块，而非静态代码块，和构造函数一样，在new中执行。
                prefWidthProperty().bind(downloadingTableView.widthProperty().subtract(540));
            }
        };

        nameColumn.setStyle("-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        // A null or blank name sets empty text and returns without calling super.updateItem. Any
        // other name is shown with four leading spaces as an indent. The empty flag is only
        // checked once the name is non-blank.
        nameColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (item == null || item.trim().length() == 0) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item = "    " + item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            }
        });

        TableColumn<DownloadRecord, Long> sizeColumn = new TableColumn("大小");
        sizeColumn.setPrefWidth(90);
        sizeColumn.setResizable(false);
        sizeColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        sizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));
        // Shows the byte count through StringUtils.formatFileSize; a null size shows nothing.
        sizeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        super.updateItem(item, empty);
                        setText(StringUtils.formatFileSize(item));
                    }
                }
            }
        });
        // No cell factory is set, so the default cell shows the statusPro value's text as given.
        TableColumn<DownloadRecord, Integer> statusColumn = new TableColumn("状态");
        statusColumn.setPrefWidth(100);
        statusColumn.setResizable(false);
        statusColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("statusPro"));

        TableColumn<DownloadRecord, Double> progressColumn = new TableColumn("进度");
        progressColumn.setPrefWidth(90);
        progressColumn.setResizable(false);
        progressColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        progressColumn.setCellValueFactory(new PropertyValueFactory<>("progressPro"));
        // Shows the value followed by " %". The removal test uses intValue, so 99.9 does not count
        // and 100.0 does. The record is read from the row now, while the cell still belongs to it,
        // and removed on a later pulse. This way the items list is not changed while the table is
        // still updating this cell.
        progressColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        super.updateItem(item, empty);
                        setText(item + " %");
                        if (item.intValue() >= 100 && checkBoxRemoveFinished.isSelected()) {
                            DownloadRecord finishedRecord = getTableRow().getItem();
                            Platform.runLater(() -> {
                                // Removal is by object, so if the record has already gone (for
                                // example, through the checkbox listener) this does nothing.
                                // refresh then redraws the rows that remain.
                                downloadingTableView.getItems().remove(finishedRecord);
                                downloadingTableView.refresh();
                            });
                        }
                    }
                }
            }
        });
        TableColumn<DownloadRecord, Long> speedColumn = new TableColumn("速度");
        speedColumn.setPrefWidth(90);
        speedColumn.setResizable(false);
        speedColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        speedColumn.setCellValueFactory(new PropertyValueFactory<>("speedPro"));
        // A null or zero speed shows blank text, so idle and stopped rows have an empty speed
        // cell. Any other value is shown as a formatted size per second. Exceptions during
        // formatting are swallowed and leave the previous text.
        speedColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                try {
                    if (item == null || item.intValue() == 0) {
                        setText("");
                    } else {
                        if (empty) {
                            setText("");
                            super.setGraphic(null);
                        } else {
                            super.updateItem(item, empty);
                            setText(StringUtils.formatFileSize(item) + "/秒");
                        }
                    }
                } catch (Exception ex) {

                }

            }
        });

        TableColumn<DownloadRecord, Integer> oprColumn = new TableColumn("操作");
        oprColumn.setPrefWidth(150);
        oprColumn.setResizable(false);
        oprColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        oprColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        // The action cell's value is the record id, and its button box is rebuilt only when that
        // value changes. Because == compares Integer references, equal ids from -128 to 127 always
        // match (those boxes are shared), while larger ids match only when they are the same
        // object. Two nulls, for an empty cell that stays empty, also count as unchanged.
        oprColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                // same id object as before: keep the existing buttons
                if (item == getItem()) {
                    setText("");
                } else {
                    // setText("") always runs, so the cell shows only its graphic. An empty row
                    // drops the graphic; a filled row gets a fresh box of buttons.
                    super.updateItem(item, empty);
                    setText("");
                    if (empty) {
                        super.setGraphic(null);
                    } else {
                        HBox oprBox = new HBox(10);
                        oprBox.setAlignment(Pos.CENTER);
                        Button switchBtn = new Button("打开位置");
                        switchBtn.setOnMouseClicked(event -> {
                            try {
                                // The record is found by the row's current index at click time,
                                // not captured when the box was built. It therefore follows
                                // whatever record this reused cell now shows. An out-of-range
                                // index throws, and the exception is reported through MsgCenter
                                // with status 500.
                                DownloadRecord downloadRecord = downloadingTableView.getItems().get(this.getIndex());
                                if (null != downloadRecord && StringUtils.isNotEmpty(downloadRecord.getFile_path())) {
                                    File file = new File(downloadRecord.getFile_path());
                                    SystemUtils.openFile(file);
                                }
                            } catch (Exception e) {
                                BaseViewModel.MsgCenter.publish("message", 500, "打开文件夹出错了！" + e.getLocalizedMessage());
                            }
                        });
                        MenuItem menuItem = new MenuItem("删除记录");
                        menuItem.setOnAction(event -> {
                            // Plain record removal: clearItem with false, run on the JavaFX thread
                            // without confirmation. An out-of-range index throws here without
                            // being caught.
                            DownloadRecord downloadRecord = downloadingTableView.getItems().get(this.getIndex());
                            if (null != downloadRecord) {
                                DownloadManager.clearItem(downloadRecord,false);
                            }

                        });
                        MenuItem menuItem2 = new MenuItem("删除记录及文件");
                        menuItem2.setOnAction(event -> {
                            try {
                                // If the index lookup throws because the row has gone, the
                                // exception is printed and no dialog is shown. After confirmation,
                                // clearItem with true runs on a new thread.
                                DownloadRecord chosenRecord = downloadingTableView.getItems().get(this.getIndex());
                                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "确定要清除下载任务和删除相关文件么？");
                                dialog.setClearOnClose(true);
                                dialog.setDialogCallback((result) -> {
                                    new Thread(() -> {
                                        // The record was taken from this cell's row when the menu
                                        // item was clicked, before the dialog opened.
                                        DownloadRecord downloadRecord = chosenRecord;
                                        if (null != downloadRecord) {
                                            DownloadManager.clearItem(downloadRecord,true);
                                        }
                                    }).start();

                                });
                                dialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        });
                        MenuButton delBtn = new MenuButton("删除", null, menuItem, menuItem2);

                        oprBox.getChildren().add(switchBtn);
                        oprBox.getChildren().add(delBtn);
                        super.setGraphic(oprBox);
                    }
                }
            }
        });

        // Each row installs its click handler again on every non-empty update, so the lambda
        // always captures the record the row currently shows.
        downloadingTableView.setRowFactory(new Callback<>() {
            @Override
            public TableRow<DownloadRecord> call(TableView<DownloadRecord> table) {
                return new TableRow<>() {
                    @Override
                    protected void updateItem(DownloadRecord downloadRecord, boolean empty) {
                        super.updateItem(downloadRecord, empty);
                        if (!empty) {
                            // double click toggles between running and stopped
                            setOnMouseClicked(mouseEvent -> {
                                // Only a primary-button click with a count of 2 or more acts.
                                // Finished records ignore it; for all others the toggle runs on a
                                // new thread.
                                if (mouseEvent.getClickCount() >= 2 && mouseEvent.getButton() == MouseButton.PRIMARY) {
                                    if (downloadRecord.getStatus() == TaskStatus.FINISHED.getStatus()) {
                                        return;
                                    }
                                    new Thread(() -> {
                                        // No worker thread is taken as idle: the manager is
                                        // resumed and the record marked NEW with zero speed.
                                        if (downloadRecord.getDownloadThread() == null) {
                                            DownloadManager.resume();
                                            downloadRecord.setStatus(TaskStatus.NEW.getStatus());
                                            downloadRecord.setSpeedPro(0l);
                                        } else {
                                            try {
                                                // For a running record, the thread is stopped and
                                                // detached, its speed zeroed and its status set to
                                                // STOPPED. It is then saved with createOrUpdate so
                                                // the stopped state persists. Failures in stop or in
                                                // the save are ignored, and the later steps still
                                                // run.
                                                downloadRecord.getDownloadThread().stop();
                                                downloadRecord.setDownloadThread(null);
                                            } catch (Exception e) {

                                            }
                                            downloadRecord.setSpeedPro(0l);
                                            downloadRecord.setStatus(TaskStatus.STOPPED.getStatus());
                                            try {
                                                BaseViewModel.downloadRecordDao.createOrUpdate(downloadRecord);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }).start();
                                }

                            });
                        }

                    }
                };
            }
        });
        // Columns are added in display order (name, progress, speed, size, status, action), which
        // differs from the order they were built in.
        downloadingTableView.getColumns().addAll(nameColumn, progressColumn, speedColumn, sizeColumn, statusColumn, oprColumn);
        downloadingTableView.setTableMenuButtonVisible(false);
        downloadingTableView.setPlaceholder(new Label("没有记录"));
        downloadingBox.getChildren().add(downloadingTableView);
        return downloadingBox;
    }

    /**
     * Builds the download history view: a refresh button and a clear menu above
     * downloadHistoryTableView, which getDownloadHistory fills at the end of this method. Rows
     * come from the database. The action column reloads each record by id to choose between retry
     * and open location.
     */
    private VBox initDownloadHistory() {
        VBox tab2VBox = new VBox(10);
        VBox.setVgrow(tab2VBox, Priority.ALWAYS);
        tab2VBox.setPadding(new Insets(10));
        HBox hBox = new HBox(10);
        Button refreshBtn = new Button("刷新");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        refreshBtn.setOnMouseClicked(event -> {
            getDownloadHistory();
        });
        hBox.getChildren().add(refreshBtn);
        MenuItem menuItem1 = new MenuItem("清除所有下载记录");
        // Deletes this user's history rows that match the status filter, on the JavaFX thread. The
        // table is cleared and a success message posted only if the delete does not throw. Files
        // on disk are not touched.
        menuItem1.setOnAction(event -> {
            try {
                DeleteBuilder<DownloadRecord, Integer> statementBuilder = BaseViewModel.downloadRecordDao.deleteBuilder();
                statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id())
                        .and().in("status", "3,99");
                BaseViewModel.downloadRecordDao.delete(statementBuilder.prepare());
                downloadHistoryTableView.getItems().clear();
                BaseViewModel.MsgCenter.publish("message", 200, "所有下载记录已清除");
            } catch (Exception ex) {

            }

        });
        MenuItem menuItem2 = new MenuItem("清除所有下载记录及文件");
        menuItem2.setOnAction(event -> {
            try {
                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "确定要清除所有下载任务记录和删除对应的文件么？");
                dialog.setClearOnClose(true);
                dialog.setDialogCallback((result) -> {
                    new Thread(() -> {
                        // The query runs before the delete, so the records and the paths that
                        // deleteFile needs are still available afterwards. The table is emptied
                        // through runLater because this code runs on a worker thread. Files are
                        // removed only after the rows are gone. A SQLException stops all later
                        // steps without any message.
                        try {
                            QueryBuilder<DownloadRecord, Integer> statementBuilder = BaseViewModel.downloadRecordDao.queryBuilder();
                            statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id())
                                    .and().in("status", "3,99");
                            // The ordering has no effect on what gets deleted; it only fixes the
                            // order in which files are removed, newest id first.
                            statementBuilder.orderBy("id", false);
                            List<DownloadRecord> userRecordList = BaseViewModel.downloadRecordDao.query(statementBuilder.prepare());
                            DeleteBuilder<DownloadRecord, Integer> statementBuilder2 = BaseViewModel.downloadRecordDao.deleteBuilder();
                            statementBuilder2.where().eq("user_id", BaseViewModel.userRecord.getUser_id())
                                    .and().in("status", "3,99");
                            BaseViewModel.downloadRecordDao.delete(statementBuilder2.prepare());
                            Platform.runLater(() -> downloadHistoryTableView.getItems().clear());
                            for (DownloadRecord downloadRecord : userRecordList) {
                                downloadRecord.deleteFile();
                            }
                            BaseViewModel.MsgCenter.publish("message", 200, "所有下载记录和相关文件已删除");
                        } catch (SQLException e) {
                        }
                    }).start();
                });
                dialog.show();
            } catch (Exception ex) {

            }

        });
        MenuButton clearAllDownloadBtn = new MenuButton("清除任务", null, menuItem1, menuItem2);
        hBox.getChildren().add(clearAllDownloadBtn);
        tab2VBox.getChildren().add(hBox);
        // Created here, after the clear handlers that use it; those handlers run only when
        // clicked.
        downloadHistoryTableView = new TableView();
        ScrollThumbSizing.enable(downloadHistoryTableView);
        VBox.setVgrow(downloadHistoryTableView, Priority.ALWAYS);
        // The width follows the surrounding box, not the table, minus 410. The three fixed columns
        // take 100+120+150 = 370. Example: a 1000 px box gives the name column 590 px.
        TableColumn<DownloadRecord, String> nameColumn = new TableColumn<>("文件") {
            {
                prefWidthProperty().bind(tab2VBox.widthProperty().subtract(400 + 10));
            }
        };

        nameColumn.setStyle("-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (item == null || item.trim().length() == 0) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item = "    " + item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            }
        });

        TableColumn<DownloadRecord, Long> sizeColumn = new TableColumn("大小");
        sizeColumn.setPrefWidth(100);
        sizeColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        sizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));
        sizeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    // Unlike the live view, super.updateItem is called before the empty check for
                    // a non-null size.
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(StringUtils.formatFileSize(item));
                    }
                }
            }
        });

        // The raw status integer is turned into display text by TaskStatus.getDownloadTitle.
        TableColumn<DownloadRecord, Integer> statusColumn = new TableColumn("状态");
        statusColumn.setPrefWidth(120);
        statusColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(TaskStatus.getDownloadTitle(item));
                    }
                }
            }
        });
        TableColumn<DownloadRecord, Integer> oprColumn = new TableColumn("操作");
        oprColumn.setPrefWidth(150);
        oprColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        oprColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        // Each rebuild runs a database query by id on the JavaFX thread. The loaded record only
        // decides which button appears and feeds the retry action. Open location and both deletes
        // work from the id at click time.
        oprColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                if (item == getItem()) {
                    setText("");
                } else {
                    super.updateItem(item, empty);
                    setText("");
                    if (empty) {
                        super.setGraphic(null);
                    } else {
                        HBox oprBox = new HBox(10);
                        oprBox.setAlignment(Pos.CENTER);
                        DownloadRecord finalDownloadRecord = null;
                        try {
                            // If the lookup throws, finalDownloadRecord stays null and the row
                            // shows open location instead of retry.
                            finalDownloadRecord = BaseViewModel.downloadRecordDao.queryForId(item);
                        } catch (Exception e) {

                        }
                        Button retryBtn = new Button("重试");
                        DownloadRecord downloadRecord = finalDownloadRecord;
                        // Retry builds a FileItem from the stored drive id, file id, name and size
                        // before anything is deleted, since it copies those fields from the
                        // record. It then deletes the old file and database row and removes the
                        // row from both tables. Finally it asks DownloadManager to download again
                        // to the same path. Any exception, including one from a record that could
                        // not be loaded, is swallowed, and steps already done stay done.
                        retryBtn.setOnMouseClicked(event -> {
                            try {
                                FileItem fileItem = new FileItem();
                                fileItem.setDrive_id(downloadRecord.getDriver_id());
                                fileItem.setFile_id(downloadRecord.getFile_id());
                                fileItem.setName(downloadRecord.getName());
                                fileItem.setSize(downloadRecord.getSize());
                                downloadRecord.deleteFile();
                                BaseViewModel.downloadRecordDao.delete(downloadRecord);
                                downloadHistoryTableView.getItems().remove(getTableRow().getItem());
                                // Matches by id rather than by object, because the live table
                                // holds its own record instances.
                                downloadingTableView.getItems().removeIf(r -> r.getId() == downloadRecord.getId());
                                downloadHistoryTableView.refresh();
                                DownloadManager.downloadFile(downloadRecord.getUser_id(), fileItem, downloadRecord.getFile_path());
                            } catch (Exception e) {

                            }

                        });
                        Button switchBtn = new Button("打开位置");
                        switchBtn.setOnMouseClicked(event -> {
                            try {
                                // The record is read again at click time, so the path used is the
                                // one stored now, not when the box was built.
                                DownloadRecord recordToOpen = BaseViewModel.downloadRecordDao.queryForId(item);
                                if (null != recordToOpen && StringUtils.isNotEmpty(recordToOpen.getFile_path())) {
                                    File file = new File(recordToOpen.getFile_path());
                                    SystemUtils.openFile(file);
                                }
                            } catch (Exception e) {
                                BaseViewModel.MsgCenter.publish("message", 500, "打开文件夹出错了！" + e.getLocalizedMessage());
                            }

                        });
                        MenuItem menuItem = new MenuItem("删除记录");
                        menuItem.setOnAction(event -> {
                            try {
                                // The database row is deleted first; then only the first table row
                                // with the same id is removed and the table redrawn.
                                BaseViewModel.downloadRecordDao.deleteById(item);
                                for (int i = 0; i < downloadHistoryTableView.getItems().size(); i++) {
                                    if (downloadHistoryTableView.getItems().get(i).getId() == item) {
                                        downloadHistoryTableView.getItems().remove(i);
                                        downloadHistoryTableView.refresh();
                                        break;
                                    }
                                }
                                BaseViewModel.MsgCenter.publish("message", 200, "下载记录已删除！");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        MenuItem menuItem2 = new MenuItem("删除记录及文件");
                        menuItem2.setOnAction(event -> {
                            try {
                                ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "", "确定要清除下载任务和删除相关文件么？");
                                dialog.setClearOnClose(true);
                                dialog.setDialogCallback((result) -> {
                                    new Thread(() -> {
                                        try {
                                            // The record is read before deleteById so its file
                                            // path is still known after the row is gone. Table
                                            // removal goes through runLater because this code runs
                                            // on a worker thread, and the file is deleted last. A
                                            // SQLException is reported through MsgCenter with
                                            // status 500.
                                            DownloadRecord recordToDelete = BaseViewModel.downloadRecordDao.queryForId(item);
                                            BaseViewModel.downloadRecordDao.deleteById(item);
                                            Platform.runLater(() -> {
                                                for (int i = 0; i < downloadHistoryTableView.getItems().size(); i++) {
                                                    if (downloadHistoryTableView.getItems().get(i).getId() == item) {
                                                        downloadHistoryTableView.getItems().remove(i);
                                                        downloadHistoryTableView.refresh();
                                                        break;
                                                    }
                                                }
                                            });
                                            recordToDelete.deleteFile();
                                            BaseViewModel.MsgCenter.publish("message", 200, "下载记录和相关文件已删除！");
                                        } catch (SQLException e) {
                                            BaseViewModel.MsgCenter.publish("message", 500, "删除记录及文件出错了！" + e.getLocalizedMessage());
                                        }
                                    }).start();
                                });
                                dialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        });
                        MenuButton delBtn = new MenuButton("删除", null, menuItem, menuItem2);

                        // failed downloads offer a retry instead of opening the location
                        if (finalDownloadRecord != null && finalDownloadRecord.getStatus() == TaskStatus.FAILED.getStatus()) {
                            oprBox.getChildren().add(retryBtn);
                        } else {
                            oprBox.getChildren().add(switchBtn);
                        }
                        oprBox.getChildren().add(delBtn);
                        super.setGraphic(oprBox);
                    }
                }
            }
        });
        // Only four columns here: history rows have no progress or speed.
        downloadHistoryTableView.getColumns().addAll(nameColumn, sizeColumn, statusColumn, oprColumn);
        downloadHistoryTableView.setTableMenuButtonVisible(false);
        downloadHistoryTableView.setPlaceholder(new Label("没有记录"));
        // Fills the table at build time. This reads BaseViewModel.userRecord, which therefore has
        // to be set before the panel is constructed.
        getDownloadHistory();
        tab2VBox.getChildren().add(downloadHistoryTableView);
        return tab2VBox;
    }

    /**
     * Builds the live upload view. It matches the download view, but uses plain clear buttons
     * instead of a menu, has no tip label, and binds the record's progress and speed properties
     * directly. It assigns uploadingTableView, which the constructor passes to
     * UploadManager.initPool.
     */
    private VBox initUploading() {
        VBox tab2VBox = new VBox(10);
        VBox.setVgrow(tab2VBox, Priority.ALWAYS);
        tab2VBox.setPadding(new Insets(10));
        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.CENTER_LEFT);
        Button refreshBtn = new Button("开始全部");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.PLAY));
        // Same reset rule as the download button: resume, then each record that is not finished
        // and has no upload thread becomes NEW with zero speed. Unlike downloads, this runs on the
        // JavaFX thread, not on a new thread.
        refreshBtn.setOnMouseClicked(event -> {
            try {
                if (!uploadingTableView.getItems().isEmpty()) {
                    UploadManager.resume();
                    for (UploadRecord record : uploadingTableView.getItems()) {
                        if (record.getUploadThread() == null && record.getStatus() != TaskStatus.FINISHED.getStatus()) {
                            record.setStatus(TaskStatus.NEW.getStatus());
                            record.setSpeed(0l);
                        }
                    }
                }
            } catch (Exception e) {

            }
        });
        hBox.getChildren().add(refreshBtn);
        Button pauseBtn = new Button("暂停全部");
        pauseBtn.setGraphic(new FontIcon(BootstrapIcons.PAUSE));
        pauseBtn.setOnMouseClicked(event -> {
            UploadManager.pause();
        });
        hBox.getChildren().add(pauseBtn);
        Button clearAllDownloadBtn = new Button("清除全部");
        clearAllDownloadBtn.setGraphic(new FontIcon(BootstrapIcons.X));
        // Calls UploadManager.clearAll with true at once, with no confirmation dialog; errors are
        // ignored.
        clearAllDownloadBtn.setOnMouseClicked(event -> {
            try {
                UploadManager.clearAll(true, null);
            } catch (Exception e) {

            }
        });
        hBox.getChildren().add(clearAllDownloadBtn);
        Button clearDownloadedBtn = new Button("清除已完成");
        clearDownloadedBtn.setGraphic(new FontIcon(BootstrapIcons.CHECK2_SQUARE));
        // Delegates to UploadManager.clearFinish on the JavaFX thread; errors are ignored.
        clearDownloadedBtn.setOnMouseClicked(event -> {
            try {
                UploadManager.clearFinish();
            } catch (Exception e) {

            }
        });
        hBox.getChildren().add(clearDownloadedBtn);
        // Same auto-clear rule as downloads: switching it on removes FINISHED rows now, and while
        // it is on the progress column removes rows that reach 100.
        CheckBox checkBoxRemoveFinished = new CheckBox("自动清除已完成任务记录");
        checkBoxRemoveFinished.setSelected(true);
        checkBoxRemoveFinished.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if ((boolean) newValue) {
                Platform.runLater(() -> {
                    try {
                        if (!uploadingTableView.getItems().isEmpty()) {
                            uploadingTableView.getItems().removeIf((uploadRecord) ->
                                    uploadRecord.getStatus() == TaskStatus.FINISHED.getStatus()
                            );
                        }
                    } catch (Exception ex) {

                    }
                });
            }
        });
        hBox.getChildren().add(checkBoxRemoveFinished);
        uploadingTableView = new TableView();
        ScrollThumbSizing.enable(uploadingTableView);
        Label infoLabel = new Label();
        infoLabel.getStyleClass().add("info");
        // Same summary as the download view: a count of all rows plus the total of sizes that are
        // not negative, recomputed only when the list changes.
        StringBinding totalSize = Bindings.createStringBinding(() -> {
            long fileNum = 0;
            long size = 0;
            for (UploadRecord item : uploadingTableView.getItems()) {
                fileNum++;
                if (item.getSize() >= 0) {
                    size = size + item.getSize();
                }
            }
            StringBuffer msgBuffer = new StringBuffer();
            if (fileNum > 0) {
                msgBuffer.append(fileNum).append(" 个文件 ").append("  ");
            }
            if (size > 0) {
                msgBuffer.append(StringUtils.formatFileSize(size));
            }
            if (msgBuffer.length() > 0) {
                return msgBuffer.toString();
            }
            return "";
        }, uploadingTableView.getItems());
        infoLabel.textProperty().bind(totalSize);
        hBox.getChildren().add(new Spacer());
        hBox.getChildren().add(infoLabel);
        hBox.getChildren().add(new Spacer(10));
        tab2VBox.getChildren().add(hBox);
        VBox.setVgrow(uploadingTableView, Priority.ALWAYS);
        // The name column gets the table width minus 550; the five fixed columns here also sum to
        // 520, leaving 30 pixels spare.
        TableColumn<UploadRecord, String> nameColumn = new TableColumn<>("文件") {
            {  //注意，此处是一个代码块，而非静态代码块，和构造函数一样，在new中执行。
                prefWidthProperty().bind(uploadingTableView.widthProperty().subtract(550));
            }
        };

        nameColumn.setStyle("-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (item == null || item.trim().length() == 0) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item = "    " + item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            }
        });

        TableColumn<UploadRecord, Long> sizeColumn = new TableColumn("大小");
        sizeColumn.setPrefWidth(90);
        sizeColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        sizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));
        sizeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        super.updateItem(item, empty);
                        setText(StringUtils.formatFileSize(item));
                    }
                }
            }
        });

        TableColumn<UploadRecord, Integer> statusColumn = new TableColumn("状态");
        statusColumn.setPrefWidth(100);
        statusColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("statusPro"));

        TableColumn<UploadRecord, Double> progressColumn = new TableColumn("进度");
        progressColumn.setPrefWidth(90);
        progressColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        progressColumn.setCellValueFactory(new PropertyValueFactory<>("progress"));
        progressColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        super.updateItem(item, empty);
                        setText(item + " %");
                        // Same removal as downloads: the integer part must be at least 100 and the
                        // checkbox on. The record is read now and removed on a later pulse.
                        if (item.intValue() >= 100 && checkBoxRemoveFinished.isSelected()) {
                            UploadRecord finishedRecord = getTableRow().getItem();
                            Platform.runLater(() -> {
                                uploadingTableView.getItems().remove(finishedRecord);
                                uploadingTableView.refresh();
                            });
                        }
                    }
                }
            }
        });
        TableColumn<UploadRecord, Long> speedColumn = new TableColumn("速度");
        speedColumn.setPrefWidth(90);
        speedColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        speedColumn.setCellValueFactory(new PropertyValueFactory<>("speed"));
        speedColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                try {
                    // Null or zero speed shows blank text; errors during formatting are swallowed.
                    if (item == null || item.intValue() == 0) {
                        setText("");
                    } else {
                        if (empty) {
                            setText("");
                            super.setGraphic(null);
                        } else {
                            super.updateItem(item, empty);
                            setText(StringUtils.formatFileSize(item) + "/秒");
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });

        TableColumn<UploadRecord, Integer> oprColumn = new TableColumn("操作");
        oprColumn.setPrefWidth(150);
        oprColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        oprColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        // Same id-reference test as the download action cell decides whether the box is rebuilt.
        oprColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                if (item == getItem()) {
                    setText("");
                } else {
                    super.updateItem(item, empty);
                    setText("");
                    if (empty) {
                        super.setGraphic(null);
                    } else {
                        HBox oprBox = new HBox(10);
                        oprBox.setAlignment(Pos.CENTER);
                        Button switchBtn = new Button("打开位置");
                        switchBtn.setOnMouseClicked(event -> {
                            try {
                                // Looked up by the row's index at click time; a failure is
                                // reported through MsgCenter with status 500.
                                UploadRecord uploadRecord = uploadingTableView.getItems().get(this.getIndex());
                                if (null != uploadRecord && StringUtils.isNotEmpty(uploadRecord.getFile_path())) {
                                    File file = new File(uploadRecord.getFile_path());
                                    SystemUtils.openFile(file);
                                }
                            } catch (Exception e) {
                                BaseViewModel.MsgCenter.publish("message", 500, "打开文件位置出错了！" + e.getLocalizedMessage());
                            }
                        });
                        Button delBtn = new Button("删除");
                        delBtn.setOnMouseClicked(event -> {
                            try {
                                // Passes the record at the row's current index to
                                // UploadManager.clearItem. There is no confirmation and no option
                                // to delete files; exceptions are printed.
                                UploadRecord uploadRecord = uploadingTableView.getItems().get(this.getIndex());
                                UploadManager.clearItem(uploadRecord);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        });
                        oprBox.getChildren().add(switchBtn);
                        oprBox.getChildren().add(delBtn);
                        super.setGraphic(oprBox);
                    }
                }
            }
        });

        // Same double-click toggle as downloads, using the upload thread, the speed property and
        // uploadRecordDao. Finished records ignore it.
        uploadingTableView.setRowFactory(new Callback<>() {
            @Override
            public TableRow<UploadRecord> call(TableView<UploadRecord> table) {
                return new TableRow<>() {
                    @Override
                    protected void updateItem(UploadRecord uploadRecord, boolean empty) {
                        super.updateItem(uploadRecord, empty);
                        if (!empty) {
                            // double click toggles between running and stopped
                            setOnMouseClicked(mouseEvent -> {
                                if (mouseEvent.getClickCount() >= 2 && mouseEvent.getButton() == MouseButton.PRIMARY) {
                                    if (uploadRecord.getStatus() == TaskStatus.FINISHED.getStatus()) {
                                        return;
                                    }
                                    new Thread(() -> {
                                        if (uploadRecord.getUploadThread() == null) {
                                            UploadManager.resume();
                                            uploadRecord.setStatus(TaskStatus.NEW.getStatus());
                                            uploadRecord.setSpeed(0l);
                                        } else {
                                            try {
                                                // Stopping detaches the thread, zeroes speed, sets
                                                // STOPPED and saves the record. Failures in stop or
                                                // in the save are ignored.
                                                uploadRecord.getUploadThread().stop();
                                                uploadRecord.setUploadThread(null);
                                            } catch (Exception e) {

                                            }
                                            uploadRecord.setSpeed(0l);
                                            uploadRecord.setStatus(TaskStatus.STOPPED.getStatus());
                                            try {
                                                BaseViewModel.uploadRecordDao.createOrUpdate(uploadRecord);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }).start();
                                }
                            });
                        }
                    }
                };
            }
        });
        uploadingTableView.getColumns().addAll(nameColumn, progressColumn, speedColumn, sizeColumn, statusColumn, oprColumn);
        uploadingTableView.setTableMenuButtonVisible(false);
        uploadingTableView.setPlaceholder(new Label("没有记录"));
        tab2VBox.getChildren().add(uploadingTableView);
        return tab2VBox;
    }

    /**
     * Builds the upload history view: refresh and clear-all buttons above uploadHistoryTableView,
     * filled by getUploadHistory at the end. Each row offers open location and delete.
     */
    private VBox initUploadHistory() {
        VBox tab2VBox = new VBox(10);
        VBox.setVgrow(tab2VBox, Priority.ALWAYS);
        tab2VBox.setPadding(new Insets(10));
        HBox hBox = new HBox(10);
        Button refreshBtn = new Button("刷新");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        refreshBtn.setOnMouseClicked(event -> {
            getUploadHistory();
        });
        hBox.getChildren().add(refreshBtn);
        Button clearAllBtn = new Button("清除所有上传记录");
        clearAllBtn.setGraphic(new FontIcon(BootstrapIcons.CHECK2_SQUARE));
        // Deletes this user's upload history rows that match the status filter, on the JavaFX
        // thread, then empties the table. There is no confirmation or message. A failure leaves
        // the table as it was.
        clearAllBtn.setOnMouseClicked(event -> {
            try {
                DeleteBuilder<UploadRecord, Integer> statementBuilder = BaseViewModel.uploadRecordDao.deleteBuilder();
                statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id())
                        .and().in("status", "3,99");
                BaseViewModel.uploadRecordDao.delete(statementBuilder.prepare());
                uploadHistoryTableView.getItems().clear();
            } catch (Exception e) {

            }
        });
        hBox.getChildren().add(clearAllBtn);
        tab2VBox.getChildren().add(hBox);
        uploadHistoryTableView = new TableView();
        ScrollThumbSizing.enable(uploadHistoryTableView);
        VBox.setVgrow(uploadHistoryTableView, Priority.ALWAYS);
        TableColumn<UploadRecord, String> nameColumn = new TableColumn<>("文件") {
            {
                // Same sizing as the download history: the box width minus 410, with 370 taken by
                // the fixed columns.
                prefWidthProperty().bind(tab2VBox.widthProperty().subtract(400 + 10));
            }
        };

        nameColumn.setStyle("-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (item == null || item.trim().length() == 0) {
                    setText("");
                } else {
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item = "    " + item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            }
        });

        TableColumn<UploadRecord, Long> sizeColumn = new TableColumn("大小");
        sizeColumn.setPrefWidth(100);
        sizeColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        sizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));
        sizeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(StringUtils.formatFileSize(item));
                    }
                }
            }
        });

        TableColumn<UploadRecord, Integer> statusColumn = new TableColumn("状态");
        statusColumn.setPrefWidth(120);
        statusColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
        // The status integer is turned into text by TaskStatus.getUploadTitle.
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                if (item == null) {
                    setText("");
                } else {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(TaskStatus.getUploadTitle(item));
                    }
                }
            }
        });
        TableColumn<UploadRecord, Integer> oprColumn = new TableColumn("操作");
        oprColumn.setPrefWidth(150);
        oprColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        oprColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 12 ;");
        oprColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                if (item == getItem()) {
                    setText("");
                } else {
                    super.updateItem(item, empty);
                    setText("");
                    if (empty) {
                        super.setGraphic(null);
                    } else {
                        HBox oprBox = new HBox(10);
                        oprBox.setAlignment(Pos.CENTER);
                        Button switchBtn = new Button("打开位置");
                        // The record is reloaded by id. If its stored path is an existing regular
                        // file, the parent folder is opened. Otherwise the path itself goes to
                        // openFile, which covers folders and paths that are not existing files.
                        switchBtn.setOnMouseClicked(event -> {
                            try {
                                UploadRecord uploadRecord = BaseViewModel.uploadRecordDao.queryForId(item);
                                if (null != uploadRecord && StringUtils.isNotEmpty(uploadRecord.getFile_path())) {
                                    File file = new File(uploadRecord.getFile_path());
                                    if (file.isFile()) {
                                        SystemUtils.openFile(file.getParentFile());
                                    } else {
                                        SystemUtils.openFile(file);
                                    }
                                }
                            } catch (Exception e) {
                                BaseViewModel.MsgCenter.publish("message", 500, "打开文件夹出错了！" + e.getLocalizedMessage());
                            }
                        });
                        Button delBtn = new Button("删除");
                        delBtn.setOnMouseClicked(event -> {
                            try {
                                // The record is read before deleting so its name can go into the
                                // message. Only the first table row with that id is removed. Any
                                // exception, including one from a record that could not be loaded,
                                // is swallowed.
                                UploadRecord uploadRecord = BaseViewModel.uploadRecordDao.queryForId(item);
                                BaseViewModel.uploadRecordDao.deleteById(item);
                                for (int i = 0; i < uploadHistoryTableView.getItems().size(); i++) {
                                    if (uploadHistoryTableView.getItems().get(i).getId() == item) {
                                        uploadHistoryTableView.getItems().remove(i);
                                        uploadHistoryTableView.refresh();
                                        break;
                                    }
                                }
                                BaseViewModel.MsgCenter.publish("message", 200, "《" + uploadRecord.getName() + "》上传记录已删除");
                            } catch (Exception e) {

                            }
                        });
                        oprBox.getChildren().add(switchBtn);
                        oprBox.getChildren().add(delBtn);
                        super.setGraphic(oprBox);
                    }
                }
            }
        });
        uploadHistoryTableView.getColumns().addAll(nameColumn, sizeColumn, statusColumn, oprColumn);
        uploadHistoryTableView.setTableMenuButtonVisible(false);

        uploadHistoryTableView.setPlaceholder(new Label("没有记录"));
        // Fills the table at build time; needs BaseViewModel.userRecord to be set already.
        getUploadHistory();
        tab2VBox.getChildren().add(uploadHistoryTableView);
        return tab2VBox;
    }

    /**
     * Loads this user's upload records that match the status filter, newest id first, at most 200
     * rows from offset 0. The query finishes before the table is cleared, so a failure leaves the
     * old rows in place; on success they are all replaced.
     */
    private void getUploadHistory() {
        try {
            QueryBuilder<UploadRecord, Integer> statementBuilder = BaseViewModel.uploadRecordDao.queryBuilder();
            statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id()).and()
                    .in("status", "3,99");
            statementBuilder.orderBy("id", false);
            statementBuilder.limit(200l).offset(0l);
            List<UploadRecord> userRecordList = BaseViewModel.uploadRecordDao.query(statementBuilder.prepare());
            uploadHistoryTableView.getItems().clear();
            uploadHistoryTableView.getItems().addAll(userRecordList);
        } catch (Exception e) {

        }
    }

    /**
     * Same query and replacement rule as getUploadHistory, for download records: newest first, at
     * most 200. Old rows are kept if the query throws.
     */
    private void getDownloadHistory() {
        try {
            QueryBuilder<DownloadRecord, Integer> statementBuilder = BaseViewModel.downloadRecordDao.queryBuilder();
            statementBuilder.where().eq("user_id", BaseViewModel.userRecord.getUser_id())
                    .and().in("status", "3,99");
            statementBuilder.orderBy("id", false);
            statementBuilder.limit(200l).offset(0l);
            List<DownloadRecord> userRecordList = BaseViewModel.downloadRecordDao.query(statementBuilder.prepare());
            downloadHistoryTableView.getItems().clear();
            downloadHistoryTableView.getItems().addAll(userRecordList);
        } catch (Exception e) {

        }
    }

    /**
     * Builds all four boxes, which assigns the four table fields, then subscribes to user changes
     * and shows the live download view.
     */
    private void createView() {
        getStyleClass().add("bordered");
        VBox.setVgrow(this, Priority.ALWAYS);
        downloadingBox = initDownloading();
        downloadHistoryBox = initDownloadHistory();
        uploadingBox = initUploading();
        uploadHistoryBox = initUploadHistory();
        // On a transferUserChange message, CountFolderSizeUtils is cleared and both managers are
        // told about the change. Both histories are then reloaded for the new user, and a
        // changeShortCutFolder message is published. Upload is changed before download, and both
        // managers before the history reloads.
        BaseViewModel.MsgCenter.subscribe("transferUserChange", (key, payload) -> {
            CountFolderSizeUtils.clear();
            UploadManager.changeUser();
            DownloadManager.changeUser();
            getDownloadHistory();
            getUploadHistory();
            BaseViewModel.MsgCenter.publish("changeShortCutFolder", null);
        });
        // The live download view is the first one shown.
        changeTab("正在下载");
    }


    /**
     * Shows one box by replacing this panel's children. The history tabs query the database again
     * each time they are opened; the live tabs just reattach their existing boxes. A name matching
     * none of the four leaves the current view unchanged.
     */
    public void changeTab(String tab) {
        if ("正在下载".equalsIgnoreCase(tab)) {
            getChildren().clear();
            getChildren().add(downloadingBox);
        } else if ("下载历史".equalsIgnoreCase(tab)) {
            getDownloadHistory();
            getChildren().clear();
            getChildren().add(downloadHistoryBox);
        } else if ("正在上传".equalsIgnoreCase(tab)) {
            getChildren().clear();
            getChildren().add(uploadingBox);
        }else if ("上传历史".equalsIgnoreCase(tab)){
            getUploadHistory();
            getChildren().clear();
            getChildren().add(uploadHistoryBox);
        }
    }

}
