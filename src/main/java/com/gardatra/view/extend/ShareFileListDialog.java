/*
 * Shows the files behind a share link as a checkable tree inside a modal dialog and hands the
 * checked items to a save dialog for import. The constructor builds a synthetic root item, creates
 * and immediately runs the reload command in init, then builds the toolbar, tree and footer. Every
 * reload path (the reload button, the sort menu and the last-import checkbox) re-runs the same
 * command. The command clears the selected folder (or the root) and refills it through
 * getShareFileList. That method pages through the share API off the FX thread and posts every tree
 * change with Platform.runLater. The footer buttons walk the loaded tree with getSelectedItems and
 * pass the result and an operation code to importShareItem.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.ShareRecord;
import com.gardatra.utils.DateUtils;
import com.gardatra.utils.ScrollThumbSizing;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.TreeItemPredicate;
import com.gardatra.view.extend.tree.MyCheckBoxTreeCell;
import com.gardatra.view.extend.tree.MyCheckBoxTreeItem;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Relies on the header, content and close() it inherits from ModalDialog. All tree state lives in
 * the fields below and is shared by the command thread, the loader threads and the FX thread.
 */
public final class ShareFileListDialog extends ModalDialog {


    // 排序
    private String order_by = "updated_at";
    /**
     * Sent with order_by on every shareFileList call. The sort menu always stores it upper-cased,
     * so it is "ASC" or "DESC".
     */
    private String order_direction = "DESC";
    private ToolBar toolBar;
    /**
     * Always created, but added to the toolbar only when the share record has an import time.
     * getShareFileList reads its state while adding children.
     */
    private CheckBox lastImportCheckBox;
    /**
     * Runs in the background. Its running state disables the reload button.
     */
    private Command command;

    private FileItem rootFileItem;
    /**
     * Hidden because showRoot is false. Code across the file recognises it by the file id "root"
     * rather than by reference.
     */
    private MyCheckBoxTreeItem<FileItem> root;
    private int maxLev = -1;
    /**
     * Created at field initialisation so the command built in init can use its selection model
     * before createTreeView configures it.
     */
    private TreeView<FileItem> treeView = new TreeView<>();

    /**
     * Also stored as the drive id of the synthetic root item. It is passed together with the token
     * to both the listing API and the save dialog.
     */
    private String share_id;
    private String share_token;
    private String share_name;

    private ShareRecord shareRecord;

    public ShareFileListDialog(ModalPane modalPane, String share_id, String share_token, String share_name) {
        super(modalPane);

        // Both createTreeView and getShareFileList read the import time from this record without a
        // null check, so the lookup must return a record.
        shareRecord = BaseViewModel.getShareRecord(share_id);

        this.share_id = share_id;
        this.share_token = share_token;
        this.share_name = share_name;

        FileItem rootFile = new FileItem();
        rootFile.setDrive_id(share_id);
        // "root" is the parent id sent for the top-level listing. The same value is what the
        // filter, the click handler and getSelectedItems test to skip the root.
        rootFile.setFile_id("root");
        rootFile.setType("folder");
        rootFile.setName(share_name);
        this.rootFileItem = rootFile;

        setId("share-filelist-dialog");

        // Must run before createTreeView, because that method attaches a listener to
        // command.runningProperty() and wires buttons to command.
        init();


        header.setTitle(share_name);
        header.setDescription(null);

        //初始化树tree
        content.setBody(createTreeView());

        content.setFooter(createFooter());

        // Leaves a 100 px margin in each direction. For example, a 1280 x 800 stage gives a 1180 x
        // 700 dialog body.
        content.setPrefSize(BaseViewModel.appStage.getWidth() - 100, BaseViewModel.appStage.getHeight() - 100);
        content.setPadding(new Insets(20, 20, 20, 20));

        setMoveNode();
    }

    private void init() {
        // The second argument true makes DelegateCommand run the action on a background thread.
        // That is why every scene change inside the action is posted with Platform.runLater.
        command = new DelegateCommand(() -> new Action() {
            @SuppressWarnings("unchecked")
            @Override
            protected void action() {
                MyCheckBoxTreeItem<FileItem> selectedTreeItem = (MyCheckBoxTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();

                // Reloads the selected folder if there is one, otherwise the whole share from the
                // root. If neither exists yet, the next check returns without loading.
                MyCheckBoxTreeItem<FileItem> loadTreeItem = null != selectedTreeItem ? selectedTreeItem : root;

                // Files have no children to list, so reloading while a file is selected does
                // nothing.
                if (loadTreeItem == null || "file".equalsIgnoreCase(loadTreeItem.getValue().getType())) {
                    return;
                }

                // 重新拉取时清空已加载的子节点
                Platform.runLater(() -> treeView.getSelectionModel().clearSelection());
                // "first" is the sentinel that restarts paging in getShareFileList from an empty
                // marker. Without this reset, an already fully paged folder would have an empty
                // marker and load nothing.
                loadTreeItem.getValue().setNext_marker("first");

                // Platform.runLater runs tasks in the order they were posted. This clear is
                // therefore queued before any addChild that getShareFileList posts, and the new
                // page never gets wiped.
                Platform.runLater(() -> {
                    if (!loadTreeItem.getInternalChildren().isEmpty()) {
                        loadTreeItem.getInternalChildren().clear();
                    }
                });

                getShareFileList(loadTreeItem, true);
            }
        }, true);
        // Performs the initial load as soon as the dialog is constructed.
        command.execute();
    }


    /**
     * Each item's user data holds "field direction". For example, "name asc" splits into order_by
     * "name" and order_direction "ASC", and the command then reloads with that order.
     */
    private Node initSortMenu() {

        MenuButton sortMenu = new MenuButton();
        sortMenu.setGraphic(new FontIcon(BootstrapIcons.SORT_DOWN));

        sortMenu.getStyleClass().add("flat");
        sortMenu.getStyleClass().add("small");

        ToggleGroup viewToggleGroup = new ToggleGroup();
        viewToggleGroup.selectedToggleProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            String newStr = (String) ((Toggle) newValue).getUserData();
            String[] newOrders = newStr.split(" ");
            order_by = newOrders[0];
            order_direction = newOrders[1].toUpperCase();
            command.execute();
        });

        RadioMenuItem nameAsc = new RadioMenuItem("名称升序");
        nameAsc.setUserData("name asc");
        nameAsc.setToggleGroup(viewToggleGroup);

        RadioMenuItem nameDesc = new RadioMenuItem("名称降序");
        nameDesc.setUserData("name desc");
        nameDesc.setToggleGroup(viewToggleGroup);

        RadioMenuItem timeAsc = new RadioMenuItem("时间升序");
        timeAsc.setUserData("updated_at asc");
        timeAsc.setToggleGroup(viewToggleGroup);

        RadioMenuItem timeDesc = new RadioMenuItem("时间降序");
        timeDesc.setUserData("updated_at desc");
        timeDesc.setToggleGroup(viewToggleGroup);
        // Matches the field defaults updated_at DESC. The toggle-group listener is already
        // attached, so this selection also fires it and runs the command once more during
        // construction.
        timeDesc.setSelected(true);

        sortMenu.getItems().addAll(nameAsc, nameDesc, timeAsc, timeDesc);

        return sortMenu;
    }


    /**
     * 构建文件树
     */
    private VBox createTreeView() {
        // Builds the toolbar (reload, sort, expand, collapse, filter and the optional last-import
        // controls) above the tree, and wires the cell factory and selection listener that drive
        // lazy loading.
        VBox vBox = new VBox(15);

        toolBar = new ToolBar();
        toolBar.setPadding(new Insets(5, 5, 5, 5));

        //刷新按钮
        Button reloadBtn = new Button(null, new FontIcon(BootstrapIcons.ARROW_CLOCKWISE));
        reloadBtn.getStyleClass().addAll("small");
        reloadBtn.setOnMouseClicked(event -> {
            command.execute();
        });
        toolBar.getItems().add(reloadBtn);

        //初始化文件树根节点
        root = new MyCheckBoxTreeItem<>(rootFileItem);
        root.setItem_id("root");
        root.setGraphic(getIcon(rootFileItem));

        // Keeps the reload button disabled while a background load from the command is in
        // progress.
        command.runningProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            reloadBtn.setDisable((Boolean) newValue);
        });

        //全部折叠按钮
        Button collapseBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_COLLAPSE));
        collapseBtn.getStyleClass().addAll("small");
        collapseBtn.setTooltip(new Tooltip("全部折叠"));
        // Clears the selection, then collapses every loaded node except the hidden root, so
        // top-level rows stay visible.
        collapseBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                treeView.getSelectionModel().clearSelection();

                collapseTreeView(root);

                treeView.refresh();
            });

            event.consume();
        });

        //全部展开
        Button expandBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_EXPAND));
        expandBtn.setTooltip(new Tooltip("全部展开"));
        expandBtn.getStyleClass().addAll("small");
        // Expands only children already loaded into the tree. It requests nothing from the API
        // itself.
        expandBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                expandTreeView(root);

                treeView.refresh();
            });

            event.consume();
        });

        // 排序按钮
        toolBar.getItems().add(initSortMenu());

        toolBar.getItems().add(expandBtn);
        toolBar.getItems().add(collapseBtn);

        //文件过滤button
        CustomTextField treeFilter = new CustomTextField();
        treeFilter.getStyleClass().add("small");
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        // Does nothing when there is no filter text. Otherwise it remembers the selected item,
        // removes the filter, re-selects that item and scrolls so it sits about five rows below
        // the top. For example, index 3 scrolls to 0 and index 20 scrolls to 15.
        clearBtn.setOnMouseClicked(event -> {
            if (StringUtils.isEmpty(treeFilter.getText())) {
                return;
            }

            MyCheckBoxTreeItem<FileItem> lastSelectItem = (MyCheckBoxTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
            treeFilter.setText("");
            if (lastSelectItem != null) {
                treeView.getSelectionModel().select(lastSelectItem);

                int scrollTo = treeView.getSelectionModel().getSelectedIndex() - 5;
                if (scrollTo < 0) {
                    scrollTo = 0;
                }
                treeView.scrollTo(scrollTo);
            }
        });
        treeFilter.setPromptText("过滤");
        treeFilter.setRight(clearBtn);
        treeFilter.setPrefWidth(150);
        treeFilter.setMaxWidth(150);
        treeFilter.setMinWidth(150);
        treeFilter.setFocusTraversable(false);
        toolBar.getItems().add(treeFilter);

        // 上次导入后更新的文件勾选框

        lastImportCheckBox = new CheckBox("只显示上次导入后更新的文件");
        // Any change reloads the selected folder (or the root), so the last-import rule in
        // getShareFileList is applied to freshly fetched children only.
        lastImportCheckBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            command.execute();
        });

        // 上次导入时间
        if (null != shareRecord.getImport_time()) {

            Label timeLabel = new Label("上次导入时间：" + DateUtils.formatDate(shareRecord.getImport_time(), "yyyy-MM-dd HH:mm:ss"));
            timeLabel.getStyleClass().add("tag");
            timeLabel.getStyleClass().add("small");
            timeLabel.getStyleClass().add("warning");

            toolBar.getItems().add(lastImportCheckBox);
            toolBar.getItems().add(timeLabel);
        }

        vBox.getChildren().add(toolBar);


        //构建文件夹树
        VBox.setVgrow(treeView, Priority.ALWAYS);
        ScrollThumbSizing.enable(treeView);
        treeView.getStyleClass().addAll("dense", "edge-to-edge");
        treeView.setId("folder-tree");
        // Recomputed whenever the filter text changes. A null predicate means no filtering, so an
        // empty field shows every loaded item.
        root.predicateProperty().bind(Bindings.createObjectBinding(
                () -> {
                    if (treeFilter.getText() == null || treeFilter.getText().isEmpty()) {
                        return null;
                    }

                    return TreeItemPredicate.create(
                            (FileItem item) -> {
                                try {
                                    // The root always passes, so its children stay reachable while
                                    // filtering.
                                    if ("root".equalsIgnoreCase(item.getFile_id())) {
                                        return true;
                                    }

                                    String key = treeFilter.getText().trim().toLowerCase();

                                    // 按拼音逐字匹配
                                    StringBuffer conditionBuffer = new StringBuffer(".*");

                                    for (int i = 0; i < key.trim().length(); i++) {
                                        // Pattern.quote makes a key character such as "." or "("
                                        // match literally instead of acting as regex syntax.
                                        conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                                    }
                                    conditionBuffer.append(".*");

                                    if (StringUtils.isNotEmpty(item.getPinyin())) {
                                        // An item passes if either the pinyin pattern or a plain
                                        // case-insensitive substring of the name matches. Items
                                        // without pinyin use only the name test.
                                        return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                                    } else {
                                        return item.getName().toLowerCase().contains(key);
                                    }
                                } catch (Exception e) {
                                }

                                // Reached only when the test throws, for example on a null name,
                                // and the item is then kept visible instead of hidden.
                                return true;
                            }
                    );
                }, treeFilter.textProperty()));

        //树节点显示文件夹名及图标
        treeView.setCellFactory(new Callback<TreeView<FileItem>, TreeCell<FileItem>>() {
            @Override
            public TreeCell call(TreeView param) {
                TreeCell<FileItem> treeCell = new MyCheckBoxTreeCell<FileItem>() {
                    @Override
                    public void updateItem(FileItem item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            TreeItem<FileItem> treeItem = getTreeItem();

                            setText(null);
                            HBox hBox = getIcon(item);
                            hBox.getChildren().add(0, checkBox);

                            setGraphic(hBox);

                            // Cells are reused for different tree items, so the previous
                            // bidirectional bindings must be removed first. Otherwise toggling one
                            // row would also change the item the cell showed before.
                            if (booleanProperty != null) {
                                checkBox.selectedProperty().unbindBidirectional((BooleanProperty) booleanProperty);
                            }
                            if (indeterminateProperty != null) {
                                checkBox.indeterminateProperty().unbindBidirectional(indeterminateProperty);
                            }
                            // CheckBoxTreeItem values bind both the selected and the indeterminate
                            // states. Other item types bind only the selected state obtained from
                            // the selected-state callback.
                            if (treeItem instanceof CheckBoxTreeItem<FileItem> cbti) {

                                booleanProperty = cbti.selectedProperty();
                                checkBox.selectedProperty().bindBidirectional((BooleanProperty) booleanProperty);

                                indeterminateProperty = cbti.indeterminateProperty();
                                checkBox.indeterminateProperty().bindBidirectional(indeterminateProperty);

                            } else {
                                final Callback<TreeItem<FileItem>, ObservableValue<Boolean>> callback = getSelectedStateCallback();
                                if (callback == null) {
                                    throw new NullPointerException("The CheckBoxTreeCell selectedStateCallbackProperty can not be null");
                                }
                                booleanProperty = callback.call(treeItem);
                                if (booleanProperty != null) {
                                    checkBox.selectedProperty().bindBidirectional((BooleanProperty) booleanProperty);
                                }
                            }
                        }
                    }
                };

                // Clicking anywhere on a row toggles its expansion, except for the root. Errors,
                // such as a row whose item has no value, are ignored.
                treeCell.setOnMouseClicked(event -> {
                    Platform.runLater(() -> {
                        try {
                           if (treeCell.getTreeItem() != null
                                   && !root.getValue().getFile_id().equalsIgnoreCase(treeCell.getTreeItem().getValue().getFile_id())) {
                               treeCell.getTreeItem().setExpanded(!treeCell.getTreeItem().isExpanded());
                           }
                        } catch (Exception e) {
                        }
                    });
                });

                return treeCell;
            }
        });


        //tree新增监听事件
        treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (null != newValue) {
                MyCheckBoxTreeItem<FileItem> currentSelectItem = (MyCheckBoxTreeItem<FileItem>) newValue;

                if ("folder".equalsIgnoreCase(((FileItem) ((TreeItem) newValue).getValue()).getType())) {
                    new Thread(() -> {
                        getShareFileList(currentSelectItem, true);
                    }).start();
                }
            }
        });

        // With the root hidden but expanded, its children appear as the top-level rows.
        treeView.setShowRoot(false);
        treeView.setRoot(root);
        root.setExpanded(true);

        vBox.getChildren().add(treeView);

        return vBox;
    }

    /**
     * Post-order walk over loaded children. The root is excluded so it stays expanded, and each
     * collapse is queued with runLater, so a refresh already posted by the caller runs before
     * these changes.
     */
    private void collapseTreeView(MyCheckBoxTreeItem<?> item) {
        if (null == item)
            return;
        for (MyCheckBoxTreeItem<?> child : item.getInternalChildren()) {
            collapseTreeView(child);
        }

        if (item != root && item.isExpanded()) {
            Platform.runLater(() -> {
                item.setExpanded(false);
            });
        }
    }

    /**
     * Same walk as collapseTreeView but includes the root. Only nodes not already expanded get a
     * queued change.
     */
    private void expandTreeView(MyCheckBoxTreeItem<?> item) {
        if (null == item)
            return;
        for (MyCheckBoxTreeItem<?> child : item.getInternalChildren()) {
            expandTreeView(child);
        }

        if (!item.isExpanded()) {
            Platform.runLater(() -> {
                item.setExpanded(true);
            });
        }
    }

    /**
     * 获取分享文件列表
     */
    public void getShareFileList(MyCheckBoxTreeItem<FileItem> treeItem, boolean expand) {
        // Called off the FX thread, by the command action or by the selection listener's thread.
        // It blocks on each API call and posts every scene change with Platform.runLater. While it
        // runs, the item's graphic is replaced by a spinner row.
        HBox hBox = new HBox(15);
        try {
            hBox.setAlignment(Pos.CENTER);
            ProgressIndicator indicator = new ProgressIndicator(0.0);
            indicator.setPrefWidth(16);
            indicator.setPrefHeight(16);
            indicator.setProgress(-1);
            hBox.getChildren().add(new Label(""));
            hBox.getChildren().add(indicator);

            Platform.runLater(() -> treeItem.setGraphic(hBox));

            // Loops until the marker becomes empty. "first" is sent as an empty marker, which
            // requests the first page. The response's next_marker is stored for the next round,
            // and its absence stores "" and ends the loop. Each request asks for 100 items.
            while (StringUtils.isNotEmpty(treeItem.getValue().getNext_marker())) {
                JSONObject resObj = BaseViewModel.aliWebApi.shareFileList(share_token, share_id,
                        treeItem.getValue().getFile_id(), "first".equalsIgnoreCase(treeItem.getValue().getNext_marker()) ? "" : treeItem.getValue().getNext_marker(),
                        100, 14400, order_by, order_direction);

                if (resObj.containsKey("next_marker")) {
                    String next_marker = resObj.getString("next_marker");
                    treeItem.getValue().setNext_marker(next_marker);
                } else {
                    treeItem.getValue().setNext_marker("");
                }

                if (resObj.containsKey("items")) {
                    JSONArray items = resObj.getJSONArray("items");

                    int len = items.size();

                    for (int j = 0; j < len; j++) {
                        // Entries that initFileItem turns into null are skipped. Each new child
                        // starts with "first" markers so it loads on its first selection.
                        FileItem item = BaseViewModel.initFileItem(items.getJSONObject(j));
                        if (null != item) {
                            item.setFolder_next_marker("first");
                            item.setNext_marker("first");

                            MyCheckBoxTreeItem checkBoxTreeItem = new MyCheckBoxTreeItem(item);
                            checkBoxTreeItem.setItem_id(item.getFile_id());
                            Platform.runLater(() -> {
                                // A new child inherits the checked state of an already checked
                                // parent.
                                if (treeItem.isSelected()) {
                                    checkBoxTreeItem.setSelected(true);
                                }
                                // Skips a child the parent already contains according to contains,
                                // so repeated pages or loads do not add it twice by that test.
                                if (treeItem.getInternalChildren().isEmpty() || !treeItem.getInternalChildren().contains(checkBoxTreeItem)) {

                                    // When the last-import filter is on, only files are checked,
                                    // and only those whose UTC updated_at is after the import time
                                    // are added. For example, an import at 10:00 drops a file
                                    // updated at 09:30. Folders are always added.
                                    if ("file".equalsIgnoreCase(item.getType()) && shareRecord.getImport_time() != null && lastImportCheckBox.isSelected()) {

                                        Date date = StringUtils.changeUtcTimeToDate(item.getUpdated_at());

                                        if (date.after(shareRecord.getImport_time())) {
                                            treeItem.addChild(checkBoxTreeItem);
                                        }
                                    } else {
                                        treeItem.addChild(checkBoxTreeItem);
                                    }
                                }
                            });
                        }
                    }

                    Platform.runLater(() -> {
                        // The root is always expanded, since it is hidden and its children form
                        // the visible list. Other folders follow the expand flag.
                        if ("root".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
                            treeItem.setExpanded(true);
                        } else {
                            treeItem.setExpanded(expand);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A failed request stops paging and leaves the marker at its last stored value, so the
            // next selection resumes from there.
            e.printStackTrace();
        } finally {
            Platform.runLater(() -> {
                hBox.getChildren().clear();
                treeItem.setGraphic(null);

                // Selects the loaded item when nothing is selected. For a folder this fires the
                // selection listener, which starts another load; after a complete load that call
                // finds an empty marker and adds nothing.
                if (null == treeView.getSelectionModel().getSelectedItem()) {
                    treeView.getSelectionModel().select(treeItem);
                }
            });
        }
    }

    /**
     * 获取节点图标
     */
    private HBox getIcon(FileItem item) {

        // Lays out the icon, the name, a spacer, the size (files only) and the update time. The
        // first matching rule picks the icon: folder type, then a chain mixing file-extension and
        // category tests. For example, extension "pdf" with category "doc" gets the PDF icon
        // because the extension test comes first.
        HBox iconBox = new HBox(15);

        HBox.setHgrow(iconBox, Priority.ALWAYS);
        iconBox.setAlignment(Pos.CENTER_RIGHT);
        iconBox.setPadding(new Insets(0, 0, 0, 10));

        FontIcon fontIcon = new FontIcon();

        if ("folder".equalsIgnoreCase(item.getType())) {
            fontIcon.setIconCode(Feather.FOLDER);
        } else if ("xls".equalsIgnoreCase(item.getFile_ext())
                || "xlsx".equalsIgnoreCase(item.getFile_ext())
                || "csv".equalsIgnoreCase(item.getFile_ext())
                || "xlt".equalsIgnoreCase(item.getFile_ext())
                || "xltx".equalsIgnoreCase(item.getFile_ext())
                || "et".equalsIgnoreCase(item.getFile_ext())
                || "xlsm".equalsIgnoreCase(item.getFile_ext())
                || "xltm".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_EXCEL);
        } else if ("ppt".equalsIgnoreCase(item.getFile_ext()) || "pptx".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_PPT);
        } else if ("pdf".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_PDF);
        } else if ("txt".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_TEXT);
        } else if ("doc".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_WORD);
        } else if ("zip".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_ZIP);
        } else if ("apk".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(FontAwesome.ANDROID);
        } else if ("exe".equalsIgnoreCase(item.getFile_ext()) || "msi".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(FontAwesome.WINDOWS);
        } else if ("dmg".equalsIgnoreCase(item.getFile_ext()) || "pkg".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.APPLE);
        } else if ("deb".equalsIgnoreCase(item.getFile_ext()) || "rpm".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(FontAwesome.LINUX);
        } else if ("audio".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(BootstrapIcons.FILE_MUSIC);
        } else if ("video".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(BootstrapIcons.FILE_PLAY);
        } else if ("srt".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(BootstrapIcons.FILE_FONT);
        } else if ("image".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_IMAGE);
        } else {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE);
        }

        iconBox.getChildren().add(fontIcon);
        iconBox.getChildren().add(new Label(item.getName()));
        iconBox.getChildren().add(new Spacer());

        if ("file".equalsIgnoreCase(item.getType())) {
            Label sizeInfo = new Label(StringUtils.formatFileSize(item.getSize()));
            sizeInfo.getStyleClass().add("info");
            iconBox.getChildren().add(sizeInfo);
        }

        // updated_at is converted from UTC to local time before being formatted for display.
        Label timeInfo = new Label(DateUtils.prettyDateFormat(StringUtils.changeUtcTimeToLocale(item.getUpdated_at())));

        timeInfo.getStyleClass().add("info");
        iconBox.getChildren().add(timeInfo);

        // The blank label reserves space at the right edge of the row.
        iconBox.getChildren().add(new Label("        "));

        return iconBox;
    }


    /**
     * 获取所有选中的项
     *
     * @param includeIndeterminate 是否包含半选中的项
     * @param includeFolder        是否包含文件夹
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> getAllSelectedItems(boolean includeIndeterminate, boolean includeFolder) {
        // LinkedHashSet keeps the depth-first order of the walk, with parents before their
        // children, and drops repeats.
        final LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = new LinkedHashSet<>();
        getSelectedItems(root, checkedItems, includeIndeterminate, includeFolder);
        return checkedItems;
    }

    /**
     * 加入选中项集合
     */
    private void getSelectedItems(MyCheckBoxTreeItem<FileItem> treeItem, final HashSet<MyCheckBoxTreeItem<FileItem>> checkedItems, boolean includeIndeterminate, boolean includeFolder) {

        // The root is never collected. A checked folder counts only when includeFolder is set,
        // while any checked file counts.
        if (treeItem.isSelected() && !"root".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            if ("folder".equalsIgnoreCase(treeItem.getValue().getType())) {
                if (includeFolder) {
                    checkedItems.add(treeItem);
                }
            } else {
                checkedItems.add(treeItem);
            }
        }
        // Partly checked items count only when includeIndeterminate is set, with the same folder
        // rule as above.
        if (includeIndeterminate && treeItem.isIndeterminate() && !"root".equalsIgnoreCase(treeItem.getValue().getFile_id())) {
            if ("folder".equalsIgnoreCase(treeItem.getValue().getType())) {
                if (includeFolder) {
                    checkedItems.add(treeItem);
                }
            } else {
                checkedItems.add(treeItem);
            }
        }

        // Visits only children already loaded, so the contents of an unloaded checked folder are
        // represented by the folder alone. A checked folder and its loaded checked children are
        // both collected.
        for (final TreeItem<?> child : treeItem.getInternalChildren()) {
            getSelectedItems((MyCheckBoxTreeItem<FileItem>) child, checkedItems, includeIndeterminate, includeFolder);
        }
    }

    /**
     * 初始化页脚区域
     */
    protected HBox createFooter() {
        // 创建页脚区域，并添加取消按钮和导入按钮
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        // Closes this dialog without importing anything.
        closeBtn.setOnMouseClicked(event -> close());


        Button okBtn = new Button("一键导入全部");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        // Checks and collects every loaded top-level item, then imports with operation code 4. It
        // reports an empty selection only when no top-level item has loaded.
        okBtn.setOnMouseClicked(event -> {
            event.consume();

            LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = new LinkedHashSet<>();
            for (TreeItem<FileItem> child : root.getInternalChildren()) {
                MyCheckBoxTreeItem<FileItem> item = (MyCheckBoxTreeItem<FileItem>) child;
                item.setSelected(true);
                checkedItems.add(item);
            }

            if (checkedItems.isEmpty()) {
                new MsgDialog(BaseViewModel.modalPaneTop, "导入分享链接", "没有选中需要导入的文件或文件夹！").show();
            } else {
                // 导入分享
                importShareItem(checkedItems, 4);
            }
        });


        Button importSelectedByPath = new Button("导入选中（按路径）");
        importSelectedByPath.setPadding(new Insets(7, 20, 7, 20));
        importSelectedByPath.setDefaultButton(true);
        // Collects checked and partly checked items, folders included, and imports with code 1.
        // The save dialog decides what each code means.
        importSelectedByPath.setOnMouseClicked(event -> {
            event.consume();
            // 获取选中项
            LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = getAllSelectedItems(true, true);

            if (checkedItems.isEmpty()) {
                new MsgDialog(BaseViewModel.modalPaneTop, "导入分享链接", "没有选中需要导入的文件或文件夹！").show();
            } else {
                // 导入分享
                importShareItem(checkedItems, 1);
            }
        });


        /**
         * 导入选中的文件和文件夹
         */
        Button importSelectedFolderAndFile = new Button("导入选中文件和文件夹");
        importSelectedFolderAndFile.setPadding(new Insets(7, 20, 7, 20));
        importSelectedFolderAndFile.setDefaultButton(true);
        // Collects fully checked files and folders, without partly checked ones, and imports with
        // code 2.
        importSelectedFolderAndFile.setOnMouseClicked(event -> {
            event.consume();
            // 获取选中项
            LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = getAllSelectedItems(false, true);

            if (checkedItems.isEmpty()) {
                new MsgDialog(BaseViewModel.modalPaneTop, "导入分享链接", "没有选中需要导入的文件或文件夹！").show();
            } else {
                // 导入分享
                importShareItem(checkedItems, 2);
            }
        });


        /**
         * 仅导入选中的文件
         */
        Button importSelectedFile = new Button("仅导入选中文件");
        importSelectedFile.setPadding(new Insets(7, 20, 7, 20));
        importSelectedFile.setDefaultButton(true);
        // Collects only fully checked files and imports with code 3. The message in this branch
        // mentions files only.
        importSelectedFile.setOnMouseClicked(event -> {
            event.consume();
            // 获取选中项
            LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = getAllSelectedItems(false, false);

            if (checkedItems.isEmpty()) {
                new MsgDialog(BaseViewModel.modalPaneTop, "导入分享链接", "没有选中需要导入的文件！").show();
            } else {
                // 导入分享
                importShareItem(checkedItems, 3);
            }
        });


        // The spacer pushes all buttons to the right edge. The buttons appear in the order listed
        // here.
        HBox footer = new HBox(10, new Spacer(), closeBtn, importSelectedByPath, importSelectedFolderAndFile, importSelectedFile, okBtn);
        footer.getStyleClass().add("footer");

        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    /**
     * 选中指定文件到弹窗选择地址
     */
    private void importShareItem(LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems, int oprType) {
        // Opens the save-location dialog on the topmost modal pane and passes it the share
        // details, the collected items and the operation code. On success it closes this dialog
        // and shows a confirmation on the top pane.
        SaveShareFileDialog saveShareFileDialog = new SaveShareFileDialog(BaseViewModel.modalPaneTopmost, "选择保存位置", null);
        saveShareFileDialog.setShare_name(share_name);
        saveShareFileDialog.setShare_token(share_token);
        saveShareFileDialog.setShare_id(share_id);
        saveShareFileDialog.setOprType(oprType);
        saveShareFileDialog.setSuccessCallback(object -> {
            close();

            Platform.runLater(() -> {
                new MsgDialog(BaseViewModel.modalPaneTop, "导入任务已提交", "导入分享任务已提交！时间跟导入文件数量有关！请稍后刷新目录检查。").show();
            });
        });
        saveShareFileDialog.setHandleFileitems(checkedItems);
        saveShareFileDialog.selectTab(0);
        saveShareFileDialog.setClearOnClose(true);

        saveShareFileDialog.show();
    }

}
