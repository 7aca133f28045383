/*
 * Immutable pair set once in the constructor; doubles keep fractional sizes exactly as given.
 */
package com.gardatra.vo;

/**
 * A width and height in pixels.
 */
public class ImageSize {
    private final double width;
    private final double height;

    public ImageSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
