/*
 * A centered card dialog shown on a shared ModalPane. The constructor wraps the title Tile in a
 * Card, stretches the card over this box and wires ESC and drag handling; show() then places the
 * box on the pane. Every close goes through handleClose, which moves to the FX thread and does
 * nothing unless this dialog is the pane's current, displayed content. setMoveNode lets the header
 * drag the dialog by changing its translation, and show() resets that translation each time.
 */
package com.gardatra.view.extend;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.ModalPane;
import atlantafx.base.controls.Spacer;
import atlantafx.base.controls.Tile;
import atlantafx.base.layout.ModalBox;
import atlantafx.base.theme.Tweaks;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 对话框基类：显示在 ModalPane 上的卡片，header 为标题栏，content 的 body/footer 由子类填充。
 */
public abstract class ModalDialog extends ModalBox {

    /**
     * 确定回调，onOk 收到的内容由各对话框决定。
     */
    public interface DialogCallback<T> {
        void onOk(T result);
    }

    protected final Tile header = new Tile();
    protected final Card content = new Card();
    /**
     * Raw type, so each subclass can pass its own result type to onOk; setDialogCallback accepts
     * any DialogCallback<T> without checking that T matches what the subclass sends.
     */
    protected DialogCallback dialogCallback;

    private EventHandler<Event> onShow;
    /**
     * Starts true, so ESC closes every dialog unless setEscToClose(false) is called.
     */
    private boolean escToClose = true;

    public ModalDialog(ModalPane modalPane) {
        super(modalPane);
        content.setHeader(header);
        content.getStyleClass().add(Tweaks.EDGE_TO_EDGE);
        // 对话框按内容的首选尺寸居中显示
        setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        // Anchoring the card at 0 on every side stretches it over the whole dialog box.
        AnchorPane.setTopAnchor(content, 0d);
        AnchorPane.setRightAnchor(content, 0d);
        AnchorPane.setBottomAnchor(content, 0d);
        AnchorPane.setLeftAnchor(content, 0d);
        addContent(content);
        getStyleClass().add("modal-dialog");
        // 子节点未处理的 ESC 关闭对话框
        addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            // Consuming the event stops outer handlers from seeing the same ESC, so one press
            // closes only this dialog.
            if (e.getCode() == KeyCode.ESCAPE && escToClose) {
                close();
                e.consume();
            }
        });
        // 对话框内的拖动不传给窗口的移动控制
        addEventHandler(MouseEvent.MOUSE_DRAGGED, Event::consume);
    }

    public <T> void setDialogCallback(DialogCallback<T> dialogCallback) {
        this.dialogCallback = dialogCallback;
    }

    public void setOnShow(EventHandler<Event> onShow) {
        this.onShow = onShow;
    }

    public void setEscToClose(boolean escToClose) {
        this.escToClose = escToClose;
    }

    public void show() {
        // 遮罩仍在淡出刚关闭的对话框（未显示但尚未透明）：等它隐藏完再显示，否则淡出结束时会把本对话框一起隐藏
        if (modalPane.getSkin() != null && !modalPane.isDisplay() && modalPane.getOpacity() > 0) {
            // The listener removes itself at the first zero opacity and then calls show() again.
            // The getSkin check skips this wait for a pane that has no skin yet.
            modalPane.opacityProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable o) {
                    if (modalPane.getOpacity() == 0) {
                        o.removeListener(this);
                        // Deferred instead of called inside the listener, so show runs after the
                        // opacity change notification has finished.
                        Platform.runLater(ModalDialog.this::show);
                    }
                }
            });
            return;
        }
        // Clears any offset left by a header drag, so each show starts centered.
        setTranslateX(0);
        setTranslateY(0);
        // 点击遮罩不关闭，关闭只走 close()，保证 onClose 被调用
        modalPane.setPersistent(true);
        modalPane.show(this);
        if (null != onShow) {
            // The handler gets a generic Event.ANY, not an event from the pane.
            onShow.handle(new Event(Event.ANY));
        }
    }

    /**
     * 可在任意线程调用；对话框已不在显示时不再重复关闭。
     */
    @Override
    protected void handleClose() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::handleClose);
            return;
        }
        // super.handleClose is reached only while this dialog is the pane's displayed content. A
        // second close, or a close after another dialog took the pane, does nothing.
        if (modalPane.getContent() != this || !modalPane.isDisplay()) {
            return;
        }
        super.handleClose();
    }

    /**
     * 按住标题栏拖动对话框。
     */
    protected void setMoveNode() {
        // Holds the offset between the pointer and the translation, taken on press and shared by
        // both lambdas. For example, a press at screenX 500 with translateX 20 stores 480;
        // dragging to 530 then sets translateX to 50.
        double[] start = new double[2];
        header.setOnMousePressed(e -> {
            start[0] = e.getScreenX() - getTranslateX();
            start[1] = e.getScreenY() - getTranslateY();
            // Consumed so the press does not reach handlers further up.
            e.consume();
        });
        header.setOnMouseDragged(e -> {
            setTranslateX(e.getScreenX() - start[0]);
            setTranslateY(e.getScreenY() - start[1]);
            e.consume();
        });
    }

    protected Node createBody() {
        // The default body is a VBox with 10 px spacing between its children.
        return new VBox(10);
    }

    protected abstract Node createFooter();
}
