/*
 * Shows the entries inside an archive stored on the Aliyun Drive as a checkable, filterable tree,
 * and lets the user extract all of them or only the checked ones. A background command asks the
 * server for the archive listing. If the server has not finished, it polls the task status until
 * the listing is ready. buildTree turns each nested JSON entry into a tree node and adds to the
 * folder, file and size counters. It posts each node to the JavaFX thread, and a final posted step
 * shows the tree and enables the footer buttons. The tree, the counters and the stopped flag are
 * shared between the dialog's UI handlers and that background work.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.FileItem;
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

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.javafx.FontIcon;

public final class ArchiveFileListDialog extends ModalDialog {

    /**
     * Running counts filled in by buildTree for the header summary; nothing in this class resets
     * them, so a second call to getArchiveFileList adds to the earlier totals.
     */
    private int                            folder_num  = 0;
    private int                            file_num    = 0;
    private long                           total_size  = 0;

    private ToolBar                        toolBar;
    private CheckBox                       lastImportCheckBox;
    private Command                        command;
    /**
     * Hidden root that wraps the archive's own FileItem; the server entries become its children,
     * and the filter predicate is bound on it.
     */
    private MyCheckBoxTreeItem<FileItem>   root;
    private int                            maxLev      = -1;
    /**
     * Created at declaration, so the cell factory and the filter can refer to it before loading
     * ends; it is only added to contentBox once loading has finished.
     */
    private TreeView<FileItem>             treeView    = new TreeView<>();
    private FileItem                       fileItem;
    private VBox                           contentBox;
    private Button                         okBtn;
    private Button                         importSelectedByPath;
    /**
     * Set when the dialog closes and read by the polling loop on the background thread, which then
     * stops asking for status.
     */
    private boolean                        stopped      = false;

    public ArchiveFileListDialog(ModalPane modalPane, FileItem fileItem) {
        super(modalPane);
        this.fileItem = fileItem;
        setId("share-filelist-dialog");
        header.setTitle(fileItem.getName());
        header.setDescription(null);
        // createTreeView must run before init, because it creates root, which the background fetch
        // fills.
        content.setBody(createTreeView());
        // createFooter creates okBtn and importSelectedByPath, which the final step of
        // getArchiveFileList enables, so it must also run before init starts the fetch.
        content.setFooter(createFooter());
        content.setPrefSize(BaseViewModel.appStage.getWidth() - 100, BaseViewModel.appStage.getHeight() - 100);
        content.setPadding(new Insets(20, 20, 20, 20));
        // 关闭对话框时触发，通知外部线程结束
        setOnClose(event -> stopped = true);
        setMoveNode();
        init();
    }

    private void init() {
        // The second argument true makes the mvvmFX DelegateCommand run the action on a background
        // thread. That is why every UI change in getArchiveFileList and buildTree goes through
        // Platform.runLater.
        command = new DelegateCommand(() -> new Action() {

            @Override
            protected void action() {
                // 从服务器获取文件列表，追加到树
                getArchiveFileList(root);
            }
        }, true);
        // Starts loading straight away, while the dialog shows only the toolbar.
        command.execute();
    }

    private VBox createTreeView() {
        contentBox = new VBox(15);
        toolBar = new ToolBar();
        toolBar.setPadding(new Insets(5, 5, 5, 5));

        // 全部折叠
        Button collapseBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_COLLAPSE));
        collapseBtn.getStyleClass().addAll("small");
        collapseBtn.setTooltip(new Tooltip("全部折叠"));
        // Clears the selection and then collapses every node below root. root stays expanded
        // because it is hidden; collapsing it would leave the view empty.
        collapseBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                treeView.getSelectionModel().clearSelection();
                collapseTreeView(root);
                treeView.refresh();
            });
            event.consume();
        });

        // 全部展开
        Button expandBtn = new Button(null, new FontIcon(BootstrapIcons.ARROWS_EXPAND));
        expandBtn.setTooltip(new Tooltip("全部展开"));
        expandBtn.getStyleClass().addAll("small");
        expandBtn.setOnMouseClicked(event -> {
            Platform.runLater(() -> {
                expandTreeView(root);
                treeView.refresh();
            });
            event.consume();
        });

        toolBar.getItems().add(expandBtn);
        toolBar.getItems().add(collapseBtn);

        CustomTextField treeFilter = new CustomTextField();
        treeFilter.getStyleClass().add("small");
        FontIcon clearBtn = new FontIcon(BootstrapIcons.X);
        clearBtn.setCursor(Cursor.HAND);
        // Does nothing when the filter is already empty. Otherwise it remembers the selected node,
        // clears the filter so the full tree comes back, and selects that node again.
        clearBtn.setOnMouseClicked(event -> {
            if (StringUtils.isEmpty(treeFilter.getText())) {
                return;
            }
            MyCheckBoxTreeItem<FileItem> lastSelectItem = (MyCheckBoxTreeItem<FileItem>) treeView.getSelectionModel().getSelectedItem();
            treeFilter.setText("");
            if (lastSelectItem != null) {
                treeView.getSelectionModel().select(lastSelectItem);
                // Scrolls so the reselected row sits about five rows below the top. For example, a
                // selected index of 12 scrolls to row 7, and an index of 3 clamps to row 0.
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

        contentBox.getChildren().add(toolBar);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        ScrollThumbSizing.enable(treeView);
        root = new MyCheckBoxTreeItem(fileItem);
        root.setItem_id("root");
        root.setGraphic(getIcon(fileItem));
        // 过滤
        root.predicateProperty().bind(Bindings.createObjectBinding(() -> {
            if (treeFilter.getText() == null || treeFilter.getText().isEmpty()) {
                return null;
            }
            return TreeItemPredicate.create(item -> {
                try {
                    // An item whose file_id is "root" always passes.
                    if ("root".equalsIgnoreCase(item.getFile_id())) {
                        return true;
                    }
                    String key             = treeFilter.getText().trim().toLowerCase();
                    // Builds a pattern with one parenthesised group per typed character. For the
                    // key "zw" it gives .*\([0-9a-z]*z[0-9a-z]*\)\([0-9a-z]*w[0-9a-z]*\).*, which
                    // matches pinyin stored as "(zhong)(wen)": each character must fall in
                    // consecutive syllables. Key characters are quoted, so regex metacharacters
                    // match literally.
                    StringBuffer conditionBuffer = new StringBuffer(".*");
                    for (int i = 0; i < key.trim().length(); i++) {
                        conditionBuffer.append("\\([0-9a-z]*").append(Pattern.quote(String.valueOf(key.charAt(i)))).append("[0-9a-z]*\\)");
                    }
                    conditionBuffer.append(".*");
                    // With pinyin present, a node passes if either the syllable pattern matches or
                    // the plain name contains the key. Without pinyin, only the name is checked,
                    // case-insensitively.
                    if (StringUtils.isNotEmpty(item.getPinyin())) {
                        return item.getPinyin().matches(conditionBuffer.toString()) || item.getName().toLowerCase().contains(key);
                    } else {
                        return item.getName().toLowerCase().contains(key);
                    }
                } catch (Exception ex) {}
                // Any exception while testing an item, such as a null name, counts as a match, so
                // that item stays visible.
                return true;
            });
        }, treeFilter.textProperty()));

        treeView.getStyleClass().addAll("dense", "edge-to-edge");
        treeView.setId("folder-tree");

        // Each cell draws its own row graphic: the check box, followed by the icon row from
        // getIcon.
        treeView.setCellFactory(new Callback<>() {

            @Override
            public TreeCell call(TreeView param) {
                TreeCell<FileItem> treeCell = new MyCheckBoxTreeCell<>() {
                    @Override
                    public void updateItem(FileItem item, boolean empty) {
                        // The empty branch clears text and graphic, so a reused cell that now has
                        // no item shows nothing.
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

                            // Cells are reused for different tree items as the view scrolls. The
                            // bindings to the previous item's properties must be removed first, or
                            // checking one row would also change a node shown earlier in this
                            // cell.
                            if (booleanProperty != null) {
                                checkBox.selectedProperty().unbindBidirectional((BooleanProperty) booleanProperty);
                            }
                            if (indeterminateProperty != null) {
                                checkBox.indeterminateProperty().unbindBidirectional(indeterminateProperty);
                            }
                            // For check-box tree items, both selected and indeterminate are bound
                            // both ways, so the tree's parent/child check propagation appears in
                            // the check box.
                            if (treeItem instanceof CheckBoxTreeItem<FileItem>) {
                                CheckBoxTreeItem<FileItem> cbti = (CheckBoxTreeItem<FileItem>) treeItem;
                                booleanProperty = cbti.selectedProperty();
                                checkBox.selectedProperty().bindBidirectional((BooleanProperty) booleanProperty);
                                indeterminateProperty = cbti.indeterminateProperty();
                                checkBox.indeterminateProperty().bindBidirectional(indeterminateProperty);
                            } else {
                                // Other item types fall back to the selected-state callback, which
                                // must be set; only the selected state is bound then.
                                Callback<TreeItem<FileItem>, ObservableValue<Boolean>> callback = getSelectedStateCallback();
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
                // Clicking anywhere on a row toggles whether that node is expanded. This is
                // skipped when the row is empty or when its file_id equals root's file_id; any
                // exception during the toggle is swallowed.
                treeCell.setOnMouseClicked(event -> {
                    Platform.runLater(() -> {try {
                        if (treeCell.getTreeItem() != null && !root.getValue().getFile_id().equalsIgnoreCase(treeCell.getTreeItem().getValue().getFile_id())) {
                            treeCell.getTreeItem().setExpanded(!treeCell.getTreeItem().isExpanded());
                        }
                    } catch (Exception ex) {}
                    });
                });
                return treeCell;
            }
        });

        treeView.setShowRoot(false);
        treeView.setRoot(root);
        root.setExpanded(true);
        return contentBox;
    }

    /**
     * Goes depth-first, children before parents, and posts one collapse per expanded node other
     * than root.
     */
    private void collapseTreeView(MyCheckBoxTreeItem<?> item) {
        if (item != null) {
            for (MyCheckBoxTreeItem<?> child : item.getInternalChildren()) {
                collapseTreeView(child);
            }
            if (item != root) {
                if (item.isExpanded()) {
                    Platform.runLater(() -> {
                        item.setExpanded(false);
                    });
                }
            }
        }
    }

    /**
     * Same walk as collapseTreeView, but it also expands root and posts only for nodes that are
     * collapsed.
     */
    private void expandTreeView(MyCheckBoxTreeItem<?> item) {
        if (item != null) {
            for (MyCheckBoxTreeItem<?> child : item.getInternalChildren()) {
                expandTreeView(child);
            }
            if (!item.isExpanded()) {
                Platform.runLater(() -> {
                    item.setExpanded(true);
                });
            }
        }
    }

    /**
     * Adds one server entry, with all of its nested entries, under treeItem. It runs on the
     * background thread. A missing size or is_folder value throws when it is unboxed, and
     * getArchiveFileList catches that.
     */
    private void buildTree(MyCheckBoxTreeItem<FileItem> treeItem, JSONObject itemObj) {
        long    size      = itemObj.getLong("size");
        boolean is_folder = itemObj.getBoolean("is_folder");
        String  name      = itemObj.getString("name");
        // 因为阿里返回的文件名是全路径，所以这里添加到树的时候要进行处理
        FileItem item = new FileItem();
        item.setNew_name(name);
        // new_name keeps the server's full path, so a child can strip its parent's prefix. For
        // example, a parent with new_name "docs" and an entry "docs/a/b.txt" gives the display
        // name "a/b.txt"; a name without the prefix is kept as it is.
        String parentKey = treeItem.getValue().getNew_name() + "/";
        if (name.startsWith(parentKey)) {
            name = name.substring(parentKey.length());
        }
        // A fresh random UUID serves both as file_id and as the node's item_id, so every entry
        // gets its own id.
        item.setFile_id(UUID.randomUUID().toString());
        item.setName(name);
        item.setSize(size);
        item.setUpdated_at("");
        item.setCategory(StringUtils.getCategoryByName(name));
        item.setType(is_folder ? "folder" : "file");
        if (is_folder) {
            folder_num++;
        } else {
            file_num++;
        }
        total_size += size;
        if (!is_folder) {
            item.setCategory(StringUtils.getCategoryByName(name));
        }
        MyCheckBoxTreeItem<FileItem> checkBoxTreeItem = new MyCheckBoxTreeItem(item);
        checkBoxTreeItem.setItem_id(item.getFile_id());
        // Nodes are checked and expanded when created, so "extract selected" starts with
        // everything ticked. Tree changes are posted to the FX thread, which runs them in the
        // order they were posted.
        Platform.runLater(() -> {
            checkBoxTreeItem.setSelected(true);
            checkBoxTreeItem.setExpanded(true);
            treeItem.addChild(checkBoxTreeItem);
        });
        // Recursion follows the nested "items" array, so the tree mirrors the archive's folder
        // structure.
        JSONArray items = itemObj.getJSONArray("items");
        if (!items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                buildTree(checkBoxTreeItem, items.getJSONObject(i));
            }
        }
    }

    /**
     * Returns an empty string when the response has no "code" key; callers treat that as success.
     * Otherwise it maps known codes to fixed messages. An unknown code uses the server's message
     * if there is one, and a generic unknown-error text if not.
     */
    private String handleError(JSONObject obj) {
        StringBuffer msgBuffer = new StringBuffer();
        if (obj.containsKey("code")) {
            String code    = obj.getString("code");
            String message = obj.getString("message");
            msgBuffer.delete(0, msgBuffer.length());
            if ("InvalidPassword".equalsIgnoreCase(code)) {
                msgBuffer.append("解析压缩包出错了：密码错误！ ");
            } else if ("InvalidParameterEmpty.TaskId".equalsIgnoreCase(code)) {
                msgBuffer.append("解析压缩包出错了：TaskId无效！ ");
            } else if ("LimitArchive".equalsIgnoreCase(code)) {
                msgBuffer.append("解析压缩包出错了：压缩包体积太大！ ");
            } else if ("BadArchive".equalsIgnoreCase(code)) {
                msgBuffer.append("解析压缩包出错了：不支持的格式（阿里不支持部分版本的加密rar压缩包）！ ");
            } else if ("InternalError".equalsIgnoreCase(code)) {
                msgBuffer.append("解析压缩包出错了：阿里云盘服务器运行出错！ ");
            } else if ("VipFeatureForbidden".equalsIgnoreCase(code)) {
                msgBuffer.append("解析压缩包出错了：可能需要开通阿里云盘会员！ ");
            } else if (StringUtils.isNotEmpty(message)) {
                msgBuffer.append("解析压缩包出错了：" + message + "！ ");
            } else {
                msgBuffer.append("解析压缩包出错了：未知错误！ ");
            }
            return msgBuffer.toString();
        }
        return "";
    }

    // 从服务器获取文件列表，追加到树
    public void getArchiveFileList(MyCheckBoxTreeItem<FileItem> treeItem) {
        // The progress box is built here but only appears once an error or a progress value is
        // posted.
        try {
            VBox progressBox = new VBox(15);
            progressBox.setAlignment(Pos.CENTER);
            HBox.setHgrow(progressBox, Priority.ALWAYS);
            VBox.setVgrow(progressBox, Priority.ALWAYS);
            progressBox.getStyleClass().addAll("dense", "edge-to-edge");
            ProgressIndicator indicator = new ProgressIndicator(0);
            indicator.setPrefWidth(96);
            indicator.setPrefHeight(96);
            indicator.setProgress(-1f);
            progressBox.getChildren().add(indicator);
            Label progressInfo = new Label();
            progressInfo.getStyleClass().add("text-caption");
            progressBox.getChildren().add(progressInfo);

            // First request. Its reply either already holds the listing with state Succeed, or
            // carries a task_id to poll.
            JSONObject resObj = BaseViewModel.aliWebApi.archiveList(fileItem.getDrive_id(), fileItem.getFile_id(), "bj29", fileItem.getFile_ext());
            String     error  = handleError(resObj);
            // On an error the box shows the message without the spinner, and the method returns
            // early. The tree is never added, and both extract buttons stay disabled.
            if (StringUtils.isNotEmpty(error)) {
                String finalError1 = error;
                Platform.runLater(() -> {
                    if (progressBox.getChildren().contains(indicator)) {
                        progressBox.getChildren().remove(indicator);
                    }
                    progressInfo.setText(finalError1);
                    progressInfo.setGraphic(new FontIcon(Feather.ALERT_TRIANGLE));
                    progressInfo.getStyleClass().add("danger");
                    if (!contentBox.getChildren().contains(progressBox)) {
                        contentBox.getChildren().add(progressBox);
                    }
                });
                return;
            }
            String     state     = resObj.getString("state");
            JSONObject file_list = resObj.getJSONObject("file_list");
            String     task_id   = resObj.getString("task_id");
            StringBuffer msgBuffer = new StringBuffer();
            // A ready, non-empty listing is built at once. Each top-level key of file_list becomes
            // one child of treeItem.
            if ("Succeed".equalsIgnoreCase(state) && file_list != null && !file_list.keySet().isEmpty()) {
                for (String key : file_list.keySet()) {
                    JSONObject itemObj = file_list.getJSONObject(key);
                    buildTree(treeItem, itemObj);
                }
            } else {
                // Without a task_id and a ready listing, nothing is built, and the summary below
                // reports zero entries.
                if (StringUtils.isNotEmpty(task_id)) {
                    String archiveState = "Running";
                    int lastProgress = -1;
                    // Poll the task about once a second until it reports Succeed. Closing the
                    // dialog sets stopped and ends the loop, and so does any error code, which
                    // returns early. After a stop the summary below still runs on whatever tree
                    // was built.
                    while (!"Succeed".equalsIgnoreCase(archiveState) && !stopped) {
                        JSONObject obj = BaseViewModel.aliWebApi.archiveStatus(fileItem.getDrive_id(), fileItem.getFile_id(), "bj29", task_id);
                        error = handleError(obj);
                        if (StringUtils.isNotEmpty(error)) {
                            String finalError = error;
                            Platform.runLater(() -> {
                                if (progressBox.getChildren().contains(indicator)) {
                                    progressBox.getChildren().remove(indicator);
                                }
                                progressInfo.setText(finalError);
                                progressInfo.setGraphic(new FontIcon(Feather.ALERT_TRIANGLE));
                                progressInfo.getStyleClass().add("danger");
                                if (!contentBox.getChildren().contains(progressBox)) {
                                    contentBox.getChildren().add(progressBox);
                                }
                            });
                            return;
                        } else {
                            archiveState = obj.getString("state");
                            int progress = obj.getIntValue("progress");
                            // The label is updated only when the percentage changes, so repeated
                            // equal replies post nothing to the FX thread.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                msgBuffer.delete(0, msgBuffer.length());
                                msgBuffer.append("正在解析压缩包中，进度 ").append(progress).append("%");
                                String progressText = msgBuffer.toString();
                                Platform.runLater(() -> {
                                    progressInfo.setText(progressText);
                                    if (!contentBox.getChildren().contains(progressBox)) {
                                        contentBox.getChildren().add(progressBox);
                                    }
                                });
                            }
                            // On Succeed the listing in this status reply is built, and the loop
                            // condition then ends the loop; otherwise the thread waits a second
                            // before asking again.
                            if ("Succeed".equalsIgnoreCase(archiveState)) {
                                file_list = obj.getJSONObject("file_list");
                                for (String key : file_list.keySet()) {
                                    JSONObject itemObj = file_list.getJSONObject(key);
                                    buildTree(treeItem, itemObj);
                                }
                            } else {
                                Thread.sleep(1000);
                            }
                        }
                    }
                }
            }
            // Builds the header text from the counters. For example, 2 folders and 5 files give
            // "包含 2 个文件夹， 5 个文件， 共 " followed by the formatted total size. A zero count drops its
            // part.
            msgBuffer.delete(0, msgBuffer.length());
            if (folder_num > 0) {
                msgBuffer.append("包含 ").append(folder_num).append(" 个文件夹，");
            }
            if (file_num > 0) {
                msgBuffer.append(" ").append(file_num).append(" 个文件，");
            }
            msgBuffer.append(" 共 ").append(StringUtils.formatFileSize(total_size));
            // Posted after all of buildTree's node additions, so the tree is complete when it is
            // shown. This step enables both extract buttons, swaps the progress box for the tree
            // and sets the summary.
            Platform.runLater(() -> {
                importSelectedByPath.setDisable(false);
                okBtn.setDisable(false);
                if (contentBox.getChildren().contains(progressBox)) {
                    contentBox.getChildren().remove(progressBox);
                }
                contentBox.getChildren().add(treeView);
                header.setDescription(msgBuffer.toString());
            });
        } catch (Exception ex) {
            // Any failure, including JSON parsing, ends with a generic error in the header; the
            // tree stays hidden and the buttons stay disabled.
            ex.printStackTrace();
            Platform.runLater(() -> header.setDescription("解析压缩包出错了：未知错误！ "));
        }
    }

    /**
     * Builds the row content used both for root's graphic and for each cell. The row holds a type
     * icon, the name, a spacer, the size (files only), the formatted update time and a trailing
     * blank label that takes up width at the right edge.
     */
    private HBox getIcon(FileItem item) {
        HBox iconBox = new HBox(15);
        HBox.setHgrow(iconBox, Priority.ALWAYS);
        iconBox.setAlignment(Pos.CENTER_RIGHT);
        iconBox.setPadding(new Insets(0, 0, 0, 10));
        FontIcon fontIcon = new FontIcon();
        // Folders always get the folder icon. For files, the chain checks extension groups and
        // category values in a fixed order, and the first match wins; anything unmatched gets the
        // generic file icon.
        if ("folder".equalsIgnoreCase(item.getType())) {
            fontIcon.setIconCode(Feather.FOLDER);
        } else {
            if ("xls".equalsIgnoreCase(item.getFile_ext()) || "xlsx".equalsIgnoreCase(item.getFile_ext()) || "csv".equalsIgnoreCase(item.getFile_ext()) || "xlt".equalsIgnoreCase(item.getFile_ext()) || "xltx".equalsIgnoreCase(item.getFile_ext()) || "et".equalsIgnoreCase(item.getFile_ext()) || "xlsm".equalsIgnoreCase(item.getFile_ext()) || "xltm".equalsIgnoreCase(item.getFile_ext())) {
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
        }
        iconBox.getChildren().add(fontIcon);
        iconBox.getChildren().add(new Label(item.getName()));
        iconBox.getChildren().add(new Spacer());
        // Only entries typed "file" show a size, since buildTree gives folders the size the server
        // reports for them.
        if ("file".equalsIgnoreCase(item.getType())) {
            Label sizeInfo = new Label(StringUtils.formatFileSize(item.getSize()));
            sizeInfo.getStyleClass().add("info");
            iconBox.getChildren().add(sizeInfo);
        }
        Label timeInfo = new Label(DateUtils.prettyDateFormat(StringUtils.changeUtcTimeToLocale(item.getUpdated_at())));
        timeInfo.getStyleClass().add("info");
        iconBox.getChildren().add(timeInfo);
        iconBox.getChildren().add(new Label("        "));
        return iconBox;
    }

    /**
     * Walks the whole tree from root in pre-order. The linked set keeps that order, so a folder
     * comes before its contents, and it drops repeats.
     */
    private LinkedHashSet<MyCheckBoxTreeItem<FileItem>> getAllSelectedItems(boolean includeIndeterminate, boolean includeFolder) {
        // 这里使用LinkedHashSet是为了保持插入顺序
        LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = new LinkedHashSet<>();
        getSelectedItems(root, checkedItems, includeIndeterminate, includeFolder);
        return checkedItems;
    }

    private void getSelectedItems(MyCheckBoxTreeItem<FileItem> treeItem, HashSet<MyCheckBoxTreeItem<FileItem>> checkedItems, boolean includeIndeterminate, boolean includeFolder) {
        // root itself is never collected. A checked folder is added only when includeFolder is
        // true, while a checked file is always added.
        if (treeItem.isSelected() && treeItem != root) {
            if ("folder".equalsIgnoreCase(treeItem.getValue().getType())) {
                if (includeFolder) {
                    checkedItems.add(treeItem);
                }
            } else {
                checkedItems.add(treeItem);
            }
        }
        // With includeIndeterminate, partly checked nodes are added under the same folder rule.
        // For example, a folder with one of three files checked is returned together with that one
        // file.
        if (includeIndeterminate && treeItem.isIndeterminate() && treeItem != root) {
            if ("folder".equalsIgnoreCase(treeItem.getValue().getType())) {
                if (includeFolder) {
                    checkedItems.add(treeItem);
                }
            } else {
                checkedItems.add(treeItem);
            }
        }
        // Recurses into every child whatever the parent's state, so a fully checked folder returns
        // as well as each of its checked descendants.
        for (MyCheckBoxTreeItem<FileItem> child : treeItem.getInternalChildren()) {
            getSelectedItems(child, checkedItems, includeIndeterminate, includeFolder);
        }
    }

    /**
     * The footer holds cancel, "extract selected" and "extract all". The two extract buttons start
     * disabled until getArchiveFileList finishes loading.
     */
    @Override
    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(event -> {
            close();
        });
        okBtn = new Button("解压全部");
        okBtn.setDisable(true);
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnMouseClicked(event -> {
            event.consume();
            // Passing null means no item subset is handed to the extract dialog.
            importShareItem(null);
        });
        importSelectedByPath = new Button("解压选中");
        importSelectedByPath.setDisable(true);
        importSelectedByPath.setPadding(new Insets(7, 20, 7, 20));
        importSelectedByPath.setDefaultButton(true);
        importSelectedByPath.setOnMouseClicked(event -> {
            event.consume();
            // Collects checked and partly checked nodes, folders included. An empty result shows a
            // notice instead of opening the extract dialog.
            LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems = getAllSelectedItems(true, true);
            if (checkedItems.isEmpty()) {
                // 没有选中任何文件
                new MsgDialog(BaseViewModel.modalPaneTop, "解压缩", "没有选中需要解压缩的文件或文件夹！").show();
            } else {
                importShareItem(checkedItems);
            }
        });
        HBox footer = new HBox(15, new Spacer(), closeBtn, importSelectedByPath, okBtn);
        footer.getStyleClass().add(("footer"));
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    // 解压文件
    private void importShareItem(LinkedHashSet<MyCheckBoxTreeItem<FileItem>> checkedItems) {
        // Opens the extract dialog on the topmost modal pane, above this dialog.
        UncompressFileDialog uncompressFileDialog = new UncompressFileDialog(BaseViewModel.modalPaneTopmost, fileItem);
        // 成功回调
        uncompressFileDialog.setSuccessCallback(object -> {
            // On success this dialog closes, and a notice explains that extraction runs as a
            // submitted task whose duration depends on the number of files.
            close();
            Platform.runLater(() -> {
                new MsgDialog(BaseViewModel.modalPaneTop, "解压缩任务已提交", "解压缩任务已提交！时间跟解压缩文件数量有关！请稍后刷新目录检查。").show();
            });
        });
        // The checked nodes are passed on only for "extract selected"; "extract all" leaves them
        // unset.
        if (null != checkedItems) {
            uncompressFileDialog.setHandleFileitems(checkedItems);
        }
        uncompressFileDialog.selectTab(0);
        uncompressFileDialog.setClearOnClose(true);
        uncompressFileDialog.show();
    }
}
