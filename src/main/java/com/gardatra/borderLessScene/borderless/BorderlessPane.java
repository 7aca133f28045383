/*
 * A transparent StackPane around the scene content; its style class is what BorderlessScene's
 * stylesheet targets to shadow the content.
 */
package com.gardatra.borderLessScene.borderless;

import javafx.scene.Parent;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;

/**
 * BorderlessScene 的根节点：包住内容，外边距（padding）透明，用于阴影和拖动改变大小。
 */
public class BorderlessPane extends StackPane {

    public BorderlessPane(Parent content) {
        super(content);
        getStyleClass().add("borderless-pane");
        setBackground(Background.EMPTY);
    }
}
