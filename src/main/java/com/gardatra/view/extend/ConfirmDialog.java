/*
 * Confirmation dialog with a message label and cancel and OK buttons. A key handler on the dialog
 * closes it on Escape; on Enter it closes it and calls the callback's onOk with an empty string,
 * the same as a click on OK. When the dialog is shown, a background loop moves focus to the OK
 * button. The constructor builds the footer before focus can run, because focus reads okBtn, which
 * the footer creates.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class ConfirmDialog extends ModalDialog {


    /**
     * Kept as a field so that the focus loop can target the button the footer creates.
     */
    private Button okBtn;

    public ConfirmDialog(ModalPane modalPane, String title, String description,String contentText){
        super(modalPane);
        setId("alert-dialog");
        header.setTitle(title);
        header.setDescription(description);
        content.setBody(new Label(contentText));
        content.setFooter(createFooter());
        content.setPrefSize(600,200);
        content.setPadding(new Insets(20,20,20,20));

        setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.ESCAPE){
                close();
            }else if(event.getCode()==KeyCode.ENTER){
                close();
                if(null!=dialogCallback){
                    dialogCallback.onOk("");
                }
            }
            event.consume();
        });
        setOnShow(event->focus());
        setMoveNode();
    }

    /**
     * Retries the focus request every 100 ms on the FX thread until the button has focus, with at
     * most 11 attempts.
     */
    private void focus(){
        new Thread(()->{
            int tryNum=0;
            while(!okBtn.isFocused() && tryNum<=10){
                tryNum++;
                Platform.runLater(()->okBtn.requestFocus());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
        }).start();
    }

    /**
     * Replaces the default 600 by 200 preferred size; CopyMoveDialog, for example, passes 500 by
     * 200.
     */
    public void setSize(double width,double height){
        content.setPrefSize(width, height);
    }

    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7,20,7,20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnAction(e->close());

        okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        // The dialog is closed before onOk runs, and the callback always receives an empty string
        // because this dialog takes no input.
        okBtn.setOnMouseClicked(e->{
            close();
           if (null!=dialogCallback){
               dialogCallback.onOk("");
           }
        });

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }
}
