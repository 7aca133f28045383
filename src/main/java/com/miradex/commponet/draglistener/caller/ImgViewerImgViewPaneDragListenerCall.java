/*
 * Gives cursor feedback for dragging the viewer's image pane. It shows an open hand on press and
 * release and a closed hand during the drag, and the cursor stays an open hand after release.
 */
package com.miradex.commponet.draglistener.caller;

import com.miradex.commponet.draglistener.DragListenerCall;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class ImgViewerImgViewPaneDragListenerCall implements DragListenerCall {


    @Override
    public void onMousePressed(Node node, MouseEvent event) {
        node.setCursor(Cursor.OPEN_HAND);

    }

    @Override
    public void onMouseDragged(Node node, MouseEvent event) {
        // Set again on every drag event, not just the first one.
        node.setCursor(Cursor.CLOSED_HAND);
    }

    @Override
    public void onMouseReleased(Node node, MouseEvent event) {
        node.setCursor(Cursor.OPEN_HAND);
    }

}
