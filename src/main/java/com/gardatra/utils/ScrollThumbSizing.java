/*
 * Keeps the scroll bar thumbs of a control at least MIN_LENGTH pixels long. enable waits for
 * layout passes, then attachAll finds the scroll bars and attach hooks each thumb once, marking
 * its bar under KEY. After that, resizeThumb reruns whenever the skin changes the thumb's size or
 * translate, enlarging a short thumb and placing it by the bar's value.
 */
package com.gardatra.utils;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.Region;

/**
 * 列表很长时滚动条的滑块会缩得很小，难以拖动。启用后控件内各滚动条的滑块长度不小于MIN_LENGTH，
 * 并按滚动值重新定位到轨道上。
 */
public class ScrollThumbSizing {
    private static final double MIN_LENGTH = 40;
    private static final String KEY = ScrollThumbSizing.class.getName();

    public static void enable(Control control) {
        // 滚动条在控件皮肤建立、布局之后才有滑块，所以布局后查找；横竖两个滚动条都接管后不再查找
        control.needsLayoutProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean needsLayout) {
                // needsLayout turning false means a layout pass just finished. Lookups repeat on
                // each pass until two bars are taken over, so a control with a single scroll bar
                // keeps listening.
                if (!needsLayout && attachAll(control) >= 2) {
                    control.needsLayoutProperty().removeListener(this);
                }
            }
        });
    }

    private static int attachAll(Control control) {
        int attached = 0;
        for (Node node : control.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar && attach((ScrollBar) node)) {
                attached++;
            }
        }
        return attached;
    }

    /**
     * 接管滚动条的滑块；已接管或滑块尚未建立时返回是否已接管
     */
    private static boolean attach(ScrollBar bar) {
        // The marker makes attach idempotent across repeated layout passes, so each bar gets its
        // listeners once.
        if (bar.getProperties().containsKey(KEY)) {
            return true;
        }
        Node thumb = bar.lookup(".thumb");
        Node track = bar.lookup(".track");
        // Returns false while the skin has not yet created the thumb or track, so a later pass
        // retries.
        if (!(thumb instanceof Region) || !(track instanceof Region)) {
            return false;
        }
        bar.getProperties().put(KEY, Boolean.TRUE);
        Region thumbRegion = (Region) thumb;
        Region trackRegion = (Region) track;
        // 皮肤布局时按它自己算出的长度设置滑块大小，定位时只改translate；enlarged记录最近一次皮肤给出的长度是否过小
        boolean[] enlarged = new boolean[1];
        InvalidationListener resize = obs -> resizeThumb(bar, thumbRegion, trackRegion, enlarged);
        thumbRegion.widthProperty().addListener(resize);
        thumbRegion.heightProperty().addListener(resize);
        thumbRegion.translateXProperty().addListener(resize);
        thumbRegion.translateYProperty().addListener(resize);
        resizeThumb(bar, thumbRegion, trackRegion, enlarged);
        return true;
    }

    private static void resizeThumb(ScrollBar bar, Region thumb, Region track, boolean[] enlarged) {
        boolean vertical = bar.getOrientation() == Orientation.VERTICAL;
        double length = vertical ? thumb.getHeight() : thumb.getWidth();
        double trackLength = vertical ? track.getHeight() : track.getWidth();
        // A 0.5 band around MIN_LENGTH tells the skin's sizes apart from the one set here. For
        // example, after a resize to 40 the size listener fires with 40, enlarged stays true, and
        // no further resize follows.
        if (length < MIN_LENGTH - 0.5) {
            enlarged[0] = true;
        } else if (length > MIN_LENGTH + 0.5) {
            enlarged[0] = false;
        }
        // Skips tracks shorter than two minimum thumbs, and an empty range, which would divide by
        // zero below.
        if (!enlarged[0] || trackLength < MIN_LENGTH * 2 || bar.getMax() <= bar.getMin()) {
            return;
        }
        // For example, min 0, max 200 and value 50 give 0.25, so on a 400 px track the thumb sits
        // (400 − 40) × 0.25 = 90 px past the track start.
        double ratio = Math.min(1, Math.max(0, (bar.getValue() - bar.getMin()) / (bar.getMax() - bar.getMin())));
        // 滑块用translate定位，换算成相对滑块自身布局位置的偏移
        double pos = (vertical ? track.getLayoutY() - thumb.getLayoutY() : track.getLayoutX() - thumb.getLayoutX())
                + (trackLength - MIN_LENGTH) * ratio;
        // The tolerance on both writes keeps the size and translate listeners from retriggering
        // this method without end.
        if (Math.abs(length - MIN_LENGTH) > 0.5) {
            if (vertical) {
                thumb.resize(thumb.getWidth(), MIN_LENGTH);
            } else {
                thumb.resize(MIN_LENGTH, thumb.getHeight());
            }
        }
        double translate = vertical ? thumb.getTranslateY() : thumb.getTranslateX();
        if (Math.abs(translate - pos) > 0.5) {
            if (vertical) {
                thumb.setTranslateY(pos);
            } else {
                thumb.setTranslateX(pos);
            }
        }
    }
}
