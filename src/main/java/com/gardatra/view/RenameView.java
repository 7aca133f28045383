/*
 * Builds a modal JavaFX window that previews and then applies batch renames to a list of FileItem
 * objects. Four tabs (numbering, find/replace, append text or sequence number, replace by
 * position) rewrite the new_name of the visible rows from their own controls on every change, and
 * the table shows each name beside its editable new_name. The filter and sort boxes rebuild the
 * visible rows from the shared fileItems list, so the rename methods act only on what the table
 * currently shows. The confirm button sends each changed row to the API rename helper on a thread
 * pool that exists only while the window is shown, then refreshes the table and the parent
 * listing. start must run before setFileItems, show, hide or any rename method, because it creates
 * the stage, the table and every control.
 */
package com.gardatra.view;

import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileNameComparator;
import com.gardatra.utils.Alerts;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.FileUtil;
import com.gardatra.utils.StringUtils;
import com.torrono.xJavaFxTool.utils.JavaFxSystemUtil;
import com.torrono.xJavaFxTool.utils.TooltipUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Holds no data of its own beyond the list passed in; every tab writes into the same new_name
 * property, so whichever tab was edited last decides what doRename applies.
 */
public class RenameView extends Application {

    /**
     * Created with 10 threads when the stage is shown and shut down and nulled on a close request;
     * doRename submits to it, so renames only run while the window has been shown.
     */
    ExecutorService executorPool;

    /**
     * Its items are a fresh copy built from fileItems whenever a filter, sort or setFileItems
     * changes them, so rename previews and doRename see only the rows left by the current filter.
     */
    TableView<FileItem> tableView;

    /**
     * Master list that every filter and sort choice starts from; the table never edits its
     * membership, only the FileItem objects inside it.
     */
    ObservableList<FileItem> fileItems;

    //编号
    TextField num_preTextField;
    Spinner<Integer> num_beginNumSpinner, num_lenSpinner;
    TextField num_lastTextField;
    //查找替换
    TextField replace_oldTextField, replace_newTextField;
    CheckBox replace_extCheckBox, replace_regCheckBox;
    //位置替换
    Spinner<Integer> pos_beginNumSpinner, pos_endSpinner;
    TextField pos_replaceTextField;
    //过滤/排序
    ComboBox filterBox, sortBox;
    /**
     * Categories that have their own filter entry; the "其他" filter keeps items whose category is
     * not in this set, matched exactly and case-sensitively.
     */
    Set<String> typeSet = new HashSet<>(Arrays.asList("audio,video,image,srt,doc,zip,apk".split(",")));

    //追加文本/序号
    ComboBox<String> append_posComboBox, append_typeComboBox;
    Spinner<Integer> append_posSpinner, append_beginNumSpinner, append_lenSpinner;
    HBox append_hbox;
    TextField append_textField;
    HBox append_numHbox;

    /**
     * Assigned in start; hide and show use it directly.
     */
    private Stage stage;

    public RenameView(ObservableList<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public static void main(String[] args) {
        launch(args);
    }

    public ObservableList<FileItem> getFileItems() {
        return fileItems;
    }

    /**
     * Resets both boxes before installing the sorted copy; changing their values can fire their
     * listeners, which replace the table items, so the final setItems call is what leaves the
     * table sorted by the ascending name comparator.
     */
    public void setFileItems(ObservableList<FileItem> fileItems) {
        this.fileItems = fileItems;
        ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
        filterItems.addAll(this.fileItems);
        FXCollections.sort(filterItems, new FileNameComparator(true));
        filterBox.setValue("全部");
        sortBox.setValue("名称升序");
        tableView.setItems(filterItems);
    }

    public void hide() {
        stage.hide();
    }

    /**
     * Brings an already visible window forward instead of calling show again.
     */
    public void show() {
        if (stage.isShowing()) {
            stage.toFront();
        } else {
            stage.show();
        }
    }

    /**
     * 通过编号命名
     */
    public void renameByNumber() {
        // Builds each name as prefix + number + suffix + original extension, with the number
        // counting up by one per visible row in table order. Example: prefix img_, start 1, length
        // 0, rows a.jpg and b.jpg give img_1.jpg and img_2.jpg, provided the extension helper
        // returns jpg.
        String pre = num_preTextField.getText();
        String last = num_lastTextField.getText();
        int begin = num_beginNumSpinner.getValue();
        int len = num_lenSpinner.getValue();
        StringBuffer stringBuffer = new StringBuffer();
        for (FileItem item : tableView.getItems()) {
            String name = item.getName();
            String ext = FileUtil.getExtension(name);
            // A folder keeps no extension, so a folder named v1.2 is renumbered as a whole rather
            // than keeping a .2 suffix.
            if ("folder".equalsIgnoreCase(item.getType())) {
                ext = "";// 对于文件夹， 忽略掉它的扩展名
            }
            // The buffer is reused across rows, so it must be emptied before each new name is
            // assembled.
            stringBuffer.delete(0, stringBuffer.length());
            if (StringUtils.isNotEmpty(pre)) {
                stringBuffer.append(pre);
            }
            // A length of 0 writes the plain number; any other length hands the number and length
            // to the pad helper.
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
            item.setNew_name(stringBuffer.toString());
        }
        tableView.refresh();
    }

    /**
     * 通过替换关键字重命名
     */
    public void renameByReplace() {
        // Rebuilds new_name from the original name on each call, so edits never accumulate across
        // keystrokes.
        String oldStr = replace_oldTextField.getText();
        String newStr = replace_newTextField.getText();
        boolean replace_ext = replace_extCheckBox.isSelected();
        // With an empty search string the method returns without touching any row, leaving
        // new_name as the last tab computed it.
        if (StringUtils.isEmpty(oldStr)) {
            return;
        }
        // In regex mode the pattern is made case-insensitive with the inline (?i) flag; plain mode
        // uses literal, case-sensitive String.replace.
        if (replace_regCheckBox.isSelected()) {
            oldStr = "(?i)" + oldStr;
        }
        for (FileItem item : tableView.getItems()) {
            String name = item.getName();
            try {
                // When the extension checkbox is on, the whole name including the extension is
                // searched; otherwise only the base name is, and the extension is glued back
                // afterwards.
                if (replace_ext) { // 全部替换
                    if (replace_regCheckBox.isSelected()) {
                        name = name.replaceAll(oldStr, newStr);
                    } else {
                        name = name.replace(oldStr, newStr);
                    }
                } else {// 只替换basename
                    String ext = FileUtil.getExtension(name);
                    String basename = FileUtil.getBaseName(name);
                    // Folders are treated as having no extension, so their full name is the base
                    // name that gets searched.
                    if ("folder".equalsIgnoreCase(item.getType())) {
                        ext = "";// 对于文件夹， 忽略掉它的扩展名
                        basename = name;
                    }
                    // Example in regex mode with the "前3位" preset ^.{3} and an empty replacement:
                    // base name abcdef of abcdef.txt becomes def, giving def.txt.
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
                // 如果正则表达式写错了，抛出异常时什么都不做
            }
            // If the pattern fails to compile, the exception comes from replaceAll before name is
            // reassigned, so the row's new_name is set back to its unchanged original name.
            item.setNew_name(name);
        }
        tableView.refresh();
    }

    /**
     * 通过位置替换重命名
     */
    private void renameByPos() {
        // Converts the 1-based inclusive start position to a 0-based index; the 1-based inclusive
        // end equals the 0-based exclusive end, so it is used as is.
        int start_pos = pos_beginNumSpinner.getValue() - 1;
        int end_pos = pos_endSpinner.getValue();
        String replaceText = pos_replaceTextField.getText();

        // Example: start 6 and end 4 give indexes 5 and 4 and are refused; start 5 and end 4 give
        // 4 and 4, which replaces nothing and simply inserts the text before the fifth character.
        if (end_pos < start_pos) {
            TooltipUtil.warn(null, "结束位置不能小于起始位置");
            return;
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (FileItem item : tableView.getItems()) {
            // Per-row copies so clamping the end for a short name does not affect the next row.
            int item_start_pos = start_pos;
            int item_end_pos = end_pos;
            String name = item.getName();
            String ext = FileUtil.getExtension(name);
            String basename = FileUtil.getBaseName(name);
            stringBuffer.delete(0, stringBuffer.length());
            if ("folder".equalsIgnoreCase(item.getType())) {
                ext = "";// 对于文件夹， 忽略掉它的扩展名
                basename = name;
            }
            // A start beyond the base name skips the row entirely, leaving its new_name as before.
            if (item_start_pos >= basename.length()) {
                continue;
            }
            // The end is clamped to the base name length so substring cannot go out of range.
            if (item_end_pos >= basename.length()) {
                item_end_pos = basename.length();
            }
            if (item_start_pos > 0) {
                stringBuffer.append(basename.substring(0, item_start_pos));
            }
            stringBuffer.append(replaceText);
            // Example: base name abcdef, positions 2 to 4, text X gives a + X + ef, so aXef; the
            // extension is then re-appended.
            stringBuffer.append(basename.substring(item_end_pos));
            if (StringUtils.isNotEmpty(ext)) {
                stringBuffer.append(".").append(ext);
            }
            item.setNew_name(stringBuffer.toString());
        }
        tableView.refresh();
    }

    /**
     * 通过追加文本或序号重命名
     */
    public void renameByAppend() {
        // 方式
        String pos_type = append_posComboBox.getValue();
        // 指定位置
        int append_pos = append_posSpinner.getValue();
        // 类型
        String append_type = append_typeComboBox.getValue();
        // 追加文本
        String append_str = append_textField.getText();
        // 追加序号
        int append_start = append_beginNumSpinner.getValue();
        int append_len = append_lenSpinner.getValue();

        // Reads all controls once, then for each visible row puts the text or the next sequence
        // number before the full name, after the base name, or at an index in the base name.
        // Insertion at the index only happens when the index is not past the base name; otherwise
        // the row keeps its previous new_name.
        StringBuffer stringBuffer = new StringBuffer();
        for (FileItem item : tableView.getItems()) {
            String name = item.getName();
            String ext = FileUtil.getExtension(name);
            String basename = FileUtil.getBaseName(name);
            stringBuffer.delete(0, stringBuffer.length());
            if ("folder".equalsIgnoreCase(item.getType())) {
                ext = "";// 对于文件夹， 忽略掉它的扩展名
                basename = name;
            }
            // "加到名称前" prefixes the full name including its extension, while the other two modes
            // work on the base name and re-append the extension.
            if ("追加文本".equalsIgnoreCase(append_type)) {// 追加文本
                if ("加到名称前".equalsIgnoreCase(pos_type)) {
                    item.setNew_name(append_str + name);
                } else if ("加到名称后".equalsIgnoreCase(pos_type)) {
                    item.setNew_name(basename + append_str + (StringUtils.isNotEmpty(ext) ? "." + ext : ""));
                } else if ("加到指定位置".equalsIgnoreCase(pos_type)) {
                    // Index 0 inserts before the first character. Example: base name abcd, index
                    // 2, text X gives abXcd; index 5 leaves the row unchanged.
                    if (append_pos <= basename.length()) {
                        String new_name = basename.substring(0, append_pos) + append_str + basename.substring(append_pos);
                        if (StringUtils.isNotEmpty(ext)) {
                            new_name += "." + ext;
                        }
                        item.setNew_name(new_name);
                    }
                }
            } else if ("追加序号".equalsIgnoreCase(append_type)) {
                //取序号
                if (append_len == 0) {
                    // The sequence number is consumed before the position check, so a row skipped
                    // because the index is past its base name still uses up a number. Example:
                    // start 1, rows ab.txt and abcde.txt at index 3 give abcde.txt -> abc2de.txt.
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
                            new_name += "." + ext;
                        }
                        item.setNew_name(new_name);
                    }
                }
            }
        }
        tableView.refresh();
    }

    /**
     * 编号格式面板
     */
    public Tab getNumberTab() {
        // Builds the numbering tab and assigns its four control fields; every text or value change
        // reruns renameByNumber over the visible rows.
        Tab tab1 = new Tab("序号格式");
        tab1.setClosable(false);
        HBox numHbox = new HBox();
        numHbox.setPadding(new Insets(15));
        numHbox.setAlignment(Pos.CENTER_LEFT);
        numHbox.getChildren().add(new Label("前面字符："));
        num_preTextField = new TextField();
        num_preTextField.setPrefWidth(150);
        num_preTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByNumber());
        numHbox.getChildren().add(num_preTextField);
        numHbox.getChildren().add(new Label("       开始序号："));
        // Start number ranges 0 to 99999999, initially 1, step 1.
        num_beginNumSpinner = new Spinner<>(0, 99999999, 1, 1);
        num_beginNumSpinner.setEditable(true);
        num_beginNumSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByNumber();
            }
        });
        // Only digits are accepted while typing; any other character restores the previous text.
        // An empty editor is refused as well. The other spinners use the same filter.
        num_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                num_beginNumSpinner.getEditor().setText(oldValue);
            }
        });
        num_beginNumSpinner.setPrefWidth(80);
        numHbox.getChildren().add(num_beginNumSpinner);
        numHbox.getChildren().add(new Label("       固定长度："));
        // Fixed length ranges 0 to 10; 0 means no padding is requested.
        num_lenSpinner = new Spinner<>(0, 10, 0, 1);
        num_lenSpinner.setEditable(true);
        num_lenSpinner.setPrefWidth(80);
        num_lenSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                num_lenSpinner.getEditor().setText(oldValue);
            }
        });
        num_lenSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByNumber();
            }
        });
        numHbox.getChildren().add(num_lenSpinner);
        numHbox.getChildren().add(new Label("       后面字符："));
        num_lastTextField = new TextField();
        num_lastTextField.setPrefWidth(150);
        num_lastTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByNumber());
        numHbox.getChildren().add(num_lastTextField);
        tab1.setContent(numHbox);
        return tab1;
    }

    /**
     * 查找替换面板
     */
    public Tab getReplaceTab() {
        // Builds the find/replace tab; each of the two text fields and two checkboxes reruns
        // renameByReplace on change.
        Tab tab1 = new Tab("查找替换");
        tab1.setClosable(false);
        HBox hBox = new HBox(20);
        hBox.setPadding(new Insets(15));
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getChildren().add(new Label("查找："));
        replace_oldTextField = new TextField();
        replace_oldTextField.setPrefWidth(200);
        replace_oldTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByReplace());
        hBox.getChildren().add(replace_oldTextField);
        MenuItem menuItem1 = new MenuItem("中文");
        menuItem1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Each preset only fills the search field; its text listener then reruns the
                // preview, but the patterns only act as regexes when the 正则替换 box is ticked.
                replace_oldTextField.setText("[\\u4e00-\\u9fa5]");
            }
        });
        MenuItem menuItem2 = new MenuItem("数字");
        menuItem2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                replace_oldTextField.setText("[0-9]");
            }
        });
        MenuItem menuItem3 = new MenuItem("字母");
        menuItem3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                replace_oldTextField.setText("[a-zA-Z]");
            }
        });
        MenuItem menuItem4 = new MenuItem("前3位");
        menuItem4.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                replace_oldTextField.setText("^.{3}");
            }
        });
        MenuItem menuItem5 = new MenuItem("后5位");
        menuItem5.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                replace_oldTextField.setText(".{5}$");
            }
        });
        // Regex mode starts off, so the presets are replaced literally until it is ticked.
        replace_regCheckBox = new CheckBox("正则替换");
        replace_regCheckBox.setSelected(false);
        replace_regCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                renameByReplace();
            }
        });
        hBox.getChildren().add(replace_regCheckBox);

        MenuButton menuButton = new MenuButton("常见正则", null,
            menuItem1, menuItem2, menuItem3, menuItem4, menuItem5);
        hBox.getChildren().add(menuButton);

        hBox.getChildren().add(new Label("替换成："));
        replace_newTextField = new TextField();
        replace_newTextField.setPrefWidth(200);
        replace_newTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByReplace());
        hBox.getChildren().add(replace_newTextField);
        // Off by default, so extensions are protected from replacement unless the user opts in.
        replace_extCheckBox = new CheckBox("允许替换文件扩展名");
        replace_extCheckBox.setSelected(false);
        replace_extCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                renameByReplace();
            }
        });
        hBox.getChildren().add(replace_extCheckBox);
        tab1.setContent(hBox);
        return tab1;
    }

    /**
     * 追加文本/序号面板
     */
    public Tab getAppendTab() {
        // Builds the append tab; the combo boxes add or remove controls from append_hbox so only
        // the inputs relevant to the chosen mode are shown, and every change reruns
        // renameByAppend.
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
        append_posComboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> value, String s, String t1) {
                if ("加到指定位置".equalsIgnoreCase(t1)) {
                    // Inserts the index spinner at position 1, right after the mode combo; the
                    // else branch removes it, which does nothing if it was not present.
                    append_hbox.getChildren().add(1, append_posSpinner);
                } else {
                    append_hbox.getChildren().remove(append_posSpinner);
                }
                renameByAppend();
            }
        });
        append_hbox.getChildren().add(append_posComboBox);

        // Insertion index ranges 0 to 100 and starts at 1, meaning after the first character.
        append_posSpinner = new Spinner<>(0, 100, 1, 1);
        append_posSpinner.setEditable(true);
        append_posSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByAppend();
            }
        });
        append_posSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                append_posSpinner.getEditor().setText(oldValue);
            }
        });
        append_posSpinner.setPrefWidth(80);

        append_typeComboBox = new ComboBox<>();
        append_typeComboBox.getItems().add("追加文本");
        append_typeComboBox.getItems().add("追加序号");
        append_typeComboBox.setValue("追加文本");
        append_typeComboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> value, String s, String t1) {
                if ("追加序号".equalsIgnoreCase(t1)) {
                    // Swaps the text field for the number box; the added node goes to the end of
                    // append_hbox, after the type combo.
                    append_hbox.getChildren().add(append_numHbox);
                    append_hbox.getChildren().remove(append_textField);
                } else {
                    append_hbox.getChildren().remove(append_numHbox);
                    append_hbox.getChildren().add(append_textField);
                }
                renameByAppend();
            }
        });
        append_hbox.getChildren().add(append_typeComboBox);

        append_textField = new TextField();
        append_textField.setPrefWidth(250);
        append_textField.setPromptText("要追加的文本");
        append_textField.textProperty().addListener((observable, oldValue, newValue) -> renameByAppend());
        append_hbox.getChildren().add(append_textField);

        // Built here but only placed in the layout when "追加序号" is chosen.
        append_numHbox = new HBox(20);
        append_numHbox.setAlignment(Pos.CENTER_LEFT);
        append_numHbox.getChildren().add(new Label("开始序号："));

        // Same ranges as the numbering tab: start 0 to 99999999, fixed length 0 to 10.
        append_beginNumSpinner = new Spinner<>(0, 99999999, 1, 1);
        append_beginNumSpinner.setEditable(true);
        append_beginNumSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByAppend();
            }
        });
        append_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                append_beginNumSpinner.getEditor().setText(oldValue);
            }
        });
        append_beginNumSpinner.setPrefWidth(80);
        append_numHbox.getChildren().add(append_beginNumSpinner);
        append_numHbox.getChildren().add(new Label("固定长度："));
        append_lenSpinner = new Spinner<>(0, 10, 0, 1);
        append_lenSpinner.setEditable(true);
        append_lenSpinner.setPrefWidth(80);
        append_lenSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                append_lenSpinner.getEditor().setText(oldValue);
            }
        });
        append_lenSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByAppend();
            }
        });
        append_numHbox.getChildren().add(append_lenSpinner);

        tab1.setContent(append_hbox);
        return tab1;
    }

    /**
     * 位置替换面板
     */
    public Tab getPositionTab() {
        // Builds the position tab; both spinners and the text field rerun renameByPos on change.
        Tab tab1 = new Tab("位置替换");
        tab1.setClosable(false);
        HBox numHbox = new HBox();
        numHbox.setPadding(new Insets(15));
        numHbox.setAlignment(Pos.CENTER_LEFT);
        numHbox.getChildren().add(new Label("从第   "));
        // Both positions are 1-based and range 1 to 9999; renameByPos converts them to string
        // indexes.
        pos_beginNumSpinner = new Spinner<>(1, 9999, 1, 1);
        pos_beginNumSpinner.setEditable(true);
        pos_beginNumSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByPos();
            }
        });
        pos_beginNumSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                pos_beginNumSpinner.getEditor().setText(oldValue);
            }
        });
        pos_beginNumSpinner.setPrefWidth(80);
        numHbox.getChildren().add(pos_beginNumSpinner);
        numHbox.getChildren().add(new Label("   位   到   第   "));
        pos_endSpinner = new Spinner<>(1, 9999, 1, 1);
        pos_endSpinner.setEditable(true);
        pos_endSpinner.setPrefWidth(80);
        pos_endSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d+")) {
                pos_endSpinner.getEditor().setText(oldValue);
            }
        });
        pos_endSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer integer, Integer t1) {
                renameByPos();
            }
        });
        numHbox.getChildren().add(pos_endSpinner);
        numHbox.getChildren().add(new Label("   位   替换为："));
        pos_replaceTextField = new TextField();
        pos_replaceTextField.setPrefWidth(250);
        pos_replaceTextField.textProperty().addListener((observable, oldValue, newValue) -> renameByPos());
        numHbox.getChildren().add(pos_replaceTextField);
        tab1.setContent(numHbox);
        return tab1;
    }


    @Override
    public void start(Stage primaryStage) {
        // Keeps the stage for show and hide, then builds the tabs before the table, although every
        // tab listener touches the table; the listeners only fire on user edits, after the table
        // exists.
        stage = primaryStage;
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/image/gardatra.png")));

        // Stops the pool on close, interrupting running rename tasks, and nulls it so the next
        // show creates a fresh one.
        stage.setOnCloseRequest(event -> {
            try {
                if (null != executorPool) {
                    executorPool.shutdownNow();
                    executorPool = null;
                }
            } catch (Exception e) {
                // ignore
            }
            stage.close();
        });

        stage.setTitle("批量重命名");

        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(15));

        // Tab order here is the order the user sees: numbering, find/replace, append, position.
        TabPane tabPane = new TabPane();
        tabPane.getTabs().add(getNumberTab());
        tabPane.getTabs().add(getReplaceTab());
        tabPane.getTabs().add(getAppendTab());
        tabPane.getTabs().add(getPositionTab());

        borderPane.setTop(tabPane);

        VBox tableBox = new VBox(5);
        tableBox.setAlignment(Pos.CENTER_LEFT);

        //工具栏：筛选、排序...
        HBox toolBar = new HBox();
        toolBar.setPadding(new Insets(10, 5, 10, 0));
        toolBar.setAlignment(Pos.CENTER_LEFT);
        toolBar.setSpacing(20);
        toolBar.setStyle("-fx-border-width: 1 0 0 0;"
            + "-fx-border-color: -fx-cell-border-base;");

        //筛选框
        filterBox = new ComboBox();
        // Labels map to category strings in the listener below; the order of the items is display
        // order only.
        filterBox.setPrefWidth(120);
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
        // Rebuilds the visible rows from the full fileItems list in its original order, so
        // choosing a filter drops any sort that was applied; a null or empty selection leaves the
        // table as is.
        filterBox.getSelectionModel().selectedItemProperty().addListener(
            new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    String newStr = (String) newValue;
                    if (StringUtils.isNotEmpty(newStr)) {
                        ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
                        if ("全部".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems);
                        } else if ("视频".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("video")).toList());
                        } else if ("字幕".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("srt")).toList());
                        } else if ("音频".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("audio")).toList());
                        } else if ("图片".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("image")).toList());
                        } else if ("文档".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("doc")).toList());
                        } else if ("压缩包".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("zip")).toList());
                        } else if ("APK".equalsIgnoreCase(newStr)) {
                            filterItems.addAll(fileItems.stream().filter(
                                item -> item.getCategory().equalsIgnoreCase("apk")).toList());
                        } else if ("其他".equalsIgnoreCase(newStr)) {
                            // Catch-all for categories without their own entry in typeSet.
                            filterItems.addAll(fileItems.stream().filter(
                                item -> !typeSet.contains(item.getCategory())).toList());
                        }
                        tableView.setItems(filterItems);
                    }
                }
            });

        toolBar.getChildren().add(filterBox);

        //排序框
        sortBox = new ComboBox();
        sortBox.setPrefWidth(120);
        sortBox.getItems().add("名称升序");
        sortBox.getItems().add("名称降序");
        sortBox.getItems().add("时间升序");
        sortBox.getItems().add("时间降序");
        sortBox.getItems().add("大小升序");
        sortBox.getItems().add("大小降序");
        sortBox.setFocusTraversable(false);
        sortBox.setValue("名称升序");
        // Rebuilds the visible rows as a sorted copy of the full fileItems list, so choosing a
        // sort drops any active filter.
        sortBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                String oldStr = (String) oldValue;
                String newStr = (String) newValue;
                ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
                // Acts only on a real change between two non-null values, so setting the same
                // value again or clearing the selection does nothing.
                if (null != oldStr && null != newStr && !oldStr.equalsIgnoreCase(newStr)) {
                    if (newStr.equalsIgnoreCase("名称升序")) {
                        filterItems.addAll(fileItems);
                        FXCollections.sort(filterItems, new FileNameComparator(true));
                    } else if (newStr.equalsIgnoreCase("名称降序")) {
                        filterItems.addAll(fileItems);
                        FXCollections.sort(filterItems, new FileNameComparator(false));
                    } else if (newStr.equalsIgnoreCase("时间升序")) {
                        // Time and size sorts use the natural ordering of the getter's result; the
                        // descending variants reverse that comparator.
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
            }
        });
        toolBar.getChildren().add(sortBox);

        //批量重命名按钮
        Button doRenameBtn = new Button("确定重命名");
        doRenameBtn.getStyleClass().add("rename_btn");
        doRenameBtn.setPrefWidth(120);
        doRenameBtn.setFocusTraversable(false);
        // Opens the confirmation dialog and, if accepted, starts the background rename of the
        // changed visible rows.
        doRenameBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                doRename();
            }
        });
        toolBar.getChildren().add(doRenameBtn);

        tableBox.getChildren().add(toolBar);

        // The table first shows fileItems itself; the runLater at the end of start replaces that
        // with a sorted copy.
        tableView = new TableView<>(fileItems);
        tableView.setEditable(true);
        tableView.getStyleClass().add("smallheader");
        // Leaves 40 pixels of the box height for the toolbar above the table.
        tableView.prefHeightProperty().bind(tableBox.heightProperty().subtract(40));

        TableColumn<FileItem, String> nameColumn = new TableColumn<FileItem, String>("名称") {
            {
                // Each column takes half the table width minus 40; the new-name column follows
                // this one's width.
                prefWidthProperty().bind(tableView.widthProperty().divide(2).subtract(40));
            }
        };
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.setCellFactory(param -> new TableCell<FileItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                // Returns early when the cell already holds the same string instance, keeping the
                // existing graphic instead of rebuilding it.
                if (item == getItem()) return;
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    setText("");
                    Text text = new Text(item);
                    text.getStyleClass().add("label");
                    // 不显示下划线
                    text.setUnderline(false);
                    text.setTextAlignment(TextAlignment.LEFT);
                    VBox box = new VBox(text);
                    box.setAlignment(Pos.CENTER_LEFT);
                    box.setStyle("-fx-padding: 0 0 0 10;");
                    BorderPane pane = new BorderPane();
                    pane.setCenter(box);
                    pane.setStyle("-fx-border-width: 0 0.4 0 0;"
                        + "-fx-border-color: -fx-cell-border-base;");

                    // Wrapping width tracks the cell pane minus 20 pixels, leaving room for the 10
                    // pixel left padding, so long names wrap instead of being cut off.
                    text.wrappingWidthProperty().bind(pane.widthProperty().subtract(20));

                    super.setGraphic(pane);
                }
            }
        });
        //窗口大小调整事件监听
        stage.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> value, Number number, Number t1) {
                // Refreshes the table whenever the window width changes so the rows are re-laid
                // out for the new size.
                tableView.refresh();
            }
        });
        //编辑列：新名称
        TableColumn<FileItem, String> newnameColumn = new TableColumn<FileItem, String>("新名称") {
            {
                // Kept equal to the name column so the two columns split the table evenly.
                prefWidthProperty().bind(nameColumn.widthProperty());
            }
        };
        newnameColumn.setCellValueFactory(new PropertyValueFactory<>("new_name"));
        newnameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        newnameColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<FileItem, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<FileItem, String> event) {
                // Stores a hand-edited name in the row's model so doRename sees it; a later change
                // in any tab overwrites it.
                event.getRowValue().setNew_name(event.getNewValue());
            }
        });

        tableView.getColumns().addAll(nameColumn, newnameColumn);

        tableView.setTableMenuButtonVisible(false);
        tableView.setPlaceholder(new Label("没有文件"));
        tableBox.getChildren().add(tableView);
        borderPane.setCenter(tableBox);

        Scene scene = new CustomScene(borderPane);
        // Application-modal, so other windows of the application block input while this one is
        // open.
        primaryStage.initModality(Modality.APPLICATION_MODAL);

        primaryStage.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Shows the main window's overlay while this window is visible and hides it again
                // on close.
                Main.overlayPan.setVisible(true);
                if (null == executorPool) {
                    // Pool is created lazily on first show and after each close, which nulls it.
                    executorPool = Executors.newFixedThreadPool(10);
                }
            }
        });
        primaryStage.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Main.overlayPan.setVisible(false);
            }
        });

        primaryStage.setScene(scene);
        // Window size is derived from the screen size by the given width and height factors.
        double[] screenSize = JavaFxSystemUtil.getScreenSizeByScale(0.6, 0.7);
        primaryStage.setWidth(screenSize[0]);
        primaryStage.setHeight(screenSize[1]);
        primaryStage.show();

        //按名称升序排序显示
        Platform.runLater(() -> {
            // Deferred until after show so the table starts sorted by the ascending name
            // comparator, matching the sort box's initial value.
            ObservableList<FileItem> filterItems = FXCollections.observableArrayList();
            filterItems.addAll(fileItems);
            FXCollections.sort(filterItems, new FileNameComparator(true));
            tableView.setItems(filterItems);
        });
    }

    /**
     * 批量重命名
     */
    public void doRename() {
        // Replaces the default buttons with 确定 and 取消 and waits for the user's choice before doing
        // anything.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Alerts.initTheme(alert.getDialogPane());
        alert.setTitle("操作确认");
        alert.setHeaderText(null);
        alert.setContentText("确定要执行批量重命名操作么？");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().add(new ButtonType("确定"));
        alert.getButtonTypes().add(new ButtonType("取消"));
        Optional<ButtonType> result = alert.showAndWait();
        // On the cancel text nothing is renamed and the dialog is closed; any other result starts
        // the background work.
        if (result.get().getText() != "取消") {
            // Runs off the FX thread so the waits on the rename tasks do not freeze the window.
            CompletableFuture.runAsync(() -> {
                try {
                    int index = 0;
                    // total and index count every visible row, including unchanged ones, so the
                    // progress message reads like (3 / 10) by row position rather than by rename
                    // count.
                    int total = tableView.getItems().size();
                    List<Future<Boolean>> futures = new ArrayList<>();
                    for (FileItem fileItem : tableView.getItems()) {
                        index++;
                        // Rows whose new name differs only in letter case from the current name
                        // are treated as unchanged and are not submitted.
                        if (!fileItem.getName().equalsIgnoreCase(fileItem.getNew_name())) {
                            int finalIndex = index;
                            futures.add(executorPool.submit(new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    // The trimmed new name is sent and also stored as the row's
                                    // name once the call returns, so a later run sees these rows
                                    // as unchanged.
                                    AliApiUtils.renameFile(fileItem.getDrive_id(),
                                        fileItem.getFile_id(), fileItem.getNew_name().trim());
                                    TooltipUtil.info("批量重命名",
                                        "（" + finalIndex + " / " + total
                                            + "） 正在重命名《"
                                            + fileItem.getName()
                                            + "》为《"
                                            + fileItem.getNew_name().trim()
                                            + "》");
                                    fileItem.setName(fileItem.getNew_name().trim());
                                    return true;
                                }
                            }));
                        }
                    }
                    //阻塞至重命名任务执行完成
                    for (Future<Boolean> renameFuture : futures) {
                        // Waits for every task; a task that threw makes get throw, which skips the
                        // refresh and success messages and reaches the catch block.
                        renameFuture.get();
                    }
                    //更新文件列表
                    // The parent id comes from the first visible row, so an empty table throws
                    // here and also ends in the catch without a success message.
                    var parentFileId = CompletableFuture.supplyAsync(() -> {
                        // Runs on the FX thread through Platform::runLater as the executor; the
                        // background thread blocks until the table is refreshed and the parent id
                        // is read.
                        tableView.refresh();
                        return tableView.getItems().get(0).getParent_file_id();
                    }, Platform::runLater).get();
                    // Asks the main window to refresh the listing for that parent folder.
                    Main.main.checkRefresh(parentFileId);
                    //消息提示
                    TooltipUtil.success("批量重命名", "批量重命名执行成功！");
                    // The success alert is created on the FX thread because dialogs must be built
                    // and shown there.
                    Platform.runLater(() -> {
                        Alerts.info("", "批量重命名", "批量重命名执行成功！").show();
                    });

                } catch (Exception e) {
                    // On any failure the table is refreshed on the FX thread so rows already
                    // renamed show their new names, and a warning is shown.
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        tableView.refresh();
                        TooltipUtil.warn(null, "批量重命名执行失败！");
                    });
                }
            });
        } else {
            alert.close();
        }
    }

}
