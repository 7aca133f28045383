/*
 * Lets the user set how many seconds to skip at the start and at the end of every item in one
 * folder. The setting is stored as a FileJumpRecord keyed by the folder's file id. The constructor
 * loads the existing record first, then builds the body, whose two spinners start from the stored
 * values, and then the footer, whose buttons read those spinners only when clicked. Saving or
 * clearing writes through BaseViewModel.fileJumpRecordDao.createOrUpdate, publishes a notice on
 * the message center and closes the dialog. An SQLException instead shows the error in the header
 * and keeps the dialog open. The two "current position" buttons fill a spinner from a running MPV
 * player.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;
import atlantafx.base.util.IntegerStringConverter;

import com.gardatra.entity.FileItem;
import com.gardatra.entity.FileJumpRecord;
import com.gardatra.utils.MpvRunUtils;
import com.gardatra.view.BaseViewModel;

import java.sql.SQLException;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * @Description 片头片尾设置对话框
 */
public final class FileJumpDialog extends ModalDialog {

    /**
     * Seconds to skip at the start and at the end; both are read by the OK handler at click time,
     * not when the dialog is built.
     */
    private Spinner<Integer> beginSpinner;
    private Spinner<Integer> endSpinner;
    /**
     * Loaded once in the constructor; the OK and clear handlers both change and persist this same
     * instance.
     */
    private FileJumpRecord fileJumpRecord;
    private FileItem fileItem;


    /**
     * 片头片尾设置
     *
     * @param modalPane 承载的ModalPane窗口
     * @param fileItem  要设置的文件夹
     */
    public FileJumpDialog(ModalPane modalPane, FileItem fileItem) {
        super(modalPane);
        this.fileItem = fileItem;
        // Must run before createContent below, because the spinners take their initial values from
        // this record.
        fileJumpRecord = BaseViewModel.getFileJumpRecord(fileItem.getFile_id());

        setId("input-dialog");
        // 对话框标题和描述内容
        header.setTitle("片头片尾设置");
        header.setDescription("文件夹《" + fileItem.getName() + "》下的所有内容播放时将自动跳过设定的秒数！");
        // 对话框内容和按钮
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        setPadding(new Insets(20));
        content.setPadding(new Insets(20, 20, 20, 20));
        // 绑定对话框移动
        setMoveNode();
    }

    // 对话框按钮
    @Override
    protected HBox createFooter() {

        Button clearBtn = new Button("清除片头片尾设置");
        clearBtn.getStyleClass().add("danger");
        clearBtn.setPadding(new Insets(7, 20, 7, 20));
        // Clearing first asks for confirmation on the top modal pane so that the confirmation sits
        // above this dialog; only its callback touches the database.
        clearBtn.setOnMouseClicked(e -> {
            ConfirmDialog confirmDialog = new ConfirmDialog(BaseViewModel.modalPaneTop,
                    "清除片头片尾设置",
                    "文件夹《" + fileItem.getName() + "》下的所有内容将不自动跳过片头片尾。",
                    "是否确认要清除片头片尾设置？");
            confirmDialog.setClearOnClose(true);
            // 设置回调参数
            confirmDialog.setDialogCallback((String result) -> {
                try {
                    // Sets the file id explicitly so the saved row is keyed by this folder; both
                    // seconds become 0, which the OK handler also treats as "no skipping".
                    fileJumpRecord.setFile_id(fileItem.getFile_id());
                    fileJumpRecord.setStartSeconds(0);
                    fileJumpRecord.setEndSeconds(0);
                    BaseViewModel.fileJumpRecordDao.createOrUpdate(fileJumpRecord);
                    BaseViewModel.MsgCenter.publish("message", 200, "文件夹《" + fileItem.getName() + "》下的所有内容将不自动跳过片头片尾。");
                    // Closes only after the write succeeds; on failure the error replaces the
                    // header description and the dialog stays open.
                    close();
                } catch (SQLException ex) {
                    header.setDescription("清除片头片尾设置失败：" + ex.getMessage());
                }
            });
            confirmDialog.show();
        });
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e -> close());

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnMouseClicked(e -> {
            try {
                // Values come straight from the spinners, whose factories limit them to 0..999999.
                fileJumpRecord.setStartSeconds(beginSpinner.getValue());
                fileJumpRecord.setEndSeconds(endSpinner.getValue());
                BaseViewModel.fileJumpRecordDao.createOrUpdate(fileJumpRecord);
                StringBuffer msgBuffer = new StringBuffer();
                msgBuffer.append("文件夹《" + fileItem.getName() + "》下的所有内容将\r\n");
                System.out.println(beginSpinner.getValue());
                System.out.println(endSpinner.getValue());
                // When both values are zero, the prefix is discarded and the whole message is
                // replaced with the "not skipping" text. Otherwise each positive value adds its
                // own clause: begin 90 and end 0 gives the prefix, a line break and only "跳过片头 90
                // 秒！".
                if (beginSpinner.getValue() == 0 && endSpinner.getValue() == 0) {
                    msgBuffer.delete(0, msgBuffer.length());
                    msgBuffer.append("文件夹《" + fileItem.getName() + "》下的所有内容将不自动跳过片头片尾。");
                } else {
                    if (beginSpinner.getValue() > 0) {
                        msgBuffer.append("跳过片头 ").append(beginSpinner.getValue()).append(" 秒！");
                    }

                    if (endSpinner.getValue() > 0) {
                        msgBuffer.append("跳过片尾 ").append(endSpinner.getValue()).append(" 秒！");
                    }
                }

                BaseViewModel.MsgCenter.publish("message", 200, msgBuffer.toString());
                close();
            } catch (SQLException ex) {
                // The dialog stays open so the user can try again; nothing has been published.
                header.setDescription("保存片头片尾设置失败：" + ex.getMessage());
            }
        });

        // Button bar
        HBox footer = new HBox(10, new Spacer(), closeBtn, clearBtn, okBtn);
        // The leading Spacer pushes the buttons to the right, in the order cancel, clear, OK.
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    // 对话框内容
    private VBox createContent() {
        // Range is 0..999999 seconds; the stored seconds are cast to int to match the Integer
        // spinner.
        beginSpinner = new Spinner<>(0, 999999, (int) fileJumpRecord.getStartSeconds());
        // Attaches AtlantaFX's integer converter so that text typed into the editable spinner
        // becomes its value.
        IntegerStringConverter.createFor(beginSpinner);
        beginSpinner.getStyleClass().add("split-arrows-horizontal");
        beginSpinner.setPrefWidth(60);
        beginSpinner.setEditable(true);
        beginSpinner.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(beginSpinner, Priority.NEVER);
        HBox.setHgrow(beginSpinner, Priority.ALWAYS);

        HBox inputBox = new HBox(10);
        inputBox.setAlignment(Pos.CENTER_LEFT);
        inputBox.getChildren().add(new Label("跳过片头长度（秒数）："));
        inputBox.getChildren().add(beginSpinner);

        Button clearbtn = new Button("清除");
        clearbtn.setOnMouseClicked(event -> {
            beginSpinner.getValueFactory().setValue(0);
            event.consume();
        });
        inputBox.getChildren().add(clearbtn);

        Button readPlayerBtn = new Button("当前播放位置");
        readPlayerBtn.setTooltip(new Tooltip("仅限MPV播放器下可获取"));
        readPlayerBtn.setDefaultButton(true);
        readPlayerBtn.setOnMouseClicked(event -> {
            // Asks MPV for the current playback position in seconds, with -1 as the fallback. Only
            // a positive result is applied, so 0 or -1 leaves the spinner unchanged.
            int timePos = MpvRunUtils.getMpvProperty("time-pos", -1);
            if (timePos > 0) {
                beginSpinner.getValueFactory().setValue(timePos);
            }
            event.consume();
        });
        inputBox.getChildren().add(readPlayerBtn);

        endSpinner = new Spinner<>(0, 999999, (int) fileJumpRecord.getEndSeconds());
        IntegerStringConverter.createFor(endSpinner);
        endSpinner.getStyleClass().add("split-arrows-horizontal");
        endSpinner.setPrefWidth(60);
        endSpinner.setEditable(true);
        endSpinner.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(endSpinner, Priority.NEVER);
        HBox.setHgrow(endSpinner, Priority.ALWAYS);

        HBox inputBox2 = new HBox(10);
        inputBox2.setAlignment(Pos.CENTER_LEFT);
        inputBox2.getChildren().add(new Label("跳过片尾长度（秒数）："));
        inputBox2.getChildren().add(endSpinner);

        Button clearbtn2 = new Button("清除");
        clearbtn2.setOnMouseClicked(event -> {
            endSpinner.getValueFactory().setValue(0);
            event.consume();
        });
        inputBox2.getChildren().add(clearbtn2);

        Button readPlayerBtn2 = new Button("当前播放位置");
        readPlayerBtn2.setTooltip(new Tooltip("仅限MPV播放器下可获取"));
        readPlayerBtn2.setDefaultButton(true);
        readPlayerBtn2.setOnMouseClicked(event -> {
            // Uses the remaining time rather than the position, because the end value counts
            // seconds back from the end. At 1:58:30 in a two-hour file this gives 90.
            int timePos = MpvRunUtils.getMpvProperty("time-remaining", -1);
            if (timePos > 0) {
                endSpinner.getValueFactory().setValue(timePos);
            }
            event.consume();
        });
        inputBox2.getChildren().add(readPlayerBtn2);

        return new VBox(10, inputBox, inputBox2, new Separator(Orientation.HORIZONTAL));
    }
}
