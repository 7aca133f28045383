/*
 * Static factories that build JavaFX Timelines animating a node's opacity, vertical translation,
 * rotation or scale. None of them calls play, so the caller starts the returned Timeline. Each
 * first keyframe sets the start values at time 0, so the node jumps to that state when the
 * timeline plays.
 */
package com.gardatra.utils;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

public final class Animations {

    /**
     * The cubic Bézier control points (0.25, 0.1) and (0.25, 1) are the same curve as CSS "ease".
     */
    public static final Interpolator EASE = Interpolator.SPLINE(0.250, 0.100, 0.250, 1);

    /**
     * Fades opacity from 0 to 1 over the given duration with EASE.
     */
    public static Timeline fadeIn(Node node, Duration duration) {
        return new Timeline(
                new KeyFrame(Duration.millis(0), new KeyValue(node.opacityProperty(), 0, EASE)),
                new KeyFrame(duration, new KeyValue(node.opacityProperty(), 1, EASE))
        );
    }

    /**
     * The node must already be in a scene, because getScene is read at once; the start offset is
     * the distance from the node's scene origin to the scene's bottom edge. For example, scene
     * height 600 and node y 400 give translateY 200, then -20 at 600 ms, 10 at 750 ms, -5 at 900
     * ms and 0 at 1000 ms; opacity reaches 1 at 600 ms.
     */
    public static Timeline BounceInUp(Node node) {
        double y = node.getScene().getHeight() - node.localToScene(0, 0).getY();
        return new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(node.opacityProperty(), 0, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000)),
                        new KeyValue(node.translateYProperty(), y, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000))
                ),
                new KeyFrame(Duration.millis(600),
                        new KeyValue(node.opacityProperty(), 1, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000)),
                        new KeyValue(node.translateYProperty(), -20, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000))
                ),
                new KeyFrame(Duration.millis(750),
                        new KeyValue(node.translateYProperty(), 10, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000))
                ),
                new KeyFrame(Duration.millis(900),
                        new KeyValue(node.translateYProperty(), -5, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000))
                ),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(node.translateYProperty(), 0, Interpolator.SPLINE(0.215, 0.610, 0.355, 1.000))
                )

        );
    }

    /**
     * Sets the rotation axis when called rather than when played, and the Y axis stays set
     * afterward; the rotation goes -90, 20, -10, 5, 0 degrees over one second, while opacity eases
     * from 0 to 1 over the whole second.
     */
    public static Timeline FlipInY(Node node) {
        node.setRotationAxis(Rotate.Y_AXIS);
        return new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(node.opacityProperty(), 0, Interpolator.EASE_IN),
                        new KeyValue(node.rotateProperty(), -90, Interpolator.EASE_IN)
                ),
                new KeyFrame(Duration.millis(400),
                        new KeyValue(node.rotateProperty(), 20, Interpolator.EASE_IN)
                ),
                new KeyFrame(Duration.millis(600),
                        new KeyValue(node.rotateProperty(), -10, Interpolator.EASE_IN)
                ),
                new KeyFrame(Duration.millis(800),
                        new KeyValue(node.rotateProperty(), 5, Interpolator.EASE_IN)
                ),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(node.opacityProperty(), 1, Interpolator.EASE_IN),
                        new KeyValue(node.rotateProperty(), 0, Interpolator.EASE_IN)
                )

        );
    }

    /**
     * Fades opacity from 1 to 0 over the given duration with EASE.
     */
    public static Timeline fadeOut(Node node, Duration duration) {
        return new Timeline(
                new KeyFrame(Duration.millis(0), new KeyValue(node.opacityProperty(), 1, EASE)),
                new KeyFrame(duration, new KeyValue(node.opacityProperty(), 0, EASE))
        );
    }

    /**
     * Grows scale on all three axes from 0.3 to 1 while opacity rises from 0 to 1, both over
     * showDuration.
     */
    public static Timeline zoomIn(Node node, Duration showDuration) {
        return new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(node.opacityProperty(), 0, EASE),
                        new KeyValue(node.scaleXProperty(), 0.3, EASE),
                        new KeyValue(node.scaleYProperty(), 0.3, EASE),
                        new KeyValue(node.scaleZProperty(), 0.3, EASE)
                ),
                new KeyFrame(showDuration,
                        new KeyValue(node.opacityProperty(), 1, EASE),
                        new KeyValue(node.scaleXProperty(), 1, EASE),
                        new KeyValue(node.scaleYProperty(), 1, EASE),
                        new KeyValue(node.scaleZProperty(), 1, EASE)
                )
        );
    }

    /**
     * Reaches opacity 0 and scale 0.3 at half of showDuration, and the last frame only holds
     * opacity at 0, e.g. 400 ms is invisible at 200 ms and ends at 400 ms. The node is left at
     * scale 0.3; zoomIn starts from 0.3 anyway.
     */
    public static Timeline zoomOut(Node node, Duration showDuration) {
        return new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(node.opacityProperty(), 1, EASE),
                        new KeyValue(node.scaleXProperty(), 1, EASE),
                        new KeyValue(node.scaleYProperty(), 1, EASE),
                        new KeyValue(node.scaleZProperty(), 1, EASE)
                ),
                new KeyFrame(showDuration.divide(2),
                        new KeyValue(node.opacityProperty(), 0, EASE),
                        new KeyValue(node.scaleXProperty(), 0.3, EASE),
                        new KeyValue(node.scaleYProperty(), 0.3, EASE),
                        new KeyValue(node.scaleZProperty(), 0.3, EASE)
                ),
                new KeyFrame(showDuration,
                        new KeyValue(node.opacityProperty(), 0, EASE)
                )
        );
    }

}
