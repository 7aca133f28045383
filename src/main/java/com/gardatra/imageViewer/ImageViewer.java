/*
 * Modal image viewer window whose layout and controller are loaded from ImgViewerView.fxml once,
 * when it is built; after that the same stage is reused. Each show call first clears the
 * controller's old image and stores what to display. It then brings the window forward or opens
 * it, and passes either a table row with its table or an ImageVo list to the controller. Closing
 * the window resets the controller, empties the list and hides the stage.
 */
package com.gardatra.imageViewer;

import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.baseStage.BaseStage;
import com.gardatra.vo.ImageVo;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

/**
 * 图片查看器
 */
public class ImageViewer extends BaseStage {
    /**
     * Set once in initWindow from the FXML loader; both show methods and the close handler go
     * through it.
     */
    private ImageViewerController controller;
    private DynamicTableView<FileItem> tableView;
    private FileItem fileItem; //当前的图片fileItem
    private List<ImageVo> imageVos;

    public ImageViewer() {
        initWindow();
    }

    public void show(DynamicTableView<FileItem> tableView, FileItem fileItem) {
        if (null != controller) {
            controller.close();//清空之前存在的老图片
        }
        this.fileItem = fileItem;
        this.tableView = tableView;
        if (isShowing()) {
            toFront();//置顶显示
        } else {
            show();
        }

        // With a null fileItem this falls back to the image list left by an earlier show(List)
        // call, and an empty list closes the window.
        if (null != fileItem) {
            controller.showViewer(tableView, fileItem, this);
        } else if (!imageVos.isEmpty()) {
            controller.showViewer(imageVos, this);
        } else {
            close();
        }
    }

    public void show(List<ImageVo> imageVos) {
        if (null != controller) {
            controller.close();//清空之前存在的老图片
        }
        this.imageVos = imageVos;
        this.tableView = null;
        this.fileItem = null;
        if (isShowing()) {
            toFront();//置顶显示
        } else {
            show();
        }
        // fileItem was just set to null, so this call always takes the list branch, or closes the
        // window when the list is empty.
        if (null != fileItem) {
            controller.showViewer(tableView, fileItem, this);
        } else if (!imageVos.isEmpty()) {
            controller.showViewer(imageVos, this);
        } else {
            close();
        }
    }

    /**
     * 图片查看器窗体初始化
     */
    private void initWindow() {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(this.getClass().getResource("/fxml/ImgViewerView.fxml"));
        try {
            Parent layout = loader.load();
            setContent(layout);
            getIcons().add(BaseViewModel.GARDATRA_APP_ICON);
            initModality(Modality.WINDOW_MODAL);
            setTitle("图片浏览器");

            controller = loader.getController();
            controller.init();

            this.setOnCloseRequest((WindowEvent event) -> {
                controller.close();
                if (null != imageVos) {
                    imageVos.clear();
                }
                hide();
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
