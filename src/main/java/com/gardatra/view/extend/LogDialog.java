/*
 * Shows a long text, the description argument, in a read-only, wrapped TextArea inside a scroll
 * pane. The pane is sized to the application window minus 100 pixels in each dimension, and a
 * single OK button closes it.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.view.BaseViewModel;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * @Description 自定义日志对话框
 */
public final class LogDialog extends ModalDialog {

    /**
     * 构造方法
     *
     * @param modalPane   承载的ModalPane窗口
     * @param title       标题
     * @param description 描述
     */
    public LogDialog(ModalPane modalPane, String title, String description) {
        super(modalPane);
        setId("log-dialog");

        header.setTitle(title);
        // The description is shown in the body instead, so the header keeps only the title.
        header.setDescription(null); // 不需要头部描述了

        // body 部分
        TextArea text = new TextArea(description);
        text.setWrapText(true);
        text.setEditable(false);
        text.setPrefSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        CustomScrollPane scrollPane = new CustomScrollPane();
        scrollPane.setContent(text);
        scrollPane.setPadding(new Insets(0, 0, 0, 0));    // 4方向的padding
        // Fitting both ways makes the text area follow the viewport's width and height.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        content.setBody(scrollPane);

        // footer 部分
        content.setFooter(createFooter());

        // The window size is read once, at construction: a 1280×800 window gives 1180×700, and
        // resizing the window later does not change it.
        content.setPrefSize(BaseViewModel.appStage.getWidth() - 100, BaseViewModel.appStage.getHeight() - 100);
        content.setPadding(new Insets(20, 20, 20, 20));    // 4方向的padding

        // 绑定对话框移动
        setMoveNode();

    }

    /**
     * Replaces the size set in the constructor; it takes effect only when called after
     * construction.
     */
    public void setSize(double width, double height) {
        content.setPrefSize(width, height);
    }

    // 对话框按钮
    @Override
    protected HBox createFooter() {

        Button okBtn = new Button("确定");
        // 按钮的四边留白
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        // okBtn作为默认按钮（比如可以用Enter触发）
        okBtn.setDefaultButton(true);
        // 点击或回车事件
        okBtn.setOnAction(e -> close());

        // Button bar
        HBox footer = new HBox(10, new Spacer(), okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }
}
