/*
 * Asks for a single line of text and passes the trimmed result to dialogCallback.onOk, either from
 * the OK button or from Enter in the field. The constructor builds the body before the footer and
 * registers focus() to run when the dialog is shown. focus() moves keyboard focus into the field
 * and preselects the text before its last dot.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.utils.StringUtils;

import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * @Description 输入对话框
 */
public final class InputDialog extends ModalDialog {

    /**
     * Created in createContent; read by focus(), the OK handler and the key handler.
     */
    private TextField textField;
    private String contentText;
    /**
     * Overwritten by the constructor argument before the field is built, so this default only
     * stands until then.
     */
    private String initValue = "";

    /**
     * @param modalPane   承载的ModalPane窗口
     * @param title       标题
     * @param description 描述
     * @param contentText 输入框前的提示文字
     * @param initValue   输入框初始值
     */
    public InputDialog(ModalPane modalPane, String title, String description, String contentText, String initValue) {
        super(modalPane);
        this.contentText = contentText;
        this.initValue = initValue;
        setId("input-dialog");

        // 标题和描述内容
        header.setTitle(title);
        header.setDescription(description);

        // 内容和按钮
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20, 20, 20, 20));

        // 绑定对话框移动
        setMoveNode();

        setOnShow(event -> focus());
    }

    /**
     * @Description 加载后直接激活输入框
     */
    private void focus() {

        // Retries from a background thread because the field may not take focus right after the
        // dialog shows. Each request runs on the FX thread through runLater, 100 ms apart. It
        // stops once the field reports focus, or after at most 11 tries (tryNum 0 to 10).
        Thread mThread = new Thread(() -> {
            int tryNum = 0;
            while (!textField.isFocused() && tryNum <= 10) {
                tryNum++;
                Platform.runLater(() -> {
                    textField.requestFocus();
                    // Selects up to the last dot so that a file name's extension stays out of the
                    // selection: "movie.part1.mkv" selects "movie.part1", and text without a dot
                    // is not selected.
                    if (StringUtils.isNotEmpty(textField.getText()) && textField.getText().indexOf(".") != -1) {
                        textField.selectRange(0, textField.getText().lastIndexOf("."));
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
        });
        mThread.start();
    }

    // 对话框按钮
    @Override
    protected HBox createFooter() {

        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e -> close());

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnMouseClicked(e -> {
            // Unlike Enter, OK passes the trimmed text even when it is empty; the callback runs
            // after the dialog is closed.
            close();
            if (Objects.nonNull(dialogCallback)) {
                dialogCallback.onOk(textField.getText().trim());
            }
        });

        // Button bar
        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    // 对话框内容
    private VBox createContent() {
        textField = new TextField();
        textField.setOnKeyPressed(event -> {
            // Escape closes without calling the callback; Enter only acts when the trimmed text is
            // non-empty.
            if (event.getCode() == KeyCode.ESCAPE) {
                close();
            } else if (event.getCode() == KeyCode.ENTER) {
                String key = textField.getText().trim();
                if (StringUtils.isNotEmpty(key)) {
                    close();
                    if (Objects.nonNull(dialogCallback)) {
                        dialogCallback.onOk(textField.getText().trim());
                    }
                }
            }
            event.consume();
        });
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(textField, Priority.NEVER);
        HBox.setHgrow(textField, Priority.ALWAYS);

        textField.setText(initValue);

        HBox inputBox = new HBox(10);
        inputBox.setAlignment(Pos.CENTER_LEFT);
        // The label appears only when contentText is non-empty, with a full-width colon appended.
        if (StringUtils.isNotEmpty(contentText)) {
            inputBox.getChildren().add(new Label(contentText + "："));
        }
        inputBox.getChildren().add(textField);

        return new VBox(10, inputBox);
    }
}
