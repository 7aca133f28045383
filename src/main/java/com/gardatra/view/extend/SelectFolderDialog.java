/*
 * Builds a modal picker with one tab per drive: the resource library tab always, and a backup
 * drive tab only when the user record has a backup drive id. Each tab holds a checkbox folder
 * tree, and a search field and a search button are added to that tree's toolbar. On confirm, the
 * dialog needs a highlighted node in the current tab's tree. It then closes and passes the checked
 * folders from every tree to the success callback, pruned so only the topmost fully checked
 * folders remain. createTab fills folderTreeList in tab order, so a tab index also indexes that
 * list.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.entity.FileItem;
import com.gardatra.entity.ShareRecord;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.disk.CheckBoxFolderTree;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class SelectFolderDialog extends ModalDialog {
    private String share_name;
    private String share_id;
    private String share_token;
    private ShareRecord shareRecord;
    private int oprType=1;
    /**
     * Items passed in by the caller, held in the dialog's own set (setHandleFileitems clears it
     * and adds all), and emptied when the dialog is cancelled.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems=new LinkedHashSet<MyCheckBoxTreeItem<FileItem>>();
    /**
     * One tree per tab, appended by createTab in the order the tabs are created, so index i
     * matches tab i.
     */
    private List<CheckBoxFolderTree> folderTreeList=new ArrayList<>();

    private Tab tabResources;
    private Tab tabBackUp;
    private TabPane tabPane;

    private SuccessCallback successCallback;
    private Button lastBtn;

    /**
     * 创建一个选择目录弹窗
     *
     * @param modalPane   弹窗面板
     * @param title       弹窗标题
     * @param description 弹窗描述
     */
    public SelectFolderDialog(final ModalPane modalPane,
                              final String title, final String description
    ) {
        super(modalPane);
        setId("save-sharefile-dialog");
        //创建选项卡
        tabResources=createTab(new FileItem(BaseViewModel.userRecord.getDrive_id(),"root","资源库","","folder"));
        if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id())) {
            tabBackUp=createTab(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"root","备份盘","","folder"));
            tabPane = new TabPane(tabResources, tabBackUp);
        }else {
            tabPane = new TabPane(tabResources);
        }

        header.setTitle(null);
        header.setDescription(title);
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE); // 选项卡不可以被关闭

        // 选项卡最小宽度 总宽度-18/选项卡个数，减去按钮的宽度
        tabPane.tabMinWidthProperty().bind(this.widthProperty().subtract(18).divide(tabPane.getTabs().size()).subtract(28));

        CustomScrollPane scrollPane=new CustomScrollPane();
        scrollPane.setContent(tabPane);
        scrollPane.setPadding(new Insets(0,0,0,0));
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        content.setBody(scrollPane);
        content.setFooter(createFooter());

        // Height is taken from the main window at construction, minus 150 pixels.
        content.setPrefSize(600, (BaseViewModel.appStage.getHeight() - 150));
        content.setPadding(new Insets(20, 20, 20, 20));
        content.setBody(scrollPane);
        content.setFooter(createFooter());
        setMoveNode();
    }

    public void setShare_id(String share_id){
        this.share_id=share_id;
        // The save folder of the looked-up share record decides whether lastBtn can be clicked: an
        // empty save folder disables it.
        shareRecord=BaseViewModel.getShareRecord(share_id);
        if (lastBtn!=null){
            lastBtn.setDisable(StringUtils.isEmpty(shareRecord.getSave_folder()));
        }
    }
    public void setShare_token(String share_token){
        this.share_token=share_token;
    }

    public void setShare_name(String share_name) {
        this.share_name = share_name;
    }

    public void setHandleFileitems(LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems){
        this.handleFileitems.clear();
        this.handleFileitems.addAll(handleFileitems);
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public void setOprType(int oprType) {
        this.oprType = oprType;
    }

    public void setTitle(String title) {
        // Queued onto the JavaFX application thread, so callers on background threads can use it.
        // The text goes into the header description because the constructor leaves the header
        // title null.
        Platform.runLater(() -> {
            header.setDescription(title);
        });
    }

    /**
     * 选择选项卡
     * @param order 选项卡序号
     */
    public void selectTab(int order){
        // 选择计数大于等于0并且小于选项卡的个数
        if (order>=0&&order< tabPane.getTabs().size()){
            tabPane.getSelectionModel().select(order);
            // 刷新树状目录
            folderTreeList.get(0).reload();
            if (tabPane.getTabs().size()>=2){
                folderTreeList.get(1).reload();
            }
            if (lastBtn!=null){
                // lastBtn is shown only after setShare_id has supplied a share record with a
                // non-empty save folder.
                if (shareRecord!=null&&StringUtils.isNotEmpty(shareRecord.getSave_folder())){
                    lastBtn.setVisible(true);
                }else {
                    lastBtn.setVisible(false);
                }
            }
        }
    }

    private Tab createTab(FileItem rootItem){
        Tab tab=new Tab(rootItem.getName());
        // 设置选项卡图标
        if (rootItem.getDrive_id().equals(BaseViewModel.userRecord.getDrive_id())){
            tab.setGraphic(new FontIcon(Feather.FOLDER));
        }else {
            tab.setGraphic(new FontIcon(Feather.CLOUD));
        }

        CheckBoxFolderTree folderTree=new CheckBoxFolderTree(rootItem,"save_share_file");
        folderTreeList.add(folderTree);

        CustomTextField searchField=new CustomTextField();
        searchField.getStyleClass().add("small");
        searchField.setPrefWidth(100);
        searchField.setMinWidth(100);
        searchField.setPromptText("搜索");
        searchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                folderTree.getCommand().execute();
                // 回车只用于搜索，不再触发默认的确定按钮
                event.consume();
            }
        });
        // The tree's key is the trimmed text, or an empty string when the field is emptied. Typing
        // alone does not search; the search runs on Enter, the search button or the clear icon.
        searchField.textProperty().addListener((observable, oldValue, newValue) ->{
            if (StringUtils.isNotEmpty(newValue)){
                folderTree.keyProperty().setValue(newValue.trim());
            }else {
                folderTree.keyProperty().setValue("");
            }
        });
        FontIcon clearBtn =new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        // Clearing the text first sets the key to empty through the listener above, so the command
        // then runs with no filter.
        clearBtn.setOnMouseClicked(event -> {
            searchField.setText("");
            folderTree.getCommand().execute();
        });
        searchField.setRight(clearBtn);

        Button searchBtn=new Button(null,new FontIcon(Feather.SEARCH));
        searchBtn.getStyleClass().addAll("small");
        searchBtn.setOnAction(event -> {
            folderTree.getCommand().execute();
        });

        folderTree.getToolBar().getItems().add(searchField);
        folderTree.getToolBar().getItems().add(searchBtn);

        tab.setContent(folderTree);
        return tab;
    }

    /**
     * Walks every tree in tab order and collects checked folders in pre-order, so a parent always
     * comes before its descendants in the ordered set. Each fully checked folder records its id. A
     * folder whose parent id is already recorded is dropped but still records its own id, so its
     * descendants are dropped too. Indeterminate or unchecked folders are removed. Example: A
     * checked, with checked child B and checked grandchild C, yields only A.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> getAllSelectedItems() {
        LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = new LinkedHashSet<>();
        for (CheckBoxFolderTree checkBoxFolderTree:folderTreeList){
            getSelectedItems((MyCheckBoxTreeItem<FileItem>) checkBoxFolderTree.getTreeView().getRoot(), checkedItems);
        }

        // 过滤掉子文件/已选中父目录的文件
        Map<String,String> selectedFolderMap = new HashMap();
        Iterator<MyCheckBoxTreeItem<FileItem>> it = checkedItems.iterator();
        while(it.hasNext()){
            MyCheckBoxTreeItem<FileItem> handleFileitem = it.next();
            FileItem fileItem = handleFileitem.getValue();
            // A file whose parent folder is already recorded is dropped, since that folder covers
            // it.
            if("file".equalsIgnoreCase(fileItem.getType()) && selectedFolderMap.containsKey(fileItem.getParent_file_id())){
                it.remove();
                continue;
            }
            if("folder".equalsIgnoreCase(fileItem.getType())){
                boolean treeChecked = handleFileitem.isSelected();
                boolean treeHalfChecked = handleFileitem.isIndeterminate();
                if(treeHalfChecked){ treeChecked = false; }
                if(treeChecked){
                    selectedFolderMap.put(fileItem.getFile_id(), "");
                    if(selectedFolderMap.containsKey(fileItem.getParent_file_id())){
                        it.remove();
                    }
                    continue;
                }
                it.remove();
            }
        }
        return checkedItems;
    }

    /**
     * Adds each checked folder except a node whose file id is "root", then recurses into all
     * internal children. Every child must be a MyCheckBoxTreeItem because of the cast.
     */
    private void getSelectedItems(MyCheckBoxTreeItem<FileItem> treeItem,HashSet<MyCheckBoxTreeItem<FileItem>> checkedItems) {
        if (treeItem.isSelected()
            && !"root".equalsIgnoreCase(treeItem.getValue().getFile_id())
                && "folder".equalsIgnoreCase(treeItem.getValue().getType()) ) {
            checkedItems.add(treeItem);
        }
        for (TreeItem<?> child : treeItem.getInternalChildren()) {
            getSelectedItems((MyCheckBoxTreeItem<FileItem>) child, checkedItems);
        }
    }

    /**
     * 底部节点
     *
     * @return 底部按钮栏
     */
    @Override
    protected HBox createFooter() {
        HBox footer = new HBox(10);
        footer.getChildren().add(new Spacer());

        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked((event) -> {
            // 清除传递过来的文件信息
            if (null!=handleFileitems&&!handleFileitems.isEmpty()){
                handleFileitems.clear();
            }
            close();
        });

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(event -> {
            // The destination is the highlighted row in the tree of the selected tab. The lookup
            // relies on folderTreeList being index-aligned with the tabs.
            MyCheckBoxTreeItem<FileItem> destTreeItem= (MyCheckBoxTreeItem<FileItem>)folderTreeList.get(tabPane.getSelectionModel().getSelectedIndex()).getTreeView().getSelectionModel().getSelectedItem();
            // Without a highlighted destination the click does nothing and the dialog stays open.
            if (null==destTreeItem){
                return;
            }
            // The callback receives the pruned checked set from getAllSelectedItems, not the
            // highlighted destination item.
            okBtn.setDisable(true);
            close();
            if (successCallback!=null){
                successCallback.success(getAllSelectedItems());
            }
        });

        footer.getChildren().add(closeBtn);
        footer.getChildren().add(okBtn);
        footer.getStyleClass().add("footer");

        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);

        return footer;
    }

}
