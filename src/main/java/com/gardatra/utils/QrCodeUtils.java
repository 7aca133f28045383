/*
 * Renders a QR code in several steps. The text is encoded with zxing at high error correction, and
 * a full-size diagonal gradient is painted. Gradient pixels are copied only where the matrix has a
 * module set, with the background color everywhere else. An optional logo is then drawn over the
 * centre.
 */
package com.gardatra.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成（zxing）
 */
public class QrCodeUtils {

    /**
     * 生成二维码图片。码点用从左上角startColor到右下角endColor的渐变色，空白处用bgColor；
     * 颜色为null时分别用frontColor、backColor（RGB）。logo不为null时绘制在中央，边长为图片的1/5。
     */
    public static BufferedImage genBarcodeWithColor(String content, int width, int height, int margin,
                                                    int frontColor, int backColor, BufferedImage logo,
                                                    Color startColor, Color endColor, Color bgColor) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        // Level H keeps the code readable even with the centre covered by the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            // Passing width and height makes zxing scale the matrix up to at least that size, so
            // get(x, y) is indexed per pixel.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }

        // Without gradient colors, start and end are both frontColor, giving a flat color.
        Color start = startColor != null ? startColor : new Color(frontColor);
        Color end = endColor != null ? endColor : new Color(frontColor);
        // new Color(int) takes the low 24 bits as RGB and is fully opaque.
        Color background = bgColor != null ? bgColor : new Color(backColor);

        BufferedImage gradient = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gradient.createGraphics();
        // The gradient runs from (0,0) to (width,height), so the top-left corner gets start and
        // the bottom-right gets end.
        g.setPaint(new GradientPaint(0, 0, start, width, height, end));
        g.fillRect(0, 0, width, height);
        // The graphics context is released once the gradient is painted.
        g.dispose();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int bg = background.getRGB();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Module pixels take the gradient color at the same point, so the gradient shows
                // only through the code's modules.
                image.setRGB(x, y, matrix.get(x, y) ? gradient.getRGB(x, y) : bg);
            }
        }
        if (logo != null) {
            // Integer division: a 300 by 300 image gets a 60 by 60 logo drawn at (120,120).
            int logoWidth = width / 5;
            int logoHeight = height / 5;
            Graphics2D lg = image.createGraphics();
            lg.drawImage(logo, (width - logoWidth) / 2, (height - logoHeight) / 2, logoWidth, logoHeight, null);
            lg.dispose();
        }
        return image;
    }
}
