/*
 * Logs any uncaught throwable and then shows it to the user in an error dialog. The full stack
 * trace goes into a read-only expandable text area. The handler keeps the stage it was given only
 * so it can use it as the dialog's owner.
 */
package com.gardatra;

import com.gardatra.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * 未捕获异常：写入日志，并在窗口上弹出错误详情。
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = Logger.getLogger("snail");

    private final Stage stage;

    public DefaultExceptionHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logging comes before any dialog work, so the trace is recorded even if building or
        // showing the alert fails.
        logger.error(e.getLocalizedMessage(), e);
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // 只装在JavaFX线程上（AppUI.startApp），所以可直接显示
        Alert alert = Utils.error("程序异常", e.getLocalizedMessage(), "");
        TextArea area = new TextArea(trace.toString());
        area.setEditable(false);
        alert.getDialogPane().setExpandableContent(area);
        // The owner is set only while the stage is on screen; otherwise the alert opens as a
        // separate window.
        if (stage.isShowing()) {
            alert.initOwner(stage);
        }
        alert.show();
    }
}
