/*
 * Keeps visited folder items in a list with a cursor index. append truncates everything after the
 * cursor and then adds, while back and forth move the cursor. Every change refreshes the two
 * read-only flags that enable the buttons.
 */
package com.gardatra.view.disk;

import com.gardatra.entity.FileItem;
import com.gardatra.view.FilterableTreeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Folders visited in a DiskTable, for the back and forward buttons. Appending after going back
 * drops the folders that were ahead.
 */
public class NavigationHistory {

    private final List<FilterableTreeItem<FileItem>> items = new ArrayList<>();
    private int index = -1;
    private final ReadOnlyBooleanWrapper canGoBack = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper canGoForth = new ReadOnlyBooleanWrapper(false);

    public void append(FilterableTreeItem<FileItem> treeItem) {
        // For example, [A, B, C] at index 1 after one back: append(D) drops C, giving [A, B, D] at
        // index 2.
        items.subList(index + 1, items.size()).clear();
        // the same folder twice in a row is kept once
        if (items.isEmpty() || items.get(index) != treeItem) {
            items.add(treeItem);
        }
        index = items.size() - 1;
        update();
    }

    public Optional<FilterableTreeItem<FileItem>> back() {
        // Neither index 0 nor an empty history (index -1) has anything before it.
        if (index <= 0) {
            return Optional.empty();
        }
        index--;
        update();
        return Optional.of(items.get(index));
    }

    public Optional<FilterableTreeItem<FileItem>> forth() {
        if (index >= items.size() - 1) {
            return Optional.empty();
        }
        index++;
        update();
        return Optional.of(items.get(index));
    }

    public void clear() {
        items.clear();
        index = -1;
        update();
    }

    private void update() {
        canGoBack.set(index > 0);
        canGoForth.set(index < items.size() - 1);
    }

    public ReadOnlyBooleanProperty canGoBackProperty() {
        return canGoBack.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty canGoForthProperty() {
        return canGoForth.getReadOnlyProperty();
    }
}
