/*
 * Destination picker for copying or moving a set of files. It has one folder-tree tab for the
 * user's main drive, plus a second tab for the backup drive when a backup drive id is set. Callers
 * set the items, the operation type (1 copies, 2 moves) and an optional success callback, then
 * call selectTab, which reloads the trees and shows the last-location button only when a previous
 * destination is saved. OK asks for confirmation; on confirm, the destination is saved and the
 * copy or move runs off the FX thread through AliWebApiUtils or pan115Api, depending on disk type.
 * A message and the success callback follow.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSON;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.disk.FolderTree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class CopyMoveDialog extends ModalDialog {

    // 1-复制、2-移动
    private int oprType=1;


    /**
     * The setter copies into this list rather than keeping the caller's list; cancel clears it.
     */
    private List<FileItem> handleFileitems = new ArrayList<>();
    /**
     * Filled by createTab in creation order, so index 0 is the main drive and index 1 is the
     * backup drive, which matches the tab indexes used for every lookup.
     */
    private List<FolderTree> folderTreeList=new ArrayList<>();

    private Tab tabResources;
    private Tab tabBackUp;
    private TabPane tabPane;
    /**
     * Invoked on a worker thread with the destination tree item after the API call returns.
     */
    private SuccessCallback successCallback;
    private Button lastBtn;


    public void setHandleFileitems(List<FileItem> handleFileitems) {
        this.handleFileitems.clear();
        this.handleFileitems.addAll(handleFileitems);
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public void setOprType(int oprType) {
        this.oprType = oprType;
    }

    /**
     * Writes the header's description rather than its title, because the constructor puts the
     * title text there. runLater makes the method callable from any thread.
     */
    public void setTitle(String title){
        Platform.runLater(()->header.setDescription(title));
    }


    /**
     * An out-of-range index returns before anything is reloaded. Otherwise both trees are
     * reloaded, whichever tab is selected, and the last-location button is shown only if a saved
     * destination exists.
     */
    public void selectTab(int order){
        if (order<0 || order>=tabPane.getTabs().size()){
            return;
        }
        tabPane.getSelectionModel().select(order);
        folderTreeList.get(0).reload();
        if(tabPane.getTabs().size()>=2){
            folderTreeList.get(1).reload();
        }
        String lastItem = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(),"last_copy_move_folder","");
        if (StringUtils.isNotEmpty(lastItem)){
            lastBtn.setVisible(true);
        }else{
            lastBtn.setVisible(false);
        }
    }

    private Tab createTab(FileItem rootItem){
        Tab tab=new Tab(rootItem.getName());
        // The folder icon marks the user's main drive; any other drive id gets the cloud icon.
        if (rootItem.getDrive_id().equals(BaseViewModel.userRecord.getDrive_id())){
            tab.setGraphic(new FontIcon(Feather.FOLDER));
        }else{
            tab.setGraphic(new FontIcon(Feather.CLOUD));
        }
        // Registering the tree here is what gives folderTreeList the same order as the tabs.
        FolderTree folderTree = new FolderTree(rootItem,"copy_move");
        folderTree.setNextModalPane(BaseViewModel.modalPaneTop);
        folderTreeList.add(folderTree);
        folderTree.setTreeType("copymove");

        CustomTextField searchField = new CustomTextField();
        searchField.getStyleClass().add("small");
        searchField.setPrefWidth(100);
        searchField.setMinWidth(100);
        searchField.setPromptText("搜索");
        searchField.setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.ENTER){
                folderTree.getCommand().execute();
                // Consumed so Enter in the search box does not also fire the default OK button.
                event.consume();
            }
        });
        // Only stores the trimmed key on the tree; null or empty text becomes "". The search
        // itself runs only on Enter, on the search button or on the clear icon.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (StringUtils.isNotEmpty(newValue)){
                folderTree.keyProperty().setValue(newValue.trim());
            }else{
                folderTree.keyProperty().setValue("");
            }
        });

        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        // Empties the key first and then reruns the tree's command with that empty key.
        clearBtn.setOnMouseClicked(e->{
            searchField.setText("");
            folderTree.getCommand().execute();
        });
        searchField.setRight(clearBtn);

        Button searchBtn = new Button(null, new FontIcon(Feather.SEARCH));
        searchBtn.getStyleClass().addAll("small");
        searchBtn.setOnAction(event -> {
            folderTree.getCommand().execute();
        });

        folderTree.getToolBar().getItems().add(searchField);
        folderTree.getToolBar().getItems().add(searchBtn);
        tab.setContent(folderTree);

        return tab;
    }

    public CopyMoveDialog(ModalPane modalPane,String title, String description){
        super(modalPane);
        setId("copymove-dialog");

        // The root id and the tab name depend on disk type: type 1 uses "root", and any other type
        // uses "0".
        tabResources = createTab(new FileItem(BaseViewModel.userRecord.getDrive_id(), BaseViewModel.userRecord.getDisk_type()==1?"root":"0",BaseViewModel.userRecord.getDisk_type()==1?"资源库":"网盘","","folder"));
        
        if(StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id())){
            tabBackUp = createTab(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"root","备份盘", "","folder"));
            tabPane=new TabPane(tabResources,tabBackUp);
        }else{
            tabPane=new TabPane(tabResources);
        }


        // The title is moved into the description slot and the title is left empty.
        header.setTitle(null);
        header.setDescription(title);

        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Each tab's minimum width is (dialog width minus 18) divided by the tab count, minus 28.
        // For example, a 600-wide dialog with two tabs gives 582 / 2 - 28 = 263. The tab count is
        // read once, when the binding is made.
        tabPane.tabMinWidthProperty().bind(this.widthProperty().subtract(18).divide(tabPane.getTabs().size()).subtract(28));

        //使tab支持滚动
        CustomScrollPane scrollPane = new CustomScrollPane();
        scrollPane.setContent(tabPane);
        scrollPane.setPadding(new Insets(0,0,0,0));
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        content.setBody(scrollPane);
        content.setFooter(createFooter());

        // The height follows the application window's height at construction time, minus 150; for
        // example, a 900-high window gives 750.
        content.setPrefSize(600,BaseViewModel.appStage.getHeight()-150);
        content.setPadding(new Insets(20,20,20,20));
        content.setBody(scrollPane);
        content.setFooter(createFooter());
        setMoveNode();
    }

    protected HBox createFooter() {
        HBox footer = new HBox(10);
        lastBtn = new Button("上次位置");
        lastBtn.setPadding(new Insets(7,20,7,20));
        lastBtn.setCancelButton(true);
        // Parses the saved FileItem JSON and matches its drive id, ignoring case, against the main
        // drive and then the backup drive. It selects that tab and opens the folder in the tree at
        // the same index. A drive id that matches neither does nothing, and any exception leaves
        // the dialog unchanged.
        lastBtn.setOnMouseClicked(e->{
            e.consume();
            try {
                String lastItem = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(),"last_copy_move_folder","");
                if (StringUtils.isNotEmpty(lastItem)){
                    FileItem lastFileItem = JSON.parseObject(lastItem, FileItem.class);
                    if(null!=lastFileItem){
                        if (lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())){
                            tabPane.getSelectionModel().select(0);
                            folderTreeList.get(0).openFolder(lastFileItem.getDrive_id(),lastFileItem.getFile_id());
                        }else if(StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id()) && lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())){
                            tabPane.getSelectionModel().select(1);
                            folderTreeList.get(1).openFolder(lastFileItem.getDrive_id(),lastFileItem.getFile_id());
                        }
                    }
                }
            }catch (Exception e1){

            }
        });
        footer.getChildren().add(lastBtn);

        footer.getChildren().add(new Spacer());

        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7,20,7,20));
        closeBtn.setCancelButton(true);
        // Clears the pending items before closing, so a dialog that is shown again starts with no
        // items until the setter runs.
        closeBtn.setOnMouseClicked(e->{
            if (null!=handleFileitems && !handleFileitems.isEmpty()){
                handleFileitems.clear();
            }
            close();
        });
        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e->{
            // The destination is the selected node in the tree of the selected tab; with no node
            // selected, the click does nothing.
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem < FileItem >)folderTreeList.get(tabPane.getSelectionModel().getSelectedIndex()).getTreeView().getSelectionModel().getSelectedItem();
            if(null==destTreeItem){
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPaneTop,"操作确认","是否确认要"+(oprType==1?"复制":"移动")+"到文件夹《"+destTreeItem.getValue().getName()+"》？",null);
            dialog.setClearOnClose(true);
            dialog.setSize(500,200);
            dialog.setDialogCallback(result -> {
                // Snapshot of the items taken when the user confirms, so later changes to
                // handleFileitems do not affect the running operation.
                List<FileItem> items = new ArrayList<>(handleFileitems);
                // Runs off the FX thread. The destination is saved as the last location only when
                // there are items, and the dialog closes even when the list is empty.
                CompletableFuture.runAsync(()-> {
                        if(!items.isEmpty()){
                            BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(),"last_copy_move_folder",JSON.toJSONString(destTreeItem.getValue()));
                            new Thread(()->{
                                if(oprType==1){
                                    if(BaseViewModel.userRecord.getDisk_type()==1){
                                        AliWebApiUtils.copyItems(items,destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id(),true);
                                    }else if(BaseViewModel.userRecord.getDisk_type()==2){
                                        // Each id gets a leading comma, and deleteCharAt(0) drops
                                        // the first one; for example, ids a and b give ",a,b" and
                                        // then "a,b". This needs at least one item, which the
                                        // isEmpty check ensures.
                                        StringBuffer idBuffer = new StringBuffer();
                                        for (FileItem handleFileitem : items) {
                                            idBuffer.append(",").append(handleFileitem.getFile_id());
                                        }
                                        // copyFile takes the destination id before the id list,
                                        // while moveFile below takes the id list before the
                                        // destination id.
                                        BaseViewModel.pan115Api.copyFile(BaseViewModel.userRecord.getOpen_access_token(),destTreeItem.getValue().getFile_id(),idBuffer.deleteCharAt(0).toString(),"0");
                                    }
                                    // The completion message is published for operation type 1
                                    // whatever the disk type, including types other than 1 and 2.
                                    BaseViewModel.MsgCenter.publish("message", 200,"复制到《"+destTreeItem.getValue().getName()+"》完成！");
                                }else if(oprType==2){
                                    if(BaseViewModel.userRecord.getDisk_type()==1){
                                        AliWebApiUtils.moveItems(items,destTreeItem.getValue().getDrive_id(),destTreeItem.getValue().getFile_id(),"auto_rename");
                                    }else if(BaseViewModel.userRecord.getDisk_type()==2){
                                        StringBuffer idBuffer = new StringBuffer();
                                        for (FileItem handleFileitem : items) {
                                            idBuffer.append(",").append(handleFileitem.getFile_id());
                                        }
                                        BaseViewModel.pan115Api.moveFile(BaseViewModel.userRecord.getOpen_access_token(),idBuffer.deleteCharAt(0).toString(),destTreeItem.getValue().getFile_id());
                                    }
                                    BaseViewModel.MsgCenter.publish("message", 200,"移动到《"+destTreeItem.getValue().getName()+"》完成！");
                                }
                                // Runs on the same worker thread as the API calls, so a callback
                                // that touches UI nodes must move back to the FX thread.
                                if(successCallback!=null){
                                    successCallback.success(destTreeItem);
                                }
                            }).start();
                        }
                        close();
                });
            });
            dialog.show();
        });

        footer.getChildren().add(closeBtn);
        footer.getChildren().add(okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }
}
