/*
 * Shows a ConfirmDialog on a ModalPane with short transitions, closes it and at once shows a
 * MsgDialog on the same pane. This is the order a confirmed action follows when the server answers
 * immediately. The assertions check that the pane is still displayed and still holds the message
 * after the close transition has run.
 */
package com.gardatra.view.extend;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.ModalPane;

import com.gardatra.TestServer;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

class ModalDialogTest {

    @Test
    void aResultShownRightAfterTheConfirmationClosesStaysShown() throws Exception {
        TestServer.get();
        ModalPane pane = onFx(() -> {
            ModalPane mp = new ModalPane(0);
            // 10 ms transitions keep the close of the confirmation short, so a late clear from it
            // would land well within the later 500 ms wait.
            mp.usePredefinedTransitionFactories(null, Duration.millis(10), Duration.millis(10));
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(mp), 600, 400));
            stage.show();
            ConfirmDialog confirm = new ConfirmDialog(mp, "操作确认", "", "确定？");
            // With clear-on-close set, closing the confirmation clears the pane's content. The
            // test checks that this does not remove the dialog shown right after.
            confirm.setClearOnClose(true);
            confirm.show();
            return mp;
        });
        // The wait lets the confirmation finish showing before it is closed.
        Thread.sleep(300);
        // what a confirmed action does when the server answers at once
        MsgDialog result = onFx(() -> {
            ((ConfirmDialog) pane.getContent()).close();
            MsgDialog msg = new MsgDialog(pane, "操作结果", "完成");
            msg.show();
            return msg;
        });
        // The wait outlasts the close transition, so any clear it triggers has already happened by
        // the assertions.
        Thread.sleep(500);
        assertTrue(onFx(pane::isDisplay));
        assertSame(result, onFx(pane::getContent));
        onFx(() -> {
            pane.getScene().getWindow().hide();
            return null;
        });
    }
}
