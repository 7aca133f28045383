/*
 * Pairs a base color with the name saved for it; ThemeManager derives the whole accent palette
 * from primaryColor.
 */
package com.gardatra.theme;

import javafx.scene.paint.Color;

/**
 * 强调色。name 即保存在设置 accent_color 中的值。
 */
public record AccentColor(Color primaryColor, String name) {

    /**
     * Each factory builds a new record, and equality compares both components.
     */
    public static AccentColor primerPurple() {
        return new AccentColor(Color.web("#8250df"), "accent-primer-purple");
    }

    public static AccentColor primerPink() {
        return new AccentColor(Color.web("#bf3989"), "accent-primer-pink");
    }

    public static AccentColor primerCoral() {
        return new AccentColor(Color.web("#c4432b"), "accent-primer-coral");
    }
}
