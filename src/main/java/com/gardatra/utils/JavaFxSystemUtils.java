/*
 * Small JavaFX helpers. rectClip gives a region rounded corners by clipping it with a rectangle
 * bound to its size and to one shared arc property. getScreenSizeByScale scales the primary
 * screen's size.
 */
package com.gardatra.utils;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;

public class JavaFxSystemUtils {
    public static void rectClip(Region root, DoubleProperty bindArc) {
        Rectangle rect = new Rectangle();
        rect.widthProperty().bind(root.widthProperty());
        rect.heightProperty().bind(root.heightProperty());
        rect.arcWidthProperty().bind(bindArc);
        rect.arcHeightProperty().bind(bindArc);
        // 将矩形作为剪切图形应用于区域。
        root.setClip(rect);
    }


    /**
     * 根据所占比重获取宽高
     * @param widthScale 宽度占比
     * @param heightScale  高度占比
     * @return [宽,高]
     */
    public static double[] getScreenSizeByScale(double widthScale,double heightScale){
        // getBounds is the full screen, not the visual bounds, so any taskbar area counts; e.g.
        // 1920x1080 with scales 0.5 and 0.5 gives [960, 540].
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getBounds();
        double width = primaryScreenBounds.getWidth()*widthScale;
        double height = primaryScreenBounds.getHeight()*heightScale;
        return new double[]{width,height};
    }

}
