/*
 * Opens the image viewer as its own window-modal stage, built from an FXML layout whose controller
 * gets the images to show. There are two data sources: a single FileItem, for which the controller
 * lists the image files in that file's folder, or a ready list of ImageVo. start loads the layout,
 * configures and shows the stage, and then hands the data to the controller. If neither source has
 * data, the stage closes right away. close clears the supplied list and closes the stage, so it
 * only works after start has created popupStage.
 */
package com.miradex;

import com.miradex.controller.imgviewer.ImgViewerController;
import com.miradex.vo.ImageVo;
import com.gardatra.entity.FileItem;
import com.gardatra.view.CustomScene;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ImgViewer extends Application {

    /**
     * Assigned only inside initWindow, so close before start, or after a failed FXML load, has no
     * stage to close.
     */
    Stage popupStage;

    private FileItem fileItem;
    private List<ImageVo> imageVos;

    /**
     * With a FileItem, the controller fetches that file's sibling images and opens at this file's
     * position among them.
     */
    public ImgViewer(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    /**
     * Used when launched through main; with no data, initWindow shows the window and then closes
     * it at once.
     */
    public ImgViewer() {
    }

    public ImgViewer(List<ImageVo> imageVos) {
        this.imageVos = imageVos;
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Clears the caller's own list in place, because the constructor kept the reference it was
     * given.
     */
    public void close() {
        if (null != imageVos) {
            imageVos.clear();
        }

        popupStage.close();
    }


    @Override
    public void start(Stage primaryStage) {

        // The primary stage is left unused; all viewing happens in the Stage that initWindow
        // creates.
        initWindow(this.getClass().getResource("/view/ImgViewerView.fxml"));

    }

    private void initWindow(URL url) {

        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(url);

        try {

            Parent layout = loader.load();
            //使用自定义的CustomScene容器
            Scene scene = new CustomScene(layout);
            popupStage = new Stage();

            // Specifies the modality for new window.
            popupStage.initModality(Modality.WINDOW_MODAL);

            popupStage.setTitle("图片浏览器");
            popupStage.setScene(scene);


            popupStage.setMinWidth(500);
            popupStage.setMinHeight(400);
            popupStage.setWidth(1000);
            popupStage.setHeight(800);


            ImgViewerController controller = loader.getController();

            // Shown before the controller receives data, because the controller fits each loaded
            // image to the scene's current width and height.
            popupStage.show();

            // fileItem takes precedence over imageVos; a null or empty list closes the window that
            // was just shown.
            if (null != fileItem) {
                controller.showViewer(fileItem, popupStage);
            } else {
                if (null != imageVos && !imageVos.isEmpty()) {
                    controller.showViewer(imageVos, popupStage);
                } else {
                    popupStage.close();
                }
            }


            popupStage.setOnCloseRequest(event -> popupStage.close());
        } catch (IOException e) {
            // A failed FXML load is only printed; no stage is created in that case.
            e.printStackTrace();
        }
    }
}
