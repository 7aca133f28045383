/*
 * Dialog that sets one extraction code and one expiry on every share link in a list at once.
 * createContent builds the expiry toggle group, a date picker limited to the next 30 days, and a
 * code field filled only by a random generator. When the update button is clicked, createFooter
 * reads these controls and computes one expiration string. A background thread writes that string
 * and the code into each ShareLink, sends the list to AliWebApiUtils.updateShares, closes the
 * dialog and passes the same list to dialogCallback.onOk.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import cn.hutool.core.date.DateUtil;

import com.gardatra.feign.AliWebApiUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.share.ShareLink;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.controlsfx.control.HyperlinkLabel;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * 批量修改分享链接窗口
 */
public final class BatchEditShareDialog extends ModalDialog {

    /**
     * The caller's list is modified in place on the worker thread and returned to the callback.
     */
    private List<ShareLink> shareLinks;
    private CustomTextField pwdField;
    private DatePicker datePicker;
    private ToggleGroup toggleGroup;

    /**
     * Disables empty cells and any date before today or after today plus 30 days. The empty check
     * comes first because item is null for empty cells.
     */
    Callback<DatePicker, DateCell> shareDateCell = dp -> new DateCell() {
        @Override public void updateItem(LocalDate item, boolean empty) {
            super.updateItem(item, empty);
            // 只允许选择今天起 30 天内的日期
            if (empty || item.isBefore(LocalDate.now()) || item.isAfter(LocalDate.now().plusDays(30))) {
                setDisable(true);
            }
        }
    };

    public BatchEditShareDialog(ModalPane modalPane, List<ShareLink> shareLinks) {
        super(modalPane);
        this.shareLinks=shareLinks;
        setId("input-dialog");
        header.setTitle("批量修改分享链接");
        header.setDescription(null);

        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600,200);
        content.setPadding(new Insets(20));
        setMoveNode();
    }
    protected HBox createFooter(){
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7,20,7,20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e->close());

        Button okBtn = new Button("批量更新");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(e->{
            String share_pwd=pwdField.getText().trim();
            // The selected toggle cannot be null here, because the group listener reselects the
            // previous toggle on deselection. Its user data is "", "7", "30" or "custom".
            String timeOpt = (String)toggleGroup.getSelectedToggle().getUserData();
            String expiration;
            if("custom".equalsIgnoreCase(timeOpt)){
                // The chosen day is pinned to 23:59:59, so the link expires at the end of that day
                // before the RFC 3339 conversion.
                Date date = DateUtil.parse(datePicker.getValue()+" 23:59:59","yyyy-MM-dd HH:mm:ss");
                expiration = StringUtils.timeStampToRfc3339(date);
            }else if("30".equalsIgnoreCase(timeOpt)){
                expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(),30));
            }else if("7".equalsIgnoreCase(timeOpt)){
                expiration = StringUtils.timeStampToRfc3339(DateUtil.offsetDay(new Date(),7));
            }else{
                // 永久有效
                expiration ="";
            }


            // The expiration and code are computed once on the FX thread before this. The worker
            // only copies them into the links and calls the web API. The success message is posted
            // with Platform.runLater after updateShares returns, and then close and the callback
            // run on this worker thread.
            new Thread(()->{
                for(ShareLink shareLink:shareLinks){
                    shareLink.setShare_pwd(share_pwd);
                    shareLink.setExpiration(expiration);
                }
                AliWebApiUtils.updateShares(shareLinks);
                Platform.runLater(()->{
                    BaseViewModel.MsgCenter.publish("message",200,"批量更新分享链接成功！");
                });
                close();
                if(null!=dialogCallback){
                    dialogCallback.onOk(shareLinks);
                }
            }).start();
        });

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    private VBox createContent(){
        VBox contentVBox=new VBox(20);
        contentVBox.setAlignment(Pos.CENTER_LEFT);
        HBox infoBox=new HBox(10);
        infoBox.setAlignment(Pos.CENTER_LEFT);

        // Shows how many links will change, taken from the list size at construction time.
        HyperlinkLabel webLabel3=new HyperlinkLabel("为选中的"+shareLinks.size()+"个分享链接统一设置提取码和有效期");

        webLabel3.setStyle("-fx-background-color:-color-bg-subtle;-fx-padding: 10; ");
        webLabel3.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
        VBox.setVgrow(webLabel3, Priority.NEVER);
        HBox.setHgrow(webLabel3, Priority.ALWAYS);
        infoBox.getChildren().add(webLabel3);
        contentVBox.getChildren().add(infoBox);


        HBox timeHBox=new HBox(10);
        timeHBox.setAlignment(Pos.CENTER_LEFT);
        timeHBox.getChildren().add(new Label("有效期："));
        ToggleButton foreverBtn=new ToggleButton("永久有效");  //默认永久有效
        // Each toggle's user data is a key read by the footer's branches. The empty string falls
        // into the forever branch.
        foreverBtn.setUserData("");
        // This is selected before the toggle joins the group. When addAll adds it later, the group
        // records it as selected and the listener fires, hiding the date picker.
        foreverBtn.setSelected(true);
        foreverBtn.getStyleClass().add("left-pill");

        ToggleButton sevenBtn=new ToggleButton("7天有效");
        sevenBtn.getStyleClass().add("center-pill");
        sevenBtn.setUserData("7");

        ToggleButton monthBtn=new ToggleButton("30天有效");
        monthBtn.setUserData("30");
        monthBtn.getStyleClass().add("center-pill");


        ToggleButton customBtn=new ToggleButton("自定义日期");
        customBtn.setUserData("custom");
        customBtn.getStyleClass().add("right-pill");

        LocalDate today=LocalDate.now(ZoneId.systemDefault());
        final DateTimeFormatter formatter= DateTimeFormatter.ISO_DATE;
        datePicker=new DatePicker(today);
        datePicker.setDayCellFactory(shareDateCell);
        datePicker.setPromptText("yyyy-MM-dd");
        datePicker.setEditable(true);
        datePicker.setPrefWidth(140);

        // Formats and parses with ISO_DATE. Blank or unparsable typed text, such as "abc", falls
        // back to today instead of null, so the custom branch always has a date.
        datePicker.setConverter(new StringConverter<LocalDate>() {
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
                    return LocalDate.now(ZoneId.systemDefault());
                }
                try {
                    return LocalDate.parse(dateString, formatter);
                } catch (DateTimeParseException e){
                    return LocalDate.now(ZoneId.systemDefault());
                }
            }
        });
        toggleGroup=new ToggleGroup();
        // A null new toggle means the user clicked the selected button. Reselecting the old one
        // keeps exactly one option active. This listener is registered before the toggles are
        // added, so the initial selection also sets the picker's visibility.
        toggleGroup.selectedToggleProperty().addListener((ob,ov,nv)->{
            if(nv==null){
                // 不允许取消选中
                toggleGroup.selectToggle(ov);
            }else{
                if (null != datePicker) {
                    // 仅在自定义日期时显示日期选择器
                    datePicker.setVisible("custom".equalsIgnoreCase((String)nv.getUserData()));
                }
            }
        });
        toggleGroup.getToggles().addAll(foreverBtn,sevenBtn,
                monthBtn,customBtn);
        timeHBox.getChildren().addAll(new HBox(foreverBtn,sevenBtn,
                monthBtn,customBtn));
        timeHBox.getChildren().add(datePicker);
        contentVBox.getChildren().add(timeHBox);

        HBox pwdHBox=new HBox(10);
        pwdHBox.setAlignment(Pos.CENTER_LEFT);
        pwdHBox.getChildren().add(new Label("提取码："));
        pwdField=new CustomTextField("");
        // The field is read-only, so the code can only come from the refresh icon or the clear
        // button. Empty text leaves the links without a code.
        pwdField.setEditable(false);
        pwdField.setPromptText("无需提取码");
        pwdField.setMaxSize(150,Double.MAX_VALUE);
        VBox.setVgrow(pwdField, Priority.NEVER);
        HBox.setHgrow(pwdField, Priority.ALWAYS);
        FontIcon strBtn= new FontIcon(BootstrapIcons.ARROW_CLOCKWISE);
        strBtn.setCursor(javafx.scene.Cursor.HAND);
        // Builds a 4-character code from the 62 letters and digits, drawing each with
        // SecureRandom.
        strBtn.setOnMouseClicked((e)->{
            String chars="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            SecureRandom random=new SecureRandom();
            StringBuilder code=new StringBuilder();
            for(int i=0;i<4;i++){
                code.append(chars.charAt(random.nextInt(chars.length())));
            }
            pwdField.setText(code.toString());
        });
        pwdField.setRight(strBtn);
        pwdHBox.getChildren().add(pwdField);
        Button clearPwdBtn=new Button("清除");
        clearPwdBtn.setOnMouseClicked((e)->pwdField.setText(""));
        pwdHBox.getChildren().add(clearPwdBtn);
        contentVBox.getChildren().add(pwdHBox);

        return contentVBox;
    }
}
