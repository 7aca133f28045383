/*
 * Computes a size that fits an image inside a bounding box while keeping its aspect ratio.
 */
package com.gardatra.utils;

import com.gardatra.vo.ImageSize;

public class ImageUtil {

    /**
     * 按原图宽高比缩放到给定的最大宽高之内，只缩小不放大。例：2000x1000 限定在 1000x800 内得到 1000x500
     */
    public static ImageSize calFinalImgSize(double imgWidth, double imgHeight, double maxWidth, double maxHeight) {
        // Capping the scale at 1.0 keeps images smaller than the box at their own size.
        double scale = Math.min(1.0, Math.min(maxWidth / imgWidth, maxHeight / imgHeight));
        return new ImageSize(imgWidth * scale, imgHeight * scale);
    }
}
