/*
 * Forwards all four Theme methods unchanged to the wrapped theme.
 */
package com.gardatra.theme;

import atlantafx.base.theme.Theme;

/**
 * ThemeManager 主题列表中的一项，包装一个 AtlantaFX 主题。
 */
public final class SamplerTheme implements Theme {

    private final Theme theme;

    /**
     * Package-private, so only code in this package, such as ThemeRepository, creates instances;
     * the wrapped theme is not checked for null.
     */
    SamplerTheme(Theme theme) {
        this.theme = theme;
    }

    @Override
    public String getName() {
        return theme.getName();
    }

    @Override
    public String getUserAgentStylesheet() {
        return theme.getUserAgentStylesheet();
    }

    @Override
    public String getUserAgentStylesheetBSS() {
        return theme.getUserAgentStylesheetBSS();
    }

    @Override
    public boolean isDarkMode() {
        return theme.isDarkMode();
    }
}
