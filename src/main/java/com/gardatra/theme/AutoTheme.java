/*
 * JavaFX theme that follows the operating system's light or dark setting, using the dracula
 * stylesheets when dark and the primer-light ones otherwise.
 */
package com.gardatra.theme;

import atlantafx.base.theme.Theme;

import com.jthemedetecor.OsThemeDetector;

public class AutoTheme implements Theme {
    private String realName = "跟随系统";
    @Override
    public String getName() {
        // 检测一次，不支持时会更新 realName
        isDarkMode();
        return realName;
    }

    @Override
    public String getUserAgentStylesheet() {
        if (isDarkMode()) {
            return "/atlantafx/base/theme/dracula.css";
        }
        return "/atlantafx/base/theme/primer-light.css";
    }

    @Override
    public String getUserAgentStylesheetBSS() {
        if (isDarkMode()) {
            return "/atlantafx/base/theme/dracula.bss";
        }
        return "/atlantafx/base/theme/primer-light.bss";
    }

    @Override
    public boolean isDarkMode() {
        // The OS is queried on every call; if detection throws, the name switches to the
        // unsupported label and dark mode is assumed.
        try {
            OsThemeDetector detector = OsThemeDetector.getDetector();
            return detector.isDark();
        } catch (Exception e) {
            realName = "跟随系统（不支持）";
            return true;
        }
    }
}
