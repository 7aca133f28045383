/*
 * Shows a title and a message in the header, with an empty body and a single OK button that closes
 * the dialog; it is set to clear on close.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * @Description 消息对话框
 */
public final class MsgDialog extends ModalDialog {

    /**
     * 构造方法
     *
     * @param modalPane   承载的ModalPane窗口
     * @param title       标题
     * @param description 描述
     */
    public MsgDialog(ModalPane modalPane, String title, String description) {
        super(modalPane);
        setId("msg-dialog");
        setClearOnClose(true);

        header.setTitle(title);
        header.setDescription(description);

        // The Spacer fills the body, so the message text lives only in the header description and
        // the button stays at the bottom.
        content.setBody(new Spacer());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20, 20, 20, 20));

        // 绑定对话框移动
        setMoveNode();

    }

    // 对话框按钮
    @Override
    protected HBox createFooter() {

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        // Uses setOnAction rather than setOnMouseClicked, so pressing Enter on this default button
        // also closes the dialog.
        okBtn.setOnAction(e -> close());

        // Button bar
        HBox footer = new HBox(10, new Spacer(), okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }
}
