/*
 * Controls the image viewer window. It keeps an ordered list of FileItems and a current index, and
 * shows one image at a time with zoom, rotate, drag and previous/next navigation. The list is
 * filled either from a paged remote listing of the image files in a given FileItem's folder, or
 * from supplied ImageVo entries turned into minimal FileItems. showViewer stores the stage and
 * binds the arrow keys before anything is shown, because showImg reads that stage for the title
 * and the fit size. showImg runs on the FX thread: it clamps the index, resets the view and loads
 * the image in the background, then sizes it to the window once loading finishes.
 */
package com.miradex.controller.imgviewer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miradex.commponet.draglistener.DragListener;
import com.miradex.commponet.draglistener.caller.ImgViewerImgViewPaneDragListenerCall;
import com.miradex.util.ImageUtil;
import com.miradex.vo.ImageSize;
import com.miradex.vo.ImageVo;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.Alerts;
import com.gardatra.utils.AliApiUtils;
import com.gardatra.utils.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.stage.Stage;

public class ImgViewerController extends ImgViewerView {

    /**
     * Cumulative degrees, raised by 90 per rotate call; only the value modulo 360 is applied to
     * the view.
     */
    private double rotate = 0;

    private FileItem fileItem;
    /**
     * Starts non-empty so the first loadImageItems call is not skipped, and is passed as the
     * marker to the listing call. It is never reset here, so once it becomes empty, later listing
     * calls do nothing.
     */
    private String next_marker = "first";
    /**
     * Shared by both showViewer paths and by paging, which appends to it; it is never cleared
     * here, so entries accumulate.
     */
    private List<FileItem> fileItems = new ArrayList<>();
    /**
     * goPrev and goNext can briefly push this to -1 or to the list size; showImg clamps it back
     * into range.
     */
    private int currentIndex;
    private Stage popupStage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // FXMLLoader has already injected the view fields by the time initialize runs, so
        // imgViewPane can be wired here.
        initEvents();
        super.initialize(location, resources);
    }

    private void initEvents() {

        // The DragListener registers itself on the pane in its constructor, so the instance does
        // not need to be kept. A null container lets the pane be dragged anywhere.
        new DragListener(imgViewPane, null, new ImgViewerImgViewPaneDragListenerCall());

        imgViewPane.setOnScroll((ScrollEvent event) -> {
            // A negative delta zooms out; zero or a positive delta zooms in by one step.
            double deltaY = event.getDeltaY();
            if (deltaY < 0) {
                zoomOut();
            } else {
                zoomIn();
            }
            event.consume();
        });

        imgViewPane.setOnZoom((ZoomEvent event) -> {
            // The pinch factor is applied as is, so a factor of 1.1 enlarges by 10 percent.
            zoom(event.getZoomFactor());
            event.consume();
        });
    }

    /**
     * Maps one listing entry to a FileItem. A missing or null size becomes 0, parent_file_id is
     * stored as both parent and real parent, and updated_at is converted from UTC. For type "file"
     * the category is recomputed, and punish_flag "2" (in any letter case) returns null so the
     * caller drops the entry. Other types keep the JSON category and are never filtered.
     */
    public FileItem initFileItem(JSONObject obj) {

        FileItem item = new FileItem();
        item.setFile_id(obj.getString("file_id"));
        item.setDrive_id(obj.getString("drive_id"));
        if (obj.containsKey("size") && null != obj.getLong("size")) {
            item.setSize(obj.getLong("size"));
        } else {
            item.setSize(0L);
        }

        item.setParent_file_id(obj.getString("parent_file_id"));
        item.setName(obj.getString("name"));
        item.setType(obj.getString("type"));

        if (obj.containsKey("category")) {
            item.setCategory(obj.getString("category"));
        }

        if (obj.containsKey("updated_at")) {
            item.setUpdated_at(StringUtils.changeUtcTimeToLocale(obj.getString("updated_at")));
        }

        if (obj.containsKey("file_extension")) {
            item.setFile_ext(obj.getString("file_extension"));
        }

        item.setReal_parent_file_id(obj.getString("parent_file_id"));


        // Defaults to "0" when the key is absent, so only an explicit "2" filters an entry out.
        String punish_flag = "0";
        if (obj.containsKey("punish_flag")) {
            punish_flag = obj.getString("punish_flag");
        }
        item.setPunish_flag(punish_flag);


        if (obj.containsKey("url")) {
            item.setDownload_url(obj.getString("url"));
        }

        if (obj.containsKey("thumbnail")) {
            item.setThumbnail(obj.getString("thumbnail"));
        }

        //如果是文件，重新计算分类
        if ("file".equalsIgnoreCase(item.getType())) {

            String category = StringUtils.getFileItemCategory(item);
            item.setCategory(category);

            //punish_flag为2的需要过滤
            if ("2".equalsIgnoreCase(punish_flag)) {
                return null;
            }
        }

        return item;
    }


    /**
     * Fetches one page of the listing for the current fileItem's drive and parent folder and
     * appends the entries that have a thumbnail. While a marker remains, it schedules the next
     * page through Platform.runLater. Because of that, only the first page is present when
     * showViewer checks the list; later pages arrive afterwards and extend how far goNext can go.
     */
    public void loadImageItems() {

        // An empty marker means the listing is finished.
        if (StringUtils.isEmpty(next_marker)) {
            return;
        }
        boolean loadMore = true;
        String result = AliApiUtils.listFile(fileItem.getDrive_id(), fileItem.getParent_file_id(), next_marker, "file", "image", 1280, 100, "name", "ASC");


        try {
            JSONObject resObj = JSON.parseObject(result);
            if (null == resObj) {
                return;
            }

            // A "message" key is treated as an error: paging stops and an alert is shown on the FX
            // thread.
            if (!resObj.containsKey("message")) {

                if (resObj.containsKey("next_marker")) {
                    next_marker = resObj.getString("next_marker");
                }

                if (resObj.containsKey("items")) {
                    JSONArray items = resObj.getJSONArray("items");
                    int len = items.size();
                    for (int i = 0; i < len; i++) {
                        FileItem item = initFileItem(items.getJSONObject(i));

                        // Entries without a thumbnail are skipped, because showImg loads the
                        // thumbnail URL as the displayed image.
                        if (null != item && StringUtils.isNotEmpty(item.getThumbnail())) {
                            fileItems.add(item);
                        }

                    }

                }

            } else {
                loadMore = false;

                Platform.runLater(() -> Alerts.error("错误提示", "获取图片文件列表出错了", resObj.getString("message")).show());
            }
        } catch (Exception e) {
            // Parse failures are only printed; the finally block still runs.
            e.printStackTrace();
        } finally {
            // Copied into an effectively final variable so the lambda can read it.
            boolean finalLoadMore = loadMore;
            Platform.runLater(() -> {

                //读取更多文件
                if (StringUtils.isNotEmpty(next_marker) && finalLoadMore) {
                    loadImageItems();
                }
            });
        }


    }


    /**
     * Finds the item by file_id using a case-insensitive linear search. It returns 0 when nothing
     * matches or when a comparison throws (for example on a null id), so the viewer then opens on
     * the first image.
     */
    public int getFileNowPosition(FileItem fItem) {

        try {
            int len = fileItems.size();
            for (int i = 0; i < len; i++) {
                FileItem item = fileItems.get(i);
                if (item.getFile_id().equalsIgnoreCase(fItem.getFile_id())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }


    public void showViewer(FileItem fileItem, Stage popupStage) {
        try {

            this.popupStage = popupStage;
            // Bound on the scene, so the arrow keys navigate wherever focus is; every key event is
            // consumed, not only the arrows.
            this.popupStage.getScene().setOnKeyPressed(event -> {
                if (KeyCode.LEFT.getName().equals(event.getCode().getName())) {
                    goPrev();
                } else if (KeyCode.RIGHT.getName().equals(event.getCode().getName())) {
                    goNext();
                }
                event.consume();
            });


            this.fileItem = fileItem;

            // Runs the first page on the calling thread, so that page's items are already in the
            // list for the size check below.
            loadImageItems();

            // An empty result shows fileBtns instead of optBtns and displays no image.
            if (fileItems != null && fileItems.size() > 0) {
                currentIndex = getFileNowPosition(fileItem);

                fileBtns.setVisible(false);
                optBtns.setVisible(true);

                showImg();
            } else {
                fileBtns.setVisible(true);
                optBtns.setVisible(false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Each ImageVo becomes a FileItem with only a name and a thumbnail (its URL) and no file_id;
     * viewing starts at index 0.
     */
    public void showViewer(List<ImageVo> imageVos, Stage popupStage) {
        try {


            for (ImageVo vo : imageVos) {
                FileItem item = new FileItem();
                item.setName(vo.getName());
                item.setThumbnail(vo.getUrl());
                fileItems.add(item);
            }


            this.popupStage = popupStage;
            this.popupStage.getScene().setOnKeyPressed(event -> {
                if (KeyCode.LEFT.getName().equals(event.getCode().getName())) {
                    goPrev();
                } else if (KeyCode.RIGHT.getName().equals(event.getCode().getName())) {
                    goNext();
                }
                event.consume();
            });

            if (fileItems != null && fileItems.size() > 0) {
                currentIndex = 0;

                fileBtns.setVisible(false);
                optBtns.setVisible(true);

                showImg();
            } else {
                fileBtns.setVisible(true);
                optBtns.setVisible(false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Scales the image fit size and the pane's preferred size together so the two stay matched.
     * Repeated calls compound: for example, 500x400 becomes 600x480 after one zoomIn and 720x576
     * after two.
     */
    public void zoom(double factor) {
        imageView.setFitWidth(imageView.getFitWidth() * factor);
        imageView.setFitHeight(imageView.getFitHeight() * factor);


        imgViewPane.setPrefWidth(imgViewPane.getPrefWidth() * factor);
        imgViewPane.setPrefHeight(imgViewPane.getPrefHeight() * factor);
    }

    @FXML
    public void zoomIn() {
        zoom(1.2);
    }

    @FXML
    public void zoomOut() {
        // The exact inverse of zoomIn, so one zoomIn followed by one zoomOut returns to the same
        // size, apart from floating-point error.
        zoom(1d / 1.2d);
    }

    @FXML
    public void rest() {
        showImg();
        rotate = 0;
        imageView.setRotate(rotate);
        imgViewPane.setTranslateX(0);
        imgViewPane.setTranslateY(0);
    }

    @FXML
    public void rotate() {
        rotate += 90;
        // rotate keeps growing, but the applied angle cycles through 0, 90, 180 and 270; after
        // five calls, 450 is shown as 90.
        imageView.setRotate(rotate % 360);
    }

    @FXML
    public void goPrev() {


        // There is no bound check here; on the first image showImg resets the index to 0 and
        // returns, so the display stays as it is.
        currentIndex--;


        showImg();
    }

    @FXML
    public void goNext() {

        currentIndex++;

        showImg();
    }

    private void showImg() {

        // Deferred to the FX thread; currentIndex is read when the task runs, not when showImg is
        // called.
        Platform.runLater(() -> {

            try {
                if (null == fileItems || fileItems.isEmpty()) {
                    return;
                }

                // An out-of-range index is clamped and the task returns without touching the
                // display.
                if (currentIndex < 0) {
                    currentIndex = 0;
                    return;
                }

                if (currentIndex >= fileItems.size()) {
                    currentIndex = fileItems.size() - 1;
                    return;
                }

                // Both buttons are enabled first and then disabled at the ends, so with a single
                // image both are disabled.
                prevBtn.setDisable(false);
                nextBtn.setDisable(false);

                if (currentIndex == 0) {
                    prevBtn.setDisable(true);
                }

                if (currentIndex == fileItems.size() - 1) {
                    nextBtn.setDisable(true);
                }


                rotate = 0;
                imageView.setRotate(rotate);
                imgViewPane.setTranslateX(0);
                imgViewPane.setTranslateY(0);

                popupStage.setTitle(fileItems.get(currentIndex).getName());

                tipsLabel.setVisible(false);
                imageView.setVisible(true);


                // Captures the index so a load that finishes after the user has moved to another
                // image is ignored.
                int loadIndex = currentIndex;
                // Loads in the background; the progress listener below reacts once loading is
                // complete.
                Image image = new Image(fileItems.get(currentIndex).getThumbnail(), true);

                image.progressProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number progress) {

                        // Acts only on full progress without an error; a failed load leaves the
                        // previously shown image in place.
                        if (progress.doubleValue() == 1 && !image.isError() && loadIndex == currentIndex) {
                            double imgWidth = image.getWidth();
                            double imgHeight = image.getHeight();

                            double windWidth = popupStage.getScene().getWidth();
                            double windHeight = popupStage.getScene().getHeight();

                            // Caps each dimension at the window size but never enlarges: a
                            // 3000x2000 image in a 1000x800 scene is capped to 1000x800.
                            double finalWidth = Math.min(imgWidth, windWidth);
                            double finalHeight = Math.min(imgHeight, windHeight);

                            ImageSize size = ImageUtil.calFinalImgSize(imgWidth, imgHeight, finalWidth, finalHeight);

                            imageView.setFitHeight(size.getHeight());
                            imageView.setFitWidth(size.getWidth());

                            // The pane is sized to the image, which is why zoom scales both
                            // together.
                            imgViewPane.setPrefWidth(size.getWidth());
                            imgViewPane.setPrefHeight(size.getHeight());

                            imageView.setImage(image);


                        }

                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }


        });


    }
}
