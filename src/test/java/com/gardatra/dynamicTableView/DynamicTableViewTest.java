/*
 * Checks on the FX thread that DynamicTableView filters and sorts its items into the inner
 * TableView, then lays them out as rows of cells across columns.
 */
package com.gardatra.dynamicTableView;

import static com.gardatra.ModalPanes.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicTableViewTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @Test
    void predicateAndComparatorShapeTheRowsOfCells() throws Exception {
        onFx(() -> {
            DynamicTableView<String> table = new DynamicTableView<>();
            table.setCellWidth(100);
            // The test expects a width of 320 with cells 100 wide to give 3 columns.
            table.resize(320, 400);
            table.getItems().setAll("b", "e", "a", "d", "c");
            table.setPredicate(s -> !s.equals("d"));
            table.changeComparator(Comparator.reverseOrder());

            // The filter drops d and reverse order gives e, c, b, a. Four items over three columns
            // make two rows: e at row 0 column 0, a wrapped to row 1 column 0, and row 1 column 1
            // empty.
            assertEquals(List.of("e", "c", "b", "a"), table.getTableView().getItems());
            assertEquals(3, table.getDataModel().getColumnCount());
            assertEquals(2, table.getDataModel().getRows().size());
            assertEquals("e", table.getDataModel().get(0, 0));
            assertEquals("a", table.getDataModel().get(1, 0));
            assertNull(table.getDataModel().get(1, 1));

            // f is added after the filter and comparator are set and still sorts to the front, so
            // the grid follows the live item list.
            table.getItems().add("f");
            assertEquals("f", table.getDataModel().get(0, 0));
            return null;
        });
    }
}
