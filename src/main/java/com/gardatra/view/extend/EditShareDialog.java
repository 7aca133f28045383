/*
 * Edits one share link's title, expiration and extraction code. createContent builds the form from
 * the link's current values and records the initial period and date. The OK handler checks the
 * title, turns the chosen period into an expiration string and sends the update on a new thread.
 * On a non-null reply it builds a ShareLink from the submitted values, posts a success message,
 * closes and hands the result to the callback; on a null reply nothing more happens.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.share.ShareLink;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javafx.application.Platform;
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

/**
 * 修改单个分享链接：标题、有效期和提取码。保存成功后回调收到带新值的 ShareLink。
 */
public final class EditShareDialog extends ModalDialog {

    /**
     * Shared by all instances of the dialog for generating extraction codes.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ShareLink shareLink;
    private TextField textField;
    private CustomTextField pwdField;
    private DatePicker datePicker;
    private ToggleGroup toggleGroup;
    // 打开时的有效期选项和日期，未改动时保存沿用分享原有的过期时间
    private Toggle initialPeriod;
    private LocalDate initialDate;

    /**
     * 只允许选择今天起 30 天内的日期
     */
    Callback<DatePicker, DateCell> shareDateCell = dp -> new DateCell() {
        @Override
        public void updateItem(LocalDate item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells and days before today or after today plus 30 are disabled. now() is read
            // again on each cell update.
            if (empty || item.isBefore(LocalDate.now()) || item.isAfter(LocalDate.now().plusDays(30))) {
                setDisable(true);
            }
        }
    };

    public EditShareDialog(ModalPane modalPane, ShareLink shareLink) {
        super(modalPane);
        this.shareLink = shareLink;
        setId("input-dialog");
        header.setTitle("修改分享链接");
        // The header description shows the share URL.
        header.setDescription(shareLink.getShare_url());
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600, 200);
        content.setPadding(new Insets(20));
        setMoveNode();
    }

    protected HBox createFooter() {
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7, 20, 7, 20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e -> close());

        Button okBtn = new Button("保存修改");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e -> {
            String share_name = textField.getText().trim();
            // The title is checked after trimming, so a title of only spaces is refused and the
            // dialog stays open.
            if (StringUtils.isEmpty(share_name)) {
                BaseViewModel.MsgCenter.publish("message", 500, "分享链接标题不能为空！");
                return;
            }
            String share_pwd = pwdField.getText().trim();
            // The user data is one of "", "7", "30" or "custom", as set in createContent, where a
            // listener selects the previous toggle again whenever one is cleared.
            String timeOpt = (String) toggleGroup.getSelectedToggle().getUserData();
            // Stays empty for the forever option, whose empty user data matches none of the
            // branches below.
            String expiration = "";
            // Only the opening state passes this check. Forever with today's date keeps no
            // expiration, and custom with the original date resends the stored string instead of
            // rewriting it as the end of that day.
            if (toggleGroup.getSelectedToggle() == initialPeriod && initialDate.equals(datePicker.getValue())) {
                expiration = StringUtils.isEmpty(shareLink.getExpiration()) ? "" : shareLink.getExpiration();
            } else if ("custom".equalsIgnoreCase(timeOpt)) {
                // 自定义日期当天 23:59:59 过期
                Date date = DateUtil.parse(datePicker.getValue() + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                expiration = StringUtils.timeStampToRfc3339(date);
            } else if ("30".equalsIgnoreCase(timeOpt)) {
                // Seven- and 30-day periods count from the moment Save is pressed.
                expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 30));
            } else if ("7".equalsIgnoreCase(timeOpt)) {
                expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(), 7));
            }
            // An effectively final copy for the lambda, because expiration is reassigned above.
            String expiration2 = expiration;
            // The request runs off the JavaFX thread, so the dialog does not freeze while it
            // waits.
            new Thread(() -> {
                JSONObject obj = BaseViewModel.aliWebApi.updateShare(shareLink.getShare_id(), share_name, share_pwd, expiration2);
                // 请求失败时对话框保持打开
                if (null == obj) {
                    return;
                }
                // Built from the submitted values rather than from the reply.
                ShareLink result = new ShareLink();
                result.setShare_id(shareLink.getShare_id());
                result.setShare_name(share_name);
                result.setShare_pwd(share_pwd);
                result.setExpiration(expiration2);
                // The message goes through runLater, but close and the callback run on this worker
                // thread.
                Platform.runLater(() -> BaseViewModel.MsgCenter.publish("message", 200, "修改分享链接成功！"));
                close();
                if (null != dialogCallback) {
                    dialogCallback.onOk(result);
                }
            }).start();
        });

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private VBox createContent() {
        VBox contentVBox = new VBox(20);
        contentVBox.setAlignment(Pos.CENTER_LEFT);
        contentVBox.getChildren().add(new Label("分享链接标题："));
        textField = new TextField(shareLink.getShare_name());
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        HBox.setHgrow(textField, Priority.ALWAYS);
        contentVBox.getChildren().add(textField);

        HBox timeHBox = new HBox(10);
        timeHBox.setAlignment(Pos.CENTER_LEFT);
        timeHBox.getChildren().add(new Label("有效期："));
        ToggleButton foreverBtn = new ToggleButton("永久有效");
        // These user data strings are what the OK handler's branches match.
        foreverBtn.setUserData("");
        foreverBtn.getStyleClass().add("left-pill");
        ToggleButton sevenBtn = new ToggleButton("7天有效");
        sevenBtn.setUserData("7");
        sevenBtn.getStyleClass().add("center-pill");
        ToggleButton monthBtn = new ToggleButton("30天有效");
        monthBtn.setUserData("30");
        monthBtn.getStyleClass().add("center-pill");
        ToggleButton customBtn = new ToggleButton("自定义日期");
        customBtn.setUserData("custom");
        customBtn.getStyleClass().add("right-pill");

        // 已有有效期时以该日期作为自定义日期的初始值
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        boolean hasExpiration = StringUtils.isNotEmpty(shareLink.getExpiration());
        // parseUTC reads the stored expiration, and the local date is taken in the system zone;
        // for example, 20:00 UTC falls on the next day in a UTC+8 zone. This date may lie beyond
        // the 30 days the cells allow.
        LocalDate initDate = hasExpiration
                ? DateUtil.parseUTC(shareLink.getExpiration()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                : today;
        final DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
        datePicker = new DatePicker(initDate);
        datePicker.setDayCellFactory(shareDateCell);
        datePicker.setPromptText("yyyy-MM-dd");
        datePicker.setEditable(true);
        datePicker.setPrefWidth(140);
        // Text is in ISO yyyy-MM-dd form. Blank or unparsable input becomes today instead of null,
        // so typing an invalid date yields today.
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate localDate) {
                return localDate == null ? "" : formatter.format(localDate);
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
        toggleGroup.selectedToggleProperty().addListener((ob, ov, nv) -> {
            if (nv == null) {
                // 不允许取消选中
                toggleGroup.selectToggle(ov);
            } else {
                // The date picker is shown only while the custom option is selected.
                datePicker.setVisible("custom".equalsIgnoreCase((String) nv.getUserData()));
            }
        });
        toggleGroup.getToggles().addAll(foreverBtn, sevenBtn, monthBtn, customBtn);
        // The listener is added before this first selection, so the picker's visibility matches
        // it: shown for an existing expiration, hidden for forever.
        toggleGroup.selectToggle(hasExpiration ? customBtn : foreverBtn);
        // Recorded after the initial selection; the OK handler compares against these values to
        // detect an untouched period.
        initialPeriod = toggleGroup.getSelectedToggle();
        initialDate = initDate;
        timeHBox.getChildren().addAll(new HBox(foreverBtn, sevenBtn, monthBtn, customBtn), datePicker);
        contentVBox.getChildren().add(timeHBox);

        HBox pwdHBox = new HBox(10);
        pwdHBox.setAlignment(Pos.CENTER_LEFT);
        pwdHBox.getChildren().add(new Label("提取码："));
        // A null code shows as empty, and the OK handler then sends an empty code.
        pwdField = new CustomTextField(null == shareLink.getShare_pwd() ? "" : shareLink.getShare_pwd());
        // 提取码只能随机生成或清除
        pwdField.setEditable(false);
        pwdField.setPromptText("无需提取码");
        pwdField.setMaxSize(150, Double.MAX_VALUE);
        FontIcon strBtn = new FontIcon(BootstrapIcons.ARROW_CLOCKWISE);
        strBtn.setCursor(Cursor.HAND);
        strBtn.setOnMouseClicked(e -> {
            String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            StringBuilder pwd = new StringBuilder();
            // Four characters drawn from 62 letters and digits give 62^4 = 14,776,336 possible
            // codes.
            for (int i = 0; i < 4; i++) {
                pwd.append(chars.charAt(SECURE_RANDOM.nextInt(chars.length())));
            }
            pwdField.setText(pwd.toString());
        });
        pwdField.setRight(strBtn);
        Button clearPwdBtn = new Button("清除");
        // Clearing leaves an empty code, which shows the no-code prompt.
        clearPwdBtn.setOnMouseClicked(e -> pwdField.setText(""));
        pwdHBox.getChildren().addAll(pwdField, clearPwdBtn);
        contentVBox.getChildren().add(pwdHBox);
        return contentVBox;
    }
}
