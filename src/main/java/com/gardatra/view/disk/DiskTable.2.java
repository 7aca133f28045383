package com.gardatra.view.disk;

import atlantafx.base.controls.CaptionMenuItem;
import atlantafx.base.controls.CustomTextField;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.feign.Pan115GetFilesParam;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import de.saxsys.mvvmfx.utils.commands.Command;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class DiskTable extends VBox {

    public String order_by = "updated_at";
    public String order_direction = "DESC";

    ToggleGroup sortToggleGroup;
    ToggleGroup filterToggleGroup;

    DynamicTableView<FileItem> dynamicTableView;
    Supplier<DynamicTableCell<FileItem>> lineCell;
    Supplier<DynamicTableCell<FileItem>> gridCell;

    ObjectProperty<FileItem> currentFolder = new SimpleObjectProperty<>();
    public ObjectProperty<FileItem> currentFolderProperty() {
        return currentFolder;
    }
    public void setCurrentFolder(FileItem currentFolder) {
        this.currentFolder.set(currentFolder);
    }
    public FileItem getCurrentFolder() {
        return this.currentFolder.get();
    }

    BooleanProperty showFolderProperty = new SimpleBooleanProperty();
    StringProperty categoryProperty = new SimpleStringProperty("");

    private String table_id;

    private int now_show_type = 0;  //当前显示类型，0 未初始化，1列表显示，2 网格显示

    private CustomTextField treeFilter;

    private Command command;
    private boolean filelistLoading = false;

    private void loadRecyclebinList(FileItem fileItem) {
        try {
            filelistLoading = true;

            // A marker of "first" means the listing restarts, so the rows already shown are
            // dropped; the clear is queued on the FX thread ahead of any addAll queued below, so
            // new rows land after it.
            if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> dynamicTableView.getItems().clear());
            }
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                JSONObject dataList;
                // Pages are pulled until the marker runs out or loadNum passes 300, so one call
                // loads a bounded batch and leaves the rest in next_marker on fileItem for a later
                // call.
                for (int loadNum = 0; StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300; ) {
                    // The "first" marker is sent as an empty string, which asks the service for
                    // its first page; any other marker is passed through to resume where the last
                    // call stopped.
                    dataList = BaseViewModel.aliWebApi.recyclebinList(fileItem.getDrive_id(), "first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), 100);

                    loadNum = getDataItems("", fileItem, dataList, loadNum);
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                int loadNum = 0;
                String next_marker = fileItem.getNext_marker();

                int page = 0;

                int limit = 200;//每页展示多少条数据

                while (StringUtils.isNotEmpty(next_marker) && loadNum <= (limit * 5)) {
                    if (!"first".equalsIgnoreCase(next_marker)) {
                        // For this disk type the marker holds a page number as text; "first" keeps
                        // page at 0.
                        page = Integer.parseInt(next_marker);
                    }

                    // Offset is page times limit, e.g. page 3 with limit 200 asks for entries from
                    // 600.
                    JSONObject resObj = BaseViewModel.pan115Api.recyclebinList(BaseViewModel.userRecord.getOpen_access_token(), limit, page * limit);
                    boolean state = resObj.getBoolean("state");

                    if (state) {
                        List<FileItem> addItems = new ArrayList<>();
                        // Assume another page follows; the size check below clears the marker when
                        // this page came back short.
                        next_marker = (page + 1) + "";

                        if (resObj.containsKey("data")) {
                            JSONObject data = resObj.getJSONObject("data");

                            // data is an object keyed per entry, so its key count stands in for
                            // the page size; every key counts here even if its value is not an
                            // object.
                            if (data.keySet().size() < limit) {
                                next_marker = "";
                            }

                            data.entrySet().forEach(entry -> {
                                // Only object values become rows; other values under data are
                                // skipped.
                                if (entry.getValue() instanceof JSONObject) {
                                    FileItem item = BaseViewModel.initPan115RecycleFileItem(entry.getValue());

                                    if (null != item) {
                                        // Each new row starts its own listing from the first page
                                        // when it is opened.
                                        item.setFolder_next_marker("first");
                                        item.setNext_marker("first");

                                        // Rows already in the table are not added twice across
                                        // pages.
                                        if (!dynamicTableView.containsItem(item)) {
                                            addItems.add(item);
                                        }
                                    }
                                }
                            });
                        }

                        if (!addItems.isEmpty()) {

                            Platform.runLater(() -> dynamicTableView.getItems().addAll(addItems));
                        }
                    }

                    // The marker is written back after every page so a later call resumes from
                    // here, and an empty marker ends both this loop and later calls.
                    fileItem.setNext_marker(next_marker);
                    initScrollLoading();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when a request throws, so the loading flag never stays set.
            filelistLoading = false;
        }
    }

    private void loadRestoreList(FileItem fileItem) {
        try {
            filelistLoading = true;

            if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> dynamicTableView.getItems().clear());
            }
            JSONObject dataList;
            for (int loadNum = 0; StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300; ) {
                dataList = BaseViewModel.aliWebApi.listDeleted("first".equalsIgnoreCase(fileItem.getNext_marker()) ? "" : fileItem.getNext_marker(), fileItem.getDrive_id(), 100);

                loadNum = getDataItems("", fileItem, dataList, loadNum);
            }
        } catch (Exception e) {
        } finally {
            filelistLoading = false;
        }
    }

    private void loadStarredList(FileItem fileItem) {
        try {
            filelistLoading = true;

            if (!dynamicTableView.getItems().isEmpty() && "first".equalsIgnoreCase(fileItem.getNext_marker())) {
                Platform.runLater(() -> dynamicTableView.getItems().clear());
                // Folder size counts belong to the old listing and are dropped along with its
                // rows.
                CountFolderSizeUtils.clear();
            }
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                String type = "file";
                // "file" limits the listing to files; an empty type also returns folders.
                if (showFolderProperty.getValue()) {
                    type = "";
                }
                JSONObject dataList;
                for (int loadNum = 0; StringUtils.isNotEmpty(fileItem.getNext_marker()) && loadNum <= 300; ) {
                    dataList = AliWebApiUtils.starredList(fileItem, type, 100, order_by, order_direction, 480);

                    loadNum = getDataItems("", fileItem, dataList, loadNum);
                }
            } else if (BaseViewModel.userRecord.getDisk_type() == 2) {

                int show_dir = 0;
                if (showFolderProperty.getValue()) {
                    show_dir = 1;
                }

                int loadNum = 0;
                String next_marker = fileItem.getNext_marker();

                int page = 0;

                                // loadNum counts only rows newly added below, so one call stops
                                // after about 5750 new rows.
                                while (StringUtils.isNotEmpty(next_marker) && loadNum <= (115 * 50)) {
                    if (!"first".equalsIgnoreCase(next_marker)) {
                        page = Integer.parseInt(next_marker);
                    }

                    Pan115GetFilesParam param = new Pan115GetFilesParam();

                    param.setType(0);
                    param.setCid(fileItem.getFile_id());
                    // Offset follows the page size set in the request object, e.g. page 2 with a
                    // limit of 50 gives offset 100.
                    param.setOffset(page * param.getLimit());
                    param.setShow_dir(show_dir);
                    param.setStar(1);
                    param.setCur(0);

                    // Any other order_by leaves the sort field unset in the request.
                    if ("name".equalsIgnoreCase(order_by)) {
                        param.setO("file_name");
                    } else if ("updated_at".equalsIgnoreCase(order_by)) {
                        param.setO("user_utime");
                    } else if ("size".equalsIgnoreCase(order_by)) {
                        param.setO("file_size");
                    }

                    // Anything other than "desc", in any case, sorts ascending.
                    if ("desc".equalsIgnoreCase(order_direction)) {
                        param.setAsc(0);
                    } else {
                        param.setAsc(1);
                    }


                    JSONObject resObj = BaseViewModel.pan115Api.getFiles(BaseViewModel.userRecord.getOpen_access_token(), param);
                    boolean state = resObj.getBoolean("state");

                    if (state) {
                        List<FileItem> addItems = new ArrayList<>();
                        next_marker = (page + 1) + "";

                        if (resObj.containsKey("data")) {
                            JSONArray items = resObj.getJSONArray("data");

                            // A page shorter than the limit is the last one, so the marker is
                            // cleared.
                            if (items.size() < param.getLimit()) {
                                next_marker = "";
                            }

                            for (int j = 0, len = items.size(); j < len; j++) {
                                JSONObject item = items.getJSONObject(j);
                                FileItem one = BaseViewModel.initPan115FileItem(item);
                                if (null != one) {
                                    one.setFolder_next_marker("first");
                                    one.setNext_marker("first");

                                    if (!dynamicTableView.containsItem(one)) {
                                        addItems.add(one);
                                        loadNum++;
                                    }
                                }
                            }
                        }

                        if (!addItems.isEmpty()) {

                            Platform.runLater(() -> dynamicTableView.getItems().addAll(addItems));
                        }
                    }

                    fileItem.setNext_marker(next_marker);
                    initScrollLoading();
                }
            }
        } catch (Exception e) {
        } finally {
            filelistLoading = false;
        }
    }

    public DynamicTableView<FileItem> getDynamicTableView() {
        return dynamicTableView;
    }

    /**
     * Builds the table, its two cell factories and the right-click menu, then restores the display
     * mode saved for this table id.
     */
    private void initTableView() {
        dynamicTableView = new DynamicTableView<>();
        dynamicTableView.setItems(FXCollections.<FileItem>observableArrayList(rec -> _lambda$initTableView$18(rec)));
        ScrollThumbSizing.enable(dynamicTableView);
        dynamicTableView.setTable_id(this.table_id);
        dynamicTableView.setPlaceHolder(new Label("暂无数据"));

        initKeyCopyCutPaste();
        initDragUpload();

        lineCell = () -> {
            return new LineCell(dynamicTableView);
        };

        gridCell = () -> {
            return new GridCell(dynamicTableView);
        };

        dynamicTableView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;

            @Override
            public void handle(MouseEvent event) {
                // Any click hides the menu left open by an earlier right-click; only a secondary
                // click opens a new one at the pointer.
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton() == MouseButton.SECONDARY) {
                    ContextMenu newContextMenu = new ContextMenu();
                    newContextMenu.getItems().addAll(getMenus());
                    newContextMenu.show(dynamicTableView, event.getScreenX(), event.getScreenY());
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                }
            }
        });

        VBox.setVgrow(dynamicTableView, Priority.ALWAYS);

        // A missing or unreadable setting falls back to list display (1).
        int lastShowType = StringUtils.strToInt(BaseViewModel.getSetting("lastShowType_" + dynamicTableView.getTable_id(), "1"), 1);

        this.changeShowType(lastShowType);
    }

    /**
     * Switches between list (1) and grid (any other value) display and saves the choice per table
     * id; since now_show_type starts at 0, the first call always applies.
     */
    public void changeShowType(int showType) {
        if (this.now_show_type == showType) {
            return;
        }

        this.now_show_type = showType;
        BaseViewModel.putSetting("lastShowType_" + dynamicTableView.getTable_id(), showType + "");
        if (showType == 1) {
            Platform.runLater(() -> {
                // In list mode each row follows the container width, less 20 pixels.
                dynamicTableView.cellWidthProperty().bind(widthProperty().subtract(20));
                dynamicTableView.setCellHeight(30);
                dynamicTableView.setCellFactory(lineCell);
                System.gc();
            });
        } else {
            Platform.runLater(() -> {
                // The width must be unbound before a fixed value is set, as JavaFX rejects setting
                // a bound property.
                dynamicTableView.cellWidthProperty().unbind();
                dynamicTableView.setCellWidth(240);
                dynamicTableView.setCellHeight(220);
                dynamicTableView.setCellFactory(gridCell);
                System.gc();
            });
        }
    }

    private Node initSortMenu() {
        sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));
        sortMenu.getStyleClass().add("flat");

        sortToggleGroup = new ToggleGroup();

        // The listener is attached before the items, so selecting the saved order below fires it
        // once during setup.
        sortToggleGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            _lambda$initSortMenu$23(ob, ov, nv);
        });

        RadioMenuItem nameAsc = new RadioMenuItem("名称升序");
        nameAsc.setUserData("name asc");
        nameAsc.setToggleGroup(sortToggleGroup);

        RadioMenuItem nameDesc = new RadioMenuItem("名称降序");
        nameDesc.setUserData("name desc");
        nameDesc.setToggleGroup(sortToggleGroup);

        RadioMenuItem timeAsc = new RadioMenuItem("时间升序");
        timeAsc.setUserData("updated_at asc");
        timeAsc.setToggleGroup(sortToggleGroup);

        RadioMenuItem timeDesc = new RadioMenuItem("时间降序");
        timeDesc.setUserData("updated_at desc");
        timeDesc.setToggleGroup(sortToggleGroup);

        RadioMenuItem sizeAsc = new RadioMenuItem("大小升序");
        sizeAsc.setUserData("size asc");
        sizeAsc.setToggleGroup(sortToggleGroup);

        RadioMenuItem sizeDesc = new RadioMenuItem("大小降序");
        sizeDesc.setUserData("size desc");
        sizeDesc.setToggleGroup(sortToggleGroup);

        sortMenu.getItems().addAll(nameAsc, nameDesc, timeAsc, timeDesc, sizeAsc, sizeDesc);

        //设置初始菜单值
        String history_order = BaseViewModel.getSetting("file_order_" + dynamicTableView.getTable_id(), "name asc");
        // History tables always open sorted by newest first, whatever order was saved for them.
        if ("history".equalsIgnoreCase(table_id)) {
            history_order = "updated_at desc";
        }

        if ("save_history".equalsIgnoreCase(table_id)) {
            history_order = "updated_at desc";
        }

        for (MenuItem item : sortMenu.getItems()) {
            String itemStr = (String) item.getUserData();
            // If the saved value matches no item, nothing is selected.
            if (itemStr.equalsIgnoreCase(history_order)) {
                RadioMenuItem radioItem = (RadioMenuItem) item;
                radioItem.setSelected(true);
            }
        }

        return sortMenu;
    }

    private MenuButton filterMenu;
    private CheckMenuItem showFolder;
    private RadioMenuItem onlyFolderItem;
    private MenuButton sortMenu;

    private MenuButton initFilterMenu() {
        filterMenu = new MenuButton();
        filterMenu.setGraphic(new FontIcon(BootstrapIcons.FUNNEL));
        filterMenu.getStyleClass().add("flat");

        showFolder = new CheckMenuItem("显示文件夹");
        // The value is read and applied before the listener is attached, so restoring it does not
        // fire the listener.
        String list_show_folder = BaseViewModel.getSetting("list_show_folder_" + dynamicTableView.getTable_id(), "true");

        showFolder.setSelected("true".equalsIgnoreCase(list_show_folder));
        showFolderProperty.setValue("true".equalsIgnoreCase(list_show_folder));

        showFolder.selectedProperty().addListener((ob, ov, nv) -> {
            _lambda$initFilterMenu$24(ob, ov, nv);
        });

        CaptionMenuItem captionItem = new CaptionMenuItem("显示文件类型");

        filterToggleGroup = new ToggleGroup();
        filterToggleGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            _lambda$initFilterMenu$25(ob, ov, nv);
        });

        onlyFolderItem = new RadioMenuItem("只显示文件夹");
        onlyFolderItem.setUserData("folder");
        onlyFolderItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem allItem = new RadioMenuItem("全部");
        allItem.setUserData("");
        allItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem videoItem = new RadioMenuItem("视频");
        videoItem.setUserData("video");
        videoItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem audioItem = new RadioMenuItem("音频");
        audioItem.setUserData("audio");
        audioItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem imageItem = new RadioMenuItem("图片");
        imageItem.setUserData("image");
        imageItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem docItem = new RadioMenuItem("文档");
        docItem.setUserData("doc");
        docItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem zipItem = new RadioMenuItem("压缩包");
        zipItem.setUserData("zip");
        zipItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem otherItem = new RadioMenuItem("其他");
        otherItem.setUserData("others");
        otherItem.setToggleGroup(filterToggleGroup);

        RadioMenuItem appItem = new RadioMenuItem("应用");
        appItem.setUserData("application");
        appItem.setToggleGroup(filterToggleGroup);

        // The "application" filter is offered only when disk type is not 1.
        if (BaseViewModel.userRecord.getDisk_type() == 1) {
            filterMenu.getItems().addAll(showFolder, new SeparatorMenuItem(), captionItem, allItem, videoItem, audioItem, imageItem, docItem, zipItem, otherItem);
        } else {
            filterMenu.getItems().addAll(showFolder, new SeparatorMenuItem(), captionItem, allItem, videoItem, audioItem, imageItem, docItem, zipItem, appItem ,otherItem);
        }
        //设置初始菜单值
        String history_order = BaseViewModel.getSetting("list_filter_" + dynamicTableView.getTable_id(), "");
        // An empty saved filter matches the "全部" item, whose user data is "".
        categoryProperty.setValue(history_order);
        // The first three entries (checkbox, separator, caption) hold no string user data and are
        // skipped; only radio items are compared.
        for (MenuItem item : filterMenu.getItems().subList(3, filterMenu.getItems().size())) {
            String itemStr = (String) item.getUserData();
            if (itemStr.equalsIgnoreCase(history_order)) {
                RadioMenuItem radioItem = (RadioMenuItem) item;
                radioItem.setSelected(true);
            }
        }

        return filterMenu;
    }

    /**
     * Clears the filter text and resets the current folder's marker to "first" on the FX thread,
     * so the command reloads from the first page and the table is cleared first.
     */
    public void reload() {
        Platform.runLater(() -> {
            treeFilter.setText("");

            if (null != getCurrentFolder()) {

                getCurrentFolder().setNext_marker("first");

            }

            command.execute();
        });
    }
}
