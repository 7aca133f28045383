/*
 * Maps the theme index stored in settings to the "dark" or "light" CSS name suffix.
 */
package com.gardatra.utils;

import com.gardatra.theme.ThemeManager;

/**
 * 小程序（StarView、FileView）共用的常量。
 */
public class Constants {

    /**
     * 当前主题的样式名，对应 /css/app-<名称>.css："dark" 或 "light"，由设置 theme_pos 选中的主题决定。
     */
    public static String getTheme() {
        // When the setting is absent, index 0 is used; a non-numeric stored value makes parseInt
        // throw.
        String theme_pos = DatabaseHelper.getInstance().getSetting("theme_pos", "0");
        return ThemeManager.getInstance().getTheme(Integer.parseInt(theme_pos)).isDarkMode() ? "dark" : "light";
    }
}
