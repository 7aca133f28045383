/*
 * Hooks that DragListener calls on press, drag and release, passing the node being dragged.
 */
package com.miradex.commponet.draglistener;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public interface DragListenerCall {

    void onMousePressed(Node node, MouseEvent event);

    void onMouseDragged(Node node, MouseEvent event);

    void onMouseReleased(Node node, MouseEvent event);
}
