/*
 * Builds a standalone window with an introductory title, three fixed-size images and three lines
 * of clickable links. start builds the whole scene once and stores the stage; show and hide reuse
 * that stage, so they need start to have run first or they hit a null stage. Every link handler
 * passes the clicked hyperlink's text to the host services' showDocument. The third handler first
 * maps each known group number to its join address, and passes any other text through unchanged.
 */
package com.gardatra.view;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.HyperlinkLabel;

/**
 * 感谢支持界面
 */
public class StarView extends Application {
    /**
     * Set by start and null until then.
     */
    private Stage stage;
    /**
     * Entry point when this view runs on its own; launch creates the application instance and
     * calls start on the JavaFX thread.
     */
    public static void main(String[] args) {
        // 启动JavaFX应用程序
        launch(args);
    }

    public void hide() {
        stage.hide();
    }
    /**
     * Brings an already visible window to the front instead of showing it again; otherwise makes
     * it visible.
     */
    public void show() {
        if(stage.isShowing()){
            stage.toFront();
        }else{
            stage.show();
        }
    }

    @Override
    public void start(Stage primaryStage) {
        stage=primaryStage;
        // 设置窗口图标
        primaryStage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/image/gardatra.png")));
        // Closing only closes the stage, which keeps its scene, so a later call to show can
        // display it again.
        stage.setOnCloseRequest(event -> {
            stage.close();
        });

        stage.setTitle("蜗牛云盘感谢您的支持");

        VBox infoBox = new VBox();
        infoBox.setSpacing(20);
        infoBox.setAlignment(Pos.CENTER);

        // Row of three images 10 pixels apart, each stretched to 270 by 270. That gives 3 × 270 +
        // 2 × 10 = 830, which matches the 870 pixel window minus the 20 pixel padding on each side
        // (870 - 40 = 830).
        HBox hBox1 = new HBox(10);

        // 1. 创建ImageView对象
        ImageView imageView1 = new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/image/20T.png")));
         // 设置宽度为270像素
        imageView1.setFitWidth(270);
        // 设置高度为270像素
        imageView1.setFitHeight(270);
        hBox1.getChildren().add(imageView1);

        // 1. 创建ImageView对象
        ImageView imageView2 = new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/image/8T.png")));
        // 设置宽度为270像素
        imageView2.setFitWidth(270);
        // 设置高度为270像素
        imageView2.setFitHeight(270);
        hBox1.getChildren().add(imageView2);

        // 1. 创建ImageView对象
        ImageView imageView3 = new ImageView(new javafx.scene.image.Image(getClass().getResourceAsStream("/image/wxgood.png")));
        // 设置宽度为270像素
        imageView3.setFitWidth(270);
        // 设置高度为270像素
        imageView3.setFitHeight(270);
        hBox1.getChildren().add(imageView3);

        infoBox.getChildren().add(hBox1);

        // HyperlinkLabel turns each bracketed part of the text into a Hyperlink whose text is the
        // bracketed content without brackets; the rest stays plain text.
        HyperlinkLabel webLabel =new  HyperlinkLabel("蜗牛云盘官网：[https://homepage.example/]  由于时间关系，更新不是很及时，建议加QQ群实时沟通");
        webLabel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Hyperlink link = (Hyperlink) event.getSource();
                // The event source is the clicked Hyperlink, so its text is the address that gets
                // opened; a null source yields an empty string.
                String str = link == null ? "" : link.getText();
                StarView.this.getHostServices().showDocument(str);
                event.consume();
            }
        });
        infoBox.getChildren().add(webLabel);

        HyperlinkLabel webLabel2 =new  HyperlinkLabel("官方发布地址：[https://www.aliyundrive.com/s/SHARE_ID] ");
        webLabel2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Hyperlink link = (Hyperlink) event.getSource();
                String str = link == null ? "" : link.getText();
                StarView.this.getHostServices().showDocument(str);
                event.consume();
            }
        });
        infoBox.getChildren().add(webLabel2);

        // Each bracketed group number becomes its own link, so this single handler serves all
        // three.
        HyperlinkLabel webLabel3 =new HyperlinkLabel("2000人QQ群1(已满)：[100000001]  QQ群2：[100000002]  QQ群3：[100000003]");
        webLabel3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Hyperlink link = (Hyperlink) event.getSource();
                // Trimmed so that surrounding spaces do not stop the matches below.
                String str = link == null ? "" : link.getText().trim();

                // Known numbers are replaced by their join link; any other text falls through and
                // is opened as it is.
                if("100000001".equalsIgnoreCase(str)){
                    str="https://jq.qq.com/?_wv=1027&k=GROUP1_KEY";
                }else if("100000002".equalsIgnoreCase(str)){
                    str ="https://jq.qq.com/?_wv=1027&k=GROUP2_KEY";
                }else if("100000003".equalsIgnoreCase(str)){
                    str ="https://jq.qq.com/?_wv=1027&k=GROUP3_KEY";
                }
                StarView.this.getHostServices().showDocument(str);
                event.consume();
            }
        });
        infoBox.getChildren().add(webLabel3);

        //整个窗体容器
        BorderPane root = new BorderPane();
         // Title
        Label title = new Label();
        title.setStyle("-fx-font-size:16");
        title.setPadding(new Insets(0, 0, 0, 0));
        title.setAlignment(Pos.CENTER_LEFT);
        title.setMaxWidth(Double.MAX_VALUE);
        // The \r\n breaks the title into two lines inside the label.
        title.setText("蜗牛云盘APP基于阿里云盘官方open接口开发。\r\n目前已支持设备：安卓手机、安卓平板、安卓电视、安卓车机、windows操作系统、mac操作系统、Linux操作系统。");

        root.setTop(title);

        root.setPadding(new Insets(20));
        root.setCenter(infoBox);

         // 创建场景
        Scene scene = new CustomScene(root, 870, 600);
        // The scene gets the same 870 by 600 size that the stage is given next, and resizing is
        // then disabled so the layout above keeps fitting.
        primaryStage.setScene(scene);

        // 设置宽度为870
        primaryStage.setWidth(870);
        // 设置高度为600
        primaryStage.setHeight(600);
        // 禁止最大化窗口和调整窗口大小
        primaryStage.setResizable(false);
        // 显示界面
        primaryStage.show();
    }
}
