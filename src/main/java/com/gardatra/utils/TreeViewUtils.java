package com.gardatra.utils;

import com.gardatra.view.FilterableTreeItem;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Utilities for {@link TreeView}.
 */
public class TreeViewUtils {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private TreeViewUtils() { }

    /**
     * Keeps the {@link TreeView}'s selection while a {@link FilterableTreeItem}
     * adds its loaded children: on the
     * {@link FilterableTreeItem#preAddLoadedChildrenEvent() pre add event} the
     * currently selected items are saved and the selection is cleared, and on the
     * {@link FilterableTreeItem#postAddLoadedChildrenEvent() post add event} the
     * saved items are selected again.
     * <p>
     * The handlers are registered on the tree view's current root and moved to the
     * new root whenever the root changes.
     *
     * @param <T> The type of the value property of all {@link TreeItem} in the given {@link TreeView}.
     * @param treeView The tree view to install this workaround on (required).
     */
    public static <T> void installSelectionBugWorkaround(TreeView<T> treeView) {
        // This list is shared by both handlers. It carries the selection from the pre-add event to
        // the post-add event.
        List<TreeItem<T>> savedSelectedItems = new ArrayList<>(0);
        EventHandler<TreeItem.TreeModificationEvent<T>> preAddSelectionHandler = (event) -> {
            event.consume();
            // The items are copied before clearing, because clearSelection would otherwise empty
            // the list being saved.
            savedSelectedItems.addAll(treeView.getSelectionModel().getSelectedItems());
            treeView.getSelectionModel().clearSelection();
        };
        EventHandler<TreeItem.TreeModificationEvent<T>> postAddSelectionHandler = (event) -> {
            event.consume();
            savedSelectedItems.forEach((treeView.getSelectionModel())::select);
            // Emptied after restoring so the next pre-add event starts fresh. Two pre-add events
            // without a post-add between them would accumulate items.
            savedSelectedItems.clear();
        };

        // Move the registered handlers from the old root to the new root.
        ChangeListener<TreeItem<T>> rootChangeListener = (observable, oldRoot, newRoot) -> {
            if (oldRoot != null) {
                oldRoot.removeEventHandler(FilterableTreeItem.preAddLoadedChildrenEvent(), preAddSelectionHandler);
                oldRoot.removeEventHandler(FilterableTreeItem.postAddLoadedChildrenEvent(), postAddSelectionHandler);
            }
            if (newRoot != null) {
                newRoot.addEventHandler(FilterableTreeItem.preAddLoadedChildrenEvent(), preAddSelectionHandler);
                newRoot.addEventHandler(FilterableTreeItem.postAddLoadedChildrenEvent(), postAddSelectionHandler);
            }
        };

        // Register on the current root, then follow later root changes.
        rootChangeListener.changed(treeView.rootProperty(), null, treeView.getRoot());
        treeView.rootProperty().addListener(rootChangeListener);
    }
}
