/*
 * Declares Ikonli icons as enum constants, each pairing a description with a glyph code.
 */
package com.gardatra.icon;

import org.kordamp.ikonli.Ikon;

/**
 * 程序自带的图标集，由 WIconIkonProvider 登记到 Ikonli；现有代码未引用其中任何图标。
 */
public enum WIcon implements Ikon {
    /**
     * The lone semicolon closes an empty constant list, so values() returns nothing.
     */
    ;

    private final String description;
    private final int code;

    WIcon(String description, int code) {
        this.description = description;
        this.code = code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getCode() {
        return code;
    }
}
