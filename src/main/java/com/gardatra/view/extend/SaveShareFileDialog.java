/*
 * Modal dialog for choosing the folder into which files from a share are saved, with one
 * folder-tree tab for the user's main drive and a second for the backup drive when one is
 * configured. Tabs and the trees in folderTreeList are created in the same order, so a tab index
 * is also the index of its tree. Callers set the share id, token, name, items, operation type and
 * callback, then call selectTab to reload the trees. Confirming starts the save on a background
 * thread, records the chosen folder on the share's record for the last-location button, closes the
 * dialog and notifies the callback.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.JSON;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.ShareRecord;
import com.gardatra.feign.AliWebApiUtils;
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

/**
 * 选择文件夹
 **/
public final class SaveShareFileDialog extends ModalDialog {

    private String share_name;

    private String share_id;

    private String share_token;

    private ShareRecord shareRecord;

    /**
     * Operation type passed unchanged to the save call; defaults to 1.
     */
    private int oprType = 1;

    /**
     * Dialog-owned set of the items to save; setHandleFileitems replaces its contents instead of
     * keeping the caller's set.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems = new LinkedHashSet<>();

    /**
     * Trees in tab order: index 0 is the main drive, index 1 the backup drive when present.
     */
    private List<FolderTree> folderTreeList = new ArrayList<>();

    private Tab tabResources;

    private Tab tabBackUp;

    private TabPane tabPane;

    private SuccessCallback successCallback;

    private Button lastBtn;//上次保存位置

    public SaveShareFileDialog(ModalPane modalPane, String title, String description) {
        super(modalPane);
        setId("save-sharefile-dialog");
        // Each createTab call appends its tree to folderTreeList, so creating the main tab first
        // keeps tree and tab indices aligned; both roots use file id "root".
        tabResources = createTab(new FileItem(BaseViewModel.userRecord.getDrive_id(), "root", "资源库", "", "folder"));
        if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id())) {
            tabBackUp = createTab(new FileItem(BaseViewModel.userRecord.getBackup_drive_id(), "root", "备份盘", "", "folder"));
            tabPane = new TabPane(tabResources, tabBackUp);
        } else {
            tabPane = new TabPane(tabResources);
        }
        header.setTitle(null);
        header.setDescription(title);

        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Each tab gets an equal share of the dialog width: (width - 18) / tabCount - 28, e.g.
        // width 600 with two tabs gives 263. The tab count is read once here, which holds because
        // tabs are fixed after construction.
        tabPane.tabMinWidthProperty().bind(this.widthProperty().subtract(18).divide(tabPane.getTabs().size()).subtract(28));
        CustomScrollPane scrollPane = new CustomScrollPane();
        scrollPane.setContent(tabPane);
        scrollPane.setPadding(new Insets(0, 0, 0, 0));
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        content.setBody(scrollPane);
        content.setFooter(createFooter());
        // Height follows the main stage at construction time, e.g. a stage 900 high gives a dialog
        // 750 high.
        content.setPrefSize(600, BaseViewModel.appStage.getHeight() - 150);
        content.setPadding(new Insets(20, 20, 20, 20));
        content.setBody(scrollPane);
        content.setFooter(createFooter());

        setMoveNode();
    }

    /**
     * Loads the stored record for this share and disables the last-location button when the record
     * has no saved folder; lastBtn already exists because the constructor builds the footer.
     */
    public void setShare_id(String share_id) {
        this.share_id = share_id;
        this.shareRecord = BaseViewModel.getShareRecord(share_id);
        lastBtn.setDisable(StringUtils.isEmpty(shareRecord.getSave_folder()));
    }

    public void setShare_token(String share_token) {
        this.share_token = share_token;
    }

    public void setShare_name(String share_name) {
        this.share_name = share_name;
    }

    public void setHandleFileitems(LinkedHashSet<MyCheckBoxTreeItem<FileItem>> handleFileitems) {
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
     * The update is queued with Platform.runLater, so it runs on the FX application thread after
     * this method returns.
     */
    public void setTitle(String title) {
        Platform.runLater(() -> header.setDescription(title));
    }

    /**
     * Indices outside the tab range are ignored entirely. Otherwise the tab is selected, every
     * tree is reloaded, not only the selected one, and the last-location button is shown only when
     * the share record has a saved folder.
     */
    public void selectTab(int order) {
        if (order >= 0 && order < tabPane.getTabs().size()) {
            tabPane.getSelectionModel().select(order);
            folderTreeList.get(0).reload();
            if (tabPane.getTabs().size() >= 2) {
                folderTreeList.get(1).reload();
            }
            if (shareRecord != null && StringUtils.isNotEmpty(shareRecord.getSave_folder())) {
                lastBtn.setVisible(true);
            } else {
                lastBtn.setVisible(false);
            }
        }

    }

    private Tab createTab(FileItem rootItem) {
        Tab tab = new Tab(rootItem.getName());
        // The main drive gets a folder icon; any other root, here the backup drive, gets a cloud
        // icon.
        if (rootItem.getDrive_id().equals(BaseViewModel.userRecord.getDrive_id())) {
            tab.setGraphic(new FontIcon(Feather.FOLDER));
        } else {
            tab.setGraphic(new FontIcon(Feather.CLOUD));
        }
        FolderTree folderTree = new FolderTree(rootItem, "save_share_file");
        folderTree.setNextModalPane(BaseViewModel.modalPaneTop);
        folderTreeList.add(folderTree);
        folderTree.setTreeType("copymove");
        CustomTextField searchField = new CustomTextField();
        searchField.getStyleClass().add("small");
        searchField.setPrefWidth(100);
        searchField.setMinWidth(100);
        searchField.setPromptText("搜索");
        searchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                folderTree.getCommand().execute();
                // Consumed so Enter in the search box does not also fire the default OK button.
                event.consume();
            }
        });
        // The keyword is trimmed into the tree's key property, but the search runs only on Enter,
        // the search button or the clear icon; empty text sets the key to an empty string.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (StringUtils.isNotEmpty(newValue)) {
                folderTree.keyProperty().setValue(newValue.trim());
            } else {
                folderTree.keyProperty().setValue("");
            }
        });

        var clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        // Clearing the text fires the listener above, which resets the key to empty before the
        // command runs again.
        clearBtn.setOnMouseClicked(e -> {
            searchField.setText("");
            folderTree.getCommand().execute();
        });
        searchField.setRight(clearBtn);
        Button searchBtn = new Button(null, new FontIcon(Feather.SEARCH));
        searchBtn.getStyleClass().addAll("small");
        searchBtn.setOnAction(event -> folderTree.getCommand().execute());
        folderTree.getToolBar().getItems().add(searchField);
        folderTree.getToolBar().getItems().add(searchBtn);
        tab.setContent(folderTree);
        return tab;
    }

    protected HBox createFooter() {
        var footer = new HBox(10);
        lastBtn = new Button("上次保存位置");
        lastBtn.setPadding(new Insets(7, 20, 7, 20));
        lastBtn.setCancelButton(true);
        // Parses the saved folder JSON into a FileItem and opens it in the tab whose drive id
        // matches, ignoring case: the main drive selects tab 0 and the backup drive tab 1. A
        // folder on neither drive does nothing, and parse or open errors are swallowed.
        lastBtn.setOnMouseClicked(e -> {
            e.consume();
            try {
                if (shareRecord != null && StringUtils.isNotEmpty(shareRecord.getSave_folder())) {
                    String lastFolder = shareRecord.getSave_folder();
                    FileItem lastFileItem = JSON.parseObject(lastFolder, FileItem.class);
                    if (null != lastFileItem) {
                        if (lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getDrive_id())) {
                            tabPane.getSelectionModel().select(0);
                            folderTreeList.get(0).openFolder(lastFileItem.getDrive_id(), lastFileItem.getFile_id());
                        } else if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id()) && lastFileItem.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                            tabPane.getSelectionModel().select(1);
                            folderTreeList.get(1).openFolder(lastFileItem.getDrive_id(), lastFileItem.getFile_id());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        footer.getChildren().add(lastBtn);
        footer.getChildren().add(new Spacer());
        var closeBtn = new Button("取消");

        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnAction(e -> {
            // Empties the pending items, so a later confirm without a new setHandleFileitems call
            // saves nothing.
            if (null != handleFileitems && !handleFileitems.isEmpty()) {
                handleFileitems.clear();
            }
            close();
        });
        var okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e -> {
            // The destination is the selected node of the tree at the selected tab's index, which
            // relies on trees and tabs sharing order; with nothing selected the click is ignored
            // and the dialog stays open.
            FilterableTreeItem<FileItem> destTreeItem = (FilterableTreeItem<FileItem>) folderTreeList.get(tabPane.getSelectionModel().getSelectedIndex()).getTreeView().getSelectionModel().getSelectedItem();
            if (null == destTreeItem) {
                return;
            }
            // Disabling the button keeps a second click from starting another save while this one
            // is handled.
            okBtn.setDisable(true);
            // A snapshot of the items goes to the worker, so later clearing or replacing
            // handleFileitems cannot change what it saves.
            LinkedHashSet<MyCheckBoxTreeItem<FileItem>> items = new LinkedHashSet<>(handleFileitems);
            // The save is not awaited: the record update, close and callback below run at once,
            // before the save has finished.
            new Thread(() -> {
                AliWebApiUtils.saveShareFiles(share_id
                        , share_token
                        , destTreeItem.getValue()
                        , items
                        , oprType
                );
            }).start();

            // remember the chosen folder for this share
            try {
                // Only the drive id and file id are stored, which is all the last-location handler
                // reads back.
                FileItem hItem = new FileItem();
                hItem.setDrive_id(destTreeItem.getValue().getDrive_id());
                hItem.setFile_id(destTreeItem.getValue().getFile_id());
                shareRecord.setUser_id(BaseViewModel.userRecord.getUser_id());
                shareRecord.setShare_id(share_id);
                shareRecord.setShare_name(share_name);
                // A record without an id has not been stored yet, so only then is its add time
                // set; the import time is refreshed on every save.
                if (shareRecord.getId() == null) {
                    shareRecord.setAdd_time(DateTime.now());
                }
                shareRecord.setSave_folder(JSON.toJSONString(hItem));
                shareRecord.setImport_time(DateTime.now());
                // Any failure while updating or storing the record is swallowed, so the dialog
                // still closes and the callback still runs.
                BaseViewModel.shareRecordDao.createOrUpdate(shareRecord);
            } catch (Exception ignored) {
            }

            close();
            // The callback receives the destination folder's item, not a result of the save.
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
