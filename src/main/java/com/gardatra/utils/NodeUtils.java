/*
 * Tests a JavaFX mouse event for a primary-button double click.
 */
package com.gardatra.utils;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class NodeUtils {

    /**
     * 鼠标左键双击
     */
    public static boolean isDoubleClick(MouseEvent event) {
        // Exactly 2, so a third rapid click does not count again.
        return event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2;
    }
}
