/*
 * Modal dialog that imports a share link and opens its file list. It prefills the link and
 * extraction code by scanning the clipboard when built, and again after a paste or when the info
 * icon is clicked. On import it checks the link format and extracts the share id. Then, on a
 * background thread, it fetches share info and a share token, saves a ShareRecord for the current
 * user, and opens ShareFileListDialog with that token on the FX thread.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.entity.ShareRecord;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/*--------------------------------------------------------------*
 |
 |  导入分享链接对话框
 |-------------------------------------------------------------*/
public final class ShareImportDialog extends ModalDialog {

    // -----
    // View.
    // -----
    private CustomTextField textField;

    /**
     * Editable, unlike in the share dialog; filled by parseFromStr or typed by the user, and
     * passed trimmed to getShareToken.
     */
    private CustomTextField pwdField;


    public ShareImportDialog(ModalPane modalPane) {
        super(modalPane);
        setId("input-dialog");
        header.setTitle("导入分享链接");
        header.setDescription(null);
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(700, 250);
        content.setPadding(new Insets(20, 20, 20, 20));
        setMoveNode();
    }

    /**
     * 对话框底部
     * @return 底部工具栏
     */
    protected HBox createFooter() {
        var closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7,20,7,20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnAction(event -> close());
        var okBtn = new Button("导入");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(event -> {
           String url = textField.getText().trim();
           if(StringUtils.isEmpty(url)) {
              BaseViewModel.MsgCenter.publish("message",500, "分享链接不能为空！");
              return;
          } else if (!url.startsWith("https://www.alipan.com/s/") && !url.startsWith("alipan.com/s/") && !url.startsWith("https://www.aliyundrive.com/s/") && !url.startsWith("aliyundrive.com/s/")) {
                BaseViewModel.MsgCenter.publish("message",500, "分享链接格式有误！必须为 https://www.aliyundrive.com/s/xxxxxxxxxxx 格式的链接 ");
                return;
            }
           String share_id = url.substring(url.indexOf(".com/s/")+".com/s/".length());
            String share_pwd = pwdField.getText().trim();
            // Eleven characters is the minimum id length; longer text after /s/ is kept whole in
            // share_id.
            if(StringUtils.isEmpty(share_id) || share_id.length()<11) {
                BaseViewModel.MsgCenter.publish("message",500, "分享链接格式太短！请检查是否为 https://www.aliyundrive.com/s/xxxxxxxxxxx 格式的链接 ");
                return;
            }
            new Thread(() -> {
                JSONObject shareInfoObj = BaseViewModel.aliWebApi.getShareInfo(share_id);
                // If share info cannot be fetched nothing further happens and the dialog stays
                // open.
                if(null != shareInfoObj) {
                    String share_name = shareInfoObj.getString("share_name");
                    String share_expiration = shareInfoObj.getString("expiration");
                    JSONObject tokenObj = BaseViewModel.aliWebApi.getShareToken(share_id, share_pwd);
                    // An empty token ends the import without a message, since the file list needs
                    // it.
                    String share_token = tokenObj.getString("share_token");
                    if(StringUtils.isNotEmpty(share_token)) {
                        // The record from getShareRecord is overwritten with the current user,
                        // share details, import time and code, then saved with createOrUpdate.
                        ShareRecord shareRecord =BaseViewModel.getShareRecord(share_id);
                        shareRecord.setUser_id(BaseViewModel.userRecord.getUser_id());
                        shareRecord.setShare_id(share_id);
                        shareRecord.setShare_name(share_name);
                        shareRecord.setShare_expiration(share_expiration);
                        shareRecord.setAdd_time(DateTime.now());
                        shareRecord.setShare_pwd(share_pwd);
                        try{
                            // A failed save is ignored, so the file list still opens.
                            BaseViewModel.shareRecordDao.createOrUpdate(shareRecord);
                        } catch (Exception e1) {
                        }
                        Platform.runLater(() ->{
                            new ShareFileListDialog(BaseViewModel.modalPane,share_id, share_token, share_name).show();
                      });
                    }

                }
            }).start();
        });
        var footer = new HBox(10, new Spacer(), closeBtn, okBtn);

        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private VBox createContent() {
        var contentVBox = new VBox(20);
        HBox tBox = new HBox(10);
        tBox.setPadding(new Insets(0, 20,0, 20));
        tBox.setAlignment(Pos.CENTER_LEFT);
        contentVBox.setAlignment(Pos.CENTER_LEFT);
        tBox.getChildren().add(new Label("分享链接："));
        // After a paste the whole field text is re-parsed, so pasting a full share message leaves
        // the rebuilt URL in this field and moves the code into pwdField.
        textField = new CustomTextField() {
            @Override
            public void paste() {
                super.paste();
                parseFromStr(textField.getText());
            }
        };
        textField.setPromptText("如：https://www.aliyundrive.com/s/fqu79Z2dBbu");
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(textField, Priority.NEVER);
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setText("");
        FontIcon strBtn = new FontIcon(Feather.INFO);
        strBtn.setCursor(Cursor.HAND);
        // Parses the field text, or the clipboard when the field is blank; consuming the event
        // stops the click from propagating further.
        strBtn.setOnMouseClicked(event -> {
            event.consume();
            String msg = textField.getText().trim();
            if (StringUtils.isEmpty(msg)) {
                msg = Utils.getClipboardString();
            }
            if(StringUtils.isNotEmpty(msg)) {
                parseFromStr(msg);
            }
        });
        textField.setRight(strBtn);
        tBox.getChildren().add(textField);

        tBox.getChildren().add(new Label("提取码："));
        pwdField = new CustomTextField();
        pwdField.setPromptText("无需提取码");
        pwdField.setMaxSize(100.0, Double.MAX_VALUE);
        VBox.setVgrow(pwdField, Priority.NEVER);
        HBox.setHgrow(pwdField, Priority.ALWAYS);
        tBox.getChildren().add(pwdField);
        contentVBox.getChildren().add(tBox);
        // Runs last because parseFromStr writes to both textField and pwdField, which must exist
        // by now.
        parseFromStr(Utils.getClipboardString());
        return contentVBox;
    }

    /**
     * 从字符串中提取分享连接和密码
     * @param msg 待解析的文本
     */
    private void parseFromStr(String msg) {
        // Text too short for the 11-character id or the 4-character code makes substring throw;
        // the catch swallows it, keeping whatever field was already set.
        try {
        if (StringUtils.isNotEmpty(msg)) {
            int pos = -1;
            if (msg.indexOf("aliyundrive.com/s/")>=0) {
                pos = msg.indexOf("aliyundrive.com/s/");
                if (pos >= 0) {
                    String url = "https://www." + msg.substring(pos, pos + "aliyundrive.com/s/".length() + 11);
                    textField.setText(url);
                }
            } else if (msg.indexOf("alipan.com/s/")>=0) {
                pos = msg.indexOf("alipan.com/s/");
                if (pos >= 0) {
                    String url = "https://www." + msg.substring(pos, pos + "alipan.com/s/".length() + 11);
                    textField.setText(url);
                }
            }
            // The separator forms collapse to "提取码" so the code starts right after it, and the
            // next four characters are taken: "提取码: ab12" becomes "提取码ab12" and yields "ab12".
            msg = msg.replace("提取码:", "提取码").replace("提取码：", "提取码").replace("提取码 ", "提取码").trim();
            pos = msg.indexOf("提取码");
            if (pos >= 0) {
                String linkPwd = msg.substring(pos + 3, pos + 7).trim();
                if (StringUtils.isNotEmpty(linkPwd)) {
                    pwdField.setText(linkPwd);
                }
            }
        }
        } catch (Exception e) {
        }
    }

}
