/*
 * Builds a file-browsing screen in which a folder tree, a file table and a breadcrumb bar work
 * together, with a top bar for navigation, view mode and, in one mode, keyword search. initialize
 * runs after FXML injection and calls initTopBar first, because every branch after it rearranges
 * the controls that initTopBar creates. It then reads the rootType label to choose the folder tree
 * id and root item, and subscribes to message-center topics keyed by that id to reload the table
 * or lock and unlock the content. Search keys are stored in one setting joined by "___", oldest
 * first, and doSearch pushes a key into both the tree and the table before running the tree's
 * command. Three shared flags, changed by the scope menu listeners, decide which drive ids
 * changeSearchFilter writes onto the tree root.
 */
package com.gardatra.view.disk;

import atlantafx.base.controls.Breadcrumbs;
import atlantafx.base.controls.CaptionMenuItem;
import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Popover;
import atlantafx.base.controls.Spacer;
import atlantafx.base.controls.Tile;
import atlantafx.base.controls.ToggleSwitch;
import atlantafx.base.util.Animations;

import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.extend.AdvanceSearchDialog;
import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.extend.UnlockDialog;
import com.gardatra.vo.AdvanceSearchVo;

import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

public class DiskView implements FxmlView<DiskViewModel>, Initializable {
    @FXML
    private StackPane rootPane;
    @FXML
    public FolderTree folderTree;
    @FXML
    public HBox contentPane;
    /**
     * Its text, set in FXML, selects the mode in initialize. The values "2" through "9" each pick
     * a special tree id and root, and any other text falls through to the "resources" tree.
     */
    @FXML
    private Label rootType;
    @FXML
    public DiskTable diskTable;
    @FXML
    private SplitPane splitPane;
    @FXML
    private BorderPane borderPane;
    private BorderPane topBorderPane;
    private Button nextIcon;
    private Button backIcon;
    private ToggleSwitch showTreeToggleSwitch;
    private HBox topLeftBox;
    private CustomTextField searchField;
    private FontIcon searchBtn;
    private FontIcon searchHistory;
    private FontIcon advanceSearchBtn;
    /**
     * Search-scope flags that start true. The menu listeners never let the last active scope turn
     * false, and changeSearchFilter reads them to build the root's drive id list.
     */
    private AtomicBoolean resourcesScope = new AtomicBoolean(true);
    private AtomicBoolean backupScope = new AtomicBoolean(true);
    private AtomicBoolean albumScope = new AtomicBoolean(true);
    /**
     * Crumbs hold tree items. Auto navigation is turned off, so a click only moves anywhere
     * through the handler set in initTopBar, which calls folderTree.selectTreeItem.
     */
    private Breadcrumbs<FilterableTreeItem<FileItem>> breadcrumbs;
    private HBox showTypeBox;
    private ToggleButton lineBtn;
    private ToggleButton gridBtn;
    /**
     * Created near the end of initialize and added to rootPane, so getModalPane returns null
     * before that point.
     */
    private ModalPane modalPane;
    /**
     * Created on the first non-empty history display and reused afterwards; its content node is
     * rebuilt on every show.
     */
    private Popover searchHistoryPopover;

    /**
     * Rebuilds the stored history without the given key and keeps the order of the rest. For
     * example, removing "b" from "a___b___c" builds "___a___c", and delete(0,3) turns it into
     * "a___c". Removing the only key leaves an empty buffer, and delete(0,3) on an empty buffer
     * still yields "".
     */
    private void removeSearchKeys(String key){
        String historyKey = BaseViewModel.getSetting("search_key_history","");
        if(StringUtils.isNotEmpty(historyKey)){
            String[] keys=historyKey.split("___");
            // The LinkedHashSet drops duplicate keys while keeping their stored order, oldest
            // first.
            LinkedHashSet<String> keySet=new LinkedHashSet<>();
            keySet.addAll(List.of(keys));
            if(keySet.contains(key)){
                keySet.remove(key);
            }
            int len=keySet.size();
            StringBuffer newKeyBuffer=new StringBuffer();
            List<String> newList=keySet.stream().toList();
            for (int i = 0; i < len; i++) {
                newKeyBuffer.append("___").append(newList.get(i));
            }
            // Every entry is written with a leading "___", so the first three characters are cut
            // to drop the extra separator.
            BaseViewModel.putSetting("search_key_history",newKeyBuffer.delete(0,3).toString());
        }else{
            BaseViewModel.putSetting("search_key_history",key);
        }
    }

    /**
     * Records a key as the newest entry. An existing copy is removed before the add, so repeating
     * a search moves that key to the end instead of storing it twice.
     */
    private void saveSearchKeys(String key){
        String historyKey = BaseViewModel.getSetting("search_key_history","");
        if(StringUtils.isNotEmpty(historyKey)){
            String[] keys=historyKey.split("___");
            LinkedHashSet<String> keySet=new LinkedHashSet<>();
            keySet.addAll(List.of(keys));
            if(keySet.contains(key)){
                keySet.remove(key);
            }
            keySet.add(key);
            int len=keySet.size();
            StringBuffer newKeyBuffer=new StringBuffer();
            int beginIndex=0;
            // Only the newest 20 keys are kept. With 21 keys after the add, beginIndex is 1 and
            // the oldest key is dropped from the rewritten string.
            if(len>20){
                beginIndex=len-20;
            }
            List<String> newList=keySet.stream().toList();
            for (int i = beginIndex; i < len; i++) {
                newKeyBuffer.append("___").append(newList.get(i));
            }
            BaseViewModel.putSetting("search_key_history",newKeyBuffer.delete(0,3).toString());
        }else{
            // The first key ever saved is stored on its own, with no separator.
            BaseViewModel.putSetting("search_key_history",key);
        }
    }

    /**
     * Shows the stored keys in a popover under the search field, newest on top. It returns at once
     * if the popover is already open, so repeated clicks do not rebuild it. When the history is
     * empty, nothing is shown at all.
     */
    private void showSearchHistory(){
        if (searchHistoryPopover != null && searchHistoryPopover.isShowing()) {
            return;
        }
        String historyKey = BaseViewModel.getSetting("search_key_history","");
        VBox vBox = new VBox(0.0);
        HBox hBox=new HBox(80.0);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getChildren().add(new Label("搜索记录"));
        Button removeAllBtn=new Button("清空");
        removeAllBtn.getStyleClass().add("small");
        removeAllBtn.getStyleClass().add("flat");
        removeAllBtn.getStyleClass().add("info");
        removeAllBtn.setOnMouseClicked(event -> {
            BaseViewModel.putSetting("search_key_history","");
            // The child order of vBox is header row at 0, separator at 1 and scroll pane at 2.
            // Removing from index 2 to the end clears the list but keeps the header and the
            // separator.
            vBox.getChildren().remove(2,vBox.getChildren().size());
            event.consume();
        });
        hBox.getChildren().add(removeAllBtn);
        vBox.getChildren().addAll(hBox);
        vBox.getChildren().addAll(new Separator());
        if(StringUtils.isNotEmpty(historyKey)) {
            VBox keyBox = new VBox(0.0);
            CustomScrollPane scrollPane=new CustomScrollPane();
            // The list height is capped relative to the window. For example, a 900 px tall stage
            // gives a 650 px maximum before the vertical bar appears.
            scrollPane.setMaxHeight(BaseViewModel.appStage.getHeight()-250);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setContent(keyBox);
            vBox.getChildren().add(scrollPane);
            String[] keys=historyKey.split("___");
            // The loop walks the stored keys from last to first, because storage is oldest-first
            // and the newest key should be on top.
            for (int i=keys.length-1;i>=0;i--) {
                Tile tile = new Tile(keys[i], null);
                FontIcon deleteBtn = new FontIcon(Feather.MINUS_CIRCLE);
                HBox.setHgrow(tile, Priority.ALWAYS);
                // Deletes the key from storage and then removes only this tile. The event is
                // consumed so the click does not bubble further.
                deleteBtn.setOnMouseClicked(event3 -> {
                    removeSearchKeys(tile.getTitle());
                    Animations.flash(tile).playFromStart();
                    keyBox.getChildren().remove(tile);
                    event3.consume();
                });
                deleteBtn.getStyleClass().add("small");
                deleteBtn.getStyleClass().add("flat");
                tile.setAction(deleteBtn);
                // The field text is set before doSearch runs, because doSearch checks the field's
                // text rather than its argument. saveSearchKeys also moves the chosen key to the
                // newest position.
                tile.setActionHandler(() -> {
                    Animations.wobble(tile).playFromStart();
                    searchField.setText(tile.getTitle());
                    saveSearchKeys(tile.getTitle());
                    doSearch(tile.getTitle());
                });
                keyBox.getChildren().add(tile);
            }
            if(null==searchHistoryPopover){
                searchHistoryPopover = new Popover();
                searchHistoryPopover.setDetachable(false);
                searchHistoryPopover.setHeaderAlwaysVisible(false);
                searchHistoryPopover.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
            }
            searchHistoryPopover.setContentNode(vBox);
            // Anchors the popover at the horizontal middle and bottom edge of the field in screen
            // coordinates. For example, minX 100 and maxX 223 give x = 161.5.
            Bounds bounds=searchField.localToScreen(searchField.getBoundsInLocal());
            searchHistoryPopover.show(
                    searchField,
                    (bounds.getMinX() + bounds.getMaxX()) / 2,
                    bounds.getMinY() + bounds.getHeight()
            );
        }
    }

    /**
     * Creates every top-bar control, including the search controls that only mode "8" places in
     * the layout. It needs the injected diskTable, folderTree, splitPane and borderPane, because
     * it binds to the table history and reads the tree id.
     */
    private void initTopBar(){
        topBorderPane = new BorderPane();
        // Setting the preferred, minimum and maximum height to the same value fixes the bar at 50
        // px.
        int topHeight=50;
        topBorderPane.setPrefHeight(topHeight);
        topBorderPane.setMaxHeight(topHeight);
        topBorderPane.setMinHeight(topHeight);
        topBorderPane.setPadding(new Insets(0, 0, 8, 0));
        //目录树显示切换按钮
        showTreeToggleSwitch = new ToggleSwitch("目录树");
        showTreeToggleSwitch.getStyleClass().add("small");
        showTreeToggleSwitch.setSelected(true);
        // Turning the switch on puts the tree back at index 0 and resets the divider to 10%.
        // Either way the choice is stored per tree id under "showFolder_".
        showTreeToggleSwitch.selectedProperty().addListener((obs, old, val) -> {
            if (val) {
                splitPane.getItems().add(0, folderTree);
                splitPane.setDividerPosition(0,0.1);
            } else {
                splitPane.getItems().remove(folderTree);
            }
            BaseViewModel.putSetting("showFolder_"+folderTree.getFolderTreeId(),val.toString());
        });
        // Deferred so that the stored setting is read after initialize has assigned the final tree
        // id. Unselecting the switch here fires the listener above, which removes the tree and
        // writes the setting back.
        Platform.runLater(() -> {
            Boolean showFolderTree="true".equalsIgnoreCase(BaseViewModel.getSetting("showFolder_"+folderTree.getFolderTreeId(),"true"));
            if(!showFolderTree) {
                showTreeToggleSwitch.setSelected(false);
            }
        });
        //搜索记录按钮
        searchHistory=new FontIcon(Feather.CLOCK);
        searchHistory.setCursor(Cursor.HAND);
        searchHistory.getStyleClass().add("small");
        searchHistory.setOnMouseClicked(event -> {
            event.consume();
            showSearchHistory();
        });
        //搜索输入框
        searchField=new CustomTextField("");
        searchField.getStyleClass().add("small");
        searchField.setAlignment(Pos.CENTER_LEFT);
        searchField.setEditable(true);
        searchField.setPromptText("请输入搜索关键字");
        searchField.setPrefWidth(123.0);
        // Enter with non-empty trimmed text saves the key and searches. Every key event is
        // consumed here, whatever the key.
        searchField.setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.ENTER){
                String key = searchField.getText().trim();
                if(StringUtils.isNotEmpty(key)) {
                    saveSearchKeys(key);
                    doSearch(key);
                }
            }
            event.consume();
        });
        //普通搜索按钮
        searchBtn=new FontIcon(BootstrapIcons.SEARCH);
        searchBtn.setCursor(Cursor.HAND);
        // Runs the same path as Enter in the field.
        searchBtn.setOnMouseClicked(e -> {
            String key = searchField.getText().trim();
            if(StringUtils.isNotEmpty(key)) {
                saveSearchKeys(key);
                doSearch(key);
            }
            e.consume();
        });
        //高级搜索按钮
        advanceSearchBtn=new FontIcon(BootstrapIcons.BINOCULARS);
        advanceSearchBtn.setCursor(Cursor.HAND);
        // Advanced search clears both plain keys and sets separate folder and file queries, which
        // is the reverse of doSearch. The queries are set before the tree command runs so that the
        // command sees them, and an empty result object changes nothing.
        advanceSearchBtn.setOnMouseClicked(e -> {
            e.consume();
            AdvanceSearchDialog advanceSearchDialog=new AdvanceSearchDialog(BaseViewModel.modalPane,"高级搜索",null,null);
            advanceSearchDialog.setDialogCallback(result ->  {
                AdvanceSearchVo advanceSearchVo=(AdvanceSearchVo)result;
                if(!advanceSearchVo.isEmpty() && null != folderTree) {
                    folderTree.getTreeView().getSelectionModel().clearSelection();
                    folderTree.getTreeView().getSelectionModel().clearSelection();
                    folderTree.setKey("");
                    diskTable.setKey("");
                    folderTree.setSearchQuery(advanceSearchVo.getFolder_query());
                    diskTable.setSearchQuery(advanceSearchVo.getFile_query());
                    diskTable.setCurrentFolder(null);
                    diskTable.setCurrentFolder(folderTree.getRootFileItem());
                    folderTree.getCommand().execute();
                }
            });
            advanceSearchDialog.show();
        });
        //面包屑目录
        breadcrumbs = new Breadcrumbs<>();
        breadcrumbs.setPadding(new Insets(0, 10, 0, 10));
        breadcrumbs.setAutoNavigationEnabled(false);
        // Each crumb becomes a hyperlink showing the trimmed item name. Once its width exceeds 200
        // px, its preferred width is pinned to 200 and the text is shortened in the middle with
        // "...".
        breadcrumbs.setCrumbFactory((obj -> {
            Breadcrumbs.BreadCrumbItem<FilterableTreeItem<FileItem>> crumb = (Breadcrumbs.BreadCrumbItem) obj;
            Hyperlink hyperlink = new Hyperlink(crumb.getValue().getValue().getName().trim());
            hyperlink.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
            hyperlink.setStyle("-fx-ellipsis-string: '...';-fx-underline:false;-fx-text-fill: -color-fg-default;");
            hyperlink.widthProperty().addListener((value, number, t1) -> {
                if (t1.doubleValue() > 200) {
                    hyperlink.setPrefWidth(200.0);
                }
            });
            return hyperlink;
        }));
        // A null item gets a home icon and a non-last item gets a chevron. The last crumb gets no
        // divider.
        breadcrumbs.setDividerFactory((obj -> {
            Breadcrumbs.BreadCrumbItem<?> item = (Breadcrumbs.BreadCrumbItem<?>) obj;
            if ( item == null ) {
                return new Label("", new FontIcon(Material2AL.HOME));
            }
            return (!item.isLast()) ? new Label("", new FontIcon(Material2AL.CHEVRON_RIGHT)) : null;
        }));
        // Clicking the root crumb of the "remote_restore" or "remote_recyclebin" trees does
        // nothing. Those roots are set in modes "7" and "6", where only their child nodes are
        // shown.
        breadcrumbs.setOnCrumbAction(event -> {
            FilterableTreeItem<FileItem> treeItem =event.getSelectedCrumb().getValue();
            if(!treeItem.getValue().getFile_id().equalsIgnoreCase("remote_restore")
               && !treeItem.getValue().getFile_id().equalsIgnoreCase("remote_recyclebin")
            ) {
                folderTree.selectTreeItem(treeItem);
            }
        });
        //后退按钮
        backIcon=new Button(null,new FontIcon(Feather.ARROW_LEFT));
        backIcon.getStyleClass().addAll("button-icon","flat");
        // The button is enabled only while the table's history can go back, so diskTable must
        // already be injected.
        backIcon.disableProperty().bind(diskTable.getHistory().canGoBackProperty().not());
        backIcon.setOnMouseClicked(event -> diskTable.back());
        //前进按钮
        nextIcon=new Button(null,new FontIcon(Feather.ARROW_RIGHT));
        nextIcon.getStyleClass().addAll("button-icon","flat");
        nextIcon.disableProperty().bind(diskTable.getHistory().canGoForthProperty().not());
        nextIcon.setOnMouseClicked(event -> diskTable.forth());
        // Clicks on empty parts of the top bar are consumed so they do not reach the parent.
        topBorderPane.setOnMouseClicked(event -> event.consume());
        //初始化左侧容器
        topLeftBox=new HBox(5.0, new Spacer(5.0),showTreeToggleSwitch,backIcon,nextIcon);
        topLeftBox.setAlignment(Pos.CENTER_LEFT);
        topBorderPane.setLeft(topLeftBox);
        //切换显示方式按钮
        gridBtn=new ToggleButton("",new FontIcon(Feather.GRID));
        gridBtn.getStyleClass().addAll("button-icon","left-pill");
        gridBtn.setOnMouseClicked(event -> {
            this.diskTable.changeShowType(2);
            event.consume();
        });
        lineBtn=new ToggleButton("",new FontIcon(Feather.LIST));
        lineBtn.getStyleClass().addAll("button-icon","right-pill");
        lineBtn.setOnMouseClicked(event -> {
            this.diskTable.changeShowType(1);
            event.consume();
        });
        // The tree id has not been assigned by initialize yet, so this selection is set again in
        // initialize once the id is final.
        String lastShowType=BaseViewModel.getSetting("lastShowType_"+folderTree.getFolderTreeId(),"1");
        if("2".equalsIgnoreCase(lastShowType)){
            gridBtn.setSelected(true);
        }else{
            lineBtn.setSelected(true);
        }
        ToggleGroup showTypeGroup=new ToggleGroup();
        showTypeGroup.getToggles().addAll(gridBtn,lineBtn);
        //选中项被取消时，重新选中原来的按钮
        showTypeGroup.selectedToggleProperty().addListener((obs, old, val) -> {
            if (val == null) {
                old.setSelected(true);
            }
        });
        // The breadcrumbs sit in a scroll pane with both bars hidden, so long paths scroll instead
        // of widening the bar.
        HBox breadBox=new HBox(breadcrumbs);
        breadBox.setAlignment(Pos.CENTER_LEFT);
        CustomScrollPane scrollPane=new CustomScrollPane();
        scrollPane.setContent(breadBox);
        scrollPane.setFitToHeight(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        topBorderPane.setCenter(scrollPane);
        showTypeBox=new HBox(gridBtn,lineBtn);
        showTypeBox.setAlignment(Pos.CENTER_RIGHT);
        topBorderPane.setRight(showTypeBox);
        borderPane.setTop(topBorderPane);
    }

    /**
     * Joins the active drive ids with commas and writes the list onto the tree root. For example,
     * resources and album on with backup off builds ",R,A", and deleteCharAt(0) yields "R,A".
     * Backup and album count only when their drive is enabled.
     */
    private void changeSearchFilter(){
        StringBuffer msgBuffer=new StringBuffer();
        if(resourcesScope.get()){
            msgBuffer.append(",").append(BaseViewModel.userRecord.getDrive_id());
        }
        if(backupScope.get() && BaseViewModel.checkBackUpEnable()){
            msgBuffer.append(",").append(BaseViewModel.userRecord.getBackup_drive_id());
        }
        if(albumScope.get() && BaseViewModel.checkAlbumEnable()){
            msgBuffer.append(",").append(BaseViewModel.userRecord.getAlbum_drive_id());
        }
        // Falls back to the resource drive when no scope is active. This also keeps the buffer
        // non-empty for deleteCharAt(0).
        if(msgBuffer.length()==0){
            msgBuffer.append(",").append(BaseViewModel.userRecord.getDrive_id());
        }
        if(null!=folderTree) {
            folderTree.getRoot().getValue().setDrive_id(msgBuffer.deleteCharAt(0).toString());
        }
        // Runs the search again with the current field text. With an empty field, doSearch does
        // nothing.
        doSearch(searchField.getText().trim());
    }

    /**
     * The search runs only when the field's text is non-empty. It sets the key on both tree and
     * table and clears any advanced queries, resets the table's folder to the tree root, then runs
     * the tree command.
     */
    private void doSearch(String key){
        if(null!=folderTree) {
            folderTree.getTreeView().getSelectionModel().clearSelection();
            if(StringUtils.isNotEmpty(searchField.getText().trim())) {
                folderTree.getTreeView().getSelectionModel().clearSelection();
                folderTree.setKey(key);
                diskTable.setKey(key);
                folderTree.setSearchQuery("");
                diskTable.setSearchQuery("");
                diskTable.setCurrentFolder(null);
                diskTable.setCurrentFolder(folderTree.getRootFileItem());
                folderTree.getCommand().execute();
            }
        }
    }

    /**
     * Shows an unlock dialog on this view's modal pane, queued onto the FX thread.
     */
    private void lock(){
        Platform.runLater(()->{
            new UnlockDialog(getModalPane(),"已锁定","请输入安全密码进行解锁！","安全密码").show();
        });
    }

    /**
     * Builds the scope menu for mode "8". The backup and album items exist only when their drives
     * are enabled, and each listener refuses to clear its flag unless another active scope
     * remains. For example, with only resources checked, unchecking it leaves resourcesScope true
     * and re-checks the item.
     */
    private MenuButton initSearchFilterMenu(){
        MenuButton filterMenu=new MenuButton();
        filterMenu.setGraphic(new FontIcon(Feather.MENU));
        filterMenu.getStyleClass().add("flat");
        CaptionMenuItem captionItem=new CaptionMenuItem("搜索范围");
        filterMenu.getItems().add(captionItem);
        RadioMenuItem resourcesScopeItem=new RadioMenuItem("资源库");
        resourcesScopeItem.setUserData(BaseViewModel.userRecord.getDrive_id());
        // An item cannot be unchecked while it is the only checked scope. setSelected(resourcesScope.get())
        // re-checks it, which re-enters this listener with nv true and runs changeSearchFilter a
        // second time.
        resourcesScopeItem.selectedProperty().addListener((ob,ov,nv)->{
            if(!nv){
                if((backupScope.get() && BaseViewModel.checkBackUpEnable()) || (albumScope.get() && BaseViewModel.checkAlbumEnable())){
                    resourcesScope.set(nv);
                }
            }else{
                resourcesScope.set(nv);
            }
            resourcesScopeItem.setSelected(resourcesScope.get());
            changeSearchFilter();
        });
        // The item starts unchecked, so this call fires the listener just added: it sets the flag
        // and calls changeSearchFilter. The backup and album items are checked before their
        // listeners are added, so they do not fire this way.
        resourcesScopeItem.setSelected(true);
        filterMenu.getItems().add(resourcesScopeItem);
        if(BaseViewModel.checkBackUpEnable()) {
            RadioMenuItem backupScopeItem = new RadioMenuItem("备份盘");
            backupScopeItem.setSelected(true);
            backupScopeItem.selectedProperty().addListener((ob, ov, nv) -> {
                if (!nv) {
                    if (resourcesScope.get() || (albumScope.get() && BaseViewModel.checkAlbumEnable())) {
                        backupScope.set(nv);
                    }
                } else {
                    backupScope.set(nv);
                }
                backupScopeItem.setSelected(backupScope.get());
                changeSearchFilter();
            });
            backupScopeItem.setUserData(BaseViewModel.userRecord.getBackup_drive_id());
            filterMenu.getItems().add(backupScopeItem);
        }
        if(BaseViewModel.checkAlbumEnable()) {
            RadioMenuItem albumScopeItem = new RadioMenuItem("相册");
            albumScopeItem.setSelected(true);
            albumScopeItem.selectedProperty().addListener((ob, ov, nv) -> {
                if (!nv) {
                    if ((backupScope.get() && BaseViewModel.checkBackUpEnable()) || resourcesScope.get()) {
                        albumScope.set(nv);
                    }
                } else {
                    albumScope.set(nv);
                }
                albumScopeItem.setSelected(albumScope.get());
                changeSearchFilter();
            });
            albumScopeItem.setUserData(BaseViewModel.userRecord.getAlbum_drive_id());
            filterMenu.getItems().add(albumScopeItem);
        }
        return filterMenu;
    }

    /**
     * Runs once after injection. The breadcrumb width follows the border pane minus 230 px, so
     * 1000 px gives 770 px; mode "8" rebinds it to minus 400 px to leave room for the search
     * controls.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        diskTable.setDiskView(this);
        rootPane.setMinWidth(600);
        initTopBar();
        breadcrumbs.prefWidthProperty().bind(borderPane.widthProperty().subtract(230));

        // Each branch sets the tree id and root item, and some branches also add child nodes or
        // drop top-bar controls. Tree changes run in Platform.runLater, after the tree has been
        // given its root and the current call has finished.
        if("2".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("back_up");
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"root","备份盘","","folder"));
        }else if("3".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("album");
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(),"remote_photo","相册","","folder"));
            // In mode "3" the "remote_photo" root is hidden and two children are added under it.
            // The first is selected and the second is loaded through reloadTreeList.
            FilterableTreeItem<FileItem> allPhotos=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(),"root","所有照片","","folder",BootstrapIcons.IMAGES.getDescription()));
            allPhotos.setItem_id("remote_album_root");
            FilterableTreeItem<FileItem> allAlbums=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(),"remote_album_all","我的相册","","folder",Material2MZ.PHOTO_LIBRARY.getDescription()));
            allAlbums.setItem_id("remote_album_all");
            Platform.runLater(()->{
                folderTree.getTreeView().setShowRoot(false);
                folderTree.getRoot().getInternalChildren().addAll(allPhotos,allAlbums);
                folderTree.getTreeView().getSelectionModel().select(allPhotos);
                folderTree.reloadTreeList(allAlbums);
            });
        }else if("4".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("favorite");
            topLeftBox.getChildren().remove(showTreeToggleSwitch);
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_starred","收藏夹","","folder"));
            // Mode "4" with disk type 1 adds one child per enabled drive and selects the resources
            // child. The backup and album children are refreshed by publishing their file ids on
            // "refreshFolder_favorite".
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                FilterableTreeItem<FileItem> remote_starred_resources=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_starred_resources","资源库","","folder", Material2OutlinedAL.FOLDER.getDescription()));
                remote_starred_resources.setItem_id("remote_starred_resources");
                FilterableTreeItem<FileItem> remote_starred_backup=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"remote_starred_backup","备份盘","","folder",Material2OutlinedAL.CLOUD.getDescription()));
                remote_starred_backup.setItem_id("remote_starred_backup");
                FilterableTreeItem<FileItem> remote_starred_album=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(),"remote_starred_album","相册","","folder",Feather.INSTAGRAM.getDescription()));
                remote_starred_album.setItem_id("remote_starred_album");
                Platform.runLater(()->{
                    folderTree.getTreeView().setShowRoot(false);
                    folderTree.getRoot().getInternalChildren().add(remote_starred_resources);
                    if(BaseViewModel.checkBackUpEnable()) {
                        folderTree.getRoot().getInternalChildren().add(remote_starred_backup);
                    }
                    if(BaseViewModel.checkAlbumEnable()) {
                        folderTree.getRoot().getInternalChildren().add(remote_starred_album);
                    }
                    folderTree.getTreeView().getSelectionModel().select(remote_starred_resources);
                    if(BaseViewModel.checkBackUpEnable()) {
                        BaseViewModel.MsgCenter.publish("refreshFolder_favorite", remote_starred_backup.getValue().getFile_id());
                    }
                    if(BaseViewModel.checkAlbumEnable()) {
                        BaseViewModel.MsgCenter.publish("refreshFolder_favorite", remote_starred_album.getValue().getFile_id());
                    }
                });
            }
        }else if("9".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("save_history");
            // The root drive id is a comma-joined pair, the same format changeSearchFilter writes
            // for several scopes.
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id()+","+BaseViewModel.userRecord.getBackup_drive_id(),"remote_save_history","最近保存","","folder"));
        }else if("5".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("history");
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id()+","+BaseViewModel.userRecord.getBackup_drive_id(),"remote_history","历史记录","","folder"));
        }else if("6".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("recyclebin");
            topLeftBox.getChildren().remove(showTreeToggleSwitch);
            topLeftBox.getChildren().remove(backIcon);
            topLeftBox.getChildren().remove(nextIcon);
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_recyclebin","回收站","","folder"));
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                FilterableTreeItem<FileItem> remote_recyclebin_resources=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_recyclebin_resources","资源库","","folder", Material2OutlinedAL.FOLDER.getDescription()));
                remote_recyclebin_resources.setItem_id("remote_recyclebin_resources");
                FilterableTreeItem<FileItem> remote_recyclebin_backup=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"remote_recyclebin_backup","备份盘","","folder",Material2OutlinedAL.CLOUD.getDescription()));
                remote_recyclebin_backup.setItem_id("remote_recyclebin_backup");
                FilterableTreeItem<FileItem> remote_recyclebin_album=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(),"remote_recyclebin_album","相册","","folder",Feather.INSTAGRAM.getDescription()));
                remote_recyclebin_album.setItem_id("remote_recyclebin_album");
                // Mode "6" with disk type 1 adds one child per enabled drive, fixes the tree at
                // 130 px wide and selects the resources child.
                Platform.runLater(()->{
                    folderTree.getTreeView().setShowRoot(false);
                    folderTree.setMinWidth(130.0);
                    folderTree.setPrefWidth(130.0);
                    folderTree.setMaxWidth(130.0);
                    folderTree.getRoot().getInternalChildren().add(remote_recyclebin_resources);
                    if(BaseViewModel.checkBackUpEnable()) {
                        folderTree.getRoot().getInternalChildren().add(remote_recyclebin_backup);
                    }
                    if(BaseViewModel.checkAlbumEnable()) {
                        folderTree.getRoot().getInternalChildren().add(remote_recyclebin_album);
                    }
                    folderTree.getTreeView().getSelectionModel().select(remote_recyclebin_resources);
                });
            }
        }else if("7".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("restore");
            // Mode "7" hides the view-mode buttons with setVisible(false), which leaves their
            // space in the layout. It always adds the children, whatever the disk type.
            showTypeBox.setVisible(false);
            topLeftBox.getChildren().remove(showTreeToggleSwitch);
            topLeftBox.getChildren().remove(backIcon);
            topLeftBox.getChildren().remove(nextIcon);
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_restore","文件恢复","","folder"));
            FilterableTreeItem<FileItem> remote_recyclebin_resources=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_restore_resources","资源库","","folder", Material2OutlinedAL.FOLDER.getDescription()));
            remote_recyclebin_resources.setItem_id("remote_restore_resources");
            FilterableTreeItem<FileItem> remote_recyclebin_backup=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"remote_restore_backup","备份盘","","folder",Material2OutlinedAL.CLOUD.getDescription()));
            remote_recyclebin_backup.setItem_id("remote_restore_backup");
            FilterableTreeItem<FileItem> remote_recyclebin_album=new FilterableTreeItem<>(new FileItem(BaseViewModel.userRecord.getAlbum_drive_id(),"remote_restore_album","相册","","folder",Feather.INSTAGRAM.getDescription()));
            remote_recyclebin_album.setItem_id("remote_restore_album");
            Platform.runLater(()->{
                folderTree.getTreeView().setShowRoot(false);
                folderTree.setMinWidth(130.0);
                folderTree.setPrefWidth(130.0);
                folderTree.setMaxWidth(130.0);
                folderTree.getRoot().getInternalChildren().add(remote_recyclebin_resources);
                if(BaseViewModel.checkBackUpEnable()) {
                    folderTree.getRoot().getInternalChildren().add(remote_recyclebin_backup);
                }
                if(BaseViewModel.checkAlbumEnable()) {
                    folderTree.getRoot().getInternalChildren().add(remote_recyclebin_album);
                }
                folderTree.getTreeView().getSelectionModel().select(remote_recyclebin_resources);
            });
        }else if("8".equalsIgnoreCase(rootType.getText())) {
            folderTree.setFolderTreeId("search");
            breadcrumbs.prefWidthProperty().unbind();
            breadcrumbs.prefWidthProperty().bind(borderPane.widthProperty().subtract(400));
            folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id(),"remote_search","搜索结果","","folder"));
            // The search bar is built by rearranging topLeftBox: index 0 (the Spacer) and the
            // switch are removed, then the search controls are appended. Back and next are moved
            // after a vertical separator. For disk type 1 the final order is menu, field, history,
            // search, advanced, separator, back, next.
            topLeftBox.setSpacing(10);
            topLeftBox.getChildren().remove(0);
            topLeftBox.getChildren().remove(showTreeToggleSwitch);
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                topLeftBox.getChildren().add(initSearchFilterMenu());
            }
            topLeftBox.getChildren().add(searchField);//搜索文本框
            if (BaseViewModel.userRecord.getDisk_type() == 2) {
                searchField.setPrefWidth(223.0);
            }
            topLeftBox.getChildren().add(searchHistory);//历史记录按钮
            topLeftBox.getChildren().add(searchBtn);//搜索按钮
            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                topLeftBox.getChildren().add(advanceSearchBtn);//高级搜索按钮
            }
            topLeftBox.getChildren().remove(backIcon);
            topLeftBox.getChildren().remove(nextIcon);
            topLeftBox.getChildren().add(new Separator(Orientation.VERTICAL));
            topLeftBox.getChildren().add(backIcon);
            topLeftBox.getChildren().add(nextIcon);
        }else{
            folderTree.setFolderTreeId("resources");
            // Disk type 2 uses its own root ids; otherwise the root is the user's drive with file
            // id "root".
            if (BaseViewModel.userRecord.getDisk_type() == 2) {
                folderTree.setRootFileItem(new FileItem("115","0","网盘","","folder"));
            }else{
                folderTree.setRootFileItem(new FileItem(BaseViewModel.userRecord.getDrive_id(),"root","资源库","","folder"));
            }
        }
        // The table is initialised only after the tree id is final, since it receives that id.
        diskTable.init(folderTree.getFolderTreeId());
        // This reads the setting under the final tree id. Both buttons share one ToggleGroup, so
        // selecting one here clears whichever one initTopBar had selected.
        String lastShowType=BaseViewModel.getSetting("lastShowType_"+folderTree.getFolderTreeId(),"1");
        if("2".equalsIgnoreCase(lastShowType)){
            gridBtn.setSelected(true);
        }else{
            lineBtn.setSelected(true);
        }
        // Connects the breadcrumbs and the table to the tree so it can update them.
        folderTree.setBreadcrumbs(breadcrumbs);
        folderTree.setDiskTable(diskTable);
        splitPane.getDividers().get(0).setPosition(0.1);
        // Mode "5", and mode "6" with disk type 2, drop the tree and replace the whole left box
        // with a Spacer. This removes the switch and the back and next buttons for those modes.
        if("5".equalsIgnoreCase(rootType.getText())) {
            splitPane.getItems().remove(folderTree);
            topBorderPane.setLeft(new Spacer());
        }
        if("6".equalsIgnoreCase(rootType.getText())) {
            if (BaseViewModel.userRecord.getDisk_type() == 2) {
                splitPane.getItems().remove(folderTree);
                topBorderPane.setLeft(new Spacer());
            }
        }
        // Reloads the table when payload[0] equals the current folder's file id. The reload is
        // queued with runLater so it runs on the FX thread whichever thread published the message.
        BaseViewModel.MsgCenter.subscribe(true,"refreshFileList_"+folderTree.getFolderTreeId(),(key,payload)->{
            if(diskTable.getCurrentFolder().getFile_id().equalsIgnoreCase((String)payload[0])) {
                Platform.runLater(()->diskTable.reload());
            }
        });
        // The same reload is also triggered through a topic keyed by the root's drive id. For
        // modes "5" and "9" that id is the comma-joined pair, so the topic name contains both ids.
        BaseViewModel.MsgCenter.subscribe(true,"refreshFileList_"+folderTree.getRootFileItem().getDrive_id(),(key,payload)->{
            if(diskTable.getCurrentFolder().getFile_id().equalsIgnoreCase((String)payload[0])) {
                Platform.runLater(()->diskTable.reload());
            }
        });
        // Added as the last child of the StackPane, so it is drawn above the content when it
        // displays a dialog.
        modalPane=new ModalPane(0);
        modalPane.setId("modalPane");
        rootPane.getChildren().add(modalPane);
        // A lock hides the content and shows an unlock dialog, and the dialog callback makes the
        // content visible again. Any exception is printed and does not reach the publisher.
        BaseViewModel.MsgCenter.subscribe(true,"lockDiskView_"+folderTree.getFolderTreeId(),(key,payload)->{
            try {
                contentPane.setVisible(false);
                UnlockDialog unlockDialog=new UnlockDialog(getModalPane(),"已锁定","请输入安全密码进行解锁！","安全密码");
                unlockDialog.setDialogCallback(result -> {
                    contentPane.setVisible(true);
                });
                unlockDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        });
        // An unlock from elsewhere closes the modal pane, clears its content and shows the content
        // pane again.
        BaseViewModel.MsgCenter.subscribe(true,"unlockDiskView_"+folderTree.getFolderTreeId(),(key,payload)->{
            try {
                getModalPane().setDisplay(false);
                getModalPane().setContent(null);
                contentPane.setVisible(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    public FolderTree getFolderTree(){
        return this.folderTree;
    }

    /**
     * Returns null until initialize has created the pane.
     */
    public ModalPane getModalPane(){
        return this.modalPane;
    }
}
