package com.gardatra.view.disk;

import atlantafx.base.controls.CaptionMenuItem;
import atlantafx.base.controls.CustomTextField;
import com.gardatra.AppStore;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import de.saxsys.mvvmfx.utils.commands.Command;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * File list panel: a toolbar with a right-aligned folder summary on top and the file table below,
 * stacked in this VBox.
 */
public class DiskTable extends VBox{

    DynamicTableView<FileItem> dynamicTableView;

    private Button reloadBtn;
    private String key = "";

    private ToolBar toolBar;
    private Label folderInfoLabel;

    private CustomTextField treeFilter;
    private Command command;

    private MenuButton uploadMenu;
    private Button timeMenu;
    private Button crosshairBtn;
    private Button createFolderMenu;
    private Button clearRecyclebinMenu;
    private Button clearHistoryMenu;
    private Button restoreMenu;
    private Button importShareBtn;


    /**
     * Builds the toolbar, the filter and the summary label, then adds the top pane and the table
     * in that order. The command field must already be set, or registering its running listener
     * throws.
     */
    private void createView(){

        getStyleClass().add("bordered");

        VBox.setVgrow(this, Priority.ALWAYS);

        // Must run first: the restore binding and the summary binding below read dynamicTableView
        // right away.
        initTableView();

        BorderPane topBorderPane = new BorderPane();

        toolBar = new ToolBar();
        toolBar.setPadding(new Insets(5, 10, 5, 10));

        CheckBox allCheckBox = new CheckBox("全选");
        allCheckBox.setPrefHeight(35);
        allCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> ob, Boolean ov, Boolean nv) -> {
            _lambda$createView$28(ob, ov, nv);
        });

        toolBar.getItems().add(allCheckBox);

        //分割线
        toolBar.getItems().add(new Separator(Orientation.VERTICAL));

        //刷新按钮
        reloadBtn = new Button(null, new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        reloadBtn.getStyleClass().addAll("small");
        reloadBtn.setOnMouseClicked(event -> {
            _lambda$createView$29(event);
        });

        toolBar.getItems().add(reloadBtn);

        // 聚焦按钮
        crosshairBtn = new Button(null, new FontIcon(Feather.CROSSHAIR));
        crosshairBtn.getStyleClass().addAll("small");
        crosshairBtn.setOnMouseClicked(event -> {
            _lambda$createView$31(event);
        });

        toolBar.getItems().add(crosshairBtn);

        // 新建文件夹按钮
        createFolderMenu = new Button(null, new FontIcon(BootstrapIcons.FOLDER_PLUS));
        createFolderMenu.getStyleClass().addAll("small");
        createFolderMenu.setOnMouseClicked(event -> {
            _lambda$createView$35(event);
        });

        toolBar.getItems().add(createFolderMenu);

        treeFilter = new CustomTextField();
        treeFilter.getStyleClass().add("small");
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setOnMouseClicked(event -> {
            _lambda$createView$36(event);
        });
        treeFilter.setRight(clearBtn);
        // Equal pref, min and max widths pin the filter at 130 so the toolbar cannot stretch or
        // squeeze it.
        treeFilter.setPrefWidth(130);
        treeFilter.setMaxWidth(130);
        treeFilter.setMinWidth(130);
        treeFilter.setPromptText("过滤");
        treeFilter.setFocusTraversable(false);
        treeFilter.textProperty().addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                // Empty text clears the predicate, so every row shows again.
                if(StringUtils.isNotEmpty(newValue)){
                    dynamicTableView.setPredicate(item -> {
                        // The text is read again, trimmed and lowercased, on each call; this local
                        // shadows the key field. Text that is only spaces gives an empty key,
                        // which lets every row through.
                        String key = treeFilter.getText().trim().toLowerCase();

                        // For key "ab" the pattern is
                        // .*\([0-9a-z]*a[0-9a-z]*\)\([0-9a-z]*b[0-9a-z]*\).* so each typed
                        // character must fall in its own parenthesised syllable, in order and one
                        // after another. The outer .* lets the run start and end anywhere, because
                        // matches() tests the whole string.
                        StringBuffer conditionBuffer = new StringBuffer(".*");
                        for(int i=0; i<key.trim().length(); i++){
                            //拼音匹配
                            conditionBuffer.append("\\([0-9a-z]*").append(key.charAt(i)).append("[0-9a-z]*\\)");
                        }
                        conditionBuffer.append(".*");

                        // Without pinyin, only a case-insensitive substring of the name can match.
                        if(StringUtils.isNotEmpty(item.getPinyin())){
                            return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                        }else{
                            return item.getName().toLowerCase().contains(key);
                        }
                    });
                }else {
                    dynamicTableView.setPredicate(null);
                }

            }
        });

        command.runningProperty().addListener((ObservableValue<? extends Boolean> ob, Boolean ov, Boolean nv) -> {
            _lambda$createView$37(ob, ov, nv);
        });

        //排序菜单
        toolBar.getItems().add(initSortMenu());
        //筛选菜单
        toolBar.getItems().add(initFilterMenu());

        //清空回收站
        clearRecyclebinMenu = new Button("清空回收站", new FontIcon(BootstrapIcons.ERASER));
        clearRecyclebinMenu.getStyleClass().addAll("small");
        clearRecyclebinMenu.setOnMouseClicked(event -> {
            _lambda$createView$41(event);
        });

        //清空播放记录
        clearHistoryMenu = new Button("清空播放记录", new FontIcon(BootstrapIcons.ERASER));
        clearHistoryMenu.getStyleClass().addAll("small");
        clearHistoryMenu.setOnMouseClicked(event -> {
            _lambda$createView$45(event);
        });

        //恢复选中
        restoreMenu = new Button("恢复选中", new FontIcon(BootstrapIcons.ERASER));
        restoreMenu.getStyleClass().addAll("small");
        restoreMenu.setOnMouseClicked(event -> {
            _lambda$createView$49(event);
        });
        //绑定
        restoreMenu.disableProperty().bind(Bindings.isEmpty(dynamicTableView.getSelectionModel().getSelectedItems()));

        //时间菜单
        timeMenu = new Button("片头片尾", new FontIcon(BootstrapIcons.CLOCK));
        timeMenu.getStyleClass().add("flat");
        timeMenu.setOnAction(event -> {
            _lambda$createView$51(event);
        });

        //上传菜单
        uploadMenu = new MenuButton();
        uploadMenu.setGraphic(new FontIcon(BootstrapIcons.UPLOAD));
        uploadMenu.getStyleClass().add("flat");

        MenuItem uploadFileBtn = new MenuItem("上传文件", new FontIcon(BootstrapIcons.FILE_EARMARK_TEXT));
        uploadFileBtn.setOnAction(event -> {
            _lambda$createView$52(event);
        });
        MenuItem uploadFolderBtn = new MenuItem("上传文件夹", new FontIcon(BootstrapIcons.FOLDER));
        uploadFolderBtn.setOnAction(event -> {
            _lambda$createView$53(event);
        });

        uploadMenu.getItems().add(new CaptionMenuItem("普通上传"));
        uploadMenu.getItems().addAll(uploadFileBtn,uploadFolderBtn);

        // Encrypted and private upload entries appear only when encryption upload is on and the
        // disk type is 1; other users get only the plain upload entries.
        if(AppStore.EncryptionUpload && BaseViewModel.userRecord.getDisk_type() == 1){
            uploadMenu.getItems().add(new SeparatorMenuItem());
            uploadMenu.getItems().add(new CaptionMenuItem("加密上传（加密视频、音频、图片）\r\n加密后蜗牛云盘内可分享"));
            MenuItem uploadFileBtn2 = new MenuItem("上传文件（加密）", new FontIcon(BootstrapIcons.FILE_EARMARK_LOCK));
            uploadFileBtn2.setOnAction(event -> {
                _lambda$createView$54(event);
            });
            MenuItem uploadFolderBtn2 = new MenuItem("上传文件夹（加密）", Utils.mixIcon(Material2OutlinedAL.LOCK, 10, BootstrapIcons.FOLDER, 20));
            uploadFolderBtn2.setOnAction(event -> {
                _lambda$createView$55(event);
            });
            uploadMenu.getItems().addAll(uploadFileBtn2,uploadFolderBtn2);

            uploadMenu.getItems().add(new SeparatorMenuItem());
            uploadMenu.getItems().add(new CaptionMenuItem("私密上传（加密视频、音频、图片）\r\n加密后仅限本人观看"));
            MenuItem uploadFileBtn3 = new MenuItem("上传文件（私密）", Utils.mixIcon(Material2OutlinedAL.ENHANCED_ENCRYPTION,10, BootstrapIcons.FILE_EARMARK, 20));
            uploadFileBtn3.setOnAction(event -> {
                _lambda$createView$56(event);
            });
            MenuItem uploadFolderBtn3 = new MenuItem("上传文件夹（私密）", Utils.mixIcon(Material2OutlinedAL.ENHANCED_ENCRYPTION,10, BootstrapIcons.FOLDER, 20));
            uploadFolderBtn3.setOnAction(event -> {
                _lambda$createView$57(event);
            });
            uploadMenu.getItems().addAll(uploadFileBtn3,uploadFolderBtn3);

        }

        toolBar.getItems().add(uploadMenu);


        //导入分享
        importShareBtn = new Button(null, new FontIcon(Feather.LINK));
        importShareBtn.setTooltip(new Tooltip("导入分享"));
        importShareBtn.getStyleClass().addAll("small");
        importShareBtn.setOnMouseClicked(event -> {
            _lambda$createView$59(event);
        });
        // Import share is added only for disk type 1.
        if(BaseViewModel.userRecord.getDisk_type() == 1) {
            toolBar.getItems().add(importShareBtn);
        }

        toolBar.getItems().add(timeMenu);
        toolBar.getItems().add(treeFilter);

        HBox infoBox = new HBox(10);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        infoBox.getStyleClass().add("tool-bar");
        infoBox.setPadding(new Insets(0, 20, 0, 0));
        folderInfoLabel = new Label("");
        folderInfoLabel.getStyleClass().add("info");
        folderInfoLabel.setAlignment(Pos.CENTER_RIGHT);

        infoBox.getChildren().add(folderInfoLabel);

        // Only disk type 1 gets the summary; for others the label keeps its empty text.
        if(BaseViewModel.userRecord.getDisk_type() == 1) {
            // Any type other than "file" counts as a folder, and negative sizes are left out of
            // the total. Example: 2 folders and 3 files of 100 and 200 give "2个文件夹     3个文件     "
            // followed by the formatted size of 300. A zero count or a zero size is left out, and
            // if everything is zero the text is "".
            StringBinding totalSize = Bindings.createStringBinding(() -> {
                long fileNum = 0;
                long folderNum = 0;
                long size = 0;
                ObservableList<FileItem> items = dynamicTableView.getItems();
                for (FileItem item : items) {
                    if ("file".equalsIgnoreCase(item.getType())) {
                        fileNum++;
                    } else {
                        folderNum++;
                    }
                    if (item.getSize() >= 0) {
                        size += item.getSize();
                    }
                }

                StringBuffer msgBuffer = new StringBuffer();
                // In the all-albums view, folders are counted as albums, and the summed size is
                // printed as a plain item count rather than a file size.
                if (getCurrentFolder() != null && StringUtils.isNotEmpty(getCurrentFolder().getFile_id()) && getCurrentFolder().getFile_id().equalsIgnoreCase("remote_album_all")) {
                    if (folderNum > 0) {
                        msgBuffer.append(folderNum).append("个相册 ").append("    ");
                    }
                    if (fileNum > 0) {
                        msgBuffer.append(fileNum).append("个文件 ").append("    ");
                    }
                    if (size > 0) {
                        msgBuffer.append("共 " + size + " 项");
                    }
                } else {
                    if (folderNum > 0) {
                        msgBuffer.append(folderNum).append("个文件夹 ").append("    ");
                    }
                    if (fileNum > 0) {
                        msgBuffer.append(fileNum).append("个文件 ").append("    ");
                    }
                    if (size > 0) {
                        msgBuffer.append(StringUtils.formatFileSize(size));
                    }
                }
                if (msgBuffer.length() > 0) {
                    return msgBuffer.toString();
                }
                return "";
            }, dynamicTableView.getItems());

            folderInfoLabel.textProperty().bind(totalSize);
        }

        topBorderPane.setRight(infoBox);

        topBorderPane.setCenter(toolBar);

        getChildren().add(topBorderPane);
        getChildren().add(dynamicTableView);

    }


}
