/*
 * Wraps the library's JavaFX tray icon so callers can attach an AWT mouse listener straight to the
 * underlying system tray icon.
 */
package com.gardatra.tray;

import java.awt.event.MouseListener;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * 系统托盘图标，由 FXTrayIcon 库实现，另加鼠标监听。
 */
public class FXTrayIcon extends com.dustinredmond.fxtrayicon.FXTrayIcon {

    public FXTrayIcon(Stage parentStage, Image iconImage) {
        super(parentStage, iconImage);
    }

    public void addMouseListener(MouseListener listener) {
        getTrayIcon().addMouseListener(listener);
    }
}
