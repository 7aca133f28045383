/*
 * Shows a lock dialog that asks for the safety password. The trimmed input is compared with the
 * user's "safe_pwd" setting, and the check is reached both from the Unlock button and from Enter
 * in the password field. On a match, the "app_locked" setting is cleared, a success message is
 * published, the dialog closes, and dialogCallback.onOk receives the trimmed password. On a
 * mismatch, a message dialog is shown and this dialog stays open.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.Spacer;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class UnlockDialog extends ModalDialog {
    private PasswordTextField textField;

    private String contentText;

    public UnlockDialog(ModalPane modalPane, String title, String description, String contentText) {
        super(modalPane);

        // With Escape disabled and the header close button hidden, neither of them can dismiss the
        // lock dialog.
        setEscToClose(false);

        this.contentText = contentText;
        setId("unlock-dialog");
        this.closeButton.setVisible(false);
        header.setTitle(title);
        header.setDescription(description);
        
        content.setBody(createContent());
        content.setFooter(createFooter());

        content.setPrefSize(600, 300);
        content.setPadding(new Insets(50, 20, 20, 50));
        // Each time the dialog is shown, focus is moved into the password field.
        setOnShow((Event event) -> {
            focus();
        });

    }

    /**
     * A background thread asks for focus on the FX thread every 100 ms until the field reports
     * focus. It gives up after 11 tries, about 1.1 seconds.
     */
    private void focus() {
        new Thread(() -> {
            int tryNum = 0;
            while (!textField.isFocused() && tryNum <= 10) {
                tryNum++;
                Platform.runLater(() -> {
                    textField.requestFocus();
					
				});
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    protected HBox createFooter() {
        Button okBtn = new Button("解锁");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        // The same check as the Enter handler in createContent. It is bound to a mouse click, so
        // it fires only when the button is clicked.
        okBtn.setOnMouseClicked(e -> {
            try {

                String check_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                if (!check_pwd.equals(textField.getPassword().trim())) {
                    MsgDialog dialog = new MsgDialog(BaseViewModel.modalPaneTop,"密码验证","安全密码密码不正确！");
                    dialog.show();
                    // Returning here skips close and the callback, so a wrong password leaves the
                    // dialog open.
                    return;
                } else {
                    //验证成功,解除锁定
                    BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "app_locked", "");
                    BaseViewModel.MsgCenter.publish("message", 200, "解锁成功！");
                }
            } catch (Exception ex) {

            }

                			// Reached after a successful check, and also when the check throws,
                			// because the catch block above does nothing.
                			close();
            if (null != this.dialogCallback) {
                this.dialogCallback.onOk(textField.getPassword().trim());
            }

        });
        HBox footer = new HBox(10, new Spacer(), okBtn);

        footer.getStyleClass().add("footer");

        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private VBox createContent() {

        textField = new PasswordTextField();
        // A primary-button double click selects all of the entered text.
        textField.setOnMouseClicked(p -> {
			if (p.getClickCount() >= 2 && p.getButton() == MouseButton.PRIMARY) {
                textField.selectAll();
            }

        });
        // Enter runs the same unlock check as the button. Every key press is consumed, not only
        // Enter.
        textField.setOnKeyPressed(event -> {
			if(event.getCode() == KeyCode.ENTER){
			  
                try {

                    String check_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                    if (!check_pwd.equals(textField.getPassword().trim())) {
                        MsgDialog dialog = new MsgDialog(BaseViewModel.modalPaneTop,"密码验证","安全密码密码不正确！");
                        dialog.show();
                        return;
                    } else {
                        //验证成功,解除锁定
                        BaseViewModel.putSetting(BaseViewModel.userRecord.getUser_id(), "app_locked", "");
                        BaseViewModel.MsgCenter.publish("message", 200, "解锁成功！");
                    }
                } catch (Exception ex) {

                }

                                close();
                if (null != this.dialogCallback) {
                    this.dialogCallback.onOk(textField.getPassword().trim());
                }
            }

			event.consume();
        });
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(textField, Priority.NEVER);
        HBox.setHgrow(textField, Priority.ALWAYS);

        FontIcon icon2 = new FontIcon(Feather.EYE_OFF);
        icon2.setCursor(Cursor.HAND);
        // Toggles visibility of the password. The icon shows EYE while the password is revealed
        // and EYE_OFF while it is hidden.
        icon2.setOnMouseClicked(e -> {
            icon2.setIconCode(textField.getRevealPassword() ? Feather.EYE_OFF : Feather.EYE);
            textField.setRevealPassword(!textField.getRevealPassword());
        });
        textField.setRight(icon2);

        HBox inputBox = new HBox(10);
        inputBox.setPadding(new Insets(10, 50, 10, 50));
        inputBox.setAlignment(Pos.CENTER_LEFT);
        // The label is added only when contentText is non-empty, and it is followed by a
        // full-width colon.
        if (StringUtils.isNotEmpty(contentText)) {
            inputBox.getChildren().add(new Label(contentText + "："));
        }
        inputBox.getChildren().add(textField);

        return new VBox(10, inputBox);

    }

}
