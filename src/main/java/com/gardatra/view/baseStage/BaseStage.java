/*
 * Provides a secondary window with no native decorations. It consists of a root BorderPane with a
 * custom header and a scroll pane that wraps a content BorderPane, where callers put their nodes
 * through setContent. initialize wires everything to a BorderlessScene, which makes the header the
 * drag handle. It sizes the window from the main app stage, applies the theme and stylesheet, and
 * clips the root to rounded corners. The header buttons minimize or maximize through the scene, or
 * close the stage.
 */
package com.gardatra.view.baseStage;

import atlantafx.base.controls.Spacer;

import com.gardatra.AppUI;
import com.gardatra.borderLessScene.borderless.BorderlessScene;
import com.gardatra.theme.ThemeManager;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.CustomScrollPane;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2MZ;

public class BaseStage extends Stage {
    private final BorderPane root = new BorderPane();
    private final BorderPane content = new BorderPane();
    private final HBox headerBox = new HBox(10);

    /**
     * setHeaderTitle updates this label through Platform.runLater, so callers on any thread can
     * set the title.
     */
    private Label titleLabel = new Label("");

    public BaseStage() {
        initialize();
    }

    /**
     * content is a field initialiser, so it exists before initialize runs and the node can be
     * placed first.
     */
    public BaseStage(Node node) {
        setContent(node);
        initialize();
    }

    public void setHeaderTitle(final String title) {
        Platform.runLater(() -> titleLabel.setText(title));
    }

    public final void setContent(Node node) {
        this.content.setCenter(node);
    }

    /**
     * Minimize and maximize act only when the scene is a BorderlessScene. Each handler consumes
     * the click so it does not bubble up to headerBox, the drag handle.
     */
    private void initHeaderBox() {
        Button minimizeBut = new Button(null, new FontIcon(Material2MZ.REMOVE));
        minimizeBut.getStyleClass().addAll("button-icon", "flat");
        minimizeBut.setOnMouseClicked(event -> {
            if (minimizeBut.getScene() instanceof BorderlessScene) {
                final BorderlessScene s = (BorderlessScene) minimizeBut.getScene();
                s.minimizeStage();
            }
            event.consume();
        });
        Button maximizeBut = new Button(null, new FontIcon(Feather.MAXIMIZE));
        maximizeBut.getStyleClass().addAll("button-icon", "flat");
        maximizeBut.setOnMouseClicked(event -> {
            if (maximizeBut.getScene() instanceof BorderlessScene) {
                final BorderlessScene s = (BorderlessScene) maximizeBut.getScene();
                s.maximizeStage();
            }
            event.consume();
        });
        Button closeBut = new Button(null, new FontIcon(Feather.X));
        closeBut.getStyleClass().addAll("button-icon", "flat");
        closeBut.setOnMouseClicked(event -> {
            close();
            event.consume();
        });
        // The insets run top, right, bottom, left. The border draws only a bottom line under the
        // header.
        headerBox.setPadding(new Insets(5, 10, 5, 20));
        headerBox.setStyle("-fx-border-width: 0 0 1px 0;-fx-border-color:-color-border-default;");
        headerBox.setAlignment(Pos.CENTER_RIGHT);
        headerBox.getChildren().addAll(titleLabel, new Spacer(), minimizeBut, maximizeBut, closeBut);
        root.setTop(headerBox);
    }

    public BorderPane getRoot() {
        return this.root;
    }

    /**
     * The scroll pane fits its content to the viewport and never shows scroll bars, so content
     * always fills the centre area.
     */
    private void initialize() {
        root.getStyleClass().add("window-view");
        CustomScrollPane scrollPane = new CustomScrollPane();
        VBox.setVgrow(content, Priority.ALWAYS);
        scrollPane.setContent(content);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        root.setCenter(scrollPane);
        initHeaderBox();
        // Requires BaseViewModel.appStage to be shown and sized. For example, a 1280x800 app stage
        // gives 1180x700. The scene is created at half that (590x350), but setWidth and setHeight
        // at the end resize the window to the full 1180x700.
        final double width = BaseViewModel.appStage.getWidth() - 100;
        final double height = BaseViewModel.appStage.getHeight() - 100;
        final BorderlessScene scene = new BorderlessScene(BaseStage.this, StageStyle.TRANSPARENT, root, width / 2, height / 2);
        final ThemeManager tm = ThemeManager.getInstance();
        tm.setScene(scene);
        // The default CSS is removed before index.css is added, so only the app's stylesheet and
        // theme styling apply.
        scene.removeDefaultCSS();
        scene.setMoveControl(headerBox);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(AppUI.class.getResource("/styles/index.css").toExternalForm());

        // One rectangle is reused as the clip and refreshed on every layout-bounds change. With
        // the transparent fill, this makes the window show 20-pixel rounded corners.
        final Rectangle innerBounds = new Rectangle();
        root.layoutBoundsProperty().addListener((observable, oldBounds, newBounds) -> {
            innerBounds.relocate(root.layoutBoundsProperty().get().getMinX(), root.layoutBoundsProperty().get().getMinY());
            innerBounds.setWidth(root.layoutBoundsProperty().get().getWidth());
            innerBounds.setHeight(root.layoutBoundsProperty().get().getHeight());
            innerBounds.setArcWidth(20);
            innerBounds.setArcHeight(20);

            root.setClip(innerBounds);
        });
        // Turns on the ":custom-theme" pseudo-class on the scene root so stylesheet rules using it
        // apply here.
        PseudoClass CUSTOM_THEME = PseudoClass.getPseudoClass("custom-theme");
        scene.getRoot().pseudoClassStateChanged(CUSTOM_THEME, true);
        setScene(scene);
        getIcons().add(BaseViewModel.GARDATRA_APP_ICON);
        setTitle("蜗牛云盘");
        setWidth(width);
        setHeight(height);
    }

    public BorderPane getContent() {
        return content;
    }
}
