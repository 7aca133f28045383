/*
 * Keeps the look of the application. The chosen AtlantaFX theme becomes the global user agent
 * stylesheet, while accent color, font family and font size are compiled into one CSS rule,
 * encoded as a base64 data URI and attached to the root of every registered scene. Each setter
 * stores its value and calls reloadCustomCss, which swaps the old URI for the new one on all
 * scenes, so a later change also reaches windows registered earlier. The single instance is built
 * when the class loads and at once applies the theme saved under theme_pos.
 */
package com.gardatra.theme;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;
import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;
import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

import com.gardatra.view.BaseViewModel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.paint.Color;

/**
 * 主题管理：AtlantaFX 主题作为全局 user agent 样式；强调色、字体和字号写成一段样式表，
 * 加到每个已登记场景的根节点上（规则 .root:custom-theme）。
 */
public final class ThemeManager {

    private static final ThemeManager INSTANCE = new ThemeManager();

    private final ThemeRepository repository = new ThemeRepository();
    /**
     * Weak keys let a closed scene be garbage-collected without being unregistered.
     */
    private final Set<Scene> scenes = Collections.newSetFromMap(new WeakHashMap<>());
    private SamplerTheme theme;
    private AccentColor accentColor;
    private String fontFamily;
    private int fontSize;
    private String customCss;

    /**
     * theme_pos must parse as an int that indexes the list: "7" picks the follow-system theme,
     * while non-numeric text or a value outside 0 to 7 throws here, during class loading.
     */
    private ThemeManager() {
        // 启动时即用已保存的主题（登录界面也一样）
        setTheme(getTheme(Integer.parseInt(BaseViewModel.getSetting("theme_pos", "0"))));
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    /**
     * 登记一个场景（可登记多个），并立即应用当前的自定义样式。
     */
    public void setScene(Scene scene) {
        scenes.add(scene);
        // customCss is already set, because the constructor's setTheme has run reloadCustomCss.
        scene.getRoot().getStylesheets().add(customCss);
    }

    public ThemeRepository getRepository() {
        return repository;
    }

    /**
     * 按设置 theme_pos 的序号取主题。
     */
    public SamplerTheme getTheme(int pos) {
        return repository.getAll().get(pos);
    }

    /**
     * 切换主题，同时清除强调色。
     */
    public void setTheme(SamplerTheme theme) {
        Application.setUserAgentStylesheet(theme.getUserAgentStylesheet());
        this.theme = theme;
        // Font family and font size survive a theme change; only the accent is reset.
        this.accentColor = null;
        reloadCustomCss();
    }

    /**
     * null 表示使用主题自带的强调色。
     */
    public void setAccentColor(AccentColor accentColor) {
        this.accentColor = accentColor;
        reloadCustomCss();
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        reloadCustomCss();
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        reloadCustomCss();
    }

    private void reloadCustomCss() {
        StringBuilder css = new StringBuilder(".root:custom-theme {\n");
        if (null != fontFamily) {
            css.append("-fx-font-family: \"").append(fontFamily).append("\";\n");
        }
        // The default of 0 adds no size rule, which leaves the theme's own size.
        if (fontSize > 0) {
            css.append("-fx-font-size: ").append(fontSize).append("px;\n");
        }
        if (null != accentColor) {
            Color emphasis = accentColor.primaryColor();
            // 深色主题下文字用的强调色调亮一些
            Color fg = null != theme && theme.isDarkMode() ? emphasis.interpolate(Color.WHITE, 0.3) : emphasis;
            css.append("-color-accent-fg: ").append(toCss(fg, 1)).append(";\n")
                    .append("-color-accent-emphasis: ").append(toCss(emphasis, 1)).append(";\n")
                    .append("-color-accent-muted: ").append(toCss(fg, 0.4)).append(";\n")
                    .append("-color-accent-subtle: ").append(toCss(fg, 0.15)).append(";\n");
            // 色阶 0（最浅）到 9（最深），5 为强调色本身
            for (int i = 0; i < 10; i++) {
                // Example with primerPink, #bf3989: step 9 moves 4/6 toward black, giving
                // rgba(64,19,46,1.00), while step 0 moves 5/6 toward white and so never reaches
                // pure white.
                Color c = i < 5 ? emphasis.interpolate(Color.WHITE, (5 - i) / 6.0) : emphasis.interpolate(Color.BLACK, (i - 5) / 6.0);
                css.append("-color-accent-").append(i).append(": ").append(toCss(c, 1)).append(";\n");
            }
        }
        css.append("}\n");
        // On the first call old is null, and removing it simply finds nothing.
        String old = customCss;
        customCss = "data:text/css;base64," + Base64.getEncoder().encodeToString(css.toString().getBytes(StandardCharsets.UTF_8));
        for (Scene scene : scenes) {
            scene.getRoot().getStylesheets().remove(old);
            scene.getRoot().getStylesheets().add(customCss);
        }
    }

    private static String toCss(Color c, double opacity) {
        // Locale.ROOT keeps a dot as the decimal mark, so opacity 0.15 prints as 0.15 rather than
        // 0,15; the color's own opacity is ignored.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255), opacity);
    }

    /**
     * 可选主题。设置 theme_pos 保存的是这里的序号，顺序不可改变，新主题只能加在末尾。
     */
    public static final class ThemeRepository {

        /**
         * List.of is immutable, so the list that getAll hands out cannot be changed by callers.
         */
        private final List<SamplerTheme> themes = List.of(
                new SamplerTheme(new PrimerLight()),
                new SamplerTheme(new PrimerDark()),
                new SamplerTheme(new NordLight()),
                new SamplerTheme(new NordDark()),
                new SamplerTheme(new CupertinoLight()),
                new SamplerTheme(new CupertinoDark()),
                new SamplerTheme(new Dracula()),
                new SamplerTheme(new AutoTheme()));

        private ThemeRepository() {
        }

        public List<SamplerTheme> getAll() {
            return themes;
        }
    }
}
