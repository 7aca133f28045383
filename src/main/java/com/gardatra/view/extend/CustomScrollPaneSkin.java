/*
 * Adds nothing to ScrollPaneSkin; it builds the standard scroll pane skin for the control.
 */
package com.gardatra.view.extend;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.skin.ScrollPaneSkin;

/**
 * Skin of CustomScrollPane.
 */
public class CustomScrollPaneSkin extends ScrollPaneSkin {

    public CustomScrollPaneSkin(ScrollPane control) {
        super(control);
    }
}
