/*
 * Turns a Stage into an undecorated window that can be moved by a chosen node, resized from its
 * edges, maximized and minimized. The constructor wraps the content in a BorderlessPane, sets the
 * stage style and minimum size, adds the shadow stylesheet and installs scene-level mouse filters.
 * A resize press records the edges, pointer position and window bounds, and the drag filter reads
 * them. Moving keeps its own offsets, set by setMoveControl. While maximized is true, no edges are
 * reported, so resizing is off, and a move drag restores the window first.
 */
package com.gardatra.borderLessScene.borderless;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 无边框窗口的场景：按指定节点拖动窗口，拖动边缘改变大小，最大化/还原和最小化。
 */
public class BorderlessScene extends Scene {

    /** 边缘内可拖动改变大小的宽度（加在根节点 padding 之上） */
    private static final double RESIZE_MARGIN = 6;
    /**
     * Edge bit flags, OR-ed so a corner carries two bits, e.g. TOP | LEFT = 5, which cursorFor
     * maps to NW_RESIZE.
     */
    private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8;

    /**
     * The shadow CSS is embedded as a base64 data URI, so no resource file is needed; this exact
     * string is also what removeDefaultCSS removes.
     */
    private static final String DEFAULT_CSS = "data:text/css;base64," + Base64.getEncoder().encodeToString(
            ".borderless-pane > * { -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 15, 0, 0, 0); }"
                    .getBytes(StandardCharsets.UTF_8));

    private final Stage stage;
    private final BorderlessPane root;
    /**
     * Written only inside this class; outside code gets the read-only view from maximizedProperty.
     */
    private final ReadOnlyBooleanWrapper maximized = new ReadOnlyBooleanWrapper(false);
    /** 最大化前的窗口位置和大小 */
    private Rectangle2D restoreBounds;

    /**
     * Edges grabbed by the current press; 0 means no resize is in progress, and the drag and
     * release filters then let events through.
     */
    private int resizeEdges;
    private double pressX, pressY;
    /**
     * Window bounds at press time; each drag computes from these plus the total pointer delta, so
     * the size does not drift over many drag events.
     */
    private Rectangle2D pressBounds;
    private double moveOffsetX, moveOffsetY;

    public BorderlessScene(Stage stage, StageStyle stageStyle, Parent content, double minWidth, double minHeight) {
        // The root must exist when Scene is constructed, so the pane is made inline and fetched
        // back through getRoot().
        super(new BorderlessPane(content));
        this.stage = stage;
        this.root = (BorderlessPane) getRoot();
        // JavaFX accepts initStyle only before the stage is first shown, so this scene must be
        // built before show().
        stage.initStyle(stageStyle);
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
        getStylesheets().add(DEFAULT_CSS);
        installResize();
    }

    public void removeDefaultCSS() {
        getStylesheets().remove(DEFAULT_CSS);
    }

    /**
     * 在该节点上按下左键拖动即移动窗口（子控件已消费的鼠标事件除外）。最大化时拖动先还原窗口。
     */
    public void setMoveControl(Node node) {
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.isPrimaryButtonDown()) {
                // The pointer's offset from the window's top-left corner, kept so dragging does
                // not make the window jump under the cursor.
                moveOffsetX = e.getScreenX() - stage.getX();
                moveOffsetY = e.getScreenY() - stage.getY();
            }
        });
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!e.isPrimaryButtonDown()) {
                return;
            }
            if (maximized.get()) {
                // 还原后保持鼠标在窗口宽度上的相对位置
                double ratio = moveOffsetX / stage.getWidth();
                restore();
                // E.g. pressed 300 px into a 1200 px maximized window gives a ratio of 0.25; after
                // restoring to 800 px wide, the offset becomes 200.
                moveOffsetX = stage.getWidth() * ratio;
            }
            stage.setX(e.getScreenX() - moveOffsetX);
            stage.setY(e.getScreenY() - moveOffsetY);
        });
    }

    public ReadOnlyBooleanProperty maximizedProperty() {
        return maximized.getReadOnlyProperty();
    }

    public boolean isMaximized() {
        return maximized.get();
    }

    /**
     * 最大化到窗口所在屏幕的可用区域；已最大化时还原。
     */
    public void maximizeStage() {
        if (maximized.get()) {
            restore();
            return;
        }
        // Saved before maximizing because restore() puts the window back to exactly these bounds.
        restoreBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // Uses the first screen the window overlaps, or the primary screen if it overlaps none.
        Screen screen = Screen.getScreensForRectangle(restoreBounds).stream().findFirst().orElse(Screen.getPrimary());
        Rectangle2D visual = screen.getVisualBounds();
        maximized.set(true);
        setBounds(visual);
    }

    public void minimizeStage() {
        stage.setIconified(true);
    }

    private void restore() {
        maximized.set(false);
        setBounds(restoreBounds);
    }

    private void setBounds(Rectangle2D bounds) {
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
    }

    /**
     * Works in scene coordinates: the grab zone is the root padding plus RESIZE_MARGIN, e.g. left
     * padding 10 means x below 16 sets LEFT.
     */
    private int edgesAt(MouseEvent e) {
        if (maximized.get()) {
            return 0;
        }
        Insets p = root.getPadding();
        double x = e.getSceneX(), y = e.getSceneY();
        int edges = 0;
        if (x < p.getLeft() + RESIZE_MARGIN) edges |= LEFT;
        if (x > getWidth() - p.getRight() - RESIZE_MARGIN) edges |= RIGHT;
        if (y < p.getTop() + RESIZE_MARGIN) edges |= TOP;
        if (y > getHeight() - p.getBottom() - RESIZE_MARGIN) edges |= BOTTOM;
        return edges;
    }

    /**
     * Zero and any combination not listed (such as LEFT | RIGHT) give the default cursor.
     */
    private static Cursor cursorFor(int edges) {
        switch (edges) {
            case LEFT: return Cursor.W_RESIZE;
            case RIGHT: return Cursor.E_RESIZE;
            case TOP: return Cursor.N_RESIZE;
            case BOTTOM: return Cursor.S_RESIZE;
            case TOP | LEFT: return Cursor.NW_RESIZE;
            case TOP | RIGHT: return Cursor.NE_RESIZE;
            case BOTTOM | LEFT: return Cursor.SW_RESIZE;
            case BOTTOM | RIGHT: return Cursor.SE_RESIZE;
            default: return Cursor.DEFAULT;
        }
    }

    /**
     * 场景级事件过滤：边缘上的按下和拖动用于改变窗口大小，不再传给内容。
     */
    private void installResize() {
        addEventFilter(MouseEvent.MOUSE_MOVED, e -> setCursor(cursorFor(edgesAt(e))));
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // A non-primary press resets resizeEdges, so a stale value cannot drive a later drag.
            resizeEdges = e.isPrimaryButtonDown() ? edgesAt(e) : 0;
            if (resizeEdges != 0) {
                pressX = e.getScreenX();
                pressY = e.getScreenY();
                pressBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
                // Consumed so the content and any move handler never see a press that starts a
                // resize.
                e.consume();
            }
        });
        addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (resizeEdges == 0) {
                return;
            }
            double dx = e.getScreenX() - pressX, dy = e.getScreenY() - pressY;
            double x = pressBounds.getMinX(), y = pressBounds.getMinY();
            double w = pressBounds.getWidth(), h = pressBounds.getHeight();
            if ((resizeEdges & RIGHT) != 0) w = Math.max(stage.getMinWidth(), w + dx);
            if ((resizeEdges & BOTTOM) != 0) h = Math.max(stage.getMinHeight(), h + dy);
            // Left and top keep the opposite edge fixed. E.g. x=100, w=500 and dx=-50 give w=550
            // and x=50. With a minimum width of 200, dx=+450 clamps w to 200 and sets x to 400.
            if ((resizeEdges & LEFT) != 0) {
                w = Math.max(stage.getMinWidth(), w - dx);
                x = pressBounds.getMaxX() - w;
            }
            if ((resizeEdges & TOP) != 0) {
                h = Math.max(stage.getMinHeight(), h - dy);
                y = pressBounds.getMaxY() - h;
            }
            setBounds(new Rectangle2D(x, y, w, h));
            e.consume();
        });
        // The release is consumed only when it ends a resize; other releases reach the content.
        addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (resizeEdges != 0) {
                resizeEdges = 0;
                e.consume();
            }
        });
    }
}
