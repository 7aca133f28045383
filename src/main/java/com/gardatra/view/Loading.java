/*
 * Shows an undecorated 960x540 splash with an image and a countdown label, then opens AppUI. start
 * builds the stage and starts a background thread. initSystem counts down on that thread and
 * pushes each value through showInfo. Afterwards the thread posts a task to the FX thread that
 * closes the splash and starts AppUI on a new stage.
 */
package com.gardatra.view;

import com.gardatra.AppUI;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Loading extends Application {

    /**
     * Static so that showInfo can reach it from the counting thread; it is set only in start, so a
     * showInfo call before start fails when its posted task runs.
     */
    private static Label infoLb;

    public static void showInfo(String info) {
        // Posted with runLater because callers run on the background counting thread.
        Platform.runLater(()->{
            infoLb.setText(info);
        });
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage stage) {
        //广告
        ImageView view = new ImageView(new Image(this.getClass().getResourceAsStream("/image/ad1.jpg")));
        // Matches the 960x540 stage size set below, so the image fills the undecorated window.
        view.setFitWidth(960);
        view.setFitHeight(540);
        //图片上的提示
        infoLb = new Label();
        infoLb.setTextFill(Color.WHITE);
        AnchorPane.setRightAnchor(infoLb, 10.0);
        AnchorPane.setTopAnchor(infoLb, 10.0);
        //非会员
        Label infoLb2 = new Label("年费会员将自动跳过广告");
        infoLb2.setTextFill(Color.WHITE);
        AnchorPane.setRightAnchor(infoLb2, 10.0);
        AnchorPane.setBottomAnchor(infoLb2, 10.0);


        //把图片和文字放到Pane
        AnchorPane page = new AnchorPane();
        // Children paint in list order, so both labels draw on top of the image.
        page.getChildren().addAll(view, infoLb, infoLb2);

        stage.setTitle("蜗牛云盘");
        stage.setScene(new CustomScene(page));
        stage.setWidth(960);
        stage.setHeight(540);
        stage.initStyle(StageStyle.UNDECORATED); //不显示窗口装饰边栏
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/image/gardatra.png")));
        stage.show();

        //倒计时结束后打开主界面
        new Thread(() -> {
            initSystem();
            // Closing a stage and creating a new one must happen on the FX thread, hence runLater
            // from the worker.
            Platform.runLater(() -> {
                try {
                    stage.close();
                    new AppUI().start(new Stage());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }).start();
    }


    /**
     * 刚启动时窗体后面的任务
     */
    private void initSystem() {
        try {
            // Shows 5, 4, 3, 2, 1 with one-second sleeps, so about five seconds pass before AppUI
            // opens; an interrupt ends the count early, and AppUI still opens.
            int wait=5;
            while(wait>0){
                showInfo(wait+"秒"); //等待X秒跳转
                Thread.sleep(1000);
                wait--;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
