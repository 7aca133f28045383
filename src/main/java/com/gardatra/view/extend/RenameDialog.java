/*
 * Batch-rename dialog for a list of drive file items. Four tabs (sequence number, find and
 * replace, append text or number, replace by position) each compute a proposed new_name for every
 * row currently shown in the table, and the user can also type a name directly into the second
 * column. Every control change reruns its tab's rename method over tableView's current items, so
 * the preview follows the active filter and sort, and whichever tab was used last overwrites the
 * earlier proposals. The filter and sort boxes rebuild the table from the fileItems field, which
 * the constructor assigns only in a deferred FX task. Confirming the footer button sends each
 * non-empty, trimmed new_name to one of two drive APIs on a background thread, chosen by the
 * user's disk type, then publishes a list-refresh message and shows a result dialog.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileNameComparator;
import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Fills in the header, content and dialogCallback it inherits from ModalDialog. All working state
 * is held in the control fields below: the tab builders create them and the rename methods read
 * them back.
 */
public final class RenameDialog extends ModalDialog {
    /**
     * Preview table whose items are the rows every rename method rewrites and that doRename sends,
     * so rows hidden by the type filter are neither previewed nor renamed.
     */
    TableView<FileItem> tableView;
    /**
     * Full list passed to the constructor; filter and sort choices copy from it into a fresh list
     * for the table rather than reordering or trimming this one.
     */
    ObservableList<FileItem> fileItems;
    TextField num_preTextField;
    Spinner<Integer> num_beginNumSpinner;
    Spinner<Integer> num_lenSpinner;
    TextField num_lastTextField;
    TextField replace_oldTextField;
    TextField replace_newTextField;
    CheckBox replace_extCheckBox;
    CheckBox replace_regCheckBox;
    Spinner<Integer> pos_beginNumSpinner;
    Spinner<Integer> pos_endSpinner;
    TextField pos_replaceTextField;
    ComboBox filterBox;
    ComboBox sortBox;

    /**
     * Categories that have their own filter entry. The "其他" filter keeps every item whose category
     * is not in this set, using a case-sensitive lookup.
     */
    Set<String> typeSet = new HashSet<>(Arrays.asList("audio,video,image,srt,doc,zip,apk".split(",")));

    ComboBox<String> append_posComboBox;
    ComboBox<String> append_typeComboBox;
    Spinner<Integer> append_posSpinner;
    Spinner<Integer> append_beginNumSpinner;
    Spinner<Integer> append_lenSpinner;

    HBox append_hbox;
    TextField append_textField;
    HBox append_numHbox;

    public void setFileItems(ObservableList<FileItem> fileItems) {
    }

    /**
     * createBody and createFooter run here, before the fileItems field is set, so the control
     * fields exist by the time the deferred task below touches filterBox, sortBox and tableView.
     */
    public RenameDialog(ModalPane modalPane, String title, ObservableList<FileItem> fileItems) {
        super(modalPane);
        setId("rename-dialog");
        header.setTitle(title);
        content.setBody(createBody());
        content.setFooter(createFooter());
        // Sizes the dialog 100 pixels smaller than the main stage in each direction, read once at
        // construction, so later resizing of the stage does not affect it.
        content.setPrefSize(BaseViewModel.appStage.getWidth() - 100, BaseViewModel.appStage.getHeight() - 100);
        content.setPadding(new Insets(20, 20, 20, 20));

        // Deferred to the FX thread's next pulse: it stores the list, resets both boxes to their
        // defaults and shows a name-sorted copy that matches the "名称升序" default shown in sortBox.
        Platform.runLater(() -> {
            filterBox.setValue("全部");
            sortBox.setValue("名称升序");
            this.fileItems = fileItems;
            ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
            filterItems.addAll(this.fileItems);
            // The flag passed to FileNameComparator is true where the ascending-name label is
            // chosen and false for the descending one, as in the sort listener.
            FXCollections.sort(filterItems, new FileNameComparator(true));
            tableView.setItems(filterItems);
        });
    }

    /**
     * Builds the tabs on top and, below them, a toolbar with the filter and sort boxes above the
     * two-column table. Tabs are built before tableView is assigned; their listeners only call the
     * rename methods on later user edits, by which time the table exists.
     */
    protected Node createBody() {
        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(15));
        TabPane tabPane = new TabPane();
        tabPane.getTabs().add(getNumberTab());
        tabPane.getTabs().add(getReplaceTab());
        tabPane.getTabs().add(getAppendTab());
        tabPane.getTabs().add(getPositionTab());
        borderPane.setTop(tabPane);

        VBox tableBox = new VBox(5);
        tableBox.setAlignment(Pos.CENTER_LEFT);

        HBox toolBar = new HBox();
        toolBar.setPadding(new Insets(10, 5, 10, 0));
        toolBar.setAlignment(Pos.CENTER_LEFT);
        toolBar.setSpacing(20);
        toolBar.setStyle("-fx-border-width: 1 0 0 0;" +
                "-fx-border-color: -fx-cell-border-base;");
        // 类型过滤下拉框
        filterBox = new ComboBox();
        filterBox.getItems().add("全部");
        filterBox.getItems().add("视频");
        filterBox.getItems().add("字幕");
        filterBox.getItems().add("音频");
        filterBox.getItems().add("图片");
        filterBox.getItems().add("文档");
        filterBox.getItems().add("压缩包");
        filterBox.getItems().add("APK");
        filterBox.getItems().add("其他");
        filterBox.setFocusTraversable(false);
        filterBox.setValue("全部");
        // Each label maps to one category string compared case-insensitively; for example "视频"
        // keeps only items whose category is video. The result always starts from the full
        // fileItems in their original order, so a filter change drops any sort chosen earlier.
        filterBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String newStr = (String) newValue;
            if (StringUtils.isNotEmpty(newStr)) {
                ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
                if ("全部".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems);
                } else if ("视频".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("video")).toList());
                } else if ("字幕".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("srt")).toList());
                } else if ("音频".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("audio")).toList());
                } else if ("图片".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("image")).toList());
                } else if ("文档".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("doc")).toList());
                } else if ("压缩包".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("zip")).toList());
                } else if ("APK".equalsIgnoreCase(newStr)) {
                    filterItems.addAll(fileItems.stream().filter(item -> item.getCategory().equalsIgnoreCase("apk")).toList());
                } else if ("其他".equalsIgnoreCase(newStr)) {
                    // Catch-all bucket: any category outside typeSet, including ones that differ
                    // from a set entry only by letter case.
                    filterItems.addAll(fileItems.stream().filter(item -> !typeSet.contains(item.getCategory())).toList());
                }
                // A null or empty selection leaves the table as it is.
                tableView.setItems(filterItems);
            }
        });
        toolBar.getChildren().add(filterBox);

        sortBox = new ComboBox();
        sortBox.getItems().add("名称升序");
        sortBox.getItems().add("名称降序");
        sortBox.getItems().add("时间升序");
        sortBox.getItems().add("时间降序");
        sortBox.getItems().add("大小升序");
        sortBox.getItems().add("大小降序");
        sortBox.setFocusTraversable(false);
        sortBox.setValue("名称升序");

        // Like the filter, each sort choice starts again from the full fileItems list, so choosing
        // a sort brings back rows the type filter had hidden.
        sortBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String oldStr = (String) oldValue;
            String newStr = (String) newValue;
            ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
            // Acts only on a real change between two non-null labels; re-selecting the same label
            // or clearing the box leaves the table untouched.
            if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                if (newStr.equalsIgnoreCase("名称升序")) {
                    filterItems.addAll(fileItems);
                    FXCollections.sort(filterItems, new FileNameComparator(true));
                } else if (newStr.equalsIgnoreCase("名称降序")) {
                    filterItems.addAll(fileItems);
                    FXCollections.sort(filterItems, new FileNameComparator(false));
                } else if (newStr.equalsIgnoreCase("时间升序")) {
                    // Time and size sorts use natural ordering of the getter's value via a stream,
                    // while name sorts go through FileNameComparator on the copied list.
                    filterItems.addAll(fileItems.stream().sorted(Comparator.comparing(FileItem::getUpdated_at)).collect(Collectors.toList()));
                } else if (newStr.equalsIgnoreCase("时间降序")) {
                    filterItems.addAll(fileItems.stream().sorted(Comparator.comparing(FileItem::getUpdated_at).reversed()).collect(Collectors.toList()));
                } else if (newStr.equalsIgnoreCase("大小升序")) {
                    filterItems.addAll(fileItems.stream().sorted(Comparator.comparing(FileItem::getSize)).collect(Collectors.toList()));
                } else if (newStr.equalsIgnoreCase("大小降序")) {
                    filterItems.addAll(fileItems.stream().sorted(Comparator.comparing(FileItem::getSize).reversed()).collect(Collectors.toList()));
                }
                tableView.setItems(filterItems);
            }
        });
        toolBar.getChildren().add(sortBox);
        tableBox.getChildren().add(toolBar);

        // Built from the fileItems field, which at this point has not yet been assigned; the
        // constructor's deferred task replaces the items.
        tableView = new TableView(fileItems);
        tableView.setEditable(true);
        tableView.getStyleClass().add("smallheader");
        // Leaves 40 pixels of the box height for the toolbar above the table.
        tableView.prefHeightProperty().bind(tableBox.heightProperty().subtract(40));

        TableColumn<FileItem, String> nameColumn = new TableColumn<>("名称") {
            {
                // Each of the two columns takes half the table width minus 40, and the new-name
                // column copies this width through its own binding.
                prefWidthProperty().bind(tableView.widthProperty().divide(2).subtract(40));
            }
        };
        // 绑定属性
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        // 多行显示
        nameColumn.setCellFactory(column -> new TableCell<FileItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                // Skips the update when the cell already holds the same String instance, so an
                // unchanged name does not rebuild its Text graphic on every layout pass.
                if (item == getItem()) {
                    return;
                }
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    setText("");
                    Text text = new Text(item);
                    text.getStyleClass().add("label");
                    text.setUnderline(false);
                    text.setTextAlignment(TextAlignment.LEFT);
                    VBox box = new VBox(text);
                    box.setAlignment(Pos.CENTER_LEFT);
                    box.setStyle("-fx-padding: 0 0 0 10;");
                    BorderPane pane = new BorderPane();
                    pane.setCenter(box);
                    pane.setStyle("-fx-border-width: 0 0.4 0 0;" +
                            "-fx-border-color: -fx-cell-border-base;");
                    // Wraps the name to the cell width minus 20 (10 of left padding plus margin),
                    // so long names span several lines instead of being cut off.
                    text.wrappingWidthProperty().bind(pane.widthProperty().subtract(20));
                    super.setGraphic(pane);
                }
            }
        });

        // Wrapped text heights depend on column width, so a width change of the dialog refreshes
        // the table to recompute row heights.
        widthProperty().addListener((observable, oldValue, newValue) -> {
            tableView.refresh();
        });

        TableColumn<FileItem, String> newnameColumn = new TableColumn<>("新名称") {
            {
                // Matches the original-name column so old and new names line up side by side.
                prefWidthProperty().bind(nameColumn.widthProperty());
            }
        };
        // 绑定属性
        newnameColumn.setCellValueFactory(new PropertyValueFactory<>("new_name"));
        newnameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // Manual edits go straight into the item's new_name, and doRename sends them like
        // generated names. Any later change in a rename tab overwrites them.
        newnameColumn.setOnEditCommit(event -> {
            event.getRowValue().setNew_name(event.getNewValue());
        });


        tableView.getColumns().addAll(nameColumn, newnameColumn);
        tableView.setTableMenuButtonVisible(false);
        tableView.setPlaceholder(new Label("没有文件"));
        tableBox.getChildren().add(tableView);
        borderPane.setCenter(tableBox);
        Scene scene = new Scene(borderPane);
        try {
            // Copies the main window's theme pseudo-classes and stylesheets onto this root so the
            // dialog renders with the same look. Any failure while doing so is ignored and the
            // default styling stays.
            for (PseudoClass pc : BaseViewModel.appStage.getScene().getRoot().getPseudoClassStates()) {
                borderPane.pseudoClassStateChanged(pc, true);
            }
            borderPane.getStylesheets().addAll(BaseViewModel.appStage.getScene().getRoot().getStylesheets());
        } catch (Exception e) {
        }
        return borderPane;
    }

    /**
     * Asks for confirmation, then renames on a background thread. Only the rows currently in the
     * table are considered, and among those only rows whose new_name is non-empty.
     */
    public void doRename() {
        ConfirmDialog dialog = new ConfirmDialog(BaseViewModel.modalPaneTop, "操作确认", null, "确定要执行批量重命名操作么？");
        dialog.setClearOnClose(true);
        dialog.setDialogCallback(result -> {
            // The caller's callback is told before any rename request is sent, so it cannot rely
            // on the renames having finished.
            if (null != dialogCallback) {
                dialogCallback.onOk("");
            }
            // The FileItem objects are changed from this worker thread while the table may be
            // showing them; the table refresh is posted back to the FX thread afterwards.
            CompletableFuture.runAsync(() -> {
                new Thread(() -> {
                    try {
                        // Disk type 1 sends renames in batches: with 250 renamed rows, a call goes
                        // out when the batch reaches 100, again at 200, and the last 50 go out
                        // after the loop. Disk types other than 1 and 2 rename nothing but still
                        // reach the success message.
                        if (BaseViewModel.userRecord.getDisk_type() == 1) {
                            List<FileItem> batchItems = new ArrayList<>();
                            for (FileItem fileItem : tableView.getItems()) {
                                if (StringUtils.isNotEmpty(fileItem.getNew_name())) {
                                    // The local name is overwritten with the trimmed new name
                                    // before the request, so if a later call throws, rows already
                                    // processed keep their new local name.
                                    fileItem.setName(fileItem.getNew_name().trim());
                                    batchItems.add(fileItem);
                                }
                                // Checked after every row, not only after adds, so a batch is
                                // flushed as soon as it holds 100 items.
                                if (batchItems.size() >= 100) {
                                    AliWebApiUtils.updateItems(batchItems, "ignore", null);
                                    batchItems.clear();
                                }
                            }
                            // Sends the final partial batch; with no renamed rows nothing is sent.
                            if (batchItems.size() >= 1) {
                                AliWebApiUtils.updateItems(batchItems, "ignore", null);
                                batchItems.clear();
                            }
                        } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                            // Disk type 2 sends one request per renamed row, using the stored
                            // access token and the item's file id.
                            for (FileItem fileItem : tableView.getItems()) {
                                if (StringUtils.isNotEmpty(fileItem.getNew_name())) {
                                    fileItem.setName(fileItem.getNew_name().trim());
                                    BaseViewModel.pan115Api.updateFile(BaseViewModel.userRecord.getOpen_access_token(), fileItem.getFile_id(), fileItem.getName(), "");
                                }
                            }
                        }

                        // Repaints the name column with the names just set locally.
                        Platform.runLater(tableView::refresh);
                        // The refresh uses the drive and parent folder of the first row for all
                        // rows. With no rows, get(0) throws and the catch shows a failure message
                        // instead of the success message.
                        BaseViewModel.MsgCenter.publish(
                                "refreshFileList_" + tableView.getItems().get(0).getDrive_id(),
                                tableView.getItems().get(0).getParent_file_id()
                        );
                        // Runs only if every request and the publish call completed without
                        // throwing.
                        Platform.runLater(() -> {
                            MsgDialog msgDialog = new MsgDialog(BaseViewModel.modalPaneTopmost, "批量重命名", "批量重命名执行成功！");
                            msgDialog.show();
                        });
                    } catch (Exception e) {
                        // Any exception stops the remaining rows and shows the failure dialog;
                        // requests already sent are not undone.
                        e.printStackTrace();
                        Platform.runLater(() -> {
                            MsgDialog msgDialog = new MsgDialog(BaseViewModel.modalPaneTopmost, "批量重命名", "批量重命名执行失败！");
                            msgDialog.show();
                        });
                    }
                }).start();
            });
        });
        dialog.show();
    }

    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        // As the cancel button, Esc triggers it; it closes the dialog without touching any item.
        closeBtn.setCancelButton(true);
        closeBtn.setOnAction(event -> close());


        Button okBtn = new Button("执行重命名");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        // As the default button, Enter triggers the confirmation flow; this dialog itself stays
        // open.
        okBtn.setDefaultButton(true);
        // onOk fires once the user confirms, before the rename finishes.
        okBtn.setOnAction(event -> {
            doRename();
        });

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    // 使用序号重命名
    public void renameByNumber() {
        // Replaces each shown name with prefix + number + suffix, keeping only the extension of
        // the old name. The counter starts at the spinner value on every call and goes up by one
        // per row in table order. For example, with prefix "ep", start 7, length 0 and suffix
        // "_hd", rows with extensions mp4 and mkv become ep7_hd.mp4 and ep8_hd.mkv.
        String pre = num_preTextField.getText();
        String last = num_lastTextField.getText();
        int begin = num_beginNumSpinner.getValue();
        int len = num_lenSpinner.getValue();
        StringBuffer stringBuffer = new StringBuffer();
        for (FileItem item : tableView.getItems()) {
            String name = item.getName();
            String ext = FileUtil.getExtension(name);
            // Folders never get an extension re-appended, even when their name contains a dot.
            if ("folder".equalsIgnoreCase(item.getType())) {
                ext = "";
            }
            stringBuffer.delete(0, stringBuffer.length());
            if (StringUtils.isNotEmpty(pre)) {
                stringBuffer.append(pre);
            }
            // Length 0 writes the number as it is; any other length hands the number to
            // StringUtils.pad with that length.
            if (len == 0) {
                stringBuffer.append(begin++);
            } else {
                stringBuffer.append(StringUtils.pad(len, begin++));
            }
            if (StringUtils.isNotEmpty(last)) {
                stringBuffer.append(last);
            }
            if (StringUtils.isNotEmpty(ext)) {
                stringBuffer.append(".").append(ext);
            }
            // The shared buffer is cleared at the top of each iteration, so no text carries over
            // from the previous row.
            item.setNew_name(stringBuffer.toString());
        }
        tableView.refresh();
    }

    // 使用字符查找替换重命名
    public void renameByReplace() {
        // Rewrites each shown name by replacing the find text with the replace text. In regex mode
        // the pattern gets a (?i) prefix, so matching ignores case; in plain mode String.replace
        // matches the exact text literally and case-sensitively.
        String oldStr = replace_oldTextField.getText();
        String newStr = replace_newTextField.getText();
        boolean replace_ext = replace_extCheckBox.isSelected(); // 是否允许替换扩展名
        // An empty find field returns at once, leaving whatever new names earlier edits or tabs
        // produced.
        if (StringUtils.isEmpty(oldStr)) {
            return;
        }
        if (replace_regCheckBox.isSelected()) {
            // Only in regex mode; a plain search for "(?i)" text would otherwise be affected.
            oldStr = "(?i)" + oldStr;
        }
        for (FileItem item : tableView.getItems()) {
            String name = item.getName();
            // An invalid pattern or replacement throws inside replaceAll; the catch leaves name as
            // the original, so that row's proposed name resets to its current name.
            try {
                if (replace_ext) {
                    if (replace_regCheckBox.isSelected()) {
                        name = name.replaceAll(oldStr, newStr);
                    } else {
                        name = name.replace(oldStr, newStr);
                    }
                } else {
                    // Without permission to change extensions, only the base name is searched and
                    // the extension is added back. For example, with base name Show.S01 and
                    // extension mp4, regex "s01" replaced by "E" gives Show.E.mp4.
                    String ext = FileUtil.getExtension(name);
                    String basename = FileUtil.getBaseName(name);
                    if ("folder".equalsIgnoreCase(item.getType())) {
                        ext = "";
                        basename = name;
                    }
                    if (replace_regCheckBox.isSelected()) {
                        basename = basename.replaceAll(oldStr, newStr);
                    } else {
                        basename = basename.replace(oldStr, newStr);
                    }
                    if (StringUtils.isNotEmpty(ext)) {
                        name = basename + "." + ext;
                    } else {
                        name = basename;
                    }
                }
            } catch (Exception e) {
            }
            // Every shown row gets a new_name, including rows where nothing matched, which then
            // carry their unchanged name.
            item.setNew_name(name);
        }
        tableView.refresh();
    }

    private void renameByPos() {
        // Converts the 1-based inclusive range of the two spinners into a 0-based substring range:
        // start is begin minus 1 and end stays as typed. For example, begin 2, end 4 and text "X"
        // turn base name abcdef into aXef.
        int start_pos = pos_beginNumSpinner.getValue() - 1;
        int end_pos = pos_endSpinner.getValue();
        String replaceText = pos_replaceTextField.getText();
        // End equal to begin minus 1 is accepted and gives an empty range, so the text is inserted
        // before character begin without removing anything.
        if (end_pos < start_pos) {
            BaseViewModel.MsgCenter.publish("message", 500, "结束位置不能小于起始位置");
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (FileItem item : tableView.getItems()) {
            int item_start_pos = start_pos;
            int item_end_pos = end_pos;
            String name = item.getName();
            String ext = FileUtil.getExtension(name);
            String basename = FileUtil.getBaseName(name);
            stringBuffer.delete(0, stringBuffer.length());

            if ("folder".equalsIgnoreCase(item.getType())) {
                ext = "";
                basename = name;
            }
            // Rows whose base name is too short to reach the start position are skipped and keep
            // their previous new_name.
            if (item_start_pos >= basename.length()) {
                continue;
            }
            // An end past the base name is clamped, so the replacement runs to the end of the base
            // name and the extension is kept.
            if (item_end_pos >= basename.length()) {
                item_end_pos = basename.length();
            }
            // When start is 0 the replacement text goes at the very front.
            if (item_start_pos > 0) {
                stringBuffer.append(basename.substring(0, item_start_pos));
            }
            stringBuffer.append(replaceText);
            // Keeps everything after the replaced range, then re-appends the extension unless the
            // row is a folder.
            stringBuffer.append(basename.substring(item_end_pos));

            if (StringUtils.isNotEmpty(ext)) {
                stringBuffer.append(".").append(ext);
            }
            item.setNew_name(stringBuffer.toString());
        }
        tableView.refresh();
    }

    // 追加文本或序号
    public void renameByAppend() {
        // Inserts text or a running number before the whole name, after the base name (ahead of
        // the extension), or at a 0-based index within the base name. The number counter starts at
        // the spinner value on each call and goes up once per row, even for rows that get skipped.
        String pos_type = append_posComboBox.getValue();
        int append_pos = append_posSpinner.getValue();
        String append_type = append_typeComboBox.getValue();
        String append_str = append_textField.getText();
        int append_start = append_beginNumSpinner.getValue();
        int append_len = append_lenSpinner.getValue();
        StringBuffer stringBuffer = new StringBuffer();
        for (FileItem item : tableView.getItems()) {
            String name = item.getName();
            String ext = FileUtil.getExtension(name);
            String basename = FileUtil.getBaseName(name);
            stringBuffer.delete(0, stringBuffer.length());

            if ("folder".equalsIgnoreCase(item.getType())) {
                ext = "";
                basename = name;
            }

            // Any other type value, such as null, leaves every row's new_name unchanged.
            if ("追加文本".equalsIgnoreCase(append_type)) {
                if ("加到名称前".equalsIgnoreCase(pos_type)) {
                    // Prepends to the full name, extension included; the extension is only handled
                    // separately for the after and at-position choices.
                    item.setNew_name(append_str + name);
                } else if ("加到名称后".equalsIgnoreCase(pos_type)) {
                    item.setNew_name(basename + append_str + (StringUtils.isNotEmpty(ext) ? "." + ext : ""));
                } else if ("加到指定位置".equalsIgnoreCase(pos_type)) {
                    // Index 0 inserts at the front and an index equal to the base length inserts
                    // just before the extension. For example, index 2 and text "-" turn abcd.txt
                    // into ab-cd.txt. A larger index skips the row.
                    if (append_pos <= basename.length()) {
                        String new_name = basename.substring(0, append_pos) + append_str + basename.substring(append_pos);
                        if (StringUtils.isNotEmpty(ext)) {
                            new_name = new_name + "." + ext;
                        }
                        item.setNew_name(new_name);
                    }
                }
            } else if ("追加序号".equalsIgnoreCase(append_type)) {
                // Same number formatting as the sequence tab: length 0 gives the plain number,
                // otherwise StringUtils.pad is used. The buffer was cleared at the top of the
                // loop, so it holds only this row's number.
                if (append_len == 0) {
                    stringBuffer.append(append_start++);
                } else {
                    stringBuffer.append(StringUtils.pad(append_len, append_start++));
                }
                if ("加到名称前".equalsIgnoreCase(pos_type)) {
                    item.setNew_name(stringBuffer.toString() + name);
                } else if ("加到名称后".equalsIgnoreCase(pos_type)) {
                    item.setNew_name(basename + stringBuffer.toString() + (StringUtils.isNotEmpty(ext) ? "." + ext : ""));
                } else if ("加到指定位置".equalsIgnoreCase(pos_type)) {
                    if (append_pos <= basename.length()) {
                        String new_name = basename.substring(0, append_pos) + stringBuffer.toString() + basename.substring(append_pos);
                        if (StringUtils.isNotEmpty(ext)) {
                            new_name = new_name + "." + ext;
                        }
                        item.setNew_name(new_name);
                    }
                }
            }
        }
        tableView.refresh();
    }

    /**
     * Builds the prefix, start number, fixed length and suffix inputs. Each of them reruns
     * renameByNumber on every change, so the preview updates as the user types.
     */
    public Tab getNumberTab() {
        Tab tab1 = new Tab("序号格式");
        tab1.setClosable(false);
        HBox numHbox = new HBox();
        numHbox.setPadding(new Insets(15));
        numHbox.setAlignment(Pos.CENTER_LEFT);
        numHbox.getChildren().add(new Label("前面字符："));
        num_preTextField = new TextField();
        num_preTextField.setPrefWidth(250);
        num_preTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByNumber());
        numHbox.getChildren().add(num_preTextField);
        numHbox.getChildren().add(new Label("       开始序号："));
        // Start number may be 0 to 99999999 and defaults to 1; the length spinner below allows 0
        // to 10, where 0 means no padding.
        num_beginNumSpinner = new Spinner(0, 99999999, 1, 1);
        num_beginNumSpinner.setEditable(true);
        num_beginNumSpinner.valueProperty().addListener((value, integer, t1) -> renameByNumber());
        // Rejects any edit containing a non-digit by restoring the previous text. Empty text is
        // allowed because the pattern accepts zero digits.
        num_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                num_beginNumSpinner.getEditor().setText(oldValue);
            }
        });
        num_beginNumSpinner.setPrefWidth(80);
        numHbox.getChildren().add(num_beginNumSpinner);
        numHbox.getChildren().add(new Label("       固定长度："));
        num_lenSpinner = new Spinner(0, 10, 0, 1);
        num_lenSpinner.setEditable(true);
        num_lenSpinner.setPrefWidth(80);
        num_lenSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                num_lenSpinner.getEditor().setText(oldValue);
            }
        });
        num_lenSpinner.valueProperty().addListener((value, integer, t1) -> renameByNumber());
        numHbox.getChildren().add(num_lenSpinner);
        numHbox.getChildren().add(new Label("       后面字符："));
        num_lastTextField = new TextField();
        num_lastTextField.setPrefWidth(250);
        num_lastTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByNumber());
        numHbox.getChildren().add(num_lastTextField);
        tab1.setContent(numHbox);
        return tab1;
    }

    /**
     * Builds the find field, regex toggle, preset menu, replace field and extension toggle; each
     * change reruns renameByReplace over the shown rows.
     */
    public Tab getReplaceTab() {
        Tab tab1 = new Tab("查找替换");
        tab1.setClosable(false);
        HBox hBox = new HBox(20);
        hBox.setPadding(new Insets(15));
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getChildren().add(new Label("查找："));
        replace_oldTextField = new TextField();
        replace_oldTextField.setPrefWidth(250);
        replace_oldTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByReplace());
        hBox.getChildren().add(replace_oldTextField);
        // Each preset only writes a pattern into the find field, which reruns the rename through
        // that field's listener. The patterns act as regular expressions only while the regex box
        // is ticked, and match as literal text otherwise.
        MenuItem menuItem1 = new MenuItem("中文");
        menuItem1.setOnAction(event -> replace_oldTextField.setText("[\\u4e00-\\u9fa5]"));
        MenuItem menuItem2 = new MenuItem("数字");
        menuItem2.setOnAction(event -> replace_oldTextField.setText("[0-9]"));
        MenuItem menuItem3 = new MenuItem("字母");
        menuItem3.setOnAction(event -> replace_oldTextField.setText("[a-zA-Z]"));
        MenuItem menuItem4 = new MenuItem("前3位");
        menuItem4.setOnAction(event -> replace_oldTextField.setText("^.{3}"));
        MenuItem menuItem5 = new MenuItem("后5位");
        menuItem5.setOnAction(event -> replace_oldTextField.setText(".{5}$"));
        replace_regCheckBox = new CheckBox("正则替换");
        replace_regCheckBox.setSelected(false);
        // Toggling regex mode re-evaluates the same find text under the other matching rule.
        replace_regCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> renameByReplace());
        hBox.getChildren().add(replace_regCheckBox);
        MenuButton menuButton = new MenuButton("常见正则", null, menuItem1, menuItem2, menuItem3, menuItem4, menuItem5);
        hBox.getChildren().add(menuButton);
        hBox.getChildren().add(new Label("替换成："));
        replace_newTextField = new TextField();
        replace_newTextField.setPrefWidth(250);
        replace_newTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByReplace());
        hBox.getChildren().add(replace_newTextField);
        replace_extCheckBox = new CheckBox("允许替换文件扩展名");
        replace_extCheckBox.setSelected(false);
        // Re-evaluates the find text against full names or base names only.
        replace_extCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> renameByReplace());
        hBox.getChildren().add(replace_extCheckBox);
        tab1.setContent(hBox);
        return tab1;
    }

    /**
     * Builds the position and type choosers plus two alternative input groups. Only one group sits
     * in append_hbox at a time, and the index spinner is shown only for the at-position choice.
     */
    public Tab getAppendTab() {
        Tab tab1 = new Tab("追加文本/序号");
        tab1.setClosable(false);
        append_hbox = new HBox(20);
        append_hbox.setPadding(new Insets(15));
        append_hbox.setAlignment(Pos.CENTER_LEFT);
        append_posComboBox = new ComboBox<>();
        append_posComboBox.getItems().add("加到名称前");
        append_posComboBox.getItems().add("加到名称后");
        append_posComboBox.getItems().add("加到指定位置");
        append_posComboBox.setValue("加到名称前");
        // Inserts the index spinner right after the position box when insertion at a given index
        // is chosen, and removes it for any other choice.
        append_posComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if ("加到指定位置".equalsIgnoreCase(newValue)) {
                append_hbox.getChildren().add(1, append_posSpinner);
            } else {
                append_hbox.getChildren().remove(append_posSpinner);
            }
            renameByAppend();
        });
        append_hbox.getChildren().add(append_posComboBox);
        // Insertion index ranges from 0 to 100 and defaults to 1, which places the added text
        // after the first character.
        append_posSpinner = new Spinner(0, 100, 1, 1);
        append_posSpinner.setEditable(true);
        append_posSpinner.valueProperty().addListener((value, integer, t1) -> renameByAppend());
        append_posSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                append_posSpinner.getEditor().setText(oldValue);
            }
        });
        append_posSpinner.setPrefWidth(80);

        append_typeComboBox = new ComboBox<>();
        append_typeComboBox.getItems().add("追加文本");
        append_typeComboBox.getItems().add("追加序号");
        append_typeComboBox.setValue("追加文本");
        // Swaps the text field for the number inputs. The incoming group is added at the end of
        // the row, after the spinner if it is shown.
        append_typeComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if ("追加序号".equalsIgnoreCase(newValue)) {
                append_hbox.getChildren().add(append_numHbox);
                append_hbox.getChildren().remove(append_textField);
            } else {
                append_hbox.getChildren().remove(append_numHbox);
                append_hbox.getChildren().add(append_textField);
            }
            renameByAppend();
        });
        append_hbox.getChildren().add(append_typeComboBox);
        append_textField = new TextField();
        append_textField.setPrefWidth(350);
        append_textField.setPromptText("要追加的文本");
        append_textField.textProperty().addListener((observable, oldValue, newValue) -> renameByAppend());
        append_hbox.getChildren().add(append_textField);

        append_numHbox = new HBox(20);
        append_numHbox.setAlignment(Pos.CENTER_LEFT);
        append_numHbox.getChildren().add(new Label("开始序号："));
        append_beginNumSpinner = new Spinner(0, 99999999, 1, 1);
        append_beginNumSpinner.setEditable(true);
        append_beginNumSpinner.valueProperty().addListener((value, integer, t1) -> renameByAppend());
        append_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                append_beginNumSpinner.getEditor().setText(oldValue);
            }
        });
        append_beginNumSpinner.setPrefWidth(80);
        append_numHbox.getChildren().add(append_beginNumSpinner);
        append_numHbox.getChildren().add(new Label("固定长度："));
        append_lenSpinner = new Spinner(0, 10, 0, 1);
        append_lenSpinner.setEditable(true);
        append_lenSpinner.setPrefWidth(80);
        append_lenSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                append_lenSpinner.getEditor().setText(oldValue);
            }
        });
        append_lenSpinner.valueProperty().addListener((value, integer, t1) -> renameByAppend());
        append_numHbox.getChildren().add(append_lenSpinner);

        tab1.setContent(append_hbox);
        return tab1;
    }

    /**
     * Builds the begin, end and replacement inputs for renameByPos. Each change reruns it, and an
     * end smaller than begin minus 1 only publishes an error message.
     */
    public Tab getPositionTab() {
        Tab tab1 = new Tab("位置替换");
        tab1.setClosable(false);
        HBox numHbox = new HBox();
        numHbox.setPadding(new Insets(15));
        numHbox.setAlignment(Pos.CENTER_LEFT);
        numHbox.getChildren().add(new Label("从第   "));
        // Both position spinners are 1-based and allow 1 to 9999; they start at 1 and 1, which
        // replaces only the first character.
        pos_beginNumSpinner = new Spinner(1, 9999, 1, 1);
        pos_beginNumSpinner.setEditable(true);
        pos_beginNumSpinner.valueProperty().addListener((value, integer, t1) -> renameByPos());
        pos_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                pos_beginNumSpinner.getEditor().setText(oldValue);
            }
        });
        pos_beginNumSpinner.setPrefWidth(80);
        numHbox.getChildren().add(pos_beginNumSpinner);
        numHbox.getChildren().add(new Label("   位   到   第   "));
        pos_endSpinner = new Spinner(1, 9999, 1, 1);
        pos_endSpinner.setEditable(true);
        pos_endSpinner.setPrefWidth(80);
        pos_endSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                pos_endSpinner.getEditor().setText(oldValue);
            }
        });
        // Also reruns on end changes, so the error message may appear while the user is still
        // moving the begin value.
        pos_endSpinner.valueProperty().addListener((value, integer, t1) -> renameByPos());
        numHbox.getChildren().add(pos_endSpinner);
        numHbox.getChildren().add(new Label("   位   替换为："));
        pos_replaceTextField = new TextField();
        pos_replaceTextField.setPrefWidth(350);
        pos_replaceTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByPos());
        numHbox.getChildren().add(pos_replaceTextField);
        tab1.setContent(numHbox);
        return tab1;
    }
}
