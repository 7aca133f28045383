/*
 * Drives a JavaFX image viewer that pages through file items: either the rows of a
 * DynamicTableView whose category is "image", or a list built from ImageVo URLs. showViewer picks
 * the source and the starting index, then showImg checks the item's description for an encryption
 * prefix and may stop at a password prompt. Otherwise it calls loadImage for the current item and
 * its five neighbours on each side, and drops cached images six to ten steps away. loadImage shows
 * an Image already cached on the FileItem, or builds one on a shared two-thread pool and caches it
 * by kind before sizing the view. init must run after FXML injects rootPanel and before
 * showViewer, because it builds the overlay controls and wires every event.
 */
package com.gardatra.imageViewer;

import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.PasswordTextField;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.AppUI;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.utils.ImageUtil;
import com.gardatra.utils.Md5Utils;
import com.gardatra.utils.RedirectResolver;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.baseStage.BaseStage;
import com.gardatra.vo.ImageSize;
import com.gardatra.vo.ImageVo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Per-viewer state is currentIndex into the filtered image list, the password flag, the cached
 * stage, and two reusable timelines whose RUNNING status drops clicks while a 250 ms animation
 * plays.
 */
public class ImageViewerController {
    /**
     * Set by the password box, or by showImg when no password is configured; showImg reads it
     * before showing any encrypted item.
     */
    private boolean pwdChecked = false;

    /**
     * Shared by every viewer. Loads beyond the 2 threads wait in an unbounded queue, so no
     * queued load is dropped and every load's handlers fire.
     */
    private static ExecutorService exec = Executors.newFixedThreadPool(2);

    /**
     * Applied to rotatePane rather than to imageView, so the whole pane turns around the pivot set
     * in rotateImage; oneToOne resets its angle to 0.
     */
    private final Rotate ROTATE = new Rotate(0, Rotate.Z_AXIS);
    public final ImageView imageView = new ImageView();
    public final StackPane rotatePane = new StackPane(imageView);
    public final Button rotateLeft = getIconButton(FontIcon.of(AntDesignIconsOutlined.UNDO), "左旋转");
    public final Button rotateRight = getIconButton(FontIcon.of(AntDesignIconsOutlined.REDO), "右旋转");
    /**
     * Its icon is bound in initEvent, and every change of its selection calls oneToOne with the
     * new value.
     */
    public final ToggleButton expand = getIconToggleButton(FontIcon.of(AntDesignIconsOutlined.EXPAND));
    public final Button zoomIn = getIconButton(FontIcon.of(AntDesignIconsOutlined.ZOOM_IN), "放大");
    public final Button zoomOut = getIconButton(FontIcon.of(AntDesignIconsOutlined.ZOOM_OUT), "缩小");
    /**
     * Toggling it reruns showImg; getItemImage and the load task read it to choose the
     * original-image slot and source over the thumbnail.
     */
    public final CheckBox originalCheckBox = new CheckBox("原图");
    public final HBox buttonBox = new HBox(originalCheckBox, rotateLeft, rotateRight, expand, zoomIn, zoomOut);
    private VBox pwdBox;
    private HBox inputPwdBox;

    public final Button previous = getIconButton(FontIcon.of(AntDesignIconsOutlined.LEFT), "上一个");
    public final Button next = getIconButton(FontIcon.of(AntDesignIconsOutlined.RIGHT), "下一个");

    /**
     * Reused for every rotation; rotateImage replaces its key frames each time and ignores calls
     * while it is still running.
     */
    private final Timeline rotateTimeline = new Timeline();
    private ToggleButton indicatorToggle;
    /**
     * Its progress is bound in init to indicatorToggle: -1 (indeterminate spinner) while the
     * toggle is selected, 0 otherwise.
     */
    private ProgressIndicator indicator = new ProgressIndicator(0d);
    private Label encTip = new Label("打开加密和私密图片需要安全密码确认");
    private final Timeline scaleTimeline = new Timeline();
    @FXML
    private StackPane rootPanel;
    private DynamicTableView<FileItem> tableView;
    /**
     * Only read when tableView is null; showViewer(List, ...) appends to it, so a second call adds
     * to the items already there.
     */
    private List<FileItem> fileItems=new ArrayList<>();
    /**
     * next and previous can push this one step out of range; showImg then clamps it back and
     * returns without redrawing.
     */
    private int currentIndex;
    /**
     * Supplies the header title and the content size used when fitting an image, so showViewer
     * must set it before showImg runs.
     */
    private BaseStage popupStage;
    /**
     * Offset from the pointer to the image's x/y, taken on mouse press so dragging moves the image
     * without a jump.
     */
    private double xOffset;
    private double yOffset;
    private ModalPane modalPane;
    private ModalPane modalPaneTop;

    public boolean isPwdChecked() {
        return pwdChecked;
    }

    public void setPwdChecked(boolean pwdChecked) {
        this.pwdChecked = pwdChecked;
    }

    private Button getIconButton(FontIcon fontIcon, String tip) {
        Button button = new Button();
        button.setGraphic(fontIcon);
        button.setTooltip(new Tooltip(tip));
        button.getStyleClass().add("icon-button");
        return button;
    }

    private ToggleButton getIconToggleButton(FontIcon fontIcon) {
        ToggleButton button = new ToggleButton();
        button.setGraphic(fontIcon);
        button.getStyleClass().add("icon-button");
        return button;
    }

    /**
     * Builds the password prompt, places the overlay controls over rootPanel, and finishes with
     * initEvent; rootPanel must already be injected.
     */
    public void init() {
        PasswordTextField textField = new PasswordTextField();
        //双击全选
        textField.setOnMouseClicked(event -> {
            if (event.getClickCount() >= 2 && event.getButton() == MouseButton.PRIMARY) {
                textField.selectAll();
            }
        });
        // On Enter the trimmed password is compared with the user's "safe_pwd" setting; a match
        // sets pwdChecked and reruns showImg, which then passes the gate.
        textField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                String key = textField.getPassword().trim(); // getText() is the masked text
                if (StringUtils.isNotEmpty(key)) {
                    try {
                        String check_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                        if (check_pwd.equals(key)) {
                            pwdChecked = true;
                            showImg();
                        } else {
                            encTip.setText("安全密码错误");
                        }
                    } catch (Exception ex) {

                    }
                }
            }
            // Consuming every key press here keeps it from bubbling up to the scene's LEFT/RIGHT
            // handler added in showViewer, so arrow keys typed in the field don't page images.
            event.consume();
        });

        textField.setPrefWidth(250);
        textField.setMinWidth(250);
        textField.setMaxWidth(250);

        //密码显示/隐藏按钮
        FontIcon icon = new FontIcon(Feather.EYE_OFF);
        icon.setCursor(Cursor.HAND);
        // The icon is flipped from the current reveal state before that state is toggled, so
        // EYE_OFF shows while the text is hidden.
        icon.setOnMouseClicked(event -> {
            icon.setIconCode(textField.getRevealPassword() ? Feather.EYE_OFF : Feather.EYE);
            textField.setRevealPassword(!textField.getRevealPassword());
        });
        textField.setRight(icon);

        //密码验证组件
        pwdBox = new VBox(10);
        pwdBox.setAlignment(Pos.CENTER);

        encTip.getStyleClass().add("warning");
        encTip.getStyleClass().add("large");

        pwdBox.getChildren().add(encTip);
        inputPwdBox = new HBox(10);
        inputPwdBox.setAlignment(Pos.CENTER_LEFT);
        inputPwdBox.getChildren().add(new Label("请输入安全密码："));
        inputPwdBox.getChildren().add(textField);

        Button okBtn = new Button("确定");
        okBtn.setPadding(new Insets(7, 20, 7, 20));
        okBtn.setDefaultButton(true);
        // The check runs on mouse click only; Enter in the field is handled by the field's own key
        // handler.
        okBtn.setOnMouseClicked(event -> {
            try {
                String check_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                if (check_pwd.equals(textField.getPassword().trim())) {
                    pwdChecked = true;
                    showImg();
                } else {
                    encTip.setText("安全密码错误");
                }
            } catch (Exception ex) {

            }
        });

        inputPwdBox.getChildren().add(okBtn);

        // Hidden at start; showImg shows it only when a password is needed, and keeps it hidden
        // for another user's private image so only the tip shows.
        inputPwdBox.setVisible(false);
        pwdBox.getChildren().add(inputPwdBox);

        originalCheckBox.setStyle("-fx-text-fill: white;-fx-font-size: 18px;");
        // Capping the max size at the preferred size stops the StackPane from stretching these
        // boxes over the panel, so the alignments below can place them.
        pwdBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        buttonBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        StackPane.setAlignment(pwdBox, Pos.CENTER);
        StackPane.setAlignment(buttonBox, Pos.BOTTOM_CENTER);
        StackPane.setMargin(buttonBox, new Insets(20));
        StackPane.setAlignment(previous, Pos.CENTER_LEFT);
        StackPane.setMargin(previous, new Insets(20));
        StackPane.setAlignment(next, Pos.CENTER_RIGHT);
        StackPane.setMargin(next, new Insets(20));
        StackPane.setAlignment(indicator, Pos.CENTER);

        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        // Unmanaged, so rotatePane's layout does not position the view; initEvent binds
        // layoutX/layoutY to centre it instead.
        imageView.setManaged(false);

        // Child order sets stacking: rotatePane at the bottom, then the password box, buttons and
        // arrows; the indicator added later sits on top.
        rootPanel.getChildren().addAll(rotatePane, pwdBox, buttonBox, previous, next);

        indicator.setMinSize(60, 60);
        indicatorToggle = new ToggleButton("Start");
        indicatorToggle.textProperty().bind(Bindings.createStringBinding(() -> indicatorToggle.isSelected() ? "Stop" : "Start", indicatorToggle.selectedProperty()));
        indicator.progressProperty().bind(Bindings.createDoubleBinding(() -> indicatorToggle.isSelected() ? -1d : 0d, indicatorToggle.selectedProperty()));
        rootPanel.getChildren().add(indicator);

        rootPanel.getStyleClass().add("cf-image-viewer");
        buttonBox.getStyleClass().add("button-box");
        pwdBox.getStyleClass().add("pwd-box");
        previous.getStyleClass().add("left");
        next.getStyleClass().add("right");
        // getResource returns null when the stylesheet path is absent, and toExternalForm would
        // then throw out of init.
        rootPanel.getStylesheets().add(AppUI.class.getResource("/styles/index.css").toExternalForm());

        initEvent();
    }

    private void initEvent() {
        imageView.setPickOnBounds(true);
        // Centres the view by hand: for example, a 1000 px wide panel and a 600 px wide image give
        // layoutX (1000 - 600) / 2 = 200; it recomputes whenever the panel or the view's bounds
        // change.
        imageView.layoutXProperty().bind(Bindings.createDoubleBinding(() -> {
            Bounds layoutBounds = imageView.getLayoutBounds();
            return (rootPanel.getWidth() - layoutBounds.getWidth()) / 2.0;
        }, rootPanel.widthProperty(), imageView.layoutBoundsProperty()));
        imageView.layoutYProperty().bind(Bindings.createDoubleBinding(() -> {
            Bounds layoutBounds = imageView.getLayoutBounds();
            return (rootPanel.getHeight() - layoutBounds.getHeight()) / 2.0;
        }, rootPanel.heightProperty(), imageView.layoutBoundsProperty()));
        // Clearing first leaves ROTATE as the pane's only transform, even if this setup runs more
        // than once.
        rotatePane.getTransforms().clear();
        rotatePane.getTransforms().add(ROTATE);
        rotateLeft.setOnMouseClicked(event -> rotateImage(-90));
        rotateRight.setOnMouseClicked(event -> rotateImage(90));
        zoomIn.setOnMouseClicked(event -> imageScale(true, true));
        zoomOut.setOnMouseClicked(event -> imageScale(false, true));
        // Wheel zoom skips the animation, so each wheel step applies at once instead of being
        // dropped while a timeline runs.
        rootPanel.addEventHandler(ScrollEvent.SCROLL, (ScrollEvent event) -> imageScale(event.getDeltaY() > 0, false));
        expand.graphicProperty().bind(Bindings.createObjectBinding(() -> {
            return FontIcon.of(expand.isSelected() ? AntDesignIconsOutlined.EXPAND : AntDesignIconsOutlined.ONE_TO_ONE);
        }, expand.selectedProperty()));
        // oneToOne calls expand.setSelected with the same value, which fires no change, so this
        // listener does not loop.
        expand.selectedProperty().addListener((observable, oldValue, newValue) -> {
            oneToOne(newValue);
        });
        next.setOnMouseClicked(event -> next());
        previous.setOnMouseClicked(event -> previous());

        // The cache slot changes with the checkbox, so showImg either shows the other cached image
        // or starts a load for it.
        originalCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            showImg();
        });
        imageViewMove();
    }

    /**
     * Clears the view and the original and encrypted images of every filtered item; the regular
     * image slot is left as it is.
     */
    public void close() {
        //清除
        imageView.setImage(null);
        getFileItems(true).stream().forEach(fileItem -> {
            fileItem.setOriginalImage(null);
            fileItem.setEncImage(null);
        });
    }

    /**
     * Linear search by case-insensitive file_id; when no item matches, or when an exception is
     * thrown, it returns 0 and the viewer opens on the first image.
     */
    public int getFileNowPosition(FileItem fItem) {
        try {
            int len = getFileItems(true).size();
            for (int i = 0; i < len; i++) {
                FileItem item = getFileItems(true).get(i);
                if (item.getFile_id().equalsIgnoreCase(fItem.getFile_id())) {
                    return i;
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Table mode: the scene gets a LEFT/RIGHT handler for paging, and the start index is the
     * clicked item's position among the image rows only.
     */
    public void showViewer(DynamicTableView<FileItem> tableView, FileItem fileItem, BaseStage popupStage) {
        try {
            this.popupStage = popupStage;
            this.tableView = tableView;
            this.popupStage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                switch (event.getCode()) {
                    case RIGHT -> next();
                    case LEFT -> previous();
                }
            });
            // Nothing is shown unless at least one row is an image.
            if (getFileItems(true) != null && getFileItems(true).size() > 0) {
                currentIndex = getFileNowPosition(fileItem);
                showImg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With filter true it returns a new list of rows whose category equals "image" ignoring case,
     * rebuilt on every call; false returns the table's own items. In list mode both return
     * fileItems unfiltered.
     */
    private List<FileItem> getFileItems(boolean filter) {
        if (tableView != null) {
            if (filter) {
                return tableView.getItems().stream().filter(record -> record.getCategory().equalsIgnoreCase("image")).toList();
            } else {
                return tableView.getItems();
            }
        }
        return fileItems;
    }

    /**
     * List mode: tableView is cleared so getFileItems returns fileItems, and each URL becomes both
     * thumbnail and download URL, so original mode loads it directly.
     */
    public void showViewer(List<ImageVo> imageVos, BaseStage popupStage) {
        try {
            tableView = null;
            for (ImageVo vo : imageVos) {
                FileItem item = new FileItem();
                item.setName(vo.getName());
                item.setThumbnail(vo.getUrl());
                // The MD5 of the URL becomes the id that loadImage compares against the current
                // item, so two entries with the same URL share an id.
                item.setFile_id(Md5Utils.md5Hex(vo.getUrl()));
                item.setDownload_url(vo.getUrl());
                fileItems.add(item);
            }
            this.popupStage = popupStage;
            this.popupStage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                switch (event.getCode()) {
                    case RIGHT -> next();
                    case LEFT -> previous();
                }
            });
            if (getFileItems(false) != null && getFileItems(false).size() > 0) {
                currentIndex = 0;
                showImg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the FX thread through runLater, so key handlers and task callbacks can call it
     * alike. An out-of-range index is clamped and the call returns without redrawing; for example,
     * next on the last of 10 images sets the index to 10, then back to 9.
     */
    private void showImg() {
        Platform.runLater(() -> {
            try {
                if (getFileItems(true) == null || getFileItems(true).isEmpty()) {
                    return;
                }
                if (currentIndex < 0) {
                    currentIndex = 0;
                    return;
                }
                int total=getFileItems(true).size();
                if (currentIndex >=total){
                    currentIndex = total-1;
                    return;
                }
                // Both arrows are re-enabled first, then disabled at the ends; with a single image
                // both stay disabled.
                this.previous.setDisable(false);
                this.next.setDisable(false);
                if (currentIndex == 0) {
                    this.previous.setDisable(true);
                }
                if (currentIndex == total - 1) {
                    this.next.setDisable(true);
                }
                //复位
                imageView.setRotate(0);
                FileItem item = getFileItems(true).get(currentIndex);
                if (tableView != null) {
                    // The index is turned into a row by dividing by the data model's column count,
                    // e.g. selected index 23 with 4 columns scrolls to 23 / 4 = 5.
                    tableView.getSelectionModel().clearSelection();
                    tableView.getSelectionModel().select(item);

                    int scrollTo = tableView.getSelectionModel().getSelectedIndex();
                    if (scrollTo < 0) {
                        scrollTo = 0;
                    }
                    tableView.scrollTo(scrollTo / tableView.getDataModel().getColumnCount());
                }
                // Index 2 of 10 gives a title such as "[3/10] name".
                popupStage.setHeaderTitle("[" + (currentIndex + 1) + "/" + total + "] " + getFileItems(true).get(currentIndex).getName());

                //判断是否加密
                String description = item.getDescription();
                int encryption_mode = 0;
                if (StringUtils.isEmpty(description)) {
                    encryption_mode = 0;
                } else if (description.startsWith("woniuEncrypt1")) {
                    encryption_mode = 1;
                } else if (description.startsWith("woniuEncrypt2")) {
                    encryption_mode = 2;
                }
                // Reset on each call because a wrong password or the other-user message may have
                // changed the tip.
                encTip.setText("此图片需要安全密码确认");
                //如果是他人私密图片，直接返回不允许查看
                if (encryption_mode > 0 && description.startsWith("woniuEncrypt2") && !description.equalsIgnoreCase("woniuEncrypt2_" + BaseViewModel.userRecord.getUser_id())) {
                    encTip.setText("此图片为其他人的私密图片，无法打开，请确认！");
                    pwdBox.setVisible(true);
                    inputPwdBox.setVisible(false);
                    imageView.setVisible(false);
                    hideLoading();
                    return;
                }
                // Once true, pwdChecked stays true for this controller; only setPwdChecked resets
                // it, so one check unlocks every later encrypted image of the current user.
                if (encryption_mode > 0 && !pwdChecked) {

                    // A prompt appears only when safe_pwd is non-empty and play_encrypt_needpwd is
                    // "true", its default when unset; otherwise pwdChecked is set so later items
                    // pass straight through.
                    String safe_pwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "safe_pwd", "");
                    String play_encrypt_needpwd = BaseViewModel.getSetting(BaseViewModel.userRecord.getUser_id(), "play_encrypt_needpwd", "true");
                    //如果设置了安全密码，验证密码，否则免密访问
                    if (StringUtils.isNotEmpty(safe_pwd) && "true".equalsIgnoreCase(play_encrypt_needpwd)) {
                        pwdBox.setVisible(true);
                        inputPwdBox.setVisible(true);
                        imageView.setVisible(false);
                        hideLoading();
                        return;
                    } else {
                        //如果没有开通加密密码直接访问
                        pwdChecked = true;
                    }
                }

                pwdBox.setVisible(false);
                imageView.setVisible(true);

                // The current item loads with the indicator; preloadImage loads neighbours without
                // it, and clearImageCache trims items further out.
                loadImage(item, true);
                //预加载前后5张
                preloadImage();
                //清理前后第6至第10张的缓存
                clearImageCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * For i from 1 to 5 it loads currentIndex - i and currentIndex + i when in range; with index 2
     * of 20 that is items 1, 0 and 3 to 7. Cached items return at once and the rest queue on the
     * pool behind the current item's task.
     */
    private void preloadImage() {
        int total = getFileItems(true).size();
        for (int i = 1; i <= 5; i++) {
            int preIndex = currentIndex - i;
            int nextIndex = currentIndex + i;
            if (preIndex >= 0) {
                loadImage(getFileItems(true).get(preIndex), false);
            }
            if (nextIndex < total) {
                loadImage(getFileItems(true).get(nextIndex), false);
            }
        }
    }

    /**
     * Clears all three cache slots of items six to ten steps away; at index 12 that is items 6
     * down to 2 and 18 to 22. Since paging moves one step at a time, an item is cleared as it
     * leaves the preload window.
     */
    private void clearImageCache() {
        int total = getFileItems(true).size();
        for (int i = 1; i <= 5; i++) {
            int preIndex = currentIndex - 5 - i;
            int nextIndex = currentIndex + 5 + i;
            if (preIndex >= 0) {
                getFileItems(true).get(preIndex).setImage(null);
                getFileItems(true).get(preIndex).setOriginalImage(null);
                getFileItems(true).get(preIndex).setEncImage(null);
            }
            if (nextIndex < total) {
                getFileItems(true).get(nextIndex).setImage(null);
                getFileItems(true).get(nextIndex).setOriginalImage(null);
                getFileItems(true).get(nextIndex).setEncImage(null);
            }
        }
    }

    /**
     * An encrypted item always uses encImage whatever the checkbox says; otherwise the checkbox
     * picks the original or the regular slot. A null result means not yet loaded.
     */
    private Image getItemImage(FileItem item) {
        String description = item.getDescription();
        int encryption_mode = 0;
        if (StringUtils.isEmpty(description)) {
            encryption_mode = 0;
        } else if (description.startsWith("woniuEncrypt1")) {
            encryption_mode = 1;
        } else if (description.startsWith("woniuEncrypt2")) {
            encryption_mode = 2;
        }

        if (encryption_mode > 0) {
            return item.getEncImage();
        } else {
            if (originalCheckBox.isSelected()) {
                return item.getOriginalImage();
            } else {
                return item.getImage();
            }
        }
    }

    //延迟加载
    private void loadImage(FileItem item, boolean showIndicator) {
        // A cached image is shown without a task, but only when its file_id matches the current
        // item's, because preloaded neighbours come through here too.
        Image loadedImage = getItemImage(item);
        if (loadedImage != null) {
            //如果图片已加载过，直接使用缓存数据
            if (showIndicator) {
                hideLoading();
            }
            if (item.getFile_id().equalsIgnoreCase(getFileItems(true).get(currentIndex).getFile_id())) {
                double imgWidth = loadedImage.getWidth();
                double imgHeight = loadedImage.getHeight();
                double windWidth = popupStage.getContent().getWidth();
                double windHeight = popupStage.getContent().getHeight();
                // The image size capped at the window content size is passed to calFinalImgSize;
                // e.g. a 4000×3000 image in a 1200×800 window passes 1200 and 800 as the limits.
                double finalWidth = Math.min(imgWidth, windWidth);
                double finalHeight = Math.min(imgHeight, windHeight);
                ImageSize size = ImageUtil.calFinalImgSize(imgWidth, imgHeight, finalWidth, finalHeight);
                imageView.setFitHeight(size.getHeight());
                imageView.setFitWidth(size.getWidth());
                imageView.setImage(loadedImage);

                // oneToOne(false) then sets the fit size again from rootPanel's size, unselects
                // expand, and clears the drag offset and rotation.
                oneToOne(false);
            }


        } else {
            // call runs on a pool thread, so UI changes such as showing the indicator go through
            // runLater.
            Task<Image> task = new Task<>() {
                @Override
                public Image call() {
                    try {
                        Platform.runLater(() -> {
                            if (showIndicator) {
                                indicatorToggle.setSelected(true);
                                indicator.setVisible(true);
                            }
                        });
                        String description = item.getDescription();
                        int encryption_mode = 0;
                        if (StringUtils.isEmpty(description)) {
                            encryption_mode = 0;
                        } else if (description.startsWith("woniuEncrypt1")) {
                            encryption_mode = 1;
                        } else if (description.startsWith("woniuEncrypt2")) {
                            encryption_mode = 2;
                        }
                        if (encryption_mode > 0) {
                            // For encrypted items both the thumbnail and the download URL are
                            // replaced by the proxyDownload result, so either mode loads through
                            // it.
                            item.setThumbnail(BaseViewModel.aliHttpServer.proxyDownload(item));
                            item.setDownload_url(BaseViewModel.aliHttpServer.proxyDownload(item));
                        }

                        // In original mode with no download URL, disk type 1 asks AliOpenApiUtils
                        // for a URL object and tries "url", then streamsUrl's "jpeg", then "mov";
                        // disk type 2 uses proxyDownload. If the result is still empty it falls
                        // back to the thumbnail.
                        Image image;
                        if (originalCheckBox.isSelected()) {
                            if (StringUtils.isEmpty(item.getDownload_url())) {
                                String download_url = "";
                                if (BaseViewModel.userRecord.getDisk_type() == 1) {
                                    JSONObject obj = AliOpenApiUtils.getAliDownloadUrlObj(item.getDrive_id(), item.getFile_id());
                                    //原始文件访问地址
                                    download_url = obj.getString("url");
                                    if (StringUtils.isEmpty(download_url)) {
                                        JSONObject streamObj = obj.getJSONObject("streamsUrl");
                                        if (null != streamObj) {
                                            if (streamObj.containsKey("jpeg")) {
                                                download_url = streamObj.getString("jpeg");
                                            } else if (streamObj.containsKey("mov")) {
                                                download_url = streamObj.getString("mov");
                                            }
                                        }
                                    }
                                } else if (BaseViewModel.userRecord.getDisk_type() == 2) {
                                    download_url = BaseViewModel.aliHttpServer.proxyDownload(item);
                                }

                                if (StringUtils.isNotEmpty(download_url)) {
                                    item.setDownload_url(download_url);
                                    // The single-argument Image constructor loads synchronously on
                                    // this worker thread, so isError is settled by the time it is
                                    // checked below.
                                    image = new Image(item.getDownload_url());
                                } else {
                                    if (BaseViewModel.userRecord.getDisk_type() == 1) {
                                        image = new Image(item.getThumbnail());
                                    } else {
                                        // Thumbnails for any disk type other than 1 go through
                                        // RedirectResolver before loading.
                                        image = new Image(RedirectResolver.resolveRedirects(item.getThumbnail()));
                                    }
                                }
                            } else {
                                image = new Image(item.getDownload_url());
                            }
                        } else {
                            if (BaseViewModel.userRecord.getDisk_type() == 1) {
                                image = new Image(item.getThumbnail());
                            } else {
                                image = new Image(RedirectResolver.resolveRedirects(item.getThumbnail()));
                            }

                        }

                        // Load errors and exceptions both return null instead of failing the task,
                        // so the success handler must check for null.
                        if (!image.isError()) {
                            return image;
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            };
            // Cancel and failure only hide the indicator, and only for the foreground load that
            // showed it.
            task.setOnCancelled(event -> {
                if (showIndicator) {
                    hideLoading();
                }
            });
            task.setOnFailed(event -> {
                if (showIndicator) {
                    hideLoading();
                }
            });
            // Runs on the FX thread. The image is cached by kind: encrypted items go to encImage;
            // otherwise an image whose URL equals the download URL goes to the original slot, and
            // any other to the regular slot.
            task.setOnSucceeded(event -> {
                if (showIndicator) {
                    hideLoading();
                }

                Image image = task.getValue();
                if (image != null) {
                    String description = item.getDescription();
                    int encryption_mode = 0;
                    if (StringUtils.isEmpty(description)) {
                        encryption_mode = 0;
                    } else if (description.startsWith("woniuEncrypt1")) {
                        encryption_mode = 1;
                    } else if (description.startsWith("woniuEncrypt2")) {
                        encryption_mode = 2;
                    }
                    //按类型缓存
                    if (encryption_mode > 0) {
                        item.setEncImage(image);
                    } else {
                        if (StringUtils.isNotEmpty(item.getDownload_url()) && image.getUrl().equalsIgnoreCase(item.getDownload_url())) {
                            item.setOriginalImage(image);
                        } else {
                            item.setImage(image);
                        }
                    }

                    try {
                        //仅当前显示的图片才更新视图
                        if (item.getFile_id().equalsIgnoreCase(getFileItems(true).get(currentIndex).getFile_id())) {
                            double imgWidth = image.getWidth();
                            double imgHeight = image.getHeight();
                            double windWidth = popupStage.getContent().getWidth();
                            double windHeight = popupStage.getContent().getHeight();
                            double finalWidth = Math.min(imgWidth, windWidth);
                            double finalHeight = Math.min(imgHeight, windHeight);
                            ImageSize size = ImageUtil.calFinalImgSize(imgWidth, imgHeight, finalWidth, finalHeight);
                            imageView.setFitHeight(size.getHeight());
                            imageView.setFitWidth(size.getWidth());
                            imageView.setImage(image);

                            oneToOne(false);
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // The pool has two threads, so further submitted loads wait in its queue.
            exec.submit(task);
        }
    }

    private void hideLoading() {
        indicatorToggle.setSelected(false);
        indicator.setVisible(false);
    }

    /**
     * While pressed the cursor becomes a hand. Pressing stores the offset and dragging sets x/y to
     * the pointer plus that offset: x 0 pressed at 100 gives -100, and a drag to 130 sets x to 30.
     * Both handlers consume their events.
     */
    private void imageViewMove() {
        imageView.cursorProperty().bind(Bindings.createObjectBinding(() -> {
            return imageView.isPressed() ? Cursor.HAND : Cursor.DEFAULT;
        }, imageView.pressedProperty()));
        imageView.setOnMousePressed(event -> {
            event.consume();
            xOffset = imageView.getX() - event.getX();
            yOffset = imageView.getY() - event.getY();
        });

        imageView.setOnMouseDragged(event -> {
            event.consume();
            imageView.setX(event.getX() + xOffset);
            imageView.setY(event.getY() + yOffset);
        });
    }

    /**
     * Drag offsets are cleared first so the pivot is the centre of the view's bounds in the pane.
     * The angle accumulates (four right turns reach 360) until oneToOne sets it back to 0.
     */
    private void rotateImage(double val) {
        if (Animation.Status.RUNNING.equals(rotateTimeline.getStatus())) {
            return;
        }
        imageView.setX(0);
        imageView.setY(0);
        Bounds boundsInParent = imageView.getBoundsInParent();
        ROTATE.setPivotX(boundsInParent.getCenterX());
        ROTATE.setPivotY(boundsInParent.getCenterY());
        KeyFrame keyFrame1 = new KeyFrame(Duration.millis(0), new KeyValue(ROTATE.angleProperty(), ROTATE.getAngle(), Interpolator.EASE_BOTH));
        KeyFrame keyFrame2 = new KeyFrame(Duration.millis(250), new KeyValue(ROTATE.angleProperty(), ROTATE.getAngle() + val, Interpolator.EASE_BOTH));
        rotateTimeline.getKeyFrames().setAll(keyFrame1, keyFrame2);
        rotateTimeline.play();
    }

    /**
     * Zooming in divides the fit size by 0.8 and zooming out multiplies by 0.8, so a width of 800
     * becomes 1000 or 640, and one step in then one out returns to 800.
     */
    private void imageScale(boolean val, boolean animation) {
        if (Animation.Status.RUNNING.equals(scaleTimeline.getStatus())) {
            return;
        }
        double fitWidth = imageView.getFitWidth();
        double fitHeight = imageView.getFitHeight();
        double toFitWidth = val ? fitWidth / 0.8 : fitWidth * 0.8;
        double toFitHeight = val ? fitHeight / 0.8 : fitHeight * 0.8;
        if (animation) {
            KeyFrame keyFrame1 = new KeyFrame(Duration.millis(0),
                    new KeyValue(imageView.fitWidthProperty(), fitWidth, Interpolator.EASE_BOTH),
                    new KeyValue(imageView.fitHeightProperty(), fitHeight, Interpolator.EASE_BOTH));
            KeyFrame keyFrame2 = new KeyFrame(Duration.millis(250),
                    new KeyValue(imageView.fitWidthProperty(), toFitWidth, Interpolator.EASE_BOTH),
                    new KeyValue(imageView.fitHeightProperty(), toFitHeight, Interpolator.EASE_BOTH));
            scaleTimeline.getKeyFrames().setAll(keyFrame1, keyFrame2);
            scaleTimeline.play();
        } else {
            imageView.setFitWidth(toFitWidth);
            imageView.setFitHeight(toFitHeight);
        }
    }

    /**
     * Increments without a bounds check; showImg clamps the index.
     */
    private void next() {
        currentIndex++;
        showImg();
    }

    private void previous() {
        currentIndex--;
        showImg();
    }

    /**
     * true shows native size; false shows native size if the image is smaller than the panel in
     * both dimensions, else fits it to the panel with the ratio kept. A 4000×2000 image in a
     * 1200×800 panel shows at 1200×600. The toggle is set before the null check so it stays in
     * step even with no image.
     */
    private void oneToOne(boolean val) {
        expand.setSelected(val);
        Image image = imageView.getImage();
        if (image == null) {
            return;
        }
        if (val) {
            imageView.setFitWidth(image.getWidth());
            imageView.setFitHeight(image.getHeight());
        } else {
            double height = rootPanel.getHeight();
            double width = rootPanel.getWidth();
            if (image.getWidth() < width && image.getHeight() < height) {
                imageView.setFitWidth(image.getWidth());
                imageView.setFitHeight(image.getHeight());
            } else {
                imageView.setFitWidth(width);
                imageView.setFitHeight(height);
            }
        }
        imageView.setX(0);
        imageView.setY(0);
        ROTATE.setAngle(0);
    }
}
