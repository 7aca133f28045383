/*
 * Opens a read-only, word-wrapping text window over a stream the caller supplies. start reads the
 * whole stream into a TextArea, sizes the stage to a fraction of the screen, and closes the stream
 * once the window is hidden.
 */
package com.gardatra.view;

import com.github.houbb.heaven.util.io.FileUtil;
import com.gardatra.utils.JavaFxSystemUtils;

import java.io.InputStream;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class FileView extends Application {

    private Stage stage;

    private String title;
    private InputStream inputStream;

    /**
     * From here on the view owns the stream: start reads it and the hidden handler closes it.
     */
    public FileView(String title, InputStream inputStream) {
        this.title = title;
        this.inputStream = inputStream;
    }

    /**
     * Leaves title and inputStream null, as happens when the class is started through main.
     */
    public FileView() {
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        this.stage = primaryStage;
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/image/gardatra.png")));
        stage.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                try{
                    // The null check covers the no-argument constructor; any close error is
                    // swallowed, so hiding the window is never interrupted.
                    if (null != inputStream) {
                        inputStream.close();
                    }
                }catch (Exception e){
                }

            }
        });
        stage.setOnCloseRequest(event -> {
            stage.close();
        });
        stage.setTitle("蜗牛云盘PC版v1.1.8 - " + title);
        String remark = FileUtil.getFileContent(inputStream);
        // 0.6 and 0.7 are the width and height fractions; index 0 is the width and index 1 the
        // height, as setWidth and setHeight use them below.
        double[] screenSize = JavaFxSystemUtils.getScreenSizeByScale(0.6,0.7);

        TextArea textArea = new TextArea();
        textArea.setStyle("-fx-font-size:16");
        textArea.setWrapText(true);
        textArea.setText(remark);
        // 40 equals the 20-pixel root padding on the left plus the one on the right.
        textArea.setMaxWidth(screenSize[0]-40); //-padding
        textArea.setEditable(false);
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(20));
        root.setCenter(textArea);
        Scene scene = new CustomScene(root);
        stage.setScene(scene);
        stage.setWidth(screenSize[0]);
        stage.setHeight(screenSize[1]);
        stage.show();
    }
}
