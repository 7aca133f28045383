/*
 * Shows a modal form for setting a safety password, or for changing it when editFlag is true. In
 * change mode an extra old-password row is built and checked against the stored "safe_pwd"
 * setting. On OK the inputs are validated in order, and the first problem is written to msgLabel.
 * When every check passes, the trimmed new password is saved, a status message is published,
 * "SafePwdChange" is announced, the dialog closes and dialogCallback is notified. Each password
 * field selects all on a primary double click and has an eye icon that toggles whether its text is
 * shown.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.Spacer;

import com.gardatra.feign.SafeService;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class SetPasswordDialog extends ModalDialog {
    private Label msgLabel;
    private boolean editFlag=false;
    /**
     * Created only when editFlag is true and left null otherwise, so it may only be read in edit
     * mode.
     */
    private PasswordTextField oldPwd;
    private PasswordTextField newPwd;
    private PasswordTextField newCheckPwd;

    /**
     * 创建一个设置安全密码弹窗
     *
     * @param modalPane   弹窗面板
     * @param title       弹窗标题
     * @param description 弹窗描述
     * @param editFlag    是否为修改密码（需要输入旧密码）
     */
    public SetPasswordDialog(final ModalPane modalPane,
                             final String title, final String description,boolean editFlag
    ) {
        super(modalPane);
        setId("set-password-dialog");
        // Must be assigned before createBody below, which reads it to decide whether to build the
        // old-password row.
        this.editFlag=editFlag;

        header.setTitle(title);
        header.setDescription(description);
        content.setBody(createBody());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20, 20, 20, 20));

        setMoveNode();
    }

    /**
     * 主体部分
     *
     * @return 密码输入区域
     */
    @Override
    protected VBox createBody() {
        VBox vBox = new VBox(10);
        vBox.setPadding(new Insets(5, 10, 5, 10));
        if (editFlag){
            HBox oldBox = new HBox(10);
            oldBox.setAlignment(Pos.CENTER);
            oldBox.getChildren().add(new Label("   旧密码："));
            oldPwd =new PasswordTextField("");
            oldPwd.setOnMouseClicked(event -> {
                if (event.getClickCount() >= 2
                        && event.getButton() == MouseButton.PRIMARY) {
                    oldPwd.selectAll();
                }
            });
            oldPwd.setPrefWidth(250);
            FontIcon oldIcon=new FontIcon(Feather.EYE_OFF);
            oldIcon.setCursor(Cursor.HAND);
            oldIcon.setOnMouseClicked(event -> {
                // The icon is chosen from the state before the toggle. A revealed password
                // switches to the crossed-out eye and becomes hidden, and a hidden one switches to
                // the open eye and becomes shown.
                oldIcon.setIconCode(oldPwd.getRevealPassword()?Feather.EYE_OFF:Feather.EYE);
                oldPwd.setRevealPassword(!oldPwd.getRevealPassword());
            });
            oldPwd.setRight(oldIcon);
            oldBox.getChildren().add(oldPwd);
            vBox.getChildren().add(oldBox);
        }

        HBox newBox = new HBox(10);
        newBox.setAlignment(Pos.CENTER);
        newBox.getChildren().add(new Label("安全密码："));
        newPwd =new PasswordTextField("");
        newPwd.setOnMouseClicked(event -> {
            if (event.getClickCount() >= 2
                    && event.getButton() == MouseButton.PRIMARY) {
                newPwd.selectAll();
            }
        });
        newPwd.setPrefWidth(250);
        FontIcon newIcon=new FontIcon(Feather.EYE_OFF);
        newIcon.setCursor(Cursor.HAND);
        newIcon.setOnMouseClicked(event -> {
            newIcon.setIconCode(newPwd.getRevealPassword()?Feather.EYE_OFF:Feather.EYE);
            newPwd.setRevealPassword(!newPwd.getRevealPassword());
        });
        newPwd.setRight(newIcon);
        newBox.getChildren().add(newPwd);
        vBox.getChildren().add(newBox);

        HBox checkBox = new HBox(10);
        checkBox.setAlignment(Pos.CENTER);
        checkBox.getChildren().add(new Label("重复密码："));
        newCheckPwd =new PasswordTextField("");
        newCheckPwd.setOnMouseClicked(event -> {
            if (event.getClickCount() >= 2
                    && event.getButton() == MouseButton.PRIMARY) {
                newCheckPwd.selectAll();
            }
        });
        newCheckPwd.setPrefWidth(250);
        FontIcon checkIcon=new FontIcon(Feather.EYE_OFF);
        checkIcon.setCursor(Cursor.HAND);
        checkIcon.setOnMouseClicked(event -> {
            checkIcon.setIconCode(newCheckPwd.getRevealPassword()?Feather.EYE_OFF:Feather.EYE);
            newCheckPwd.setRevealPassword(!newCheckPwd.getRevealPassword());
        });
        newCheckPwd.setRight(checkIcon);
        checkBox.getChildren().add(newCheckPwd);
        vBox.getChildren().add(checkBox);

        HBox msgBox = new HBox(10);
        msgBox.setAlignment(Pos.CENTER);
        msgLabel=new Label();
        msgLabel.setAlignment(Pos.CENTER);
        // Holds one validation error at a time. The OK handler clears it before each attempt, so
        // only the current problem shows.
        msgLabel.getStyleClass().add("danger");
        msgBox.getChildren().add(msgLabel);
        vBox.getChildren().add(msgBox);

        return vBox;
    }

    /**
     * 底部节点
     *
     * @return 底部按钮栏
     */
    @Override
    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnAction(event -> close());

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(event -> {
            boolean success=false;
            try {
                // Cleared first so an error from an earlier attempt does not remain on screen
                // during this one.
                msgLabel.setText("");
                if (!editFlag){
                    success=checkNewPwd();
                }else {
                    String oldPassword =oldPwd.getPassword().trim();
                    // The stored password is compared with the trimmed input, so spaces typed
                    // around the old password are ignored.
                    String safe_pwd= BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                    if (StringUtils.isEmpty(oldPassword)){
                        msgLabel.setText("旧密码不能为空");
                    }else if (!safe_pwd.equals(oldPassword)){
                        msgLabel.setText("旧密码不正确");
                    }else {
                        success=checkNewPwd();
                    }
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
            if (success){
                // The steps run in order: listeners hear of the change, then the dialog closes,
                // then the caller's callback runs with an empty string.
                BaseViewModel.MsgCenter.publish("SafePwdChange","");
                close();
            }
            if (success&&null!=dialogCallback){
                dialogCallback.onOk("");
            }
        });

        HBox footer = new HBox(10,new Spacer(),closeBtn, okBtn);
        footer.getStyleClass().add("footer");

        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);

        return footer;
    }

    /**
     * Checks run in order and stop at the first failure: empty new password, empty repeat, then
     * mismatch. All comparisons use trimmed text, so "abc " and "abc" count as equal and "abc" is
     * stored. Returns true only when saveSetting completes without throwing, because success is
     * set after that call. Any exception is swallowed and yields false with no message shown.
     */
    private boolean checkNewPwd(){
        boolean success=false;
        try {
            if (StringUtils.isEmpty(newPwd.getPassword().trim())){
                msgLabel.setText("安全密码不能为空");
            }else if (StringUtils.isEmpty(newCheckPwd.getPassword().trim())){
                msgLabel.setText("重复密码不能为空");
            }else if (!newPwd.getPassword().trim().equals(newCheckPwd.getPassword().trim())){
                msgLabel.setText("两次输入的密码不一致");
            }else {
                SafeService.saveSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", newPwd.getPassword().trim());
                success=true;
                if (editFlag){
                    // The change and the first-time set differ only in wording. Both are published
                    // with status 200.
                    BaseViewModel.MsgCenter.publish("message",200,"安全密码已修改成功！");
                }else {
                    BaseViewModel.MsgCenter.publish("message",200,"安全密码已设置成功！");
                }
            }
        }catch (Exception exception){

        }
        return success;
    }

}
