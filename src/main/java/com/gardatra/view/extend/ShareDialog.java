/*
 * Modal dialog that creates a share link for one or more files. The constructor builds the body
 * (title field, expiry toggles with a date picker, optional extraction code) and then the footer.
 * The OK handler reads those controls, turns the chosen expiry into an RFC 3339 string and calls
 * the share API on a background thread. On success the link text goes to the clipboard on the FX
 * thread and the dialog closes, and a set dialogCallback then receives the title.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.Utils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.vo.ShareItemVo;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/*--------------------------------------------------------------*
 |
 |  文件分享对话框
 |-------------------------------------------------------------*/
public final class ShareDialog extends ModalDialog {

    /**
     * Shared by all instances; supplies the random characters for generated extraction codes.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Files to share; the OK handler uses the drive id of the first entry and the file ids of all
     * entries, so the list must hold at least one item.
     */
    private List<ShareItemVo> shareItemVos;

    // -----
    // View.
    // -----
    private TextField textField;

    /**
     * Not editable: only the refresh icon sets it and the clear button empties it, and an empty
     * value means the share has no code.
     */
    private CustomTextField pwdField;

    /**
     * Read only when the "custom" toggle is selected; the toggle group listener shows and hides
     * it.
     */
    private DatePicker datePicker;

    /**
     * Each toggle carries its expiry option as user data: "" (forever), "7", "30" or "custom".
     */
    private ToggleGroup toggleGroup;

    // -----
    // Data.
    // -----
    private String name;

    /**
     * name is the default title placed in the title field; the description shows the file count
     * from shareItemVos.size().
     */
    public ShareDialog(ModalPane modalPane, String name, List<ShareItemVo> shareItemVos) {
        super(modalPane);
        this.name = name;
        this.shareItemVos = shareItemVos;
        setId("input-dialog");
        header.setTitle("创建分享链接");
        header.setDescription("为选中的" + shareItemVos.size() + "个文件创建分享链接");
        // The body must be built before the footer, since the footer handler reads textField,
        // pwdField, toggleGroup and datePicker.
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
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
        var okBtn = new Button("创建分享链接");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(event -> {
            // 创建分享
           if(StringUtils.isEmpty(textField.getText().trim())) {
               BaseViewModel.MsgCenter.publish("message", 500,"分享链接标题不能为空！");
               return;
           }
           String share_pwd = pwdField.getText().trim();
           String share_name = textField.getText().trim();
           // The listener in createContent restores the previous toggle whenever the selection is
           // cleared, so a toggle is selected here.
           String timeOpt = (String) toggleGroup.getSelectedToggle().getUserData();
           // Stays empty for the forever option, and the empty string is passed to the API as the
           // expiration.
           String expiration = "";
           if("custom".equalsIgnoreCase(timeOpt)) {
               // A custom date expires at the end of that day: for a picked day D the parsed time
               // is D 23:59:59.
               Date date = DateUtil.parse(datePicker.getValue()+" 23:59:59", "yyyy-MM-dd HH:mm:ss");
               expiration = StringUtils.timeStampToRfc3339(date);
           } else if("30".equalsIgnoreCase(timeOpt)) {
               // Offsets from the moment of the click, so a click at 10:00 expires at 10:00 thirty
               // days later.
               expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 30));
           } else if("7".equalsIgnoreCase(timeOpt)) {
               expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 7));
           }
           // Effectively final copy so the background lambda can capture it.
           String expiration2 = expiration;
            // The network call runs off the FX thread; clipboard and message updates from it go
            // through Platform.runLater.
            new Thread(() -> {
                // All files are shared under the first item's drive id.
                JSONObject obj = BaseViewModel.aliWebApi.share(shareItemVos.get(0).getDrive_id(),
                        shareItemVos.stream().map(e->e.getFile_id()).collect(Collectors.toList()),
                        share_name, share_pwd, expiration2);
                if(null != obj) {
                    // A null response or one without share_url gives no clipboard text and leaves
                    // the dialog open.
                    if (obj.containsKey("share_url")) {
                        String share_url = obj.getString("share_url");
                        StringBuffer msgBuffer = new StringBuffer();
                        // Clipboard text is "《title》  url", with a second line "提取码：code" appended
                        // only when a code is set.
                        msgBuffer.append("《"+share_name+"》  ").append(share_url);
                        if(StringUtils.isNotEmpty(share_pwd)) {
                            msgBuffer.append("\r\n").append("提取码：").append(share_pwd);
                        }
                        Platform.runLater(() -> {
                            Utils.setClipboardString(msgBuffer.toString());
                            BaseViewModel.MsgCenter.publish("message",200 ,"创建分享链接成功！分享信息已拷贝至剪贴板！");
                        });
                        close();
                    }
                }
                // Runs whether or not the share succeeded, passing the current title text.
                if(null != dialogCallback) {
                    dialogCallback.onOk(textField.getText().trim());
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
        contentVBox.setAlignment(Pos.CENTER_LEFT);
        contentVBox.getChildren().add(new Label("分享链接标题："));
        textField = new TextField();
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(textField, Priority.NEVER);
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setText(name);
        contentVBox.getChildren().add(textField);

        HBox timeHBox = new HBox(10);
        timeHBox.setAlignment(Pos.CENTER_LEFT);
        timeHBox.getChildren().add(new Label("有效期："));
        var foreverBtn = new ToggleButton("永久有效");
        foreverBtn.setSelected(true);
        foreverBtn.setUserData("");
        foreverBtn.getStyleClass().add("left-pill");

        var sevenBtn = new ToggleButton("7天有效");
        sevenBtn.getStyleClass().add("center-pill");
        sevenBtn.setUserData("7");

        var monthBtn = new ToggleButton("30天有效");
        monthBtn.setUserData("30");
        monthBtn.getStyleClass().add("center-pill");

        var customBtn = new ToggleButton("自定义日期");
        customBtn.setUserData("custom");
        customBtn.getStyleClass().add("right-pill");
        //日期选择
        var today = LocalDate.now(ZoneId.systemDefault());
        final DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
        datePicker = new DatePicker(today);
        // Restricts selectable days to today through today plus 30 days.
        datePicker.setDayCellFactory(shareDateCell);
        datePicker.setPromptText("yyyy-MM-dd");
        datePicker.setEditable(true);
        datePicker.setPrefWidth(140);
        // Shows and parses dates in ISO yyyy-MM-dd form; blank or unparsable typed text falls back
        // to the day the dialog was built instead of clearing the value.
        datePicker.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate localDate) {
                if (localDate == null) {
                    return "";
                }
                return formatter.format(localDate);
            }

            @Override
            public LocalDate fromString(String dateString) {
                if (dateString == null || dateString.trim().isEmpty()) {
                    return today;
                }
                try {
                    return LocalDate.parse(dateString, formatter);
                } catch (DateTimeParseException e) {
                    return today;
                }
            }
        });

        toggleGroup = new ToggleGroup();
        // Clicking the selected toggle again clears the selection, so a null new value restores
        // the old toggle and one option always stays chosen; otherwise the date picker is shown
        // only while "custom" is chosen.
        toggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob, ov, nv) -> {
            if (nv == null) {
                toggleGroup.selectToggle(ov);
            } else {
                if(null != datePicker) {
                    datePicker.setVisible("custom".equalsIgnoreCase((String) nv.getUserData()));
                }
            }
        });
        toggleGroup.getToggles().addAll(foreverBtn, sevenBtn, monthBtn, customBtn);
        timeHBox.getChildren().addAll(new HBox(foreverBtn, sevenBtn, monthBtn, customBtn));
        timeHBox.getChildren().add(datePicker);
        contentVBox.getChildren().add(timeHBox);

        HBox pwdHBox = new HBox(10);
        pwdHBox.setAlignment(Pos.CENTER_LEFT);
        pwdHBox.getChildren().add(new Label("提取码："));
        pwdField = new CustomTextField();
        pwdField.setEditable(false);
        pwdField.setPromptText("无需提取码");
        pwdField.setMaxSize(150.0, Double.MAX_VALUE);
        VBox.setVgrow(pwdField, Priority.NEVER);
        HBox.setHgrow(pwdField, Priority.ALWAYS);
        //刷新
        var strBtn = new FontIcon(BootstrapIcons.ARROW_CLOCKWISE );
        strBtn.setCursor(Cursor.HAND);
        strBtn.setOnMouseClicked(event -> {
            // 随机生成4位提取码
            String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            StringBuilder pwd = new StringBuilder();
            // Four characters from a 62-character alphabet give 62^4 = 14,776,336 possible codes.
            for (int i = 0; i < 4; i++) {
                pwd.append(chars.charAt(SECURE_RANDOM.nextInt(chars.length())));
            }
            pwdField.setText(pwd.toString());
        });
        pwdField.setRight(strBtn);
        pwdHBox.getChildren().add(pwdField);
        Button clearPwdBtn = new Button("清除");
        clearPwdBtn.setOnMouseClicked(event -> {
            pwdField.setText("");
        });
        pwdHBox.getChildren().add(clearPwdBtn);
        contentVBox.getChildren().add(pwdHBox);
        return contentVBox;
    }

    /**
     * Disables empty cells and any day before today or after today plus 30 days; for example,
     * today plus 31 days cannot be picked.
     */
    Callback<DatePicker,DateCell> shareDateCell = picker ->new DateCell(){
        @Override public void updateItem(LocalDate item, boolean empty) {
            super.updateItem(item, empty);
            if(empty || item.isBefore(LocalDate.now())
                    || item.isAfter(LocalDate.now().plusDays(30))) {
                setDisable(true);
            }
        }
    };
}
