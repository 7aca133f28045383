/*
 * Modal prompt that asks for a password, compares it with the user's stored "safe_pwd" setting
 * and, on a match, closes and passes the trimmed entry to the dialog callback. The constructor
 * builds the body and footer, then registers an on-show handler that marks the dialog as showing
 * and starts a background loop that moves keyboard focus into the field. Enter in the field and
 * the OK button both lead to checkAndSubmit. A mismatch shows an error message and leaves the
 * dialog open. pwd_checked records a successful check, and callers can read or reset it.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.Spacer;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import javafx.application.Platform;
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

public final class CheckPwdDialog extends ModalDialog {

    /**
     * Label text shown before the input; when it is null or empty, no label is added.
     */
    private String contentText;

    /**
     * Pane that hosts the mismatch message; when it is null, BaseViewModel.modalPaneTop is used
     * instead.
     */
    private ModalPane nextModalPane;

    private PasswordTextField textField;


    /**
     * Set to true only by a successful checkAndSubmit and never cleared here, so a caller that
     * reuses the dialog resets it through setPwd_checked.
     */
    private boolean pwd_checked=false;
    /**
     * Set to true by the on-show handler; this class never sets it back to false, so the owner
     * clears it through setShowing.
     */
    private boolean showing = false;

    public void setNextModalPane(ModalPane nextModalPane) {
        this.nextModalPane = nextModalPane;
    }

    public void setPwd_checked(boolean pwd_checked) {
        this.pwd_checked = pwd_checked;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public CheckPwdDialog(ModalPane modalPane, String title, String description, String contentText){
        super(modalPane);
        this.contentText=contentText;
        setId("check-dialog");
        header.setTitle(title);
        header.setDescription(description);
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600,300);
        content.setPadding(new Insets(50,20,20,50));
        setMoveNode();
        setOnShow(event->{
            showing=true;
            focus();
        });
    }

    /**
     * A focus request can be ignored until the dialog is actually laid out in the scene, so a
     * background thread retries every 100 ms and stops once the field has focus or after 11
     * attempts (tryNum 0 to 10). Each request is posted to the FX thread through runLater.
     */
    private void focus(){
        new Thread(()->{
            int tryNum=0;
            while(!textField.isFocused() && tryNum<=10){
                tryNum++;
                Platform.runLater(()->{
                    textField.requestFocus();
                    // When the pre-filled text contains a dot, only the part before the last dot
                    // is selected; for example, "report.v2.pdf" selects "report.v2".
                    if (StringUtils.isNotEmpty(textField.getText())&&textField.getText().indexOf(".")!=-1){
                        textField.selectRange(0,textField.getText().lastIndexOf("."));
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
        }).start();
    }

    /**
     * The OK button is the default button, so Enter fires it when the key is not consumed first.
     * Its action runs the same check as Enter in the field.
     */
    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7,20,7,20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e->close());

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e->checkAndSubmit());

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    /**
     * Compares the trimmed entry with the stored setting, which defaults to "". On a mismatch it
     * returns early, so neither close nor the callback runs. Any exception also returns early and
     * leaves the dialog open. On a match it closes the dialog first and then calls onOk.
     */
    private void checkAndSubmit(){
        try{
            String check_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(),"safe_pwd","");
            if (!check_pwd.equals(textField.getPassword().trim())){
                if (null==nextModalPane){
                    new MsgDialog(BaseViewModel.modalPaneTop,"密码验证","安全密码密码不正确！").show();
                }else{
                    new MsgDialog(nextModalPane,"密码验证","安全密码密码不正确！").show();
                }
                return;
            }
            pwd_checked=true;
        }catch (Exception exception){
            return;
        }
        close();
        if (null!=dialogCallback){
            dialogCallback.onOk(textField.getPassword().trim());
        }
    }

    private VBox createContent(){

        textField = new PasswordTextField();
        // A primary-button double click selects the whole entry.
        textField.setOnMouseClicked(p->{
            if(p.getClickCount()>=2 && p.getButton()==MouseButton.PRIMARY){
                textField.selectAll();
            }
        });
        // Escape closes the dialog. Enter submits only when the trimmed text is non-empty. Every
        // key press is then consumed so it does not reach outer handlers; typing still works
        // because characters arrive as separate key-typed events.
        textField.setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.ESCAPE){
                close();
            }else if(event.getCode()==KeyCode.ENTER){
                String key = textField.getText().trim();
                if (StringUtils.isNotEmpty(key)){
                    checkAndSubmit();
                }
            }
            event.consume();
        });
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(textField, Priority.NEVER);
        HBox.setHgrow(textField, Priority.ALWAYS);
        FontIcon icon= new FontIcon(Feather.EYE_OFF);
        icon.setCursor(Cursor.HAND);
        icon.setOnMouseClicked(e->{
            // The icon is chosen from the state before the toggle, so it shows an open eye while
            // the password is revealed and a crossed eye while it is hidden.
            icon.setIconCode(textField.getRevealPassword() ? Feather.EYE_OFF : Feather.EYE);
            textField.setRevealPassword(!textField.getRevealPassword());
        });
        textField.setRight(icon);

        HBox inputBox = new HBox(10);
        inputBox.setPadding(new Insets(10,50,10,50));
        inputBox.setAlignment(Pos.CENTER_LEFT);
        if (StringUtils.isNotEmpty(contentText)){
            inputBox.getChildren().add(new Label(contentText+"："));
        }
        inputBox.getChildren().add(textField);

        return new VBox(10, inputBox);
    }

    public boolean isPwd_checked() {
        return pwd_checked;
    }
}
