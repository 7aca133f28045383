/*
 * Immutable value holder: the constructor sets all three fields once, and they are exposed only
 * through getters.
 */
package com.gardatra.view.main;

/**
 * 侧边菜单项：标题、Ikonli 图标描述和点击后打开的视图类（为 null 时不打开视图）。
 */
public class Menu {
    private final String title;
    private final String iconStr;
    /**
     * Raw Class, so any class can be passed; nothing here checks what kind of class it is.
     */
    private final Class mClass;

    public Menu(String title, String iconStr, Class mClass) {
        this.title = title;
        this.iconStr = iconStr;
        this.mClass = mClass;
    }

    public String getTitle() {
        return title;
    }

    public String getIconStr() {
        return iconStr;
    }

    public Class getmClass() {
        return mClass;
    }
}
