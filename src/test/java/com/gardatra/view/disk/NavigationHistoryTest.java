/*
 * Walks a NavigationHistory back past its first entry and forward again, then appends from the
 * middle. Appending at that point discards the entries that were ahead, as in a browser.
 */
package com.gardatra.view.disk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardatra.entity.FileItem;
import com.gardatra.view.FilterableTreeItem;

import org.junit.jupiter.api.Test;

class NavigationHistoryTest {

    @Test
    void backAndForthThenAppendDropsWhatWasAhead() {
        NavigationHistory history = new NavigationHistory();
        FilterableTreeItem<FileItem> a = new FilterableTreeItem<>(new FileItem());
        FilterableTreeItem<FileItem> b = new FilterableTreeItem<>(new FileItem());
        FilterableTreeItem<FileItem> c = new FilterableTreeItem<>(new FileItem());
        history.append(a);
        history.append(b);
        history.append(c);

        assertSame(b, history.back().orElseThrow());
        assertSame(a, history.back().orElseThrow());
        // Going back at the first entry gives an empty Optional, and the position stays on a,
        // which is why forth then returns b.
        assertTrue(history.back().isEmpty());
        assertSame(b, history.forth().orElseThrow());

        // The current entry is b here. Appending a drops c, so there is nothing ahead and back
        // leads to b.
        history.append(a);
        assertFalse(history.canGoForthProperty().get());
        assertSame(b, history.back().orElseThrow());
    }
}
