/*
 * Scans a cloud drive, or folders chosen in it, for files whose punish flag marks them as
 * restricted, and lists them in a filterable table with bulk actions. The scan button runs
 * scanWeigui through the command. That method walks folders round by round, fetches pages with a
 * small thread pool, and adds matching files to the table on the FX thread. The checkboxes and the
 * type box only rebuild the table predicate, so changing them refilters rows already found without
 * a rescan. The stopped flag ends a scan early: the same button sets it, the scan loops poll it,
 * and the finally block clears it along with the chosen folders.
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
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.Tooltip;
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
 * Holds the toolbar, the table and the status bar in one vertical box; the ToolsTable passed in
 * supplies the loading overlay shown while a scan runs.
 */
public class ScanWeiGuiBox extends VBox {
    /**
     * Wraps scanWeigui. Its running property drives the button text and locks the disk box and
     * folder button, and the button click reads it to choose between starting and stopping.
     */
    private Command command;
    private ChoiceBox<String> diskChoiceBox;//选择云盘
    private ChoiceBox<String> typeBox;//选择类型
    private CheckBox notShareCheckBox;//禁止分享
    private CheckBox partWeiguiCheckBox;//部分违规
    private CheckBox fullWeiguiCheckBox;//完全违规
    private Button refreshBtn;//开始扫描
    private CheckBox allCheckBox;//全选
    /**
     * Rows are every flagged file the scan found; the predicate built by changePredicate decides
     * which of them are visible.
     */
    private DynamicTableView<FileItem> tableView;
    /**
     * Folders picked in the folder dialog, kept in pick order; when empty, the scan covers the
     * whole selected disk. scanWeigui clears it when it ends, so a folder scan applies to one run
     * only.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> scanFolders=new LinkedHashSet<>();
    /**
     * Bound to the left status label and written only through Platform.runLater from
     * countSelected.
     */
    private StringProperty selectedInfo=new SimpleStringProperty();//选中文件统计信息
    private Label folderInfo;//文件夹信息
    /**
     * Written by the button handler on the FX thread and polled by the scan thread, hence
     * volatile; reset to false at the start and at the end of each scan.
     */
    private volatile boolean stopped=false;//是否停止操作
    private Popover tooltip;
    /**
     * Recreated on every selection change, so only the last change within 200 ms leads to a count.
     */
    private Timer countSelectedTimer;//延迟统计选中文件
    /**
     * Shows and hides the loading overlay around each scan.
     */
    private ToolsTable toolsTable;

    /**
     * Debounces selection counting: any pending timer is cancelled and a new one runs
     * countSelected after 200 ms. Example: three selection changes 50 ms apart cancel the first
     * two timers, and one count runs 200 ms after the third.
     */
    public void startCountSelected() {
        try{
            if(null!=countSelectedTimer){
                countSelectedTimer.cancel();
                countSelectedTimer.purge();
                countSelectedTimer=null;
            }
            // A daemon timer does not keep the JVM alive when the application exits.
            countSelectedTimer=new Timer(true);
            countSelectedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    countSelected();
                }
            },200);
        }catch (Exception e){
        }
    }

    /**
     * Counts the selected rows and sums their sizes, then publishes the text on the FX thread.
     * Example: three selected files of 1048576 bytes give a count of 3 and a total of 3145728
     * passed to formatFileSize; with no selection both stay 0 and the label is cleared.
     */
    private void countSelected(){
        StringBuffer msgBuffer=new StringBuffer();
        long totalNum=0;
        long totalSelectedSize=0;
        ObservableList<FileItem> allItems=tableView.getSelectionModel().getSelectedItems();
        for(FileItem allItem:allItems){
            totalNum=totalNum+1;
            totalSelectedSize+=allItem.getSize();
        }
        if(totalNum>0){
            msgBuffer.append("已选择 ").append(totalNum).append(" 个文件 ").append("    ");
        }
        // A selection of zero-byte files shows the count without a size.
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
     * Shows a hint under the scan button that clicking it again stops the scan. The popover is
     * built once and reused. Each call places it at the horizontal centre of the button, 10 px
     * below its bottom edge in screen coordinates, and a one-shot timeline hides it after 5
     * seconds.
     */
    private void showTip(){
        if(null==tooltip){
            tooltip=new Popover();
            tooltip.setDetachable(false);
            tooltip.setHeaderAlwaysVisible(false);
            tooltip.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
            tooltip.setContentNode(new Label("点击停止扫描任务"));
        }
        Bounds bounds = refreshBtn.localToScreen(refreshBtn.getBoundsInLocal());
        tooltip.show(refreshBtn,(bounds.getMinX()+bounds.getMaxX())/2.0,bounds.getMinY()+bounds.getHeight()+10.0);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.seconds(5), event -> {
                    tooltip.hide();
                })
        );
        timeline.play();
    }

    /**
     * Runs on the command's background thread and resolves the drive id from the chosen disk name.
     * It seeds a queue with the root or the chosen folders, then works in rounds: each round turns
     * the queued folders into fetch tasks and waits for that many results. Subfolders, and folders
     * that have more pages, are queued for the next round. Files with a punish flag other than 0
     * are added to the table, and the predicate decides which of them show.
     */
    private void scanWeigui(){
        stopped=false;
        // UI changes go through runLater because this method runs off the FX thread; the table
        // stays disabled until the finally block enables it again.
        Platform.runLater(()->{
            showTip();
            if(!tableView.getItems().isEmpty()){
                tableView.getItems().clear();
            }
            tableView.setDisable(true);
        });
        toolsTable.showLoading();
        String disk=diskChoiceBox.getValue();
        // Stays empty if the disk name matches none of the three choices.
        String drive_id="";
        if("资源库".equalsIgnoreCase(disk)){
            drive_id= BaseViewModel.userRecord.getDrive_id();
        }else if("备份盘".equalsIgnoreCase(disk)){
            drive_id= BaseViewModel.userRecord.getBackup_drive_id();
        }else if("相册".equalsIgnoreCase(disk)){
            drive_id= BaseViewModel.userRecord.getAlbum_drive_id();
        }
        // folderMap maps each file_id to its folder so a child can build its path from its parent;
        // folders is the FIFO work queue.
        Map<String,FileItem> folderMap=new HashMap<>();
        LinkedList<FileItem> folders=new LinkedList<>();
        long total=0;//总文件数
        // With no chosen folders, total is the drive's file count, used for the percentage, and
        // the drive root is the only seed. A next_marker of "first" means the first page has not
        // been fetched yet.
        if(scanFolders.isEmpty()){
            //没有目录扫描就整个盘
            total=AliWebApiUtils.getDriveFileCount(drive_id,"file","");
            //构建根目录
            FileItem baseFileItem=new FileItem(drive_id,"root",disk,"","folder");
            // Paths start at the disk name, e.g. "/资源库"; each level below appends "/" plus its
            // name.
            baseFileItem.setPath("/"+disk);
            baseFileItem.setNext_marker("first");//分页首页标记
            folderMap.put(baseFileItem.getFile_id(),baseFileItem);
            folders.add(baseFileItem);
            Platform.runLater(()->{
                folderInfo.setText("扫描范围："+disk);
            });
        }else{
            StringBuffer folderInfoBuffer=new StringBuffer();
            //手动选择的扫描文件夹
            for(MyCheckBoxTreeItem<FileItem> scanFolder:scanFolders){
                // Chosen folders are rooted at their own name rather than at the disk path. total
                // stays 0 here, so folder scans show no percentage.
                FileItem baseFileItem= scanFolder.getValue();
                baseFileItem.setNext_marker("first");
                baseFileItem.setPath("/"+baseFileItem.getName());
                folderMap.put(baseFileItem.getFile_id(),baseFileItem);
                folders.add(baseFileItem);
                folderInfoBuffer.append("，").append(baseFileItem.getName());
            }
            int folderNum=scanFolders.size(); // read now: the scan clears it before the label is set
            Platform.runLater(()->{
                // deleteCharAt(0) drops the leading separator, e.g. "，A，B" becomes "A，B" for two
                // folders.
                folderInfo.setText("扫描范围："+folderInfoBuffer.deleteCharAt(0).toString()+" 等"+folderNum+"个文件夹");
            });
        }
        long num=0;//当前文件数
        int poolSize=5;//最大线程数
        ThreadPoolExecutor pool=null;
        CompletionService<List<JSONObject>> poolServices=null;
        List<FileItem> batchItems=new ArrayList<>();
        // Every folder that is submitted or discovered is registered here, so a page result can
        // find the folder whose marker it updates.
        Map<String,FileItem> treeItemMap=new HashMap<>();//文件夹映射String<file_id,FileItem>
        int taskcount=0;
        int perNum=0;
        String last_progress="";
        try {
            // Rounds continue while work remains; setting stopped ends this loop, the submit loop
            // and the result loop at their next check.
            while (!folders.isEmpty()&&!stopped){
                batchItems.clear();
                taskcount=0;
                perNum=0;
                Iterator<FileItem> iterator=folders.iterator();
                while (iterator.hasNext()&&!stopped){
                    // Items are taken from the head of the queue; folders added while results are
                    // handled wait for the next round.
                    FileItem item=folders.removeFirst();//先进先出
                    // An empty marker means the folder has no more pages, so it is dropped.
                    if(StringUtils.isEmpty(item.getNext_marker())){
                        continue;
                    }
                    // perNum is 1 right after this add, so each folder is submitted as its own
                    // task.
                    batchItems.add(item);
                    treeItemMap.put(item.getFile_id(),item);
                    perNum+=1;
                    if(perNum<1&&iterator.hasNext()){
                        continue;
                    }
                    // The pool is created on the first submit: five fixed threads with an
                    // unbounded queue, wrapped so results can be taken in completion order.
                    if(null==poolServices){
                        //初始化线程池
                        pool=new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                        poolServices=new ExecutorCompletionService<List<JSONObject>>(pool);
                    }
                    //提交一个批量获取文件夹内容的任务
                    poolServices.submit(new GetItemsThread(2,batchItems.stream().collect(Collectors.toList()),"name","ASC"));
                    taskcount+=1;
                    perNum=0;
                    batchItems.clear();
                }
                // Takes as many results as tasks were submitted this round, in whatever order they
                // finish. take blocks until one is ready, and get rethrows a task failure, which
                // ends up in the catch below.
                for (int i = 0; i < taskcount&&!stopped; i++) {
                    Future<List<JSONObject>> future=poolServices.take();
                    List<JSONObject> dataList=future.get();
                    for(JSONObject resObj:dataList){
                        String file_id=resObj.getString("id");
                        // An id containing an underscore is cut at the first one so it matches a
                        // queued folder's file_id, e.g. "abc_2" becomes "abc".
                        if(file_id.indexOf("_")!=-1){
                            file_id=file_id.split("_")[0];
                        }
                        // A result carrying next_marker stores that marker on its folder. A
                        // non-empty marker puts the folder back at the head of the queue so its
                        // next page is fetched in the next round.
                        if(resObj.containsKey("next_marker")){
                            //下一页
                            String next_marker=resObj.getString("next_marker");
                            treeItemMap.get(file_id).setNext_marker(next_marker);
                            if(StringUtils.isNotEmpty(next_marker)){
                                folders.add(0,treeItemMap.get(file_id));
                            }
                        }
                        if(resObj.containsKey("items")){
                            JSONArray items = resObj.getJSONArray("items");
                            List<FileItem> addItems=new ArrayList<>();
                            for (int j = 0, len = items.size(); j < len; j++) {
                                // Each item gets the marker "first" so a folder found here starts
                                // from its first page; a null from initFileItem skips the entry.
                                FileItem initedFileItem = BaseViewModel.initFileItem(items.getJSONObject(j));
                                if(null!=initedFileItem){
                                    initedFileItem.setNext_marker("first");
                                    //更新刷新按钮文字
                                    if(total>0){
                                        // Percentage of files seen so far, to one decimal: 250 of
                                        // 1000 gives "25.0". The button text is posted only when
                                        // the formatted value changes, which limits runLater
                                        // calls.
                                        String progress=String.format("%.1f",num*1.0F/total*100F);
                                        if(!last_progress.equalsIgnoreCase(progress)&!stopped){
                                            Platform.runLater(()->{
                                                refreshBtn.setText("正在扫描..."+progress+"%");
                                            });
                                            last_progress=progress;
                                        }
                                    }
                                    // Subfolders are queued and indexed by id; their path is the
                                    // parent's path plus their own name, looked up through
                                    // parent_file_id.
                                    if("folder".equalsIgnoreCase(initedFileItem.getType())){
                                        treeItemMap.put(initedFileItem.getFile_id(),initedFileItem);
                                        folders.add(initedFileItem);
                                        initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath()+"/"+initedFileItem.getName());
                                        folderMap.put(initedFileItem.getFile_id(),initedFileItem);
                                    }else{
                                        // Files count toward progress and take their parent
                                        // folder's path.
                                        num+=1;
                                        initedFileItem.setPath(folderMap.get(initedFileItem.getParent_file_id()).getPath());
                                        // Keeps any flag other than "0", except "103" on the
                                        // backup drive. For example, "103" on the resource drive
                                        // is kept and on the backup drive dropped, while "2" is
                                        // kept on either.
                                        if(!"0".equalsIgnoreCase(initedFileItem.getPunish_flag())&&(!"103".equalsIgnoreCase(initedFileItem.getPunish_flag())||!drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id()))){
                                            addItems.add(initedFileItem);
                                        }
                                    }
                                }
                            }
                            if(!addItems.isEmpty()){
                                // One runLater per page adds that page's matches in a single
                                // batch.
                                Platform.runLater(()->tableView.getItems().addAll(addItems));
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure, including an interrupted take, ends the scan and is reported as a
            // message with code 500.
            e.printStackTrace();
            Platform.runLater(()->{
                BaseViewModel.MsgCenter.publish("message", 500, "扫描未完成："+e.getMessage());
            });
        }finally {
            if(null!=pool){
                try {
                    // shutdown lets running fetches finish but accepts no new ones; results not
                    // yet taken are never read.
                    pool.shutdown();
                }catch (Exception e){
                }
            }
            // Clearing stopped and the folder set returns the box to whole-disk mode for the next
            // scan.
            stopped=false;
            //重置扫描文件夹
            scanFolders.clear();
            Platform.runLater(()->{
                tableView.refresh();
                tableView.setDisable(false);
            });
            // Called from the scan thread, like showLoading at the start.
            toolsTable.hideLoading();
        }
    }

    /**
     * Builds the toolbar, the table and the status bar, and wires each control to the command, the
     * predicate or the selection counter. Order matters where a listener reads another control,
     * which is why the predicate is rebuilt once every checkbox exists.
     */
    public ScanWeiGuiBox(ToolsTable toolsTable) {
        this.toolsTable=toolsTable;
        // The true flag makes the command run scanWeigui off the FX thread, so the window stays
        // responsive during a scan.
        command =new DelegateCommand(() -> new Action(){
            @Override
            protected void action() throws Exception {
                scanWeigui();
            }
        }, true);
        setSpacing(10);
        VBox.setVgrow(this, Priority.ALWAYS);
        setPadding(new Insets(10));
        HBox hBox=new HBox(10);
        hBox.setStyle("-fx-font-size: 14px;");
        hBox.setAlignment(Pos.CENTER_LEFT);
        //选择框
        allCheckBox=new CheckBox("全选");
        // Select-all selects or clears the whole selection; that selection change in turn starts
        // the debounced count.
        allCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(()->{
            if(newValue){
                tableView.getSelectionModel().selectAll();
            }else{
                tableView.getSelectionModel().clearSelection();
            }
        }));
        hBox.getChildren().add(allCheckBox);
        hBox.getChildren().add(new Separator(Orientation.VERTICAL));
        //选择网盘
        diskChoiceBox=new ChoiceBox();
        diskChoiceBox.getItems().add("资源库");
        if(BaseViewModel.checkBackUpEnable()){
            diskChoiceBox.getItems().add("备份盘");
        }
        if(BaseViewModel.checkAlbumEnable()){
            diskChoiceBox.getItems().add("相册");
        }
        diskChoiceBox.setValue("资源库");
        diskChoiceBox.setPrefWidth(100);
        diskChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)->{
            try{
                // Partial violations are hidden on the backup disk, in line with the scan dropping
                // flag 103 there. On the other disks the box is put back right after the
                // full-violation box, and only if it is absent, so it is never added twice.
                if("备份盘".equalsIgnoreCase(newValue)){
                    //不展示部分违规
                    hBox.getChildren().remove(partWeiguiCheckBox);
                }else{
                    //展示部分违规
                    if(!hBox.getChildren().contains(partWeiguiCheckBox)){
                        hBox.getChildren().add(hBox.getChildren().indexOf(fullWeiguiCheckBox)+1,partWeiguiCheckBox);
                    }
                }
            }catch (Exception e){
            }
        });
        hBox.getChildren().add(diskChoiceBox);
        //选择文件类型
        typeBox=new ChoiceBox();
        typeBox.getItems().add("全部");
        typeBox.getItems().add("视频");
        typeBox.getItems().add("音频");
        typeBox.getItems().add("图片");
        typeBox.getItems().add("文档");
        typeBox.getItems().add("压缩包");
        typeBox.getItems().add("其他");
        typeBox.setValue("全部");
        typeBox.setPrefWidth(100);
        // Changing the type only swaps the predicate; rows already scanned are refiltered, not
        // rescanned.
        typeBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            changePredicate();
        });
        hBox.getChildren().add(new Label("类型："));
        hBox.getChildren().add(typeBox);
        tableView=new DynamicTableView<>();
        tableView.setTable_id("weigui_table");
        // Cell width follows the box width minus 40 px.
        tableView.cellWidthProperty().bind(widthProperty().subtract(40));
        tableView.setCellHeight(30);
        Supplier<DynamicTableCell<FileItem>> lineCell=()->{
            return new ToolsLineCell(tableView);
        };
        tableView.setCellFactory(lineCell);
        // An event filter sees the click before the table's own handlers. Any click hides the last
        // menu; a right click builds a new one from the current selection.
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
        tableView.setPlaceHolder(new Label("暂无数据"));
        //完全违规
        fullWeiguiCheckBox=new CheckBox("完全违规");
        fullWeiguiCheckBox.setTooltip(new Tooltip("无法下载播放，建议删除，节省空间"));
        fullWeiguiCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                changePredicate();
            }
        });
        fullWeiguiCheckBox.setSelected(true);
        hBox.getChildren().add(fullWeiguiCheckBox);
        //部分违规
        partWeiguiCheckBox=new CheckBox("部分违规（备份盘允许）");
        partWeiguiCheckBox.setTooltip(new Tooltip("资源库下无法下载播放，备份盘则允许下载播放，建议移动到备份盘"));
        partWeiguiCheckBox.setSelected(true);
        partWeiguiCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                changePredicate();
            }
        });
        hBox.getChildren().add(partWeiguiCheckBox);
        //禁止分享
        notShareCheckBox=new CheckBox("禁止分享");
        notShareCheckBox.setTooltip(new Tooltip("可以下载播放，但无法分享给其他人"));
        notShareCheckBox.setSelected(true);
        notShareCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                changePredicate();
            }
        });
        hBox.getChildren().add(notShareCheckBox);
        //开始扫描
        refreshBtn=new Button("开始扫描");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.SEARCH));
        // One button both starts and stops a scan. While the command runs, a click only sets
        // stopped and shows a stopping text, and the scan loop notices it at its next check.
        refreshBtn.setOnMouseClicked(event -> {
            if(command.isRunning()){
                stopped=true;
                if(null!=tooltip){
                    tooltip.hide();
                }
                refreshBtn.setText("正在停止...");
            }else{
                command.execute();
            }
        });
        //扫描指定目录
        Button selectFolderBtn=new Button("扫描指定目录",new FontIcon(Feather.FOLDER_PLUS));
        selectFolderBtn.setOnMouseClicked(event -> {
            // Consumed so the click goes no further than this button.
            event.consume();
            SelectFolderDialog selectFolderDialog=new SelectFolderDialog(BaseViewModel.modalPane,"选择目录","");
            selectFolderDialog.setSuccessCallback((object)->{
                // The dialog returns the chosen tree items. An empty choice changes nothing;
                // otherwise it replaces any earlier choice and starts a scan at once.
                LinkedHashSet<MyCheckBoxTreeItem<FileItem>> selectedFolders= (LinkedHashSet<MyCheckBoxTreeItem<FileItem>>) object;
                if(!selectedFolders.isEmpty()){
                    scanFolders.clear();
                    scanFolders.addAll(selectedFolders);
                    //执行命令
                    command.execute();
                }
            });
            Platform.runLater(()->selectFolderDialog.show());
        });
        //根据刷新命令判断禁用状态
        command.runningProperty().addListener((observable, oldValue, newValue)->{
            // While a scan runs, the disk and folder choices are locked so the scan's inputs stay
            // fixed. When the command finishes, the button text resets and replaces the last
            // percentage.
            diskChoiceBox.setDisable(newValue);
            selectFolderBtn.setDisable(newValue);
            if(newValue){
                refreshBtn.setText("正在扫描...");
            }else{
                refreshBtn.setText("开始扫描");
            }
        });
        hBox.getChildren().add(refreshBtn);
        hBox.getChildren().add(selectFolderBtn);
        this.getChildren().add(hBox);
        // Rebuilds the predicate now that every checkbox and the type box exist; the listener
        // fired by setSelected on the full-violation box ran before the later boxes were created.
        changePredicate();
        this.getChildren().add(tableView);
        //状态条
        HBox hBox1=new HBox(10);
        hBox1.setAlignment(Pos.CENTER_LEFT);
        Label selectInfo=new Label();
        selectInfo.getStyleClass().add("info");
        selectInfo.textProperty().bind(selectedInfo);
        hBox1.getChildren().add(selectInfo);
        hBox1.getChildren().add(new Spacer());
        folderInfo=new Label();
        // Scope texts longer than 600 px are shortened in the middle.
        folderInfo.setMaxWidth(600);
        folderInfo.getStyleClass().add("info");
        folderInfo.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        hBox1.getChildren().add(folderInfo);
        hBox1.getChildren().add(new Spacer());
        Label label=new Label();
        label.getStyleClass().add("info");
        // The count uses the filtered list, so it reports only rows the current predicate shows,
        // while the empty check looks at all items.
        tableView.getTableView().getItems().addListener((ListChangeListener<FileItem>) change -> {
            Platform.runLater(()->{
                if(tableView.getItems().isEmpty()){
                    label.setText("等待扫描");
                }else {
                    label.setText("已扫描出 " + tableView.getFilteredItems().size() + " 个文件");
                }
            });
        });
        // Every selection change restarts the 200 ms count timer.
        tableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<FileItem>) change -> {
            startCountSelected();
        });
        hBox1.getChildren().add(label);
        this.getChildren().add(hBox1);
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Rebuilds the row filter from the checkboxes and the type box. A row shows if a ticked box
     * matches its flag: full for "2", partial for "103", no-share for "1", "3" or "102". Its
     * category must also equal the chosen type's mapped category, unless that mapping is empty.
     * Example: with only the full box ticked, a flag "2" row shows and a flag "103" row is hidden.
     */
    private void changePredicate() {
        tableView.setPredicate((FileItem item)->{
            boolean showData=false;
            if(fullWeiguiCheckBox.isSelected()&&"2".equalsIgnoreCase(item.getPunish_flag())){
                showData=true;
            }
            if(partWeiguiCheckBox.isSelected()&&"103".equalsIgnoreCase(item.getPunish_flag())){
                showData=true;
            }
            if(notShareCheckBox.isSelected()&&("1".equalsIgnoreCase(item.getPunish_flag())||"3".equalsIgnoreCase(item.getPunish_flag())||"102".equalsIgnoreCase(item.getPunish_flag()))){
                showData=true;
            }
            boolean sameType=true;
            String type= AliWebApiUtils.getCategoryByName(typeBox.getValue());
            if(StringUtils.isNotEmpty(type)){
                sameType=item.getCategory().equalsIgnoreCase(type);
            }
            return  showData&&sameType;
        });
    }

    /**
     * Builds the context-menu items from the selection at the time of the right click; with
     * nothing selected the list is empty. Each action reads selectedItems when it runs.
     */
    public List<MenuItem> getMenus(){
        List<MenuItem> menuItems=new ArrayList<>();
        List<FileItem> selectedItems=tableView.getSelectionModel().getSelectedItems();
        if(null!=selectedItems&&!selectedItems.isEmpty()){
            //打开位置
            MenuItem openLocationMenu=new MenuItem("打开位置",new FontIcon(BootstrapIcons.GEO));
            openLocationMenu.setOnAction((event)->{
                // The first item's drive decides which main view to switch to and which open and
                // change-folder topics are published.
                String drive_id=selectedItems.get(0).getDrive_id();
                // On the resource drive the menu name depends on disk_type: 1 switches to 资源库 and
                // 2 to 网盘; other values switch nothing but still open the folder.
                if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())){
                    //切换主菜单到资源库
                    if(BaseViewModel.userRecord.getDisk_type().intValue()==1){
                        BaseViewModel.MsgCenter.publish("change_main_menu","资源库");
                    }else if(BaseViewModel.userRecord.getDisk_type().intValue()==2){
                        BaseViewModel.MsgCenter.publish("change_main_menu","网盘");
                    }
                    BaseViewModel.openFolder("openFolder_resources",drive_id,selectedItems.get(0).getFile_id(),(msg)->BaseViewModel.MsgCenter.publish("changeFolder_resources",selectedItems.get(0).getFile_id()));
                }else if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())){
                    //切换主菜单到备份盘
                    BaseViewModel.MsgCenter.publish("change_main_menu","备份盘");
                    BaseViewModel.openFolder("openFolder_back_up",drive_id,selectedItems.get(0).getFile_id(),(msg)->BaseViewModel.MsgCenter.publish("changeFolder_back_up",selectedItems.get(0).getFile_id()));
                }else if(drive_id.equalsIgnoreCase(BaseViewModel.userRecord.getAlbum_drive_id())) {
                    //切换主菜单到相册
                    BaseViewModel.MsgCenter.publish("change_main_menu","相册");
                    BaseViewModel.openFolder("openFolder_album",drive_id,selectedItems.get(0).getFile_id(),(msg)->BaseViewModel.MsgCenter.publish("changeFolder_album",selectedItems.get(0).getFile_id()));
                }
            });
            //选择清晰度播放
            MenuItem playMenu=new MenuItem("选择清晰度",new FontIcon(Feather.FILM));
            playMenu.setOnAction((event)->{
                //播放文件
                Platform.runLater(()->{
                    // This entry is offered only for a single selected video, so the first item is
                    // the one played.
                    MpvRunUtils.playFileItem(selectedItems.get(0),true);
                });
            });
            //放入回收站
            MenuItem trashItem=new MenuItem("放入回收站",new FontIcon(Feather.TRASH));
            trashItem.setOnAction((event)->{
                //弹出确认
                Platform.runLater(()->{
                    ConfirmDialog dialog=new ConfirmDialog(BaseViewModel.modalPane,"操作确认","放入回收站的文件可以在回收站进行恢复","是否确认要把选中的"+selectedItems.size()+"个文件放入回收站？");
                    dialog.setClearOnClose(true);
                    dialog.setDialogCallback((result)->{
                        new Thread(()->{
                            // Collects the ids as a comma list and notes whether any folder is
                            // selected; e.g. ids a and b build ",a,b", which deleteCharAt(0) later
                            // turns into "a,b".
                            AtomicBoolean hasFolder=new AtomicBoolean(false);
                            StringBuffer ids=new StringBuffer();
                            for(FileItem selectedItem:selectedItems){
                                ids.append(",").append(selectedItem.getFile_id());
                                if("folder".equalsIgnoreCase(selectedItem.getType())){
                                    hasFolder.set(true);
                                }
                            }
                            // disk_type picks the backend: 1 trashes through AliWebApiUtils, 2
                            // deletes through the pan115 API with the id list. A non-empty message
                            // in that reply is shown as an error.
                            if(BaseViewModel.userRecord.getDisk_type().intValue()==1){
                                AliWebApiUtils.trashItems(selectedItems);
                            }else if(BaseViewModel.userRecord.getDisk_type().intValue()==2){
                                //删除文件
                                JSONObject rObj=BaseViewModel.pan115Api.deleteFiles(BaseViewModel.userRecord.getOpen_access_token(),ids.deleteCharAt(0).toString(),"");
                                if(rObj!=null&&StringUtils.isNotEmpty(rObj.getString("message"))){
                                    Platform.runLater(()->BaseViewModel.MsgCenter.publish("message",500,rObj.getString("message")));
                                }
                            }
                            //判断是否有文件夹发生变化
                            if(hasFolder.get()){
                                //刷新当前文件夹
                                BaseViewModel.MsgCenter.publish("refreshFolder_"+selectedItems.get(0).getDrive_id(),selectedItems.get(0).getParent_file_id());
                                // Folder changes refresh only the first item's parent on its
                                // drive, so a selection spread over several folders refreshes one
                                // of them.
                                BaseViewModel.MsgCenter.publish("refreshFileList_"+selectedItems.get(0).getDrive_id(),selectedItems.get(0).getParent_file_id());
                            }
                            //从列表中移除
                            Platform.runLater(()->{
                                // Rows are removed on the FX thread whatever the backend call
                                // returned.
                                tableView.getItems().removeAll(selectedItems);
                                tableView.refresh();
                            });
                        }).start();
                    });
                    dialog.show();
                });
            });
            //彻底删除
            MenuItem deleteItem=new MenuItem("彻底删除",new FontIcon(BootstrapIcons.TRASH));
            deleteItem.setOnAction((event)->{
                //弹出确认
                Platform.runLater(()->{
                    ConfirmDialog dialog=new ConfirmDialog(BaseViewModel.modalPane,"操作确认","文件删除后将不可恢复","是否确认要彻底删除选中的"+selectedItems.size()+"个文件？");
                    dialog.setClearOnClose(true);
                    dialog.setDialogCallback((result)->{
                        new Thread(()->{
                            AtomicBoolean hasFolder=new AtomicBoolean(false);
                            for(FileItem selectedItem:selectedItems){
                                if("folder".equalsIgnoreCase(selectedItem.getType())){
                                    hasFolder.set(true);
                                }
                            }
                            // Same flow as the trash entry, but it always goes through
                            // deleteItems, whatever the disk_type.
                            AliWebApiUtils.deleteItems(selectedItems);
                            //判断是否有文件夹发生变化
                            if(hasFolder.get()){
                                //刷新当前文件夹
                                BaseViewModel.MsgCenter.publish("refreshFolder_"+selectedItems.get(0).getDrive_id(),selectedItems.get(0).getParent_file_id());
                                BaseViewModel.MsgCenter.publish("refreshFileList_"+selectedItems.get(0).getDrive_id(),selectedItems.get(0).getParent_file_id());
                            }
                            //从列表中移除
                            Platform.runLater(()->{
                                tableView.getItems().removeAll(selectedItems);
                                tableView.refresh();
                            });
                        }).start();
                    });
                    dialog.show();
                });
            });
            //复制到
            MenuItem copyItem=new MenuItem("资源库",new FontIcon(Feather.FOLDER));
            copyItem.setOnAction((event)->{
                //选择目标文件夹
                BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
                // The two entries per menu select tab 0 or 1 to match their resource and backup
                // labels; both copy entries use oprType 1 and both move entries use 2.
                BaseViewModel.copyMoveDialog.selectTab(0);
                BaseViewModel.copyMoveDialog.setOprType(1);
                BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
                BaseViewModel.copyMoveDialog.setSuccessCallback((obj)->{
                    FilterableTreeItem<FileItem> destTreeItem= (FilterableTreeItem<FileItem>) obj;
                    //刷新目标文件夹
                    BaseViewModel.MsgCenter.publish("refreshFileList_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                    // A copy leaves the source unchanged, so only the destination folder and its
                    // list are refreshed.
                    BaseViewModel.MsgCenter.publish("refreshFolder_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                });
                BaseViewModel.copyMoveDialog.show();
            });
            MenuItem copyBackUpItem=new MenuItem("备份盘", new FontIcon(Feather.CLOUD));
            copyBackUpItem.setOnAction((event)->{
                //选择目标文件夹
                BaseViewModel.copyMoveDialog.setTitle("复制到...请选择一个文件夹");
                BaseViewModel.copyMoveDialog.selectTab(1);
                BaseViewModel.copyMoveDialog.setOprType(1);
                BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
                BaseViewModel.copyMoveDialog.setSuccessCallback((obj)->{
                    FilterableTreeItem<FileItem> destTreeItem=(FilterableTreeItem<FileItem>)obj;
                    //刷新目标文件夹
                    BaseViewModel.MsgCenter.publish("refreshFileList_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                    BaseViewModel.MsgCenter.publish("refreshFolder_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                });
                BaseViewModel.copyMoveDialog.show();
            });
            Menu copyMenu;
            // The backup entry is offered only when the backup disk is enabled; the move menu
            // follows the same rule.
            if(BaseViewModel.checkBackUpEnable()){
                copyMenu=new Menu("复制到",new FontIcon(Material2OutlinedAL.FILE_COPY),copyItem,copyBackUpItem);
            }else{
                copyMenu=new Menu("复制到",new FontIcon(Material2OutlinedAL.FILE_COPY),copyItem);
            }
            //移动到
            MenuItem moveItem=new MenuItem("资源库",new FontIcon(Feather.FOLDER));
            moveItem.setOnAction((event)->{
                //选择目标文件夹
                BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
                BaseViewModel.copyMoveDialog.selectTab(0);
                BaseViewModel.copyMoveDialog.setOprType(2);
                BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
                BaseViewModel.copyMoveDialog.setSuccessCallback((obj)->{
                    FilterableTreeItem<FileItem> destTreeItem=(FilterableTreeItem<FileItem>) obj;
                    Platform.runLater(()->{
                        // A move also removes the rows here and reloads the source list of the
                        // first item's parent.
                        tableView.getItems().removeAll(selectedItems);
                        tableView.refresh();
                    });
                    //刷新源文件列表
                    String reloadFolder=selectedItems.get(0).getParent_file_id();
                    String reloadFolderDrive=selectedItems.get(0).getDrive_id();
                    BaseViewModel.MsgCenter.publish("refreshFileList_"+reloadFolderDrive,reloadFolder);
                    //刷新目标文件夹
                    BaseViewModel.MsgCenter.publish("refreshFolder_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                    BaseViewModel.MsgCenter.publish("refreshFileList_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                });
                BaseViewModel.copyMoveDialog.show();
            });
            MenuItem moveBackUpItem=new MenuItem("备份盘",new FontIcon(Feather.CLOUD));
            moveBackUpItem.setOnAction((event)->{
                //选择目标文件夹
                BaseViewModel.copyMoveDialog.setTitle("移动到...请选择一个文件夹");
                BaseViewModel.copyMoveDialog.selectTab(1);
                BaseViewModel.copyMoveDialog.setOprType(2);
                BaseViewModel.copyMoveDialog.setHandleFileitems(selectedItems);
                BaseViewModel.copyMoveDialog.setSuccessCallback((obj)->{
                    FilterableTreeItem<FileItem> destTreeItem=(FilterableTreeItem<FileItem>) obj;
                    Platform.runLater(()->{
                        tableView.getItems().removeAll(selectedItems);
                        tableView.refresh();
                    });
                    //刷新源文件列表
                    String reloadFolder=selectedItems.get(0).getParent_file_id();
                    String reloadFolderDrive=selectedItems.get(0).getDrive_id();
                    BaseViewModel.MsgCenter.publish("refreshFileList_"+reloadFolderDrive,reloadFolder);
                    //刷新目标文件夹
                    BaseViewModel.MsgCenter.publish("refreshFolder_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                    BaseViewModel.MsgCenter.publish("refreshFileList_"+destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id());
                });
                BaseViewModel.copyMoveDialog.show();
            });
            Menu moveMenu;
            if(BaseViewModel.checkBackUpEnable()){
                moveMenu=new Menu("移动到",new FontIcon(Feather.MOVE),moveItem,moveBackUpItem);
            }else{
                moveMenu=new Menu("移动到",new FontIcon(Feather.MOVE),moveItem);
            }
            //只选中一个文件时显示
            if(selectedItems.size()==1){
                // Open-location and play act on the first item, so they appear only for a single
                // selection; copy, move, trash and delete apply to the whole selection.
                menuItems.add(openLocationMenu);
            }
            if(selectedItems.size()==1&&"video".equalsIgnoreCase(selectedItems.get(0).getCategory())){
                menuItems.add(playMenu);
            }
            menuItems.add(new SeparatorMenuItem());
            menuItems.add(copyMenu);
            menuItems.add(moveMenu);
            menuItems.add(new SeparatorMenuItem());
            menuItems.add(trashItem);
            menuItems.add(deleteItem);
            return menuItems;
        }else{
            return new ArrayList<>();
        }
    }

}
