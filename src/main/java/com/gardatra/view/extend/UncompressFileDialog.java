/*
 * Shows a modal dialog where the user picks a destination folder and then asks the web API to
 * extract an archive there. The constructor builds one tab per drive: the main drive always, and
 * the backup drive only when one is configured. Each tab holds a searchable FolderTree, and these
 * trees are stored in folderTreeList in the same order as the tabs, so a tab index also picks its
 * tree. Footer buttons can jump to the last destination, which is kept as a JSON setting, or to
 * the archive's own parent folder. Confirming extracts either the whole archive or only the
 * entries in handleFileitems, saves the destination, closes the dialog and then runs
 * successCallback, so both setters must be called before the user confirms.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSON;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SuccessCallback;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.disk.FolderTree;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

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

public final class UncompressFileDialog extends ModalDialog {

    private FileItem fileItem;
    /**
     * Archive entries chosen for partial extraction. When the set is empty, the OK button extracts
     * the whole archive. The LinkedHashSet drops duplicates and keeps the order in which entries
     * were added.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems = new LinkedHashSet<MyCheckBoxTreeItem<FileItem>>();
    /**
     * One tree per tab, in tab order: index 0 is the main drive and index 1 is the backup drive.
     * createTab appends to this list, and the footer handlers index into it by tab position.
     */
    private List<FolderTree> folderTreeList = new ArrayList<FolderTree>();
    private Tab tabResources;
    private Tab tabBackUp;
    private TabPane tabPane;
    private SuccessCallback successCallback;

    public UncompressFileDialog(ModalPane modalPane, FileItem fileItem) {
        super(modalPane);

        setId("save-sharefile-dialog");
        
        this.fileItem = fileItem;

        // 选择解压位置
        tabResources = createTab(new FileItem(BaseViewModel.userRecord.getDrive_id(),"root", "资源库","", "folder"));
        // The backup tab exists only when a backup drive id is set, so the tab pane has either one
        // tab or two.
        if(StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id())){
            tabBackUp = createTab(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(),"root", "备份盘","", "folder"));
            tabPane = new TabPane((new Tab[] { tabResources, tabBackUp}));
        }else{
            tabPane = new TabPane((new Tab[] { tabResources}));
        }

            
            
        header.setTitle("解压缩文件到...");
        header.setDescription(null);
        


        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Splits the dialog width evenly across the tabs. For example, a width of 600 with two
        // tabs gives (600 - 18) / 2 - 28 = 263, and one tab gives 554. The tab count is read once
        // here, which is enough because tabs are never added or closed later.
        tabPane.tabMinWidthProperty().bind(
                this.widthProperty().subtract(18).divide(tabPane.getTabs().size()).subtract(28));


        CustomScrollPane scrollPane = new CustomScrollPane();
        scrollPane.setContent(tabPane);
        scrollPane.setPadding(new Insets(0, 0, 0, 0));
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        content.setBody(scrollPane);

        content.setFooter(createFooter());

        // The preferred height is taken from the application stage height at construction time
        // minus 150. It does not change if the stage is resized afterwards.
        content.setPrefSize(600, BaseViewModel.appStage.getHeight() - 150);
        content.setPadding(new Insets(20, 20, 20, 20));
        content.setBody(scrollPane);
        content.setFooter(createFooter());

        setMoveNode();

    }


    /**
     * Copies the caller's items into this dialog's own set, replacing any earlier selection. Later
     * changes to the caller's set therefore do not change what gets extracted.
     */
    public void setHandleFileitems(LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems) {
        this.handleFileitems.clear();
        this.handleFileitems.addAll(handleFileitems);
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    

    /**
     * Writes to the header description, not the title. It goes through Platform.runLater, so it
     * can be called from a non-FX thread.
     */
    public void setTitle(String title){
        Platform.runLater(() -> {
            header.setDescription(title);
        });
    }

    /**
     * An index outside the tab range is ignored. Otherwise the tab is selected and the tree of
     * each existing tab is reloaded, not only the selected one.
     */
    public void selectTab(int order){

        if(order >= 0 && order < tabPane.getTabs().size()){
            tabPane.getSelectionModel().select(order);
            folderTreeList.get(0).reload();
            if(tabPane.getTabs().size() >= 2){
                folderTreeList.get(1).reload();
            }
        }
    }

    
    private Button lastBtn;

    /**
     * Builds one drive tab. The tab gets a folder icon when the root belongs to the main drive and
     * a cloud icon otherwise. The tab's FolderTree is appended to folderTreeList here, so the
     * order of the createTab calls fixes each tree's index.
     */
    private Tab createTab(FileItem rootItem) {
      
        Tab tab = new Tab(rootItem.getName());

        if(rootItem.getDrive_id().equals(BaseViewModel.userRecord.getDrive_id())){
            tab.setGraphic(new FontIcon(Feather.FOLDER));
        }else{
            tab.setGraphic(new FontIcon(Feather.CLOUD));
        }

        FolderTree folderTree = new FolderTree(rootItem, "save_share_file");
        folderTree.setNextModalPane(BaseViewModel.modalPaneTop);
        folderTreeList.add(folderTree);
        
        folderTree.setTreeType("copymove");
        
        CustomTextField searchField = new CustomTextField();
        searchField.getStyleClass().add( "small");
        searchField.setPrefWidth(100);
        searchField.setMinWidth(100);
        searchField.setPromptText("搜索");
        // Enter runs the tree's command, which performs the search with the current key. The event
        // is then consumed so Enter does not also reach the dialog's default button.
        searchField.setOnKeyPressed(event -> {
			if(event.getCode() == KeyCode.ENTER){
                folderTree.getCommand().execute();
                // Consumed so Enter in the search box does not also fire the default OK button.
                event.consume();
			}
        });
        // Keeps the tree's key in step with the typed text: trimmed text, or "" when the field is
        // empty. Typing alone starts no search; only Enter, the search button or the clear icon
        // do.
        searchField.textProperty().addListener((ob, ov, nv) -> {
            if(StringUtils.isNotEmpty(nv)){
                folderTree.keyProperty().setValue(nv.trim());
                
            }else{
                folderTree.keyProperty().setValue("");
            }
         });
         FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
         clearBtn.setCursor(Cursor.HAND);
         // Clearing empties the field, which resets the key through the listener above, and then
         // runs the command again so the tree shows all folders.
         clearBtn.setOnMouseClicked(e -> {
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

   
    
    /**
     * Lays out the footer as the optional last-location button, the source-folder button, a
     * spacer, then Cancel and OK. It also assigns the lastBtn field used by the handler below.
     */
    protected HBox createFooter() {
        HBox footer = new HBox(10);
        lastBtn = new Button("上次解压位置");
        lastBtn.setPadding(new Insets(7, 20, 7, 20));
        lastBtn.setCancelButton(true);
        lastBtn.setOnMouseClicked(e -> {
             e.consume();

             try {

                // The setting holds a FileItem serialized as JSON with only drive_id and file_id
                // filled in. The OK handler writes it.
                String lastFolder = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "last_uncompress_dir", "");
                if (StringUtils.isNotEmpty(lastFolder)) {
                    FileItem lastFileItem = JSON.parseObject(lastFolder, FileItem.class);
                    if(null != lastFileItem){
                        // The saved drive id is compared case-insensitively: the main drive
                        // selects tab 0 and the backup drive selects tab 1. A drive that matches
                        // neither changes nothing, and any parsing or lookup exception is caught
                        // and ignored.
                        if(lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())){
                            tabPane.getSelectionModel().select(0);
                            folderTreeList.get(0).openFolder(lastFileItem.getDrive_id(), lastFileItem.getFile_id());
                        }else if(StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id()) && lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())){
                            tabPane.getSelectionModel().select(1);
                            folderTreeList.get(1).openFolder(lastFileItem.getDrive_id(), lastFileItem.getFile_id());
                        }
                    }
                } 
             } catch (Exception ex) {
               
             }
             
            
         });
        

         
        // The button is added only when a last destination was already saved at the moment the
        // dialog is built.
        String lastFolder = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "last_uncompress_dir", "");
        if (StringUtils.isNotEmpty(lastFolder)) {
            footer.getChildren().add(lastBtn);
        }

        Button fromBtn = new Button("文件所在目录");
        fromBtn.setPadding(new Insets(7, 20, 7, 20));
        fromBtn.setCancelButton(true);
        fromBtn.setOnMouseClicked(e -> {
             e.consume();

             try {

                // Opens the folder that contains the archive, using the archive's drive id and
                // parent folder id, and picks the tab by the same drive matching as the button
                // above.
                FileItem lastFileItem = new FileItem();
                lastFileItem.setDrive_id(this.fileItem.getDrive_id());
                lastFileItem.setFile_id(this.fileItem.getParent_file_id());
            
                if(null != lastFileItem){
                    if(lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())){
                        tabPane.getSelectionModel().select(0);
                        folderTreeList.get(0).openFolder(lastFileItem.getDrive_id(), lastFileItem.getFile_id());
                    }else if(StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id()) && lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())){
                        tabPane.getSelectionModel().select(1);
                        folderTreeList.get(1).openFolder(lastFileItem.getDrive_id(), lastFileItem.getFile_id());
                    }
                }
                
             } catch (Exception ex) {
               
             }
             
            
         });
    
        footer.getChildren().add(fromBtn);

        footer.getChildren().add(new Spacer());

        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e -> {
             // Drops any selected entries before closing.
             if (null != handleFileitems && !handleFileitems.isEmpty()) {
                 handleFileitems.clear();
            }
             
			close();
         });

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e -> {
             
            // The destination is the selected node in the tree of the currently selected tab. If
            // no folder is selected, the click does nothing and the dialog stays open.
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>)folderTreeList.get(tabPane.getSelectionModel().getSelectedIndex()).getTreeView().getSelectionModel().getSelectedItem();
			if (null == destTreeItem) {
                 return;
            }

            // Disabled before the request starts, so a second click cannot send another
            // extraction.
            okBtn.setDisable(true);

            // The API call runs on a new thread and is not awaited. The dialog closes and the
            // callback runs right away, without knowing whether extraction succeeded.
            new Thread(() -> {
              
               if(handleFileitems.isEmpty()){
                 BaseViewModel.aliWebApi.archiveUncompress(fileItem.getDrive_id(),fileItem.getFile_id(),"bj29",fileItem.getFile_ext(), destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id());
               }else{
                  // Partial extraction passes each selected entry's new_name, in the set's order,
                  // as the list of files to extract.
                  List<String> file_list = new ArrayList<String>();
                   for (MyCheckBoxTreeItem<FileItem> handleFileitem : handleFileitems) {
                       FileItem item = handleFileitem.getValue();
                       file_list.add(item.getNew_name());
                   }
                    BaseViewModel.aliWebApi.archiveUncompress(fileItem.getDrive_id(),fileItem.getFile_id(),"bj29",fileItem.getFile_ext(), destTreeItem.getValue().getDrive_id(), destTreeItem.getValue().getFile_id(), file_list.toArray(new String[file_list.size()]));
                   
               }   

            }).start();

            // Stores only the destination's drive and file ids as the last location for the next
            // dialog. A failure while saving is ignored.
            try {
                FileItem hItem = new FileItem();
                hItem.setDrive_id(destTreeItem.getValue().getDrive_id());
                hItem.setFile_id(destTreeItem.getValue().getFile_id());
                BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "last_uncompress_dir", JSON.toJSONString(hItem));
            } catch (Exception ex) {
             }
          
			close();

            // The callback receives the destination folder item after the dialog has closed.
            if (successCallback != null) {
                successCallback.success(destTreeItem.getValue());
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
