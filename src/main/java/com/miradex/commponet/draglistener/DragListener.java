/*
 * Moves a node with the mouse by changing its translate properties, and reports press, drag and
 * release to an optional DragListenerCall. Each constructor installs this object as the node's
 * press, drag and release handler, which replaces any earlier handlers of those three kinds. A
 * press records where the pointer grabbed the node, and each drag shifts the node by the pointer's
 * movement from that spot. When a container is given, a drag step that would push the node's
 * layout bounds past the container's layout bounds is ignored.
 */
package com.miradex.commponet.draglistener;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class DragListener implements EventHandler<MouseEvent> {

    private Node node;
    private Node container = null;
    private DragListenerCall call;


    /**
     * Pointer position at press time, in the node's local coordinates; these stay fixed for the
     * rest of the drag.
     */
    private double xOffset = 0.0;
    private double yOffset = 0.0;

    public DragListener(Node node) {
        this.node = node;
        this.node.setOnMousePressed(this);
        this.node.setOnMouseDragged(this);
        this.node.setOnMouseReleased(this);
    }

    /**
     * A null container means the drag has no limits, and a null call means no callbacks are made.
     */
    public DragListener(Node node, Node container, DragListenerCall call) {
        this.node = node;
        this.node.setOnMousePressed(this);
        this.node.setOnMouseDragged(this);
        this.node.setOnMouseReleased(this);
        this.call = call;
        this.container = container;
    }

    public DragListener(Node node, DragListenerCall call) {
        this.node = node;
        this.node.setOnMousePressed(this);
        this.node.setOnMouseDragged(this);
        this.node.setOnMouseReleased(this);
        this.call = call;
    }

    @Override
    public void handle(MouseEvent event) {

        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            xOffset = event.getX();
            yOffset = event.getY();

            if (null != call) {
                call.onMousePressed(node, event);
            }

        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {

            // Local coordinates move with the node, so the pointer stays over the grabbed spot.
            // For example, pressed at x 10 with translate 0 and dragged to local x 25, the new
            // translate is 15; the next event then reads x 10 again.
            double transX = node.getTranslateX() + event.getX() - xOffset;
            double transY = node.getTranslateY() + event.getY() - yOffset;

            //如果设置了容器，并且拖动后超出容器范围，则忽略拖动
            if (null != container) {
                // The node's bounds, shifted by the proposed translate, are compared edge by edge
                // with the container's bounds; the step is rejected if any one edge crosses.
                Bounds bounds = node.getLayoutBounds();
                Bounds cBounds = container.getLayoutBounds();

                if (bounds.getMinX() + transX < cBounds.getMinX()
                        || bounds.getMaxX() + transX > cBounds.getMaxX()
                        || bounds.getMaxY() + transY > cBounds.getMaxY()
                        || bounds.getMinY() + transY < cBounds.getMinY()
                ) {
                    // A rejected step leaves the translate unchanged and also skips
                    // onMouseDragged.
                    return;
                }

            }

            node.setTranslateX(transX);
            node.setTranslateY(transY);

            if (null != call) {
                call.onMouseDragged(node, event);
            }

        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            if (null != call) {
                call.onMouseReleased(node, event);
            }
        }
    }
}
