/*
 * Test helpers that run work on the JavaFX thread and block for its result, fire synthetic clicks,
 * find buttons by text, and make sure BaseViewModel's three modal panes sit on a visible stage.
 * onFx underlies the others, and click and showing run through it. They must therefore be called
 * from a thread other than the FX thread, or the wait times out.
 */
package com.gardatra;

import atlantafx.base.controls.ModalPane;

import com.gardatra.view.BaseViewModel;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

/** The dialog panes WindowView makes, on a shown stage, for tests that open the program's dialogs. */
public class ModalPanes {

    public static <T> T onFx(Callable<T> work) throws Exception {
        // The future carries either the value or any Throwable from the work, so a failed
        // assertion on the FX thread reaches the test thread as an ExecutionException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most 30 seconds; a stuck FX thread ends in a TimeoutException.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Presses and releases the primary button on the node, as a mouse click does. */
    public static void click(Node node) throws Exception {
        onFx(() -> {
            for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                // primaryButtonDown is true only for the press, and stillSincePress only for the
                // release and the click. The node therefore sees a synthesized one-count primary
                // click at 0,0.
                Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                        type == MouseEvent.MOUSE_PRESSED, false, false, true, false, type != MouseEvent.MOUSE_PRESSED, null));
            }
            return null;
        });
    }

    /** The button with this text in a dialog. */
    public static Button button(Parent dialog, String text) {
        // Searches only nodes with the button style class and throws NoSuchElementException if
        // none has exactly this text.
        return (Button) dialog.lookupAll(".button").stream().filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Keeps the program's panes when their window shows; else puts new ones on a stage of their own. */
    public static void showing() throws Exception {
        onFx(() -> {
            ModalPane pane = BaseViewModel.modalPane;
            // A new set is made when there is no pane, when it has no scene or window, or when
            // that window is hidden.
            if (pane == null || pane.getScene() == null || pane.getScene().getWindow() == null || !pane.getScene().getWindow().isShowing()) {
                pane = new ModalPane(0);
                // 10 ms transitions keep open and close animations short in tests.
                pane.usePredefinedTransitionFactories(null, Duration.millis(10), Duration.millis(10));
                // A lower viewOrder draws a node in front, so these panes sit above the base pane,
                // with topmost in front of top.
                ModalPane top = new ModalPane(-15);
                ModalPane topmost = new ModalPane(-20);
                Stage stage = new Stage();
                stage.setScene(new Scene(new StackPane(pane, top, topmost), 900, 700));
                stage.show();
                BaseViewModel.modalPane = pane;
                BaseViewModel.modalPaneTop = top;
                BaseViewModel.modalPaneTopmost = topmost;
                // An appStage that is already set is kept; this stage becomes appStage only when
                // none is set.
                if (BaseViewModel.appStage == null) {
                    BaseViewModel.appStage = stage;
                }
            }
            return null;
        });
    }
}
