package com.gardatra.view;

import java.util.function.Predicate;

import javafx.scene.control.TreeItem;

/**
 * Filter test for the children of a FilterableTreeItem: gets the parent item and the child's value.
 */
@FunctionalInterface
public interface TreeItemPredicate<T> {

    boolean test(TreeItem<T> parent, T value);

    /**
     * A predicate that tests only the value.
     */
    static <T> TreeItemPredicate<T> create(Predicate<T> predicate) {
        return (parent, value) -> predicate.test(value);
    }
}
