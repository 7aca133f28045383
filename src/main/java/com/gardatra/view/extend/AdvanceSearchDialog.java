/*
 * Builds an advanced-search form in a modal dialog and turns its inputs into query strings for
 * files and for folders. The constructor calls createContent, which creates and stores the input
 * controls, and then createFooter, whose search button reads those controls through
 * checkSearchParam. An empty result keeps the dialog open and posts a message. Otherwise the
 * dialog closes and the AdvanceSearchVo goes to dialogCallback.onOk.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.vo.AdvanceSearchVo;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 高级搜索对话框
 */
public final class AdvanceSearchDialog extends ModalDialog {

    CustomTextField nameTextField;
    /**
     * Filled by createContent in the same order as the type names in checkSearchParam, because the
     * two are matched by index.
     */
    List<CheckBox> typeCheckBoxList=new ArrayList<>();
    CheckBox jiamiCheckBox;
    CheckBox simiCheckBox;
    Spinner<Integer> minSizeSpinner,maxsizeSpinner;
    CustomTextField extField;

    public AdvanceSearchDialog(ModalPane modalPane, String title, String description, String contentText) {
        super(modalPane);

        setId("advance-search-dialog");
        header.setTitle(title);
        setClearOnClose(true);
        header.setDescription(description);
        content.setBody(createContent());
        content.setFooter(createFooter());
        content.setPrefSize(600,300);
        content.setPadding(new Insets(50,20,20,50));
        // Consumes clicks on the content so they do not propagate to parent nodes.
        content.setOnMouseClicked(Event::consume);

        setMoveNode();
    }
    protected HBox createFooter(){
        Button closeBtn = new Button("取消");
        closeBtn.setPadding(new Insets(7,20,7,20));
        closeBtn.setCancelButton(true);
        closeBtn.setOnMouseClicked(e->{close();});

        Button okBtn = new Button("搜索");
        okBtn.setPadding(new Insets(7,20,7,20));
        okBtn.setDefaultButton(true);
        // The dialog closes before the callback runs, and only when at least one condition was
        // entered.
        okBtn.setOnAction(e->{
            AdvanceSearchVo advanceSearchVo=checkSearchParam();
            if(advanceSearchVo.isEmpty()){
                // The dialog stays open here, so the user can add a condition and search again.
                BaseViewModel.MsgCenter.publish("message",500,"没有填写任何搜索条件");
                return;
            }
            close();
            if(null!=dialogCallback){
                dialogCallback.onOk(advanceSearchVo);
            }
        });

        HBox footer = new HBox(10, new Spacer(), closeBtn, okBtn);
        footer.getStyleClass().add("footer");
        VBox.setVgrow(footer, Priority.NEVER);
        HBox.setHgrow(footer, Priority.NEVER);
        return footer;
    }

    /**
     * Each clause is appended with a five-character " and " prefix, and the first prefix is cut
     * off at the end. The file query can take name, category, privacy, size and extension clauses.
     * The folder query takes only name and privacy clauses.
     */
    private AdvanceSearchVo checkSearchParam(){
        //文件表达式
        StringBuffer msgBuffer=new StringBuffer();
        //文件夹表达式
        StringBuffer folderBuffer=new StringBuffer();
        if(StringUtils.isNotEmpty(nameTextField.getText().trim())){
            // A double quote in the name is escaped with a backslash, so a"b becomes name match
            // "a\"b" and the quoted value is not cut short.
            msgBuffer.append(" and ").append("name match \""+nameTextField.getText().trim().replaceAll("\"","\\\\\"") +"\"");
            folderBuffer.append(" and ").append("name match \""+nameTextField.getText().trim().replaceAll("\"","\\\\\"") +"\"");
        }
        String types= "video,audio,image,doc,zip,others";
        String[] typeArr=types.split(",");
        StringBuffer typeBuffer=new StringBuffer();
        // Index i picks the value from typeArr, so the first box maps to "video", the second to
        // "audio", and so on.
        for(int i=0;i<typeCheckBoxList.size();i++){
            if(typeCheckBoxList.get(i).isSelected()){
                typeBuffer.append(",").append("\""+typeArr[i]+"\"");
            }
        }
        if(typeBuffer.length()>0){
            // deleteCharAt(0) drops the leading comma, so ticking video and zip gives category in
            // ["video","zip"].
            msgBuffer.append(" and ").append("category in ["+typeBuffer.deleteCharAt(0)+"]");
        }

        //添加加密信息
        if(jiamiCheckBox.isSelected() && simiCheckBox.isSelected()){
            msgBuffer.append(" and ").append("description in [\"woniuencrypt1\",\"woniuencrypt2_"+ BaseViewModel.userRecord.getUser_id()+"\"]");
            folderBuffer.append(" and ").append("description in [\"woniuencrypt1\",\"woniuencrypt2_"+ BaseViewModel.userRecord.getUser_id()+"\"]");
        }else if(jiamiCheckBox.isSelected()){
            msgBuffer.append(" and ").append("description=\"woniuencrypt1\"");
            folderBuffer.append(" and ").append("description=\"woniuencrypt1\"");
        }else if(simiCheckBox.isSelected()){
            msgBuffer.append(" and ").append("description=\"woniuencrypt2_"+ BaseViewModel.userRecord.getUser_id()+"\"");
            folderBuffer.append(" and ").append("description=\"woniuencrypt2_"+ BaseViewModel.userRecord.getUser_id()+"\"");
        }

        // A value of 0 means no limit. MB is converted to bytes in long arithmetic, so 5 becomes
        // 5242880 and the maximum 1024000 does not overflow int. The bounds are strict.
        if(minSizeSpinner.getValue()>0){
            msgBuffer.append(" and ").append("size > "+(minSizeSpinner.getValue()*1024L*1024));
        }
        if(maxsizeSpinner.getValue()>0){
            msgBuffer.append(" and ").append("size < "+(maxsizeSpinner.getValue()*1024L*1024));
        }

        if(StringUtils.isNotEmpty(extField.getText().trim())){
            // Splits on an ASCII or a full-width comma. Each part is trimmed, loses one leading
            // dot and is lowercased, so ".MP4，mkv" gives "mp4","mkv".
            String[] exts=extField.getText().trim().split("[,，]");
            StringBuffer extBuffer=new StringBuffer();
            for(String ext:exts){
                ext=ext.trim();
                if(ext.startsWith(".")){
                    ext=ext.substring(1);
                }
                extBuffer.append(",").append("\""+ext.toLowerCase()+"\"");
            }
            if(extBuffer.length()>0){
                msgBuffer.append(" and ").append("file_extension in ["+extBuffer.deleteCharAt(0)+"]");
            }
        }
        AdvanceSearchVo advanceSearchVo=new AdvanceSearchVo();
        // A length over 5 means at least one clause was added. delete(0,5) removes the first " and
        // ". If there are no clauses, the field stays unset, which is what isEmpty in the footer
        // checks.
        if(msgBuffer.length()>5){
            advanceSearchVo.setFile_query(msgBuffer.delete(0,5).toString());
        }
        if(folderBuffer.length()>5){
            // The folder restriction is added only when a name or privacy clause exists, so a
            // size-only search produces no folder query.
            folderBuffer.append(" and type=\"folder\"");
            advanceSearchVo.setFolder_query(folderBuffer.delete(0,5).toString());
        }
        return advanceSearchVo;
    }

    private VBox createContent(){
        VBox vBox=new VBox(15);
        vBox.setPadding(new Insets(0,30,20,30));

        HBox hBox1=new HBox(10);
        hBox1.setAlignment(Pos.CENTER_LEFT);
        Label label1=new Label("名称：");
        label1.getStyleClass().add("small");
        hBox1.getChildren().add(label1);
        nameTextField=new CustomTextField("");
        nameTextField.setAlignment(Pos.CENTER_LEFT);
        nameTextField.setEditable(true);
        nameTextField.setPromptText("可以不填");
        nameTextField.setPrefWidth(350);
        hBox1.getChildren().add(nameTextField);
        vBox.getChildren().add(hBox1);

        HBox hBox2=new HBox(10);
        hBox2.setAlignment(Pos.CENTER_LEFT);
        Label label2=new Label("分类：");
        hBox2.getChildren().add(label2);
        String types= "视频,音频,图片,文档,压缩包,其他";
        String[] typeArr=types.split(",");
        // These six labels must stay in the same order as the type values in checkSearchParam.
        for(String s:typeArr){
            CheckBox checkBox=new CheckBox(s);
            typeCheckBoxList.add(checkBox);
            hBox2.getChildren().add(checkBox);
        }
        vBox.getChildren().add(hBox2);

        HBox hBox3=new HBox(10);
        hBox3.setAlignment(Pos.CENTER_LEFT);
        Label label3=new Label("隐私：");
        hBox3.getChildren().add(label3);
        jiamiCheckBox=new CheckBox("加密");
        hBox3.getChildren().add(jiamiCheckBox);
        simiCheckBox=new CheckBox("私密");
        hBox3.getChildren().add(simiCheckBox);
        vBox.getChildren().add(hBox3);

        HBox hBox4=new HBox(10);
        hBox4.setAlignment(Pos.CENTER_LEFT);
        Label label4=new Label("大小：");
        hBox4.getChildren().add(label4);
        // The range is 0 to 1024000 MB, starting at 0 with a step of 1.
        minSizeSpinner=new Spinner<>(0,1024000,0,1);
        minSizeSpinner.setEditable(true);
        // Non-digit text is reverted to the previous text. Digit text above 1024000 resets the
        // value from the previous text. Cleared text sets the value to 0. parseLong is used so
        // that digit strings beyond the int range can still be compared.
        minSizeSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.matches("\\d*")){
                minSizeSpinner.getEditor().setText(oldValue);
            } else if(StringUtils.isNotEmpty(newValue)){
                if(Long.parseLong(newValue)>1024000){
                    minSizeSpinner.getValueFactory().setValue(Integer.valueOf(oldValue));
                }
            }else{
                minSizeSpinner.getValueFactory().setValue(0);
            }
        });
        minSizeSpinner.setPrefWidth(100);
        hBox4.getChildren().add(new Label("最小"));
        hBox4.getChildren().add(minSizeSpinner);
        hBox4.getChildren().add(new Label("MB"));
        maxsizeSpinner=new Spinner<>(0,1024000,0,1);
        maxsizeSpinner.setEditable(true);
        // Same filtering as the minimum spinner, applied to the maximum.
        maxsizeSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.matches("\\d*")){
                maxsizeSpinner.getEditor().setText(oldValue);
            } else if(StringUtils.isNotEmpty(newValue)){
                if(Long.parseLong(newValue)>1024000){
                    maxsizeSpinner.getValueFactory().setValue(Integer.valueOf(oldValue));
                }
            }else{
                maxsizeSpinner.getValueFactory().setValue(0);
            }
        });
        maxsizeSpinner.setPrefWidth(100);
        hBox4.getChildren().add(new Separator(Orientation.VERTICAL));
        hBox4.getChildren().add(new Label("最大"));
        hBox4.getChildren().add(maxsizeSpinner);
        hBox4.getChildren().add(new Label("MB"));
        vBox.getChildren().add(hBox4);

        Label sizeTip=new Label("                 填0则表示不限制大小");
        sizeTip.getStyleClass().add("info");
        vBox.getChildren().add(sizeTip);

        HBox hBox5=new HBox(10);
        hBox5.setAlignment(Pos.CENTER_LEFT);
        Label label5=new Label("后缀：");
        label5.getStyleClass().add("small");
        hBox5.getChildren().add(label5);
        extField=new CustomTextField("");
        extField.setAlignment(Pos.CENTER_LEFT);
        extField.setEditable(true);
        extField.setPromptText("可以不填");
        extField.setPrefWidth(350);
        hBox5.getChildren().add(extField);
        vBox.getChildren().add(hBox5);


        Label extTip=new Label("                  多个后缀用逗号分隔，如：mp4,mkv,zip,jpeg");
        extTip.getStyleClass().add("info");
        vBox.getChildren().add(extTip);

        return vBox;
    }
}
