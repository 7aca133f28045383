/*
 * Holds one boolean property that views can bind to, or read once through isMainViewVisible.
 */
package com.gardatra.view.window;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * 主窗口状态：主界面是否在显示（登录、升级界面时为 false）。
 */
public class WindowViewModel implements ViewModel {

    /**
     * Starts false, so the main view counts as hidden until something sets it.
     */
    private final BooleanProperty mainViewVisible = new SimpleBooleanProperty(false);

    public BooleanProperty mainViewVisibleProperty() {
        return mainViewVisible;
    }

    public boolean isMainViewVisible() {
        return mainViewVisible.get();
    }
}
