/*
 * ScrollPane whose only change is that its default skin is CustomScrollPaneSkin.
 */
package com.gardatra.view.extend;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;

public class CustomScrollPane extends ScrollPane {

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CustomScrollPaneSkin(this);
    }
}
