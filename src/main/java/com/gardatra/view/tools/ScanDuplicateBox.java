/*
 * Finds files with identical content in the user's cloud drives and lets the user pick copies to
 * move to the trash. A scan starts from the drive roots chosen in the scope menu, or from folders
 * chosen in a dialog. It lists them page by page on a five-thread pool through GetItemsThread and
 * groups files by content hash. A group enters the table once it has two copies. Selection is a
 * flag on each FileItem. The rule buttons in the draggable helper panel set those flags, and
 * startCountSelected waits 200 ms, then countSelected sums the flags over allItems into the status
 * line. The stopped flag lets the refresh button end a running scan from the UI thread.
 */
package com.gardatra.view.tools;

import atlantafx.base.controls.CaptionMenuItem;
import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.Popover;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileSizeComparator;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.disk.GetItemsThread;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.MsgDialog;
import com.gardatra.view.extend.SelectFolderDialog;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Toolbar, duplicate table and status bar stacked vertically. setRootPane must be called before
 * the helper button is first clicked, because createPopover adds its panel to rootPane.
 */
public class ScanDuplicateBox extends VBox {
    /**
     * Wraps scan(). The constructor builds it with the background flag set, so the refresh and
     * folder buttons start a scan without blocking the UI; its running property greys out the
     * other controls.
     */
    private Command command;
    private ChoiceBox<String> typeBox;
    private MenuButton filterMenu;
    private Button refreshBtn;
    private Spinner<Integer> sizeSpinner;
    private DynamicTableView<DuplicateItem> tableView;
    /**
     * Files whose selected flag countSelected sums. scan adds every file it reads, changePredicate
     * rebuilds it from the visible groups, and deletion removes trashed files. A copy-on-write
     * set, since the scan thread, delete threads and the timer thread all touch it.
     */
    private CopyOnWriteArraySet<FileItem> allItems = new CopyOnWriteArraySet<>();

    /**
     * Scope flags read by scan to choose which drive roots to walk. The menu listeners refuse to
     * clear the last one that is set, so at least one root is planned when the user only uses the
     * menu.
     */
    private AtomicBoolean resourcesScope = new AtomicBoolean(true);
    /**
     * Starts true only when the backup drive is enabled, matching the menu item, which exists and
     * starts checked only in that case.
     */
    private AtomicBoolean backupScope = new AtomicBoolean(BaseViewModel.checkBackUpEnable());
    private AtomicBoolean albumScope = new AtomicBoolean(false);

    private StackPane selectHelpPopover;

    private StackPane rootPane;

    /**
     * Folders picked in the folder dialog. When non-empty, scan walks only these instead of the
     * drive roots. scan clears it in its finally block, so the next plain refresh scans whole
     * drives again.
     */
    private LinkedHashSet< MyCheckBoxTreeItem<FileItem>> scanFolders=new LinkedHashSet<>();
    /**
     * Holds the pending delayed count so a newer request can cancel it; see startCountSelected.
     */
    private Timer countSelectedTimer;

    /**
     * Bound to the left status label; countSelected writes it through runLater.
     */
    private StringProperty selectedInfo=new SimpleStringProperty();

    private Label folderInfo;

    /**
     * Set on the UI thread by the refresh button and read by the scan thread between folders and
     * between results, hence volatile. scan resets it at start and in its finally block.
     */
    private volatile boolean stopped=false;

    private Popover tooltip;

    /**
     * Creates the popover once and reuses it. Each call shows it 10 px below the refresh button,
     * centred on it, and hides it after five seconds. Example: screen bounds minX 100, maxX 200,
     * minY 50, height 30 give an anchor at x 150, y 90.
     */
    private void showTip(){
        if(null==tooltip){
            tooltip=new Popover();
            tooltip.setDetachable(false);
            tooltip.setHeaderAlwaysVisible(false);
            tooltip.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
            tooltip.setContentNode(new Label("点击停止扫描任务"));
        }

        var bounds=refreshBtn.localToScreen(refreshBtn.getBoundsInLocal());

        tooltip.show(refreshBtn,(bounds.getMinX()+bounds.getMaxX())/2,bounds.getMinY()+bounds.getHeight()+10);

        Timeline timeline=new Timeline(new KeyFrame(Duration.seconds(5),event -> {
            tooltip.hide();
        }));
        timeline.play();
    }


    public StackPane getRootPane() {
        return rootPane;
    }

    /**
     * Host pane for the selection helper panel; the panel's drag limits are measured against its
     * size.
     */
    public void setRootPane(StackPane rootPane) {
        this.rootPane = rootPane;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Builds the top toolbar, the table and the bottom status bar, and wires each control to the
     * command, the filter or the delete flow. Ends with one changePredicate call so the filter is
     * installed before any scan fills the table.
     */
    public ScanDuplicateBox(){
        // The Action runs scan(). The trailing true asks the DelegateCommand to run it in the
        // background, which is why scan posts all UI work through Platform.runLater.
        command = new DelegateCommand(() -> new Action() {
            @Override
            protected void action() throws Exception {
                scan();
            }
        },true);
        setSpacing(10);
        setVgrow(this, Priority.ALWAYS);
        setPadding(new Insets(10));
        var hBox=new HBox(10);
        hBox.setStyle("-fx-font-size: 14px;");
        hBox.setAlignment(Pos.CENTER_LEFT);

        filterMenu=new MenuButton();
        filterMenu.setGraphic(new FontIcon(Feather.MENU));
        filterMenu.getStyleClass().add("flat");
        var caption=new CaptionMenuItem("扫描范围");
        filterMenu.getItems().add(caption);
        var resourcesScopeItem=new RadioMenuItem("资源库");
        resourcesScopeItem.setUserData(BaseViewModel.userRecord.getDrive_id());
        // A request to uncheck is accepted only if another scope is still on; the listener then
        // writes the flag back into the item. Example: with only the resource scope on, unchecking
        // finds backup and album false, keeps resourcesScope true, and setSelected(true) re-checks
        // the item.
        resourcesScopeItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
           if(newValue==false){
               if(backupScope.get() || albumScope.get()){
                   resourcesScope.set(newValue);
               }
           }else{
               resourcesScope.set(newValue);
           }
           resourcesScopeItem.setSelected(resourcesScope.get());
        });
        // Set after the listener is attached, so the listener runs once and resourcesScope stays
        // true.
        resourcesScopeItem.setSelected(true);
        filterMenu.getItems().add(resourcesScopeItem);

        // The backup item exists only when the backup drive is enabled, the same check that seeds
        // backupScope, so flag and item start in agreement.
        if(BaseViewModel.checkBackUpEnable()) {
            var backupScopeItem = new RadioMenuItem("备份盘");
            backupScopeItem.setSelected(true);
            backupScopeItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue==false){
                    if(resourcesScope.get() || albumScope.get()){
                        backupScope.set(newValue);
                    }
                }else{
                    backupScope.set(newValue);
                }
                backupScopeItem.setSelected(backupScope.get());
            });
            backupScopeItem.setUserData(BaseViewModel.userRecord.getBackup_drive_id());
            filterMenu.getItems().add(backupScopeItem);
        }
        // The album item starts unchecked, matching albumScope's initial false; it uses the same
        // last-scope guard as the other two.
        if(BaseViewModel.checkAlbumEnable()) {
            var albumScopeItem = new RadioMenuItem("相册");
            albumScopeItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue==false){
                    if(backupScope.get() || resourcesScope.get()){
                        albumScope.set(newValue);
                    }
                }else{
                    albumScope.set(newValue);
                }
                albumScopeItem.setSelected(albumScope.get());
            });
            albumScopeItem.setUserData(BaseViewModel.userRecord.getAlbum_drive_id());
            filterMenu.getItems().add(albumScopeItem);
        }
        hBox.getChildren().add(new Label("范围："));
        hBox.getChildren().add(filterMenu);

        typeBox=new ChoiceBox<>();
        typeBox.getItems().add("全部");
        typeBox.getItems().add("视频");
        typeBox.getItems().add("音频");
        typeBox.getItems().add("图片");
        typeBox.getItems().add("文档");
        typeBox.getItems().add("压缩包");
        typeBox.getItems().add("其他");
        typeBox.setValue("全部");
        typeBox.setPrefWidth(80);
        // Any change of category re-filters the table through changePredicate.
        typeBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            changePredicate();
        });
        hBox.getChildren().add(new Label("类型："));
        hBox.getChildren().add(typeBox);


        hBox.getChildren().add(new Label("大小>="));
        // Minimum size in MB for a group to show: range 0 to 1024000, start 0, step 100.
        // changePredicate turns it into bytes.
        sizeSpinner=new Spinner<>(0,1024000,0,100);
        sizeSpinner.setEditable(true);
        // Committed value changes re-filter the table the same way a category change does.
        sizeSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            changePredicate();
        });

        // Checks each edit of the spinner text. Non-digit text is rolled back: to the old text if
        // that was empty, otherwise to the old number. Digits above 1024000 restore the old value,
        // and clearing the field sets 100. Example: typing "12a" after "12" puts the value back to
        // 12.
        sizeSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.matches("\\d*")){
                if(oldValue.isEmpty()){
                    sizeSpinner.getEditor().setText(oldValue);
                }else{
                    sizeSpinner.getValueFactory().setValue(Integer.valueOf(oldValue));
                }
            }else{
                if(StringUtils.isNotEmpty(newValue)) {
                    if (Long.parseLong(newValue) > 1024000) {
                        sizeSpinner.getValueFactory().setValue(Integer.valueOf(oldValue));
                    }
                }else{
                    sizeSpinner.getValueFactory().setValue(100);
                }
            }
        });

        sizeSpinner.setPrefWidth(100);
        hBox.getChildren().add(sizeSpinner);
        hBox.getChildren().add(new Label("MB"));

        tableView=new DynamicTableView<>();
        // Row selection is off; the user picks individual copies through each FileItem's selected
        // flag.
        tableView.getTableView().setSelectionModel(null);
        tableView.setTable_id("weigui_table");
        // Cell width follows the box's width minus 40 px.
        tableView.cellWidthProperty().bind(widthProperty().subtract(40));
        tableView.setCellHeight(30);
        // Every row is a DuplicateLineCell that gets this box and the table.
        Supplier<DynamicTableCell<DuplicateItem>> lineCell=()->new DuplicateLineCell(this,tableView);
        tableView.setCellFactory(lineCell);
        setVgrow(tableView,Priority.ALWAYS);
        ScrollThumbSizing.enable(tableView);
        // Groups are ordered by a FileSizeComparator built with false.
        tableView.changeComparator(new FileSizeComparator(false));
        tableView.setPlaceHolder(new Label("暂无数据"));

        refreshBtn=new Button("扫描全部");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.SEARCH));
        // One button, two roles. While a scan runs, a click only raises stopped and shows the
        // stopping text; scan sees the flag at its next check and ends. Otherwise the click starts
        // a full scan.
        refreshBtn.setOnMouseClicked(event -> {
            if(command.isRunning()){
                stopped=true;
                if(null!=tooltip){
                    tooltip.hide();
                }
                refreshBtn.setText("正在停止...");
            }else {
                command.execute();
            }
        });
        hBox.getChildren().add(refreshBtn);
        Button selectFolderBtn=new Button("扫描指定目录",new FontIcon(Feather.FOLDER_PLUS));
        selectFolderBtn.setOnMouseClicked(event -> {
            event.consume();
            SelectFolderDialog selectFolderDialog = new SelectFolderDialog(BaseViewModel.modalPane, "选择目录", "");
            // The dialog returns the chosen tree items as a LinkedHashSet. An empty choice changes
            // nothing. Otherwise it replaces scanFolders and starts a scan limited to those
            // folders.
            selectFolderDialog.setSuccessCallback(object -> {
                LinkedHashSet<MyCheckBoxTreeItem<FileItem>> selectedFolders = (LinkedHashSet<MyCheckBoxTreeItem<FileItem>>) object;
                if (!selectedFolders.isEmpty()) {
                    scanFolders.clear();
                    scanFolders.addAll(selectedFolders);
                    command.execute();
                }
            });
            // The dialog is shown on a later pulse of the UI thread, after this click handler has
            // returned.
            Platform.runLater(()->selectFolderDialog.show());
        });
        hBox.getChildren().add(selectFolderBtn);


        hBox.getChildren().add(new Separator(Orientation.VERTICAL));

        Button helpBtn = new Button("选择助手");
        helpBtn.setGraphic(new FontIcon(BootstrapIcons.CHECK2_SQUARE));
        helpBtn.getStyleClass().add("accent");
        helpBtn.setOnMouseClicked(event -> {
            event.consume();
            showSelectPopover(helpBtn);
        });
        hBox.getChildren().add(helpBtn);



        var delBtn=new Button("删除选中");
        delBtn.setGraphic(new FontIcon(BootstrapIcons.TRASH));
        delBtn.getStyleClass().add("danger");
        // Runs on a new thread. It collects selected files only from groups that pass the current
        // filter, plus their total size; selected files in hidden groups are not deleted. With
        // nothing selected it posts a message; otherwise it opens the confirm dialog on the UI
        // thread.
        delBtn.setOnMouseClicked(event -> new Thread(()->{
            //确认操作
            List<FileItem> delItems=new ArrayList<>();
            long size=0;
            for(var item:tableView.getFilteredItems()){
                for(var fileItem:item.getFileItems()){
                    if(fileItem.isSelected()){
                        delItems.add(fileItem);
                        size+=fileItem.getSize();
                    }
                }
            }
            if(delItems.isEmpty()){
                BaseViewModel.MsgCenter.publish("message",500,"请选择需要删除的重复文件！");
            }else{
                long finalSize = size;
                Platform.runLater(()-> {
                    // Shows the count and the formatted total size gathered above. finalSize
                    // exists because the lambda needs an effectively final copy.
                    var dialog = new ConfirmDialog(BaseViewModel.modalPane, "操作确认", "是否确认要把选中的" + delItems.size() + "个文件（共" + StringUtils.formatFileSize(finalSize) + "）移动到回收站？", "");
                    dialog.setClearOnClose(true);
                    // The confirm callback starts another thread. It removes the selected files
                    // from their groups and from allItems, then updates the table and the
                    // selection summary on the UI thread. After that it sends delItems, the list
                    // built before the dialog, to the trash.
                    dialog.setDialogCallback(result->{
                        new Thread(()->{
                           List<DuplicateItem> removeItems=new ArrayList<>();
                           List<FileItem> removeAllItems=new ArrayList<>();
                            for(var item:tableView.getFilteredItems()){
                                for(var fileItem:item.getFileItems()){
                                    if(fileItem.isSelected()){
                                        removeAllItems.add( fileItem);
                                        item.getFileItems().remove(fileItem);
                                    }
                                    // A group left with one file or none is no longer a duplicate.
                                    // It is queued for removal from the table, and its remaining
                                    // file is dropped from allItems so the summary stops counting
                                    // it.
                                    if(item.getFileItems().size()<=1){
                                        removeItems.add(item);
                                        removeAllItems.addAll(item.getFileItems());
                                    }
                                }
                            }
                            if(!removeAllItems.isEmpty()){
                                allItems.removeAll(removeAllItems);
                            }
                            if(!removeItems.isEmpty()){
                                // Table items may only change on the UI thread, so the emptied
                                // groups are removed through runLater.
                                Platform.runLater(()->tableView.getItems().removeAll(removeItems));
                            }
                            // Posts the notice, schedules a recount of the selection and redraws
                            // rows whose groups lost files.
                            Platform.runLater(()->{
                                new MsgDialog(BaseViewModel.modalPaneTop,"操作提示","删除任务已提交").show();
                                startCountSelected();
                                tableView.refresh();
                            });
                            // Trash requests go out in batches of at most 100 files. Example: 250
                            // files make calls of 100, 100 and 50. The last partial batch is sent
                            // after the loop.
                            List<FileItem> batchItems=new ArrayList<>();
                            for(var fileItem : delItems) {
                                batchItems.add(fileItem);
                                if (batchItems.size() >= 100) {
                                    AliWebApiUtils.trashItems(batchItems);
                                    batchItems.clear();
                                }
                            }
                            //剩余项提交
                            if(batchItems.size()>=1){
                                AliWebApiUtils.trashItems(batchItems);
                                batchItems.clear();
                            }
                        }).start();
                    });
                    dialog.show();
                });

            }
        }).start());
        hBox.getChildren().add(delBtn);

        // While a scan runs, every control except the refresh button is disabled, because that
        // button is the only way to stop the scan. The label goes back to its idle text when the
        // command finishes.
        command.runningProperty().addListener((observableValue, oldValue, newValue) -> {
            filterMenu.setDisable(newValue);
            selectFolderBtn.setDisable(newValue);
            typeBox.setDisable(newValue);
            sizeSpinner.setDisable(newValue);
            delBtn.setDisable(newValue);
            helpBtn.setDisable(newValue);
            if(newValue){
                refreshBtn.setText("正在扫描...");
            }else{
                refreshBtn.setText("扫描全部");
            }
        });
        getChildren().add(hBox);
        // Installs the filter predicate before any scan fills the table; the predicate is built
        // later on the UI thread.
        changePredicate();
        getChildren().add(tableView);
        var hBox1=new HBox(10);
        hBox1.setAlignment(Pos.CENTER_LEFT);
        var selectInfo=new Label();
        selectInfo.getStyleClass().add("info");
        selectInfo.textProperty().bind(selectedInfo);
        hBox1.getChildren().add(selectInfo);
        hBox1.getChildren().add(new Spacer());

        // Shows which roots or folders the current scan covers. It is capped at 600 px with the
        // middle cut off.
        folderInfo=new Label();
        folderInfo.setMaxWidth(600);
        folderInfo.getStyleClass().add("info");
        folderInfo.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        hBox1.getChildren().add(folderInfo);
        hBox1.getChildren().add(new Spacer());

        var label=new Label();
        label.getStyleClass().add("info");
        // Right-hand status shows the number of groups in the full item list, filtered or not, or
        // the waiting text when the list is empty. The text is set on the UI thread.
        tableView.getItems().addListener((ListChangeListener<? super DuplicateItem>) change -> {
            Platform.runLater(()->{
                if(tableView.getItems().isEmpty()){
                    label.setText("等待扫描");
                }else{
                    label.setText("已扫描出 "+tableView.getItems().size()+" 组重复文件");
                }
            });
        });
        hBox1.getChildren().add(label);
        getChildren().add(hBox1);
    }

    /**
     * Runs off the JavaFX thread through the command, so UI changes go through Platform.runLater;
     * the table is cleared and filled through Platform.runLater too, in that order, as the groups are found. The folders
     * list is a work queue: each pass takes every pending folder, lists one page of it in the
     * pool, then handles the results. Files are grouped by content hash, and a group is shown
     * once it holds two copies.
     */
    private void scan() {
        // Reset before planning. Clearing allItems and scheduling a count makes the selection
        // summary go blank for the new scan.
        stopped=false;
        allItems.clear();
        startCountSelected();
        Platform.runLater(()->{
            // queued ahead of the groups this scan adds through runLater, so it cannot wipe them
            if(!tableView.getItems().isEmpty()){
                tableView.getItems().clear();
            }
            if(null!=selectHelpPopover){
                selectHelpPopover.setVisible(false);
            }
            showTip();
        });
        // folders is the work queue. folderMap maps a folder's file_id to the folder, so a child
        // can take its parent's path. total is the file count for the percentage, and stays 0 when
        // specific folders are scanned.
        LinkedList<FileItem> folders=new LinkedList<>();
        Map<String,FileItem> folderMap=new HashMap<>();
        long total=0;
        if(scanFolders.isEmpty()) {
            //获取所有文件夹，并规划本次扫描文件夹
            StringBuffer drive_id_buffer=new StringBuffer();
            StringBuffer folderInfoBuffer=new StringBuffer();
            if (resourcesScope.get()) {
                var baseFileItem = new FileItem(BaseViewModel.userRecord.getDrive_id(), BaseViewModel.userRecord.getDrive_id() + "@root", "资源库", "", "folder");
                baseFileItem.setNext_marker("first");
                baseFileItem.setPath("/资源库");
                folderMap.put(baseFileItem.getFile_id(), baseFileItem);
                folders.add(baseFileItem);
                folderInfoBuffer.append("，").append("资源库");
                drive_id_buffer.append(",").append(BaseViewModel.userRecord.getDrive_id());
            }
            if (backupScope.get()) {
                var baseFileItem = new FileItem(BaseViewModel.userRecord.getBackup_drive_id(), BaseViewModel.userRecord.getBackup_drive_id() + "@root", "备份盘", "", "folder");
                baseFileItem.setNext_marker("first");
                baseFileItem.setPath("/备份盘");
                folderMap.put(baseFileItem.getFile_id(), baseFileItem);
                folders.add(baseFileItem);
                folderInfoBuffer.append("，").append("备份盘");
                drive_id_buffer.append(",").append(BaseViewModel.userRecord.getBackup_drive_id());
            }
            if (albumScope.get()) {
                var baseFileItem = new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(), BaseViewModel.userRecord.getAlbum_drive_id() + "@root", "相册", "", "folder");
                baseFileItem.setNext_marker("first");
                baseFileItem.setPath("/相册");
                folderMap.put(baseFileItem.getFile_id(), baseFileItem);
                folders.add(baseFileItem);
                folderInfoBuffer.append("，").append("相册");
                drive_id_buffer.append(",").append(BaseViewModel.userRecord.getAlbum_drive_id());
            }
            Platform.runLater(()->{
                // Every part was appended with a leading separator, so deleteCharAt(0) drops the
                // first one. Example: "，资源库，备份盘" becomes "资源库，备份盘".
                folderInfo.setText("扫描范围："+folderInfoBuffer.deleteCharAt(0).toString());
            });
            // Asks for the file count of all chosen drives at once, their ids joined by commas
            // after dropping the leading comma. The percentage shown during the scan is based on
            // this number.
            total=AliWebApiUtils.getDriveFileCount(drive_id_buffer.deleteCharAt(0).toString(),"file","");
        }else{
            StringBuffer folderInfoBuffer=new StringBuffer();
            for (var scanFolder : scanFolders) {
                // The chosen folder's own FileItem is reused. Its path is reset to "/" plus its
                // name, so paths in the results are relative to that folder.
                var baseFileItem=scanFolder.getValue();
                baseFileItem.setNext_marker("first");
                baseFileItem.setPath("/"+baseFileItem.getName());
                folderMap.put(baseFileItem.getFile_id(),baseFileItem);
                folders.add(baseFileItem);
                folderInfoBuffer.append("，").append(baseFileItem.getName());
            }
            int folderNum=scanFolders.size(); // read now: the scan clears it before the label is set
            Platform.runLater(()->{
                folderInfo.setText("扫描范围："+folderInfoBuffer.deleteCharAt(0).toString()+" 等"+folderNum+"个文件夹");
            });
        }
        long num=0;

        // The pool is created lazily at the first submit with five fixed threads and an unbounded
        // queue. poolServices hands back results in completion order, not submit order.
        int poolSize=5;
        ThreadPoolExecutor pool = null;
        CompletionService<List<JSONObject>> poolServices = null;
        List<FileItem> batchItems = new ArrayList<>();
        // duplicateItemMap maps a content hash to its group. treeItemMap maps a folder's file_id
        // to the FileItem whose paging marker a result updates.
        Map<String,DuplicateItem> duplicateItemMap=new HashMap<>();
        Map<String,FileItem> treeItemMap=new HashMap<>();
        int taskcount = 0;
        int perNum = 0;

        String last_progress="";

        try {
            // Each pass drains the queue, submits one task per pending folder, then reads exactly
            // as many results. Folders with more pages and newly found subfolders go back into the
            // queue for later passes.
            while (!folders.isEmpty() && !stopped) {
                batchItems.clear();
                taskcount = 0;
                perNum = 0;
                Iterator<FileItem> iterator = folders.iterator();
                while (iterator.hasNext() && !stopped) {
                    // Items are taken from the head. A folder whose marker is empty has been fully
                    // listed and is dropped without a task.
                    var item = folders.removeFirst();
                    if (StringUtils.isEmpty(item.getNext_marker())) {
                        continue;
                    }
                    batchItems.add(item);
                    treeItemMap.put(item.getFile_id(), item);
                    perNum++;
                    // perNum was reset to 0 and has just become 1, so this check does not
                    // continue. Each folder is submitted as a task of its own.
                    if(perNum<1 && iterator.hasNext()){
                        continue;
                    }
                    if (null == poolServices) {
                        pool = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                        poolServices = new ExecutorCompletionService<>(pool);
                    }
                    // The task gets a fresh list copied from batchItems, so clearing batchItems
                    // right after does not change what the task works on.
                    poolServices.submit(new GetItemsThread(2, batchItems.stream().collect(Collectors.toList()), "name", "ASC"));
                    taskcount += 1;
                    perNum = 0;
                    batchItems.clear();
                }
                // Blocks on each result in turn. When stopped is set, the loop leaves without
                // taking the remaining futures; the finally block shuts the pool down.
                for (int i = 0; i < taskcount && !stopped; i++) {
                    Future<List<JSONObject>> future = poolServices.take();
                    List<JSONObject> dataList = future.get();
                    for (var resObj : dataList) {
                        // A result id may carry a suffix after "_". Only the part before it is the
                        // folder's file_id used as the treeItemMap key. Example: "abc_2" becomes
                        // "abc".
                        String file_id = resObj.getString("id");
                        if (file_id.indexOf("_") != -1) {
                            file_id = file_id.split("_")[0];
                        }
                        if (resObj.containsKey("next_marker")) {
                            String next_marker = resObj.getString("next_marker");
                            // An empty marker means the folder is fully listed, and the loop above
                            // then skips it. A non-empty marker puts the folder back at the front,
                            // so its next page is fetched in the next pass.
                            treeItemMap.get(file_id).setNext_marker(next_marker);
                            if (StringUtils.isNotEmpty(next_marker)) {
                                folders.add(0, treeItemMap.get(file_id));
                            }
                        }
                        if (resObj.containsKey("items")) {
                            JSONArray items = resObj.getJSONArray("items");
                            int len = items.size();
                            for (int j = 0; j < len; j++) {
                                // initFileItem may return null for an entry, which is then
                                // skipped.
                                FileItem initedFileItem=BaseViewModel.initFileItem(items.getJSONObject(j));
                                if(null!=initedFileItem) {
                                    // A listed subfolder gets "first" so a later pass fetches its
                                    // first page. The marker does nothing for plain files.
                                    initedFileItem.setNext_marker("first");
                                    //更新百分比
                                    if(total>0){
                                        String progress="";
                                        if(num>=total){
                                            progress="100";
                                        }else{
                                            progress=String.format("%.1f",((float)num/total)*100);
                                        }
                                        if(!last_progress.equalsIgnoreCase(progress) & !stopped){
                                            final String finalProgress = progress;
                                            Platform.runLater(()->{
                                                refreshBtn.setText("正在扫描..." + finalProgress + "%");
                                            });
                                            last_progress=progress;
                                        }
                                    }
                                    // A subfolder joins the queue tail and is registered for
                                    // marker updates and child path lookups. Its path is its
                                    // parent's path plus its own name. Example: parent "/资源库" and
                                    // name "photos" give "/资源库/photos".
                                    if ("folder".equalsIgnoreCase(initedFileItem.getType())) {
                                        treeItemMap.put(initedFileItem.getFile_id(), initedFileItem);
                                        folders.add(initedFileItem);
                                        if (initedFileItem.getParent_file_id().equals("root")) {
                                            initedFileItem.setPath(folderMap.get(initedFileItem.getDrive_id() + "@root").getPath() + "/" + initedFileItem.getName());
                                        } else {
                                            initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath() + "/" + initedFileItem.getName());
                                        }
                                        folderMap.put(initedFileItem.getFile_id(), initedFileItem);
                                    } else {
                                        // A file's path is its parent folder's path, without the
                                        // file name, so the path-based selection rules compare
                                        // folder locations.
                                        num++;
                                        if (initedFileItem.getParent_file_id().equals("root")) {
                                            initedFileItem.setPath(folderMap.get(initedFileItem.getDrive_id() + "@root").getPath());
                                        } else {
                                            initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath());
                                        }
                                        // Files are grouped by content hash. The first file seen
                                        // with a hash supplies the group's name, size, category,
                                        // extension and type.
                                        String hash=initedFileItem.getContent_hash();
                                        if(!duplicateItemMap.containsKey(hash)){
                                            var duplicateItem=new DuplicateItem();
                                            duplicateItem.setCategory(initedFileItem.getCategory());
                                            duplicateItem.setFile_ext(initedFileItem.getFile_ext());
                                            duplicateItem.setType(initedFileItem.getType());
                                            duplicateItem.setHash(hash);
                                            duplicateItem.setName(initedFileItem.getName());
                                            duplicateItem.setSize(initedFileItem.getSize());
                                            duplicateItemMap.put(hash,duplicateItem);
                                        }
                                        allItems.add(initedFileItem);
                                        duplicateItemMap.get(hash).getFileItems().add(initedFileItem);
                                        // A group is posted to the table only at the moment its
                                        // second copy arrives, so the post happens once. Later
                                        // copies join the same group object, which the table
                                        // already holds. The contains check guards the add on the
                                        // UI thread.
                                        if(duplicateItemMap.get(hash).getFileItems().size()==2){
                                            var duplicateItem=duplicateItemMap.get(hash);
                                            Platform.runLater(()->{
                                                if(!tableView.getItems().contains(duplicateItem)){
                                                    tableView.getItems().add(duplicateItem);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            Platform.runLater(()->{
                BaseViewModel.MsgCenter.publish("message", 500, "扫描未完成："+e.getMessage());
            });
        } finally {
            // shutdown lets submitted tasks finish but accepts no more; the scan returns without
            // waiting for them.
            if(null!=pool){
                try{
                    pool.shutdown();
                }catch (Exception ex){

                }
            }
            // Leaves the stop flag down for the next run and clears the chosen folders, so the
            // next plain refresh scans the drives again.
            stopped=false;
            scanFolders.clear();
        }




    }
    /**
     * Debounces the selection summary. Each call cancels any pending timer and schedules
     * countSelected 200 ms later on a new daemon timer, so a burst of calls ends in one count.
     * Exceptions while scheduling are swallowed.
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
            },200);
        } catch (Exception e) {
        }
    }
    /**
     * Runs on the timer thread. It counts selected files in allItems and their total bytes, builds
     * the summary text, and posts it through runLater. With nothing selected both parts are
     * skipped and the label is set to an empty string.
     */
    private void countSelected(){
        StringBuffer msgBuffer=new StringBuffer();
        long totalNum=0;
        long totalSelectedSize=0;
        for(var allItem:allItems){
            if(allItem.isSelected()){
                totalNum+=1;
                totalSelectedSize+=allItem.getSize();
            }
        }

        if(totalNum>0){
            msgBuffer.append("已选择 ").append(totalNum).append(" 个文件 ").append("    ");
        }
        if(totalSelectedSize>0){
            msgBuffer.append(StringUtils.formatFileSize(totalSelectedSize));
        }
        Platform.runLater(()->{
            if(msgBuffer.length()>0){
                selectedInfo.set(msgBuffer.toString());
            }else{
                selectedInfo.set("");
            }
        });
    }

    /**
     * Builds the "overwrite" rule row. Unlike the "append" rows, it sets every file's flag,
     * replacing the earlier selection.
     */
    private HBox createIndexSelect(){
        var hBox4=new HBox(10);
        hBox4.setAlignment(Pos.CENTER_LEFT);
        var pathLenBox=new ComboBox<String>();
        pathLenBox.setPrefWidth(150);
        pathLenBox.getItems().add("只保留第一个");
        pathLenBox.getItems().add("只保留最后一个");
        pathLenBox.setValue("只保留第一个");
        hBox4.getChildren().add(pathLenBox);
        hBox4.getChildren().add(new Spacer());

        var checkBtn4=new Button("覆盖选择");
        checkBtn4.getStyleClass().add("medium");
        // Applies to every group in the table's item list. "Keep the first" clears the flag of the
        // first file and sets all others; otherwise only the last file stays clear. Example: a
        // group of three gives clear, set, set or set, set, clear.
        checkBtn4.setOnMouseClicked(event -> {
            event.consume();
            String timeText = pathLenBox.getValue();
            for (var item : tableView.getItems()) {
                if("只保留第一个".equalsIgnoreCase(timeText)){
                    int index=0;
                    for(var fileItem:item.getFileItems()){
                        fileItem.setSelected(index>0);
                        index++;
                    }
                }else{
                    int index=0;
                    int len=item.getFileItems().size();
                    for(var fileItem:item.getFileItems()){
                        fileItem.setSelected(index!=len-1);
                        index++;
                    }
                }
            }
            startCountSelected();
        });

        hBox4.getChildren().add(checkBtn4);
        return hBox4;
    }

    /**
     * Builds a rule row that adds to the selection by modification time.
     */
    private HBox createUpdateTimeSelect() {
        var hBox1=new HBox(10);
        hBox1.setAlignment(Pos.CENTER_LEFT);
        var timeBox=new ComboBox<String>();
        timeBox.setPrefWidth(150);
        timeBox.getItems().add("最早修改时间");
        timeBox.setValue("最早修改时间");
        timeBox.getItems().add("最晚修改时间");
        hBox1.getChildren().add(timeBox);
        hBox1.getChildren().add(new Spacer());
        var checkBtn=new Button("追加选择");
        checkBtn.getStyleClass().add("medium");
        hBox1.getChildren().add(checkBtn);
        // In each group it looks only at unselected files and marks the one with the earliest or
        // latest updated_at. If min and max are the same file, only one copy is unselected, so the
        // group is skipped and that copy is kept. With several unselected files, one more is
        // marked per click.
        checkBtn.setOnMouseClicked(event -> {
           event.consume();
           String timeText=timeBox.getValue();
           for(var item:tableView.getItems()){
               FileItem min=item.getFileItems().stream().filter(t->!t.isSelected()).min(Comparator.comparing(FileItem::getUpdated_at)).orElse(null);;
               FileItem max=item.getFileItems().stream().filter(t->!t.isSelected()).max(Comparator.comparing(FileItem::getUpdated_at)).orElse(null);;
               if(min!=null && max!=null && min.getFile_id().equalsIgnoreCase(max.getFile_id())){
                    continue;
               }
               if("最早修改时间".equalsIgnoreCase(timeText)){
                  if(null!=min) {
                      min.setSelected(true);
                  }
               }else{
                  if(null!=max) {
                      max.setSelected(true);
                  }
               }
           }
           startCountSelected();
        });
        return hBox1;
    }

    /**
     * Builds a rule row that adds to the selection by file name length.
     */
    private HBox createNameLenSelect() {
        var hBox3=new HBox(10);
        hBox3.setAlignment(Pos.CENTER_LEFT);
        var nameLenBox=new ComboBox<String>();
        nameLenBox.setPrefWidth(150);
        nameLenBox.getItems().add("最长文件名称");
        nameLenBox.getItems().add("最短文件名称");
        nameLenBox.setValue("最长文件名称");
        hBox3.getChildren().add(nameLenBox);
        hBox3.getChildren().add(new Spacer());

        var checkBtn3=new Button("追加选择");
        checkBtn3.getStyleClass().add("medium");
        // Among unselected files it marks the one with the shortest or longest name length. A
        // group is skipped when those lengths are equal, which covers a lone unselected copy and a
        // group whose names all have the same length.
        checkBtn3.setOnMouseClicked(event -> {
           event.consume();
           String timeText=nameLenBox.getValue();
           for(var item:tableView.getItems()){

               FileItem min=item.getFileItems().stream().filter(t->!t.isSelected()).min(Comparator.comparing(FileItem::getName_len)).orElse(null);;
               FileItem max=item.getFileItems().stream().filter(t->!t.isSelected()).max(Comparator.comparing(FileItem::getName_len)).orElse(null);;
               if(min!=null && max!=null && min.getName_len()==max.getName_len()){
                    continue;
               }
               if("最短文件名称".equalsIgnoreCase(timeText)){
                  if(null!=min) {
                      min.setSelected(true);
                  }
               }else{
                  if(null!=max) {
                      max.setSelected(true);
                  }
               }
           }

           startCountSelected();
        });

        hBox3.getChildren().add(checkBtn3);
        return hBox3;
    }

    /**
     * Builds a rule row that adds to the selection by path length (path_len) or path depth
     * (path_lev).
     */
    private HBox createPathLenSelect() {
        var hBox4=new HBox(10);
        hBox4.setAlignment(Pos.CENTER_LEFT);
        var pathLenBox=new ComboBox<String>();
        pathLenBox.setPrefWidth(150);
        pathLenBox.getItems().add("最长路径名称");
        pathLenBox.getItems().add("最短路径名称");
        pathLenBox.getItems().add("最深文件路径");
        pathLenBox.getItems().add("最浅文件路径");
        pathLenBox.setValue("最长路径名称");
        hBox4.getChildren().add(pathLenBox);
        hBox4.getChildren().add(new Spacer());

        var checkBtn4=new Button("追加选择");
        checkBtn4.getStyleClass().add("medium");
        // Shortest and shallowest mark the unselected file with the smallest value; longest and
        // deepest mark the one with the largest. A group is skipped when the smallest and largest
        // values are equal, so a lone remaining copy or a tie is never marked.
        checkBtn4.setOnMouseClicked(event -> {
           event.consume();
           String timeText=pathLenBox.getValue();
           for(var item:tableView.getItems()){

               if("最短路径名称".equalsIgnoreCase(timeText)){
                   FileItem min=item.getFileItems().stream().filter(t->!t.isSelected()).min(Comparator.comparing(FileItem::getPath_len)).orElse(null);;
                   FileItem max=item.getFileItems().stream().filter(t->!t.isSelected()).max(Comparator.comparing(FileItem::getPath_len)).orElse(null);;
                   if(min!=null && max!=null && min.getPath_len()==max.getPath_len()){
                        continue;
                   }
                   if(null!=min) {
                       min.setSelected(true);
                   }
               }else if("最长路径名称".equalsIgnoreCase(timeText)){
                   FileItem min=item.getFileItems().stream().filter(t->!t.isSelected()).min(Comparator.comparing(FileItem::getPath_len)).orElse(null);;
                   FileItem max=item.getFileItems().stream().filter(t->!t.isSelected()).max(Comparator.comparing(FileItem::getPath_len)).orElse(null);;
                   if(min!=null && max!=null && min.getPath_len()==max.getPath_len()){
                        continue;
                   }
                   if(null!=max) {
                       max.setSelected(true);
                   }
               }else if("最深文件路径".equalsIgnoreCase(timeText)){
                   FileItem min=item.getFileItems().stream().filter(t->!t.isSelected()).min(Comparator.comparing(FileItem::getPath_lev)).orElse(null);;
                   FileItem max=item.getFileItems().stream().filter(t->!t.isSelected()).max(Comparator.comparing(FileItem::getPath_lev)).orElse(null);;
                   if(min!=null && max!=null && min.getPath_lev()==max.getPath_lev()){
                        continue;
                   }
                   if(null!=max) {
                       max.setSelected(true);
                   }
               }else if("最浅文件路径".equalsIgnoreCase(timeText)){
                   FileItem min=item.getFileItems().stream().filter(t->!t.isSelected()).min(Comparator.comparing(FileItem::getPath_lev)).orElse(null);;
                   FileItem max=item.getFileItems().stream().filter(t->!t.isSelected()).max(Comparator.comparing(FileItem::getPath_lev)).orElse(null);;
                   if(min!=null && max!=null && min.getPath_lev()==max.getPath_lev()){
                        continue;
                   }
                   if(null!=min) {
                       min.setSelected(true);
                   }
               }
           }
            startCountSelected();
        });

        hBox4.getChildren().add(checkBtn4);
        return hBox4;
    }

    /**
     * Builds a rule row that selects copies whose folder path contains, does not contain or starts
     * with the typed text.
     */
    private HBox createPathTextSelect() {
        var hBox5=new HBox(10);
        hBox5.setAlignment(Pos.CENTER_LEFT);
        hBox5.getChildren().add(new Label("路径名称"));
        var pathTextBox=new ComboBox<String>();
        pathTextBox.setPrefWidth(90);
        pathTextBox.getItems().add("包含");
        pathTextBox.getItems().add("不包含");
        pathTextBox.getItems().add("开始于");
        pathTextBox.setValue("包含");
        hBox5.getChildren().add(pathTextBox);

        var pathTextField=new CustomTextField();
        var clearBtn = new Button("", new FontIcon(Feather.X));
        clearBtn.getStyleClass().add("small");
        clearBtn.getStyleClass().add("flat");
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setOnMouseClicked(event -> {
           pathTextField.setText("");
        });

        pathTextField.setRight(clearBtn);
        hBox5.getChildren().add(pathTextField);

        hBox5.getChildren().add(new Spacer());

        var checkBtn5=new Button("追加选择");
        checkBtn5.getStyleClass().add("medium");
        // Blank text after trimming does nothing. Example: for a group with three unselected
        // copies, two with matching paths, "contains" marks both; if all three matched, none would
        // be marked.
        checkBtn5.setOnMouseClicked(event -> {
           event.consume();
           String timeText=pathTextBox.getValue().trim();
           String keyText=pathTextField.getText().trim();

           if(StringUtils.isEmpty(keyText)){
               return;
           }
            for (var item : tableView.getItems()) {
                long unselected = item.getFileItems().stream().filter(t -> !t.isSelected()).count();
                if ("包含".equalsIgnoreCase(timeText)) {
                    List<FileItem> fileItemList = item.getFileItems().stream().filter(t -> !t.isSelected() && t.getPath().contains(keyText)).toList();
                    // The group is left alone when every one of its unselected files matches.
                    if (fileItemList != null && !fileItemList.isEmpty() && fileItemList.size() != unselected) {
                        for (var fileItem : fileItemList) {
                            fileItem.setSelected(true);
                        }
                    }
                } else if ("不包含".equalsIgnoreCase(timeText)) {
                    List<FileItem> fileItemList = item.getFileItems().stream().filter(t -> !t.isSelected() && !t.getPath().contains(keyText)).toList();
                    if (fileItemList != null && !fileItemList.isEmpty() && fileItemList.size() != unselected) {
                        for (var fileItem : fileItemList) {
                            fileItem.setSelected(true);
                        }
                    }
                } else if ("开始于".equalsIgnoreCase(timeText)) {
                    List<FileItem> fileItemList = item.getFileItems().stream().filter(t -> !t.isSelected() && t.getPath().startsWith(keyText)).toList();
                    if (fileItemList != null && !fileItemList.isEmpty() && fileItemList.size() != unselected) {
                        for (var fileItem : fileItemList) {
                            fileItem.setSelected(true);
                        }
                    }
                }
            }
            startCountSelected();
        });
        hBox5.getChildren().add(checkBtn5);
        return hBox5;
    }

    /**
     * Builds the helper panel once, at a fixed 540 × 400 size. It is placed in rootPane's
     * top-right corner, shifted 70 px down and 35 px left, and made draggable.
     */
    private void createPopover(Button helpBtn){
        selectHelpPopover = new StackPane();
        selectHelpPopover.setStyle("-fx-font-size: 14px;");
        // Clicks inside the panel are consumed so they stop at the panel.
        selectHelpPopover.setOnMouseClicked(event -> {
            event.consume();
        });
        selectHelpPopover.getStyleClass().add("window-view");
        int width=540;
        int height=400;

        selectHelpPopover.setPrefWidth(width);
        selectHelpPopover.setMaxWidth(width);
        selectHelpPopover.setMinWidth(width);

        selectHelpPopover.setPrefHeight(height);
        selectHelpPopover.setMaxHeight(height);
        selectHelpPopover.setMinHeight(height);

        var vBox=new VBox(10);
        vBox.setMinWidth(300);
        vBox.setPadding(new Insets(0, 10, 10, 10));
        vBox.setAlignment(Pos.CENTER_LEFT);

        var tBox=new HBox(10);
        var needOneBox=new CheckBox("每组均至少保留一份");
        needOneBox.setSelected(true);

        tBox.getChildren().add(needOneBox);
        var closeIcon= new FontIcon(Feather.X);
        // The close icon only hides the panel; showSelectPopover shows it again.
        closeIcon.setOnMouseClicked(event -> {
            event.consume();
            selectHelpPopover.setVisible(false);
        });
        closeIcon.getStyleClass().add("small");
        tBox.getChildren().add(new Spacer());
        tBox.getChildren().add(closeIcon);

        vBox.getChildren().add(tBox);


        var oprBox=new HBox(10);
        oprBox.setPadding(new Insets(0, 20, 0, 0));
        oprBox.setAlignment(Pos.CENTER_LEFT);
        oprBox.getChildren().add(new Label("按规则选择"));
        oprBox.getChildren().add(new Spacer());
        var clearAllBtn=new Button("清空选择");
        clearAllBtn.getStyleClass().add("medium");
        clearAllBtn.setGraphic(new FontIcon(AntDesignIconsOutlined.CLEAR));
        // Clears every file's flag in every group in the table's item list, then recounts.
        clearAllBtn.setOnMouseClicked(event -> {
            event.consume();
            for(var item:tableView.getItems()){
                for(var fileItem:item.getFileItems()){
                    if(fileItem.isSelected()){
                        fileItem.setSelected(false);
                    }
                }
            }
            startCountSelected();
        });

        oprBox.getChildren().add(clearAllBtn);
        vBox.getChildren().add(oprBox);



        var priorityBox=new VBox(10);
        priorityBox.setAlignment(Pos.TOP_LEFT);
        priorityBox.setPadding(new Insets(15));
        priorityBox.setStyle("-fx-border-width: 1px 1px 1px 1px;"+"-fx-border-color:-color-border-default;");


        priorityBox.getChildren().add(createIndexSelect());
        priorityBox.getChildren().add(createUpdateTimeSelect());
        priorityBox.getChildren().add(createNameLenSelect());
        priorityBox.getChildren().add(createPathLenSelect());
        priorityBox.getChildren().add(new Separator(Orientation.HORIZONTAL));
        priorityBox.getChildren().add(createPathTextSelect());



        vBox.getChildren().add(priorityBox);

        setMove(selectHelpPopover);

        StackPane.setAlignment(selectHelpPopover, Pos.TOP_RIGHT);
        selectHelpPopover.setTranslateY(70);
        selectHelpPopover.setTranslateX(-35);

        selectHelpPopover.getChildren().add(vBox);

        rootPane.getChildren().add(selectHelpPopover);
    }

    /**
     * Makes the node draggable inside rootPane by changing its translate values. The offsets live
     * in AtomicReferences so the two event lambdas can share and update them.
     */
    private void setMove(StackPane node){
        AtomicReference<Double> xOffset= new AtomicReference<>((double) 0);
        AtomicReference<Double> yOffset= new AtomicReference<>((double) 0);

        node.cursorProperty().bind(
                Bindings.createObjectBinding(
                        () -> node.isPressed()
                                ? Cursor.HAND
                                : Cursor.DEFAULT,
                        node.pressedProperty()
                )
        );

        // Stores how far the pointer sits from the node's current translation, so the drag keeps
        // that same gap.
        node.setOnMousePressed((mouseEvent)->{
            mouseEvent.consume();
            if(mouseEvent.isPrimaryButtonDown()){
                xOffset.set(mouseEvent.getScreenX() - node.getTranslateX());
                yOffset.set(mouseEvent.getScreenY() - node.getTranslateY());
            }
        });
        node.setOnMouseDragged((mouseEvent)->{
            mouseEvent.consume();
            if(mouseEvent.isPrimaryButtonDown()){
                final double newX=mouseEvent.getScreenX()-xOffset.get();
                final double newY=mouseEvent.getScreenY()-yOffset.get();

                // Limits keep the node inside rootPane on each axis; an axis that would leave them
                // is not moved. Example: layoutX 500, root width 1000 and node width 540 allow
                // translateX from -500 to -40.
                double minX = -1 * node.getLayoutX();
                double maxX = rootPane.getWidth() - node.getWidth() - node.getLayoutX();

                double minY = -1 * node.getLayoutY();
                double maxY = rootPane.getHeight() - node.getHeight() - node.getLayoutY();

                if (minX <= newX && newX <= maxX) {
                    node.setTranslateX(newX);
                }
                if (minY <= newY && newY <= maxY) {
                    node.setTranslateY(newY);
                }
            }
        });
    }

    /**
     * The first call builds the panel, which starts visible. Later calls toggle it.
     */
    private void showSelectPopover(Button helpBtn){
        if(null==selectHelpPopover){
            createPopover(helpBtn);
        }else{
            selectHelpPopover.setVisible(!selectHelpPopover.isVisible());
        }
    }

    /**
     * Runs on the UI thread because it is called from the constructor and from control listeners.
     * The spinner's MB value becomes bytes: 100 gives 104857600. If the category lookup returns
     * empty, category is not filtered. A row whose check throws stays visible.
     */
    private void changePredicate(){
        Platform.runLater(()->{
            long sizeLimit=Long.parseLong(sizeSpinner.getValue().toString())*1048576;
            String type=AliWebApiUtils.getCategoryByName(typeBox.getValue());
            tableView.setPredicate(item -> {
                try {
                    boolean showData = item.getSize()>=sizeLimit;
                    boolean sameType=true;
                    if(StringUtils.isNotEmpty(type)) {
                        sameType = item.getCategory().equalsIgnoreCase(type);
                    }
                    return showData && sameType;
                }catch (Exception e){
                    return true;
                }
            });
            // allItems is rebuilt from the visible groups only, so the selection summary counts
            // just the files the user can see.
            allItems.clear();
            for(var item:tableView.getFilteredItems()){
                allItems.addAll(item.getFileItems());
            }
            startCountSelected();
        });

    }
}
