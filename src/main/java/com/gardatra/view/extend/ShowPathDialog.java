/*
 * Read-only dialog that shows path text in a wrapping, scrollable text area, with a button that
 * copies it to the clipboard. Its initial size follows the main window, and setSize can override
 * it.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class ShowPathDialog extends ModalDialog {

  // -----
  // Data.
  // -----
  private String description;


  public ShowPathDialog(ModalPane modalPane, String title, String description) {
    super(modalPane);
    this.description = description;
    setId("log-dialog");

    header.setTitle(title);
    header.setDescription(null);

    TextArea text = new TextArea(description);
    text.setWrapText(true);
    text.setEditable(false);
    text.setPrefSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

    CustomScrollPane scrollPane = new CustomScrollPane();
    scrollPane.setContent(text);
    scrollPane.setPadding(new Insets(0, 0, 0, 0));
    scrollPane.setFitToWidth(true);
    // Stretches the text area to the scroll pane's viewport in both directions.
    scrollPane.setFitToHeight(true);

    content.setBody(scrollPane);
    content.setFooter(createFooter());
    // A 1200×800 window gives a 1100×700 dialog; the size is read once here, so later window
    // resizing does not change it.
    content.setPrefSize(BaseViewModel.appStage.getWidth()-100, BaseViewModel.appStage.getHeight()-100);
    content.setPadding(new Insets(20, 20, 20, 20));

    setMoveNode();
  }

  /**
   * Replaces the size computed from the window in the constructor.
   */
  public void setSize(double width, double height) {
    content.setPrefSize(width, height);
  }

  /**
   * 对话框底部
   *
   * @return 底部工具栏
   */
  protected HBox createFooter() {
    var copyBtn = new Button("复制");
    copyBtn.setPadding(new Insets(7,20,7,20));
    copyBtn.setDefaultButton(true);
    copyBtn.setOnMouseClicked(event -> {
      // Copies the description passed to the constructor; the area is read-only, so it matches
      // what is shown.
      Utils.setClipboardString(description);
      BaseViewModel.MsgCenter.publish("message", 200,"路径信息已复制到剪贴板");
    });
    var okBtn = new Button("确定");
    okBtn.setPadding(new Insets(7,20,7,20));
    okBtn.setDefaultButton(true);
    okBtn.setOnMouseClicked(event -> close());
    var footer = new HBox(10, new Spacer(), copyBtn,okBtn);
    footer.getStyleClass().add("footer");
    VBox.setVgrow(footer, Priority.NEVER);
    HBox.setHgrow(footer, Priority.NEVER);
    return footer;
  }

}
