/*
 * Shows three share-link histories in one JavaFX panel (links shared out, share records saved in,
 * and quick-transfer links), with one panel attached at a time as picked by changeTable. Each
 * history pairs a FileItem whose next_marker drives paging, a ShareLink list, a FilteredList fed
 * by a filter field, and a TableView. A background DelegateCommand per history fetches pages until
 * the marker is empty and passes each to getDataItems. getDataItems posts the rows to the FX
 * thread, updates the marker and hooks the scroll bar so reaching the bottom loads more. Menu and
 * double-click actions do their network work on new threads.
 */
package com.gardatra.view.share;

import atlantafx.base.controls.CustomTextField;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.ShareRecord;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.DateUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.BatchEditShareDialog;
import com.gardatra.view.extend.ConfirmDialog;
import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.extend.EditShareDialog;
import com.gardatra.view.extend.ShareFileListDialog;
import com.gardatra.view.extend.ShareImportDialog;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * All three panels are built once and kept in fields, and only the attached child changes.
 * Switching between them therefore keeps each table's rows, selection, filter text and scroll
 * position.
 */
public class ShareTable extends VBox {

    private Timer inFilterTimer;

    /**
     * Carries the paging marker for the saved-in history. The value "first" means start over and
     * is sent as an empty marker, an empty value means no more pages, and any other value is the
     * marker for the next request.
     */
    private FileItem shareInItem;
    private VBox shareInBox;
    /**
     * True while getShareInHistory runs. The scroll listener set up in getDataItems checks it, so
     * reaching the bottom during a load does not start a second one.
     */
    private boolean shareInLoading = false;
    private TableView<ShareLink> shareInView;
    /**
     * Filled lazily by getDataItems with the table's vertical scroll bar. It stays null until a
     * lookup finds the bar, so the load-more listener is attached only once.
     */
    private ScrollBar shareIn_verticalBar;
    private Command shareInCommand;
    /**
     * Sort clause handed to recentCopyList as one string of field and direction. The sort menu
     * replaces it and restarts loading from the first page.
     */
    private String shareInOrder="gmt_modified DESC";
    /**
     * Every loaded saved-in row. The table shows it through a FilteredList, so the filter hides
     * rows without removing them here, and a refresh clears and refills this list.
     */
    ObservableList<ShareLink> shareInLinks = FXCollections.observableArrayList();

    ObservableList<ShareLink> shareOutLinks = FXCollections.observableArrayList();

    /**
     * Every loaded quick-transfer row, filled by getDataItems with type 3 and shown through
     * kuaichuanFilterLinks.
     */
    ObservableList<ShareLink> kuaichuanLinks = FXCollections.observableArrayList();
    private Command kuaichuanCommand;
    private VBox kuaichuanBox;
    private boolean kuaichuanLoading = false;
    private TableView<ShareLink> kuaichuanView;
    private ScrollBar kuaichuan_verticalBar;
    private FileItem kuaichuanItem;
    private CustomTextField kuaichuanFilter;
    /**
     * The quick-transfer API takes the sort field and direction as separate arguments, so they
     * live in two fields. The quick-transfer panel has no sort menu, so these keep their initial
     * values.
     */
    private String kuaichuanOrder="created_at";
    private String kuaichuanOrderDirection="DESC";

    private Command shareOutCommand;
    private VBox shareOutBox;
    /**
     * True while getShareOutHistory runs. The shared-out scroll listener checks it so that a
     * bottom-reached event during a load is ignored.
     */
    private boolean shareOutLoading = false;
    private TableView<ShareLink> shareOutView;
    /**
     * Looked up in getDataItems after a shared-out page arrives. It stays null until the lookup
     * finds the bar, which guards against attaching the listener twice.
     */
    private ScrollBar shareOut_verticalBar;
    private FileItem shareOutItem;
    /**
     * Filter fields are kept as fields because each predicate reads the current text from its
     * field when it tests a row.
     */
    private CustomTextField inFilter;
    private CustomTextField outFilter;

    private CustomScrollPane  scrollPane;
    /**
     * Sort clause for the shared-out list, passed to AliWebApiUtils.shareList together with the
     * shareOutItem that carries the marker.
     */
    private String shareOutOrder="browse_count DESC";

    public void setScrollPane(CustomScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    /**
     * The order matters: createView must run before the three commands, because each loader
     * returns at once while its TableView field is still null.
     */
    public ShareTable(){
        setSpacing(15);
        // The FileItem is passed whole to AliWebApiUtils.shareList, so the request reads its
        // marker from the item, and getDataItems writes the next marker back into it.
        this.shareOutItem = new FileItem(BaseViewModel.userRecord.getDrive_id(), "remote_share_out", "我分享的文件","", "folder", Feather.SHARE_2.getDescription());
        // The true flag makes DelegateCommand run the action on a background thread. The API calls
        // therefore stay off the FX thread, and every list change has to go through
        // Platform.runLater.
        this.shareOutCommand = new DelegateCommand(()-> new Action(){
            @Override
            protected void action(){
                getShareOutHistory();
            }
        }, true);
        this.shareInItem = new FileItem(BaseViewModel.userRecord.getDrive_id(), "remote_share_in", "我转存的文件", "","folder",Feather.DOWNLOAD.getDescription());
        this.shareInCommand = new DelegateCommand(()-> new Action(){
            @Override
            protected void action(){
                getShareInHistory();
            }
        }, true);
        this.kuaichuanItem = new FileItem(BaseViewModel.userRecord.getDrive_id(), "remote_share_in", "我快传的文件", "","folder",Feather.SEND.getDescription());
        this.kuaichuanCommand = new DelegateCommand(()-> new Action(){
            @Override
            protected void action(){
                getKuaichuanHistory();
            }
        }, true);

        createView();
        // The three loads run as separate background actions, so their pages can reach the FX
        // thread interleaved in any order. Each load only ever touches its own list.
        shareOutCommand.execute();
        shareInCommand.execute();
        kuaichuanCommand.execute();
    }
    /**
     * Loads quick-transfer links page by page, 50 per request, using the kuaichuanItem marker.
     * Each page is handed to getDataItems with type 3, which adds the rows and stores the next
     * marker.
     */
    private void getKuaichuanHistory() {
        try {
            if(kuaichuanView ==null) return;
            kuaichuanLoading = true;
            // On a refresh the marker is "first" and old rows exist, so a clear is queued.
            // Platform.runLater runs tasks in the order they were posted, so this clear reaches
            // the FX thread before any addAll queued later in the same load.
            if(!kuaichuanLinks.isEmpty()&& "first".equalsIgnoreCase(kuaichuanItem.getNext_marker())) {
                Platform.runLater(() -> kuaichuanLinks.clear());
            }
            int loadNum = 0;
            JSONObject dataList;
            // getDataItems hands loadNum back unchanged. The loop therefore ends only when the
            // marker becomes empty, either because a response carried an empty next_marker or
            // because a page had items and no next_marker at all.
            while(StringUtils.isNotEmpty(kuaichuanItem.getNext_marker())&&loadNum<=300){
                // The "first" marker is sent as an empty string to request the first page. Every
                // other marker is sent as stored.
                dataList = BaseViewModel.aliWebApi.kuaiChuanList("first".equalsIgnoreCase(kuaichuanItem.getNext_marker())? "": kuaichuanItem.getNext_marker(),50,this.kuaichuanOrder,this.kuaichuanOrderDirection);
                // A page with items and no next_marker is treated as the last page. Clearing the
                // marker here lets getDataItems still add this page's rows before the loop test
                // fails.
                if(dataList.containsKey("items")&&!dataList.containsKey("next_marker")){
                    kuaichuanItem.setNext_marker(""); // 说明已经获取完了
                }
                loadNum = getDataItems(3, kuaichuanItem, dataList, loadNum);
            }
        }catch (Exception e){
            // Any exception, including one from a null or malformed response, ends the load with
            // the rows added so far. The finally block still resets the flag, so scrolling or
            // refresh can try again.
            e.printStackTrace();
        }finally {
            kuaichuanLoading = false;
        }
    }
    /**
     * Same paging loop as getKuaichuanHistory, but against recentCopyList with one sort clause and
     * with type 2 for getDataItems.
     */
    private void getShareInHistory() {
        try {
            if(shareInView ==null) return;
            shareInLoading = true;
            if(!shareInLinks.isEmpty()&& "first".equalsIgnoreCase(shareInItem.getNext_marker())) {
                Platform.runLater(() -> shareInLinks.clear());
            }
            int loadNum = 0;
            JSONObject dataList;
            while(StringUtils.isNotEmpty(shareInItem.getNext_marker())&&loadNum<=300){
                // The page size is 50 and shareInOrder is read on each request, so a sort change
                // mid-load affects only the pages not yet requested.
                dataList = BaseViewModel.aliWebApi.recentCopyList("first".equalsIgnoreCase(shareInItem.getNext_marker())? "":shareInItem.getNext_marker(),50,this.shareInOrder);
                if(dataList.containsKey("items")&&!dataList.containsKey("next_marker")){
                    shareInItem.setNext_marker(""); // 说明已经获取完了
                }
                loadNum = getDataItems(2, shareInItem, dataList, loadNum);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            shareInLoading = false;
        }
    }

    /**
     * Building all three panels here also assigns the view and filter fields that the loaders,
     * menus and scroll listeners read. Only the saved-in panel is attached at first.
     */
    private void createView() {
        shareOutBox = initShareOutHistory();
        shareInBox = initShareInHistory();
        kuaichuanBox = initKuaichuanHistory();
        getChildren().add(shareInBox);
    }

    /**
     * Builds the saved-in panel: a toolbar with refresh, sort, import and filter controls, then a
     * multi-select table over the filtered rows with name, code, status and two time columns.
     */
    private VBox initShareInHistory(){
        VBox tab2VBox = new VBox(10);
        VBox.setVgrow(tab2VBox,Priority.ALWAYS);
        tab2VBox.setPadding(new Insets(10));

        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.CENTER_LEFT);
        Button refreshBtn = new Button("刷新");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        refreshBtn.setOnMouseClicked(event->{
            // Setting the marker to "first" makes the loader clear the current rows and request
            // pages again from the start with the current sort clause.
            shareInItem.setNext_marker("first");
            shareInCommand.execute();
        });
        hBox.getChildren().add(refreshBtn);
        MenuButton sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));
        ToggleGroup viewToggleGroup = new ToggleGroup();
        // Each change of the selected item stores that item's user data as the sort clause and
        // reloads from the first page. Because shareInView is created further down in this method,
        // a load triggered before then returns at the loader's null-view check.
        viewToggleGroup.selectedToggleProperty().addListener((ChangeListener) (observable, oldToggle, newToggle) -> {
            String newStr = (String) ((Toggle)newToggle).getUserData();
            shareInOrder = newStr;
            shareInItem.setNext_marker("first");
            shareInCommand.execute();
        });
        RadioMenuItem updatetimeAsc = new RadioMenuItem("更新时间升序");
        updatetimeAsc.setUserData("gmt_modified ASC");
        updatetimeAsc.setToggleGroup(viewToggleGroup);
        RadioMenuItem updatetimeDesc = new RadioMenuItem("更新时间降序");
        updatetimeDesc.setUserData("gmt_modified DESC");
        updatetimeDesc.setToggleGroup(viewToggleGroup);
        RadioMenuItem nameAsc = new RadioMenuItem("名称升序");
        nameAsc.setUserData("name ASC");
        nameAsc.setToggleGroup(viewToggleGroup);
        RadioMenuItem nameDesc = new RadioMenuItem("名称降序");
        nameDesc.setUserData("name DESC");
        nameDesc.setToggleGroup(viewToggleGroup);
        RadioMenuItem timeAsc = new RadioMenuItem("转存时间升序");
        timeAsc.setUserData("gmt_created ASC");
        timeAsc.setToggleGroup(viewToggleGroup);
        RadioMenuItem timeDesc = new RadioMenuItem("转存时间降序");
        timeDesc.setUserData("gmt_created DESC");
        // This item is marked selected before it joins the group, so it shows as the chosen sort
        // when the menu first opens.
        timeDesc.setSelected(true);
        timeDesc.setToggleGroup(viewToggleGroup);
        sortMenu.getItems().addAll(updatetimeAsc,updatetimeDesc,timeAsc,timeDesc,nameAsc,nameDesc);
        hBox.getChildren().add(sortMenu);
        Button importBtn = new Button("导入分享");
        importBtn.setDefaultButton(true);
        importBtn.setGraphic(new FontIcon(BootstrapIcons.LINK_45DEG));
        // The click is consumed so it goes no further, and the import dialog is opened on a later
        // FX pulse through Platform.runLater.
        importBtn.setOnMouseClicked(event -> {
            event.consume();
            Platform.runLater(() ->new ShareImportDialog(BaseViewModel.modalPane).show());
        });
        hBox.getChildren().add(importBtn);

        inFilter = new CustomTextField();
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setOnMouseClicked(event -> {
            // An already empty field returns early. Otherwise setting empty text fires the filter
            // listener, which removes the predicate and shows all rows.
            if(StringUtils.isEmpty(inFilter.getText())) {
                return ;
            }
            inFilter.setText("");
        });
        inFilter.setPromptText("过滤");
        inFilter.setRight(clearBtn);
        inFilter.setPrefWidth(150);
        inFilter.setMaxWidth(150);
        inFilter.setMinWidth(45);
        inFilter.setFocusTraversable(false);
        hBox.getChildren().add(inFilter);

        tab2VBox.getChildren().add(hBox);

        shareInView=new TableView<>();
        ScrollThumbSizing.enable(shareInView);
        // The FilteredList starts with an accept-all predicate, so every loaded row shows until
        // the user types.
        FilteredList<ShareLink> shareInFilterLinks = new FilteredList<>(shareInLinks, item -> true);
        // Each text change installs a new predicate, so the FilteredList re-tests every row. Empty
        // text sets the predicate to null, which shows every row. The key is read from the field
        // at test time, trimmed and lower-cased, so the row test never depends on the listener's
        // own newValue.
        inFilter.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if(StringUtils.isNotEmpty((String) newValue)) {
                shareInFilterLinks.setPredicate(item -> {
                    // If text of only spaces gets here, the key trims to empty. The pattern then
                    // becomes .*.* and the name test becomes contains(""), so every row passes.
                    String key =   inFilter.getText().trim().toLowerCase();
                    StringBuffer conditionBuffer = new StringBuffer(".*");
                    for(int i=0;i<key.trim().length();i++){
                        // Each key character becomes one parenthesised group in the pattern, and
                        // the groups must be adjacent and in key order. For key "bj" the pattern
                        // is .*\([0-9a-z]*b[0-9a-z]*\)\([0-9a-z]*j[0-9a-z]*\).*, which matches a
                        // pinyin value such as "(bei)(jing)". Key characters go into the pattern
                        // quoted, so they match literally.
                        conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                    }
                    conditionBuffer.append(".*");
                    // String.matches needs the whole pinyin to fit, which is why the pattern
                    // starts and ends with .*. A row passes on either test. For key "bj", a name
                    // "BJ backup" passes on the name test alone, even if its pinyin does not fit.
                    // Rows without pinyin are tested on the name only.
                    if( StringUtils.isNotEmpty(item.getPinyin())){
                        return item.getPinyin().matches(conditionBuffer.toString())||(item.getShare_name()).toLowerCase().contains(key);
                    } else {
                        return (item.getShare_name()).toLowerCase().contains(key);
                    }
                });
            }else {
                shareInFilterLinks.setPredicate(null);
            }
        });
        // The table shows the filtered view, so its selection and getSelectedItems hold only
        // visible rows.
        shareInView.setItems(shareInFilterLinks);
        shareInView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The filter on MOUSE_CLICKED sees clicks before the table's own handlers do. The
        // contextMenu field keeps the last menu so that any later click hides it first. A right
        // click then builds a fresh menu from the selection at that moment.
        shareInView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;

            @Override
            public void handle(MouseEvent event) {
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton().equals(MouseButton.SECONDARY)) {
                    ContextMenu newContextMenu = new ContextMenu();
                    newContextMenu.getItems().addAll(getShareInMenus());
                    newContextMenu.show(shareInView, event.getScreenX(), event.getScreenY());
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                } else if (event.getClickCount() >= 2 && event.getButton().equals(MouseButton.PRIMARY)) {
                    // With several rows selected, getSelectedItem gives the most recently selected
                    // one. A double click on empty space with nothing selected returns here.
                    ShareLink editshareLink = shareInView.getSelectionModel().getSelectedItem();
                    if (null == editshareLink) {
                        return;
                    }
                    // The code lookup and the token request go to the network, so they run on a
                    // new thread. Only the resulting dialog or browser call is posted back to the
                    // FX thread.
                    new Thread(() -> {
                        // A row without an extraction code takes it from the stored share record,
                        // when one exists with a non-empty code. The code is kept on the row
                        // object, so later opens skip the lookup.
                        if(StringUtils.isEmpty(editshareLink.getShare_pwd())) {
                            ShareRecord shareRecord = BaseViewModel.getShareRecord(editshareLink.getShare_id());
                            if(null!=shareRecord&&StringUtils.isNotEmpty(shareRecord.getShare_pwd())) {
                                editshareLink.setShare_pwd(shareRecord.getShare_pwd());
                            }
                        }
                        JSONObject tokenObj = BaseViewModel.aliWebApi.getShareToken(editshareLink.getShare_id(), editshareLink.getShare_pwd());
                        String share_token = tokenObj.getString("share_token");
                        Platform.runLater(() -> {
                            // With a token, the share's files open in ShareFileListDialog. Without
                            // one, the share URL, if set, opens in the system browser through
                            // HostServices. With neither, nothing is shown.
                            if(StringUtils.isNotEmpty(share_token)) {
                                new ShareFileListDialog(BaseViewModel.modalPane, editshareLink.getShare_id(),share_token,editshareLink.getShare_name()).show();
                            }else if(StringUtils.isNotEmpty(editshareLink.getShare_url())){
                                BaseViewModel.application.getHostServices().showDocument(editshareLink.getShare_url());
                            }
                        });

                    }).start();
                }
            }
        });
        VBox.setVgrow(shareInView, Priority.ALWAYS);

        // The name column width follows the panel width minus 430, which is the 400 preferred by
        // the other four columns (60+60+140+140) plus 30. At a panel width of 1030 the name column
        // asks for 600.
        TableColumn<ShareLink,String> nameColumn = new TableColumn<ShareLink,String>("分享名称"){
            {
                prefWidthProperty().bind(tab2VBox.widthProperty().subtract(430));
            }
        };
        nameColumn.setStyle( "-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("share_name"));
        // A null or blank name leaves the cell text empty. Any other name is shown with four
        // leading spaces as an indent.
        nameColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null||item.trim().length()==0) {
                        setText("");
                        return;
                    }
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item="    "+item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            };
            return cell;
        });

        TableColumn<ShareLink,String> codeColumn = new TableColumn<ShareLink,String>("提取码");
        codeColumn.setPrefWidth(60);
        codeColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // The code column shows the raw share_pwd. A null code leaves the cell blank, and a code
        // recovered by a double click appears after the table redraws that row.
        codeColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("share_pwd"));
        codeColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {


                    // Null values stop here with empty text, so a reused cell that previously
                    // showed a code is blanked out.
                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(item);
                    }
                }
            };
            return cell;
        });
        TableColumn<ShareLink,String> statusColumn = new TableColumn<ShareLink,String>("状态");
        statusColumn.setPrefWidth(60);
        statusColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // Only "enabled", in any letter case, is shown as 有效 (valid). Every other status string,
        // including one the code does not know, shows 已失效 (expired).
        statusColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("status"));
        statusColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        if("enabled".equalsIgnoreCase(item)) {
                            setText("有效");
                        }else{
                            setText("已失效");
                        }
                    }
                }
            };
            return cell;
        });


        TableColumn<ShareLink,String> save_atColumn = new TableColumn<ShareLink,String>("转存时间");
        save_atColumn.setPrefWidth(140);
        save_atColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // Both time columns pass the raw string through changeUtcTimeToLocale and then
        // prettyDateFormat. A null value shows blank instead of reaching those helpers.
        save_atColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("gmt_created"));
        save_atColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            return new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {


                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(DateUtils.prettyDateFormat(StringUtils.changeUtcTimeToLocale(item)));
                    }
                }
            };
        });

        TableColumn<ShareLink,String> updated_atColumn = new TableColumn<ShareLink,String>("更新时间");
        updated_atColumn.setPrefWidth(140);
        updated_atColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 14 ;");
        updated_atColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("gmt_modified"));
        updated_atColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            return new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {


                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(DateUtils.prettyDateFormat(StringUtils.changeUtcTimeToLocale(item)));
                    }
                }
            };
        });


        // Columns are added in display order: the update time is placed before the save time,
        // which is the reverse of the order they were built in.
        shareInView.getColumns().addAll(nameColumn,codeColumn,statusColumn,updated_atColumn,save_atColumn);
        shareInView.setTableMenuButtonVisible(false);

        // The placeholder appears whenever the filtered view is empty. That includes the case
        // where loaded rows exist but the filter hides all of them.
        shareInView.setPlaceholder(new Label("没有转存记录"));

        tab2VBox.getChildren().add(shareInView);
        return tab2VBox;
    }

    /**
     * Builds the right-click items for the saved-in table. selectedItems is the selection model's
     * own list, so each action reads the selection as it is when the action runs. An empty
     * selection yields no items, and the menu shows empty.
     */
    private List<MenuItem> getShareInMenus() {
        List<MenuItem> menuItems=new ArrayList<MenuItem>();
        List<ShareLink> selectedItems = shareInView.getSelectionModel().getSelectedItems();

        if(null==selectedItems||selectedItems.isEmpty()) return new ArrayList<>();

        // This item is added only for a single selection, and it opens that row's share URL in the
        // system browser when the URL is set.
        MenuItem viewItem = new MenuItem("浏览器",new FontIcon(Feather.GLOBE));
        viewItem.setOnAction(event->{
            if(StringUtils.isNotEmpty(selectedItems.get(0).getShare_url())){
                BaseViewModel.application.getHostServices().showDocument(selectedItems.get(0).getShare_url());
            }
        });
        MenuItem copyItem = new MenuItem(selectedItems.size()>1?"批量复制链接":"复制链接",new FontIcon(Feather.LINK));
        copyItem.setOnAction(event->{
            // Each selected row adds a block of the form "\r\n《name》  url  提取码：code\r\n". For name
            // A, url U and code 1234 that gives "\r\n《A》  U  提取码：1234\r\n". Rows without a code
            // omit the code part.
            StringBuffer msgBuffer=new StringBuffer();
            for(ShareLink shareLink:selectedItems){
                msgBuffer.append("\r\n《"+shareLink.getShare_name()+"》  ").append(shareLink.getShare_url());
                if(StringUtils.isNotEmpty(shareLink.getShare_pwd())){
                    msgBuffer.append("  ").append("提取码：").append( shareLink.getShare_pwd());
                }
                msgBuffer.append("\r\n");
            }

            // The clipboard is written on the FX thread, and a confirmation message with code 200
            // is published once the text is set.
            Platform.runLater(()->{
                Utils.setClipboardString(msgBuffer.toString());
                BaseViewModel.MsgCenter.publish("message",200,"分享信息已拷贝至剪贴板！");
            });
        });
        MenuItem cancelItem = new MenuItem(selectedItems.size()>1?"批量删除记录":"删除记录",new FontIcon(Feather.TRASH));
        cancelItem.setOnAction(event->{
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane,"删除记录",null,"确定要删除选中的转存记录么？");
            dialog.setClearOnClose(true);
            // The result argument is not read, so any invocation of this callback starts the
            // deletion.
            dialog.setDialogCallback(result->{
                new Thread(()->{
                    try {
                        // All selected share ids go in one batch request. The rows leave
                        // shareInLinks only if the call returns without an exception. Any failure
                        // is printed, and the rows stay listed.
                        BaseViewModel.aliWebApi.batchDeleteCopyRecords(selectedItems.stream().map(ShareLink::getShare_id).collect(Collectors.toList()).toArray(new String[0]));

                        Platform.runLater(()->{
                            // Removal happens on the FX thread. It uses the selection as it stands
                            // then, and the backing list is changed, not the filtered view.
                            shareInLinks.removeAll(selectedItems);
                            shareInView.refresh();
                        });
                        // The success message is published from the worker thread right after the
                        // removal is queued, not after it runs.
                        BaseViewModel.MsgCenter.publish("message",200,"选中的转存记录已删除！");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }).start();

            });
            dialog.show();
        });

        // Menu order is copy, then browser for a single selection only, then delete.
        menuItems.add(copyItem);
        if(selectedItems.size()==1) {
            menuItems.add(viewItem);
        }

        menuItems.add(cancelItem);
        return menuItems;
    }

    /**
     * Keeps exactly one panel as the child, chosen by a case-insensitive match on the tab title.
     * An unknown title leaves the current panel showing.
     */
    public void changeTable(String tab) {
        if("我转存的文件".equalsIgnoreCase(tab)) {
            this.getChildren().clear();
            this.getChildren().add(shareInBox);
        }else if("我分享的文件".equalsIgnoreCase(tab)) {
            this.getChildren().clear();
            this.getChildren().add(shareOutBox);
        }else if("我快传的文件".equalsIgnoreCase(tab)) {
            this.getChildren().clear();
            this.getChildren().add(kuaichuanBox);
        }
    }

    /**
     * Same paging loop as the other two loaders, except that AliWebApiUtils.shareList receives the
     * FileItem itself with a page size of 100, and getDataItems gets type 1.
     */
    public void getShareOutHistory() {
        try {
            if(shareOutView ==null) return;
            shareOutLoading = true;
            if(!shareOutLinks.isEmpty()&& "first".equalsIgnoreCase(shareOutItem.getNext_marker())) {
                Platform.runLater(() -> shareOutLinks.clear());
            }
            int loadNum = 0;
            JSONObject dataList;
            while(StringUtils.isNotEmpty(shareOutItem.getNext_marker())&&loadNum<=300){
                dataList = AliWebApiUtils.shareList(shareOutItem,100,shareOutOrder);
                if(dataList.containsKey("items")&&!dataList.containsKey("next_marker")){
                    shareOutItem.setNext_marker(""); // 说明已经获取完了
                }
                loadNum = getDataItems(1, shareOutItem, dataList, loadNum);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            shareOutLoading = false;
        }
    }

    /**
     * Shared by the three loaders. Type 1, 2 or 3 picks the shared-out, saved-in or quick-transfer
     * list. Parsing runs on the loader thread, and only addAll is posted to the FX thread. A type
     * outside 1 to 3 parses the items but adds them nowhere.
     */
    private int getDataItems(int type,FileItem fileItem,JSONObject dataList,int loadNum) {
        if(dataList.containsKey("items")) {
            JSONArray items = dataList.getJSONArray("items");
            // The items array is turned back into JSON text and parsed as a list of ShareLink.
            // Fields of the response without a matching ShareLink property play no part in the
            // rows.
            List<ShareLink> shareLinkList = JSONObject.parseArray(items.toJSONString(), ShareLink.class);
            if(type==1){
                Platform.runLater(() -> shareOutLinks.addAll(shareLinkList));
            }else if(type==2) {
                Platform.runLater(() -> shareInLinks.addAll(shareLinkList));
            }else if(type==3) {
                Platform.runLater(() -> kuaichuanLinks.addAll(shareLinkList));
            }
        }
        // A next_marker in the response always replaces the current one, even when it is empty,
        // and an empty value stops the loaders' loops. With no next_marker, the marker is cleared
        // here for "album" items and for responses without items, and otherwise left as the caller set it.
        if(dataList.containsKey("next_marker")) {
            String next_marker = dataList.getString("next_marker");
            fileItem.setNext_marker(next_marker);
        }else if(fileItem.getType().equalsIgnoreCase("album")||!dataList.containsKey("items")) {
            fileItem.setNext_marker("");
        }
        // The vertical bar is looked up after a page arrives, when the table may have a skin and
        // its scroll bar. If the lookup finds nothing, the field stays null and the next page
        // tries again. Once the bar is found, its listener is attached only once.
        if(type==1&&null== shareOut_verticalBar&& null!= shareOutView) {
            shareOut_verticalBar = (ScrollBar) shareOutView.lookup(".scroll-bar:vertical");;
            if (null != shareOut_verticalBar) {
                // Moving to within 0.1 of the bar's maximum while no load is running asks for the
                // next page. For a maximum of 1.0, any value from 0.9 up counts. After the last
                // page the marker is empty, so the command's loop does not run and nothing is
                // requested.
                shareOut_verticalBar.valueProperty().addListener((observable, oldValue, newValue) -> {
                    if (!shareOutLoading && newValue.doubleValue() >= shareOut_verticalBar.getMax() - 0.1) {
                        shareOutCommand.execute();
                    }
                });
            }
        }
        // Same lazy hookup for the saved-in table, guarded by shareInLoading and running
        // shareInCommand.
        if(type==2&&null== shareIn_verticalBar&& null!= shareInView) {
            shareIn_verticalBar = (ScrollBar) shareInView.lookup(".scroll-bar:vertical");;
            if (null != shareIn_verticalBar) {
                shareIn_verticalBar.valueProperty().addListener((observable, oldValue, newValue) -> {
                    if (!shareInLoading && newValue.doubleValue() >= shareIn_verticalBar.getMax() - 0.1) {
                        shareInCommand.execute();
                    }
                });
            }
        }
        // Same lazy hookup for the quick-transfer table, guarded by kuaichuanLoading and running
        // kuaichuanCommand.
        if(type==3&&null== kuaichuan_verticalBar&& null!= kuaichuanView) {
            kuaichuan_verticalBar = (ScrollBar) kuaichuanView.lookup(".scroll-bar:vertical");;
            if (null != kuaichuan_verticalBar) {
                kuaichuan_verticalBar.valueProperty().addListener((observable, oldValue, newValue) -> {
                    if (!kuaichuanLoading && newValue.doubleValue() >= kuaichuan_verticalBar.getMax() - 0.1) {
                        kuaichuanCommand.execute();
                    }
                });
            }
        }

        return loadNum;
    }

    /**
     * Builds the right-click items for the shared-out table: edit, copy, browser for a single row,
     * and cancel share. Like the other menus, the actions read the live selection list when they
     * run.
     */
    public List<MenuItem> getShareOutMenus() {
        List<MenuItem> menuItems=new ArrayList<MenuItem>();
        List<ShareLink> selectedItems = shareOutView.getSelectionModel().getSelectedItems();

        if(null==selectedItems||selectedItems.isEmpty()) return new ArrayList<>();

        MenuItem editItem = new MenuItem(selectedItems.size()>1?"批量修改":"修改",new FontIcon(Feather.EDIT));
        editItem.setOnAction(event->{
            // A single selection opens the full edit dialog. More than one row opens the batch
            // dialog, which changes only the shared fields.
            if(selectedItems.size()==1) {
                EditShareDialog editShareDialog = new EditShareDialog(BaseViewModel.modalPane, selectedItems.get(0));
                // The returned ShareLink's name, code and expiration are copied onto the selected
                // row object. refresh() then makes the table redraw the row with the new values.
                editShareDialog.setDialogCallback(result -> {
                    ShareLink shareLink = (ShareLink) result;
                    selectedItems.get(0).setShare_name(shareLink.getShare_name());
                    selectedItems.get(0).setShare_pwd(shareLink.getShare_pwd());
                    selectedItems.get(0).setExpiration(shareLink.getExpiration());
                    Platform.runLater(() -> shareOutView.refresh());
                });
                editShareDialog.show();
            } else {
                BatchEditShareDialog batchEditShareDialog = new BatchEditShareDialog(BaseViewModel.modalPane, selectedItems);
                batchEditShareDialog.setDialogCallback(result -> {
                    // The batch dialog's result is read as a list. Only the first element's
                    // expiration and code are copied onto every selected row, and names stay as
                    // they were.
                    List<ShareLink> shareLinks = (List<ShareLink>) result;
                    for(ShareLink selectedItem:selectedItems) {
                        selectedItem.setExpiration(shareLinks.get(0).getExpiration());
                        selectedItem.setShare_pwd(shareLinks.get(0).getShare_pwd());
                    }
                    Platform.runLater(() -> shareOutView.refresh());
                });
                batchEditShareDialog.show();
            }
        });
        MenuItem viewItem = new MenuItem("浏览器",new FontIcon(Feather.GLOBE));
        viewItem.setOnAction(event->{
            if(StringUtils.isNotEmpty(selectedItems.get(0).getShare_url())){
                BaseViewModel.application.getHostServices().showDocument(selectedItems.get(0).getShare_url());
            }
        });
        MenuItem copyItem = new MenuItem(selectedItems.size()>1?"批量复制链接":"复制链接",new FontIcon(Feather.LINK));
        copyItem.setOnAction(event->{
            StringBuffer msgBuffer=new StringBuffer();
            for(ShareLink shareLink:selectedItems){
                msgBuffer.append("\r\n《"+shareLink.getShare_name()+"》  ").append(shareLink.getShare_url());
                if(StringUtils.isNotEmpty(shareLink.getShare_pwd())){
                    msgBuffer.append("  ").append("提取码：").append( shareLink.getShare_pwd());
                }
                msgBuffer.append("\r\n");
            }

            Platform.runLater(()->{
                Utils.setClipboardString(msgBuffer.toString());
                BaseViewModel.MsgCenter.publish("message",200,"分享信息已拷贝至剪贴板！");
            });
        });
        // Cancelling goes through AliWebApiUtils.cancelShares with the selected ShareLink objects.
        // The rows leave shareOutLinks only when that call returns without an exception.
        MenuItem cancelItem = new MenuItem(selectedItems.size()>1?"批量取消分享":"取消分享",new FontIcon(Feather.TRASH));
        cancelItem.setOnAction(event->{
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane,"取消分享",null,"确定要取消选中的分享链接么？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result->{
                new Thread(()->{
                    try {
                        AliWebApiUtils.cancelShares(selectedItems);

                        Platform.runLater(()->{
                            shareOutLinks.removeAll(selectedItems);
                            shareOutView.refresh();
                        });
                        BaseViewModel.MsgCenter.publish("message",200,"选中的分享链接已取消！");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }).start();
            });
            dialog.show();
        });

        // Menu order is edit, copy, then browser for a single selection only, then cancel.
        menuItems.add(editItem);
        menuItems.add(copyItem);
        if(selectedItems.size()==1) {
            menuItems.add(viewItem);
        }

        menuItems.add(cancelItem);
        return menuItems;
    }

    /**
     * Builds the shared-out panel: refresh, sort and filter controls, then a multi-select table.
     * It has count columns and an expiry column, and a double click opens the edit dialog.
     */
    private VBox initShareOutHistory(){
        VBox tab2VBox = new VBox(10);
        VBox.setVgrow(tab2VBox,Priority.ALWAYS);
        tab2VBox.setPadding(new Insets(10));

        HBox hBox = new HBox(10);
        Button refreshBtn = new Button("刷新");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        refreshBtn.setOnMouseClicked(event->{
            shareOutItem.setNext_marker("first");
            shareOutCommand.execute();
        });
        hBox.getChildren().add(refreshBtn);
        MenuButton sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));
        ToggleGroup viewToggleGroup = new ToggleGroup();
        // Each selection change stores the item's user data as shareOutOrder and reloads from the
        // first page. While shareOutView is still null, getShareOutHistory returns at once.
        viewToggleGroup.selectedToggleProperty().addListener((ChangeListener) (observable, oldToggle, newToggle) -> {
            String newStr = (String) ((Toggle)newToggle).getUserData();
            shareOutOrder = newStr;
            shareOutItem.setNext_marker("first");
            shareOutCommand.execute();
        });
        RadioMenuItem updatetimeAsc = new RadioMenuItem("分享时间升序");
        updatetimeAsc.setUserData("created_at ASC");
        updatetimeAsc.setToggleGroup(viewToggleGroup);
        RadioMenuItem updatetimeDesc = new RadioMenuItem("分享时间降序");
        updatetimeDesc.setUserData("created_at DESC");
        updatetimeDesc.setToggleGroup(viewToggleGroup);
        RadioMenuItem nameAsc = new RadioMenuItem("名称升序");
        nameAsc.setUserData("share_name ASC");
        nameAsc.setToggleGroup(viewToggleGroup);
        RadioMenuItem nameDesc = new RadioMenuItem("名称降序");
        nameDesc.setUserData("share_name DESC");
        nameDesc.setToggleGroup(viewToggleGroup);
        RadioMenuItem timeAsc = new RadioMenuItem("浏览次数升序");
        timeAsc.setUserData("browse_count ASC");
        timeAsc.setToggleGroup(viewToggleGroup);
        RadioMenuItem timeDesc = new RadioMenuItem("浏览次数降序");
        timeDesc.setUserData("browse_count DESC");
        timeDesc.setSelected(true);
        timeDesc.setToggleGroup(viewToggleGroup);
        RadioMenuItem save_countASC = new RadioMenuItem("转存次数升序");
        save_countASC.setUserData("save_count ASC");
        save_countASC.setToggleGroup(viewToggleGroup);
        RadioMenuItem save_countDESC = new RadioMenuItem("转存次数降序");
        save_countDESC.setUserData("save_count DESC");
        save_countDESC.setSelected(true);
        save_countDESC.setToggleGroup(viewToggleGroup);
        // Items are listed by name, share time, browse count and save count, each ascending then
        // descending.
        sortMenu.getItems().addAll(nameAsc,nameDesc,updatetimeAsc,updatetimeDesc,timeAsc,timeDesc,save_countASC,save_countDESC);
        hBox.getChildren().add(sortMenu);

        outFilter = new CustomTextField();
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setOnMouseClicked(event -> {
            if(StringUtils.isEmpty(outFilter.getText())) {
                return ;
            }
            outFilter.setText("");
        });
        outFilter.setPromptText("过滤");
        outFilter.setRight(clearBtn);
        outFilter.setPrefWidth(150);
        outFilter.setMaxWidth(150);
        outFilter.setMinWidth(45);
        outFilter.setFocusTraversable(false);
        hBox.getChildren().add(outFilter);

        FilteredList<ShareLink> shareOutFilterLinks = new FilteredList<>(shareOutLinks, item -> true);
        // Works like the saved-in filter: a new predicate on each change, matching rows whose
        // pinyin fits the grouped pattern or whose name contains the lower-cased key, and a null
        // predicate when the text is emptied.
        outFilter.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if(StringUtils.isNotEmpty((String) newValue)) {
                shareOutFilterLinks.setPredicate(item -> {
                    String key =   outFilter.getText().trim().toLowerCase();
                    StringBuffer conditionBuffer = new StringBuffer(".*");
                    for(int i=0;i<key.trim().length();i++){
                        conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                    }
                    conditionBuffer.append(".*");
                    if( StringUtils.isNotEmpty(item.getPinyin())){
                        return item.getPinyin().matches(conditionBuffer.toString())||(item.getShare_name()).toLowerCase().contains(key);
                    } else {
                        return (item.getShare_name()).toLowerCase().contains(key);
                    }
                });
            }else {
                shareOutFilterLinks.setPredicate(null);
            }
        });
        tab2VBox.getChildren().add(hBox);
        shareOutView=new TableView<>();
        ScrollThumbSizing.enable(shareOutView);
        shareOutView.setItems(shareOutFilterLinks);
        shareOutView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Right click shows the shared-out menu. A double primary click edits the most recently
        // selected row in place, with no network call made here.
        shareOutView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;
            @Override
            public void handle(MouseEvent event) {
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton().equals(MouseButton.SECONDARY)) {
                    ContextMenu newContextMenu = new ContextMenu();
                    newContextMenu.getItems().addAll(getShareOutMenus());
                    newContextMenu.show(shareOutView, event.getScreenX(), event.getScreenY());
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                } else if (event.getClickCount() >= 2&&event.getButton().equals(MouseButton.PRIMARY)) {
                        ShareLink editshareLink =  shareOutView.getSelectionModel().getSelectedItem();
                        if (null!=editshareLink) {
                            EditShareDialog editShareDialog = new EditShareDialog(BaseViewModel.modalPane,editshareLink);
                            // The edited name, code and expiration are copied onto the row that
                            // was double-clicked, and the table is redrawn on the FX thread.
                            editShareDialog.setDialogCallback(result->{
                                ShareLink shareLink = (ShareLink) result;
                                editshareLink.setShare_name(shareLink.getShare_name());
                                editshareLink.setShare_pwd(shareLink.getShare_pwd());
                                editshareLink.setExpiration(shareLink.getExpiration());
                                Platform.runLater(()->shareOutView.refresh());
                            });
                            editShareDialog.show();
                        }
                }
            }
        });
        VBox.setVgrow(shareOutView, Priority.ALWAYS);

        TableColumn<ShareLink,String> nameColumn = new TableColumn<ShareLink,String>("分享名称"){
            {
                // The name column width follows the panel width minus 530, which is the 500
                // preferred by the other six columns (60+60+80+80+80+140) plus 30. At 1030 the
                // name column asks for 500.
                prefWidthProperty().bind(tab2VBox.widthProperty().subtract(530));
            }
        };
        nameColumn.setStyle( "-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("share_name"));
        nameColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null||item.trim().length()==0) {
                        setText("");
                        return;
                    }
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item="    "+item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            };
            return cell;
        });

        TableColumn<ShareLink,String> codeColumn = new TableColumn<ShareLink,String>("提取码");
        codeColumn.setPrefWidth(60);
        codeColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        codeColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("share_pwd"));
        codeColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {


                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(item);
                    }
                }
            };
            return cell;
        });
        TableColumn<ShareLink,String> statusColumn = new TableColumn<ShareLink,String>("状态");
        statusColumn.setPrefWidth(60);
        statusColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // The cell value is the expiration string, but the row's own expired flag, read from
        // getTableRow().getItem(), takes precedence over it.
        statusColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("expiration"));
        statusColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        if(getTableRow().getItem().isExpired()) {
                            setText("过期失效");
                        } else if(StringUtils.isEmpty(item)) {
                            setText("永久");
                        }else {
                            // The difference is in milliseconds. It picks the largest unit that
                            // fits and shows one decimal. An expiry 36 hours away is 129,600,000
                            // ms, at least 86,400,000, so it shows "1.5天后". An expiry 90 minutes
                            // away is 5,400,000 ms and shows "1.5小时后".
                            long expireSecond = DateUtil.betweenMs(new Date(),DateUtil.parseUTC(item));
                            if(expireSecond>=24 * 3600*1000L){
                                setText(String.format("%.1f",expireSecond/(24 * 3600*1000d))+"天后");
                            } else if(expireSecond>=3600 * 1000L) {
                                setText(String.format("%.1f",expireSecond/(3600 * 1000d))+"小时后");
                            }else if(expireSecond>=60*1000L) {
                                setText(String.format("%.1f",expireSecond/(60 * 1000d))+"分钟后");
                            }else {
                                // Under a minute, whole seconds are shown by integer division, so
                                // 45,900 ms shows "45秒后".
                                setText(expireSecond/1000+"秒后");
                            }
                        }
                    }
                }
            };
            return cell;
        });
        TableColumn<ShareLink,Long> preview_countColumn = new TableColumn<ShareLink,Long>("浏览数");
        preview_countColumn.setPrefWidth(80);
        preview_countColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // The three count columns show the Long value as decimal text. A null count leaves the
        // cell blank instead of showing zero.
        preview_countColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,Long>("preview_count"));
        preview_countColumn.setCellFactory((TableColumn<ShareLink,Long> column) -> {
            TableCell<ShareLink,Long> cell = new TableCell<ShareLink,Long>(){
                @Override
                protected void updateItem(Long item, boolean empty) {

                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(""+item);
                    }
                }
            };
            return cell;
        });
        TableColumn<ShareLink,Long> save_countColumn = new TableColumn<ShareLink,Long>("转存数");
        save_countColumn.setPrefWidth(80);
        save_countColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        save_countColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,Long>("save_count"));
        save_countColumn.setCellFactory((TableColumn<ShareLink,Long> column) -> {
            TableCell<ShareLink,Long> cell = new TableCell<ShareLink,Long>(){
                @Override
                protected void updateItem(Long item, boolean empty) {

                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(""+item);
                    }
                }
            };
            return cell;
        });

        TableColumn<ShareLink,Long> download_countColumn = new TableColumn<ShareLink,Long>("下载数");
        download_countColumn.setPrefWidth(80);
        download_countColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        download_countColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,Long>("download_count"));
        download_countColumn.setCellFactory((TableColumn<ShareLink,Long> column) -> {
            TableCell<ShareLink,Long> cell = new TableCell<ShareLink,Long>(){
                @Override
                protected void updateItem(Long item, boolean empty) {

                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(""+item);
                    }
                }
            };
            return cell;
        });

        TableColumn<ShareLink,String> updated_atColumn = new TableColumn<ShareLink,String>("创建时间");
        updated_atColumn.setPrefWidth(140);
        updated_atColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // The creation time is formatted through the same UTC conversion and pretty-date helpers
        // as the saved-in time columns.
        updated_atColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("created_at"));
        updated_atColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            return new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {


                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(DateUtils.prettyDateFormat(StringUtils.changeUtcTimeToLocale(item)));
                    }
                }
            };
        });

        // Column order is name, code, expiry, browse, save, download, then creation time.
        shareOutView.getColumns().addAll(nameColumn,codeColumn,statusColumn,preview_countColumn,save_countColumn,download_countColumn,updated_atColumn);
        shareOutView.setTableMenuButtonVisible(false);
        shareOutView.setPlaceholder(new Label("没有分享记录"));
        tab2VBox.getChildren().add(shareOutView);
        return tab2VBox;
    }

    /**
     * Builds the right-click items for the quick-transfer table: copy, browser for a single row,
     * and cancel. There is no edit item.
     */
    public List<MenuItem> getKuaiChuanMenus() {
        List<MenuItem> menuItems=new ArrayList<MenuItem>();
        List<ShareLink> selectedItems = kuaichuanView.getSelectionModel().getSelectedItems();

        if(null==selectedItems||selectedItems.isEmpty()) return new ArrayList<>();

        MenuItem viewItem = new MenuItem("浏览器",new FontIcon(Feather.GLOBE));
        viewItem.setOnAction(event->{
            if(StringUtils.isNotEmpty(selectedItems.get(0).getShare_url())){
                BaseViewModel.application.getHostServices().showDocument(selectedItems.get(0).getShare_url());
            }
        });
        MenuItem copyItem = new MenuItem(selectedItems.size()>1?"批量复制链接":"复制链接",new FontIcon(Feather.LINK));
        copyItem.setOnAction(event->{
            // The copied text starts with the 【快传链接】 header, and each row adds "\r\n《name》
            // url\r\n". No extraction code is included.
            StringBuffer msgBuffer=new StringBuffer("【快传链接】");
            for(ShareLink shareLink:selectedItems){
                msgBuffer.append("\r\n《"+shareLink.getShare_name()+"》  ").append(shareLink.getShare_url());
                msgBuffer.append("\r\n");
            }

            Platform.runLater(()->{
                Utils.setClipboardString(msgBuffer.toString());
                BaseViewModel.MsgCenter.publish("message",200,"快传信息已拷贝至剪贴板！");
            });
        });
        MenuItem cancelItem = new MenuItem(selectedItems.size()>1?"批量取消快传":"取消快传",new FontIcon(Feather.TRASH));
        cancelItem.setOnAction(event->{
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPane,"取消快传",null,"确定要取消选中的快传链接么？");
            dialog.setClearOnClose(true);
            dialog.setDialogCallback(result->{
                new Thread(()->{
                    try {
                        // Each link is cancelled with its own request. An exception stops the
                        // remaining requests and skips the list removal, so every selected row
                        // stays listed even if some were already cancelled.
                        for(ShareLink selectedItem: selectedItems) {
                            BaseViewModel.aliWebApi.delkuaiChuan(selectedItem.getShare_id());
                        }
                        Platform.runLater(()->{
                            kuaichuanLinks.removeAll(selectedItems);
                            kuaichuanView.refresh();
                        });
                        BaseViewModel.MsgCenter.publish("message",200,"选中的快传链接已取消！");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }).start();
            });
            dialog.show();
        });

        menuItems.add(copyItem);
        if(selectedItems.size()==1) {
            menuItems.add(viewItem);
        }
        menuItems.add(cancelItem);
        return menuItems;
    }

    /**
     * Builds the quick-transfer panel: a refresh button and a filter, with no sort menu, then a
     * table of name, expiry, save status and creation time.
     */
    private VBox initKuaichuanHistory(){
        VBox tab2VBox = new VBox(10);
        VBox.setVgrow(tab2VBox,Priority.ALWAYS);
        tab2VBox.setPadding(new Insets(10));

        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.CENTER_LEFT);
        Button refreshBtn = new Button("刷新");
        refreshBtn.setGraphic(new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        // Setting the marker to "first" clears the rows and reloads from the start, using the
        // fixed kuaichuanOrder and kuaichuanOrderDirection.
        refreshBtn.setOnMouseClicked(event->{
            kuaichuanItem.setNext_marker("first");
            kuaichuanCommand.execute();
        });
        hBox.getChildren().add(refreshBtn);

        kuaichuanFilter = new CustomTextField();
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setOnMouseClicked(event -> {
            if(StringUtils.isEmpty(kuaichuanFilter.getText())) {
                return ;
            }
            kuaichuanFilter.setText("");
        });
        kuaichuanFilter.setPromptText("过滤");
        kuaichuanFilter.setRight(clearBtn);
        kuaichuanFilter.setPrefWidth(150);
        kuaichuanFilter.setMaxWidth(150);
        kuaichuanFilter.setMinWidth(45);
        kuaichuanFilter.setFocusTraversable(false);
        hBox.getChildren().add(kuaichuanFilter);

        tab2VBox.getChildren().add(hBox);

        kuaichuanView=new TableView<>();
        ScrollThumbSizing.enable(kuaichuanView);
        FilteredList<ShareLink> kuaichuanFilterLinks = new FilteredList<>(kuaichuanLinks, item -> true);
        // Same filter scheme as the other two panels, testing the pinyin pattern and the
        // lower-cased share name against kuaichuanFilter's text.
        kuaichuanFilter.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if(StringUtils.isNotEmpty((String) newValue)) {
                kuaichuanFilterLinks.setPredicate(item -> {
                    String key =   kuaichuanFilter.getText().trim().toLowerCase();
                    StringBuffer conditionBuffer = new StringBuffer(".*");
                    for(int i=0;i<key.trim().length();i++){
                        conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                    }
                    conditionBuffer.append(".*");
                    if( StringUtils.isNotEmpty(item.getPinyin())){
                        return item.getPinyin().matches(conditionBuffer.toString())||(item.getShare_name()).toLowerCase().contains(key);
                    } else {
                        return (item.getShare_name()).toLowerCase().contains(key);
                    }
                });
            }else {
                kuaichuanFilterLinks.setPredicate(null);
            }
        });
        kuaichuanView.setItems(kuaichuanFilterLinks);
        kuaichuanView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        kuaichuanView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private ContextMenu contextMenu;

            @Override
            public void handle(MouseEvent event) {
                if (contextMenu != null) {
                    contextMenu.hide();
                }
                if (event.getButton().equals(MouseButton.SECONDARY)) {
                    ContextMenu newContextMenu = new ContextMenu();
                    newContextMenu.getItems().addAll(getKuaiChuanMenus());
                    newContextMenu.show(kuaichuanView, event.getScreenX(), event.getScreenY());
                    if (newContextMenu != null) {
                        contextMenu = newContextMenu;
                    }
                } else if (event.getClickCount() >= 2 && event.getButton().equals(MouseButton.PRIMARY)) {
                    // A double primary click opens the most recently selected row's share URL in
                    // the browser if one is set. There is no token request and no dialog for
                    // quick-transfer links.
                    ShareLink editshareLink = kuaichuanView.getSelectionModel().getSelectedItem();
                    if (null == editshareLink) {
                        return;
                    }
                    Platform.runLater(() -> {
                        if(StringUtils.isNotEmpty(editshareLink.getShare_url())){
                            BaseViewModel.application.getHostServices().showDocument(editshareLink.getShare_url());
                        }
                    });
                }
            }
        });

        VBox.setVgrow(kuaichuanView, Priority.ALWAYS);

        TableColumn<ShareLink,String> nameColumn = new TableColumn<ShareLink,String>("快传名称"){
            {
                // The name column width follows the panel width minus 380, which is the 340
                // preferred by the other three columns (100+100+140) plus 40. At 1030 it asks for
                // 650.
                prefWidthProperty().bind(tab2VBox.widthProperty().subtract(380));
            }
        };
        nameColumn.setStyle( "-fx-alignment: CENTER_LEFT;-fx-font-size: 1em ;");
        nameColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("share_name"));
        nameColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null||item.trim().length()==0) {
                        setText("");
                        return;
                    }
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        item="    "+item;
                        super.updateItem(item, empty);
                        setText(item);
                    }
                }
            };
            return cell;
        });
        TableColumn<ShareLink,String> savestatusColumn = new TableColumn<ShareLink,String>("保存状态");
        savestatusColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 1em ;");
        savestatusColumn.setPrefWidth(100);
        // The save-status column shows display_label as given. A null or blank label returns
        // before any other branch and leaves the cell empty.
        savestatusColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("display_label"));
        savestatusColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null||item.trim().length()==0) {
                        setText("");
                        return;
                    }
                    if (empty) {
                        setText("未保存");
                        super.setGraphic(null);
                    } else {
                        super.updateItem(item, empty);
                        if(StringUtils.isEmpty(item)){
                            setText("未保存");
                        }
                        setText(item);
                    }
                }
            };
            return cell;
        });
        TableColumn<ShareLink,String> statusColumn = new TableColumn<ShareLink,String>("有效期");
        statusColumn.setPrefWidth(100);
        statusColumn.setStyle( "-fx-alignment: CENTER;-fx-font-size: 14 ;");
        // Same expiry display as the shared-out table: the row's expired flag first, then empty
        // for permanent, then the time left in days, hours, minutes or seconds.
        statusColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("expiration"));
        statusColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            TableCell<ShareLink,String> cell = new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {

                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        if(getTableRow().getItem().isExpired()) {
                            setText("过期失效");
                        } else if(StringUtils.isEmpty(item)) {
                            setText("永久");
                        }else {
                            long expireSecond = DateUtil.betweenMs(new Date(),DateUtil.parseUTC(item));
                            if(expireSecond>=24 * 3600*1000L){
                                setText(String.format("%.1f",expireSecond/(24 * 3600*1000d))+"天后");
                            } else if(expireSecond>=3600 * 1000L) {
                                setText(String.format("%.1f",expireSecond/(3600 * 1000d))+"小时后");
                            }else if(expireSecond>=60*1000L) {
                                setText(String.format("%.1f",expireSecond/(60 * 1000d))+"分钟后");
                            }else {
                                setText(expireSecond/1000+"秒后");
                            }
                        }
                    }
                }
            };
            return cell;
        });

        TableColumn<ShareLink,String> save_atColumn = new TableColumn<ShareLink,String>("创建时间");
        save_atColumn.setPrefWidth(140);
        save_atColumn.setStyle("-fx-alignment: CENTER;-fx-font-size: 14 ;");
        save_atColumn.setCellValueFactory(new PropertyValueFactory<ShareLink,String>("created_at"));
        save_atColumn.setCellFactory((TableColumn<ShareLink,String> column) -> {
            return new TableCell<ShareLink,String>(){
                @Override
                protected void updateItem(String item, boolean empty) {


                    if(item==null) {
                        setText("");
                        return;
                    }
                    super.updateItem(item, empty);
                    if (empty) {
                        setText("");
                        super.setGraphic(null);
                    } else {
                        setText(DateUtils.prettyDateFormat(StringUtils.changeUtcTimeToLocale(item)));
                    }
                }
            };
        });

        // Columns are added as name, expiry, save status, then creation time. This differs from
        // the order they were built in.
        kuaichuanView.getColumns().addAll(nameColumn,statusColumn,savestatusColumn,save_atColumn);
        kuaichuanView.setTableMenuButtonVisible(false);

        kuaichuanView.setPlaceholder(new Label("没有快传记录"));

        tab2VBox.getChildren().add(kuaichuanView);
        return tab2VBox;
    }

}
