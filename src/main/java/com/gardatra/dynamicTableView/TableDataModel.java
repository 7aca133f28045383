package com.gardatra.dynamicTableView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Lays a flat item list out as rows of columnCount items: item i sits in row i / columnCount,
 * column i % columnCount. The rows are the items of the table; they are updated in place when the
 * items or the column count change.
 *
 * @param <T> the item type
 */
public class TableDataModel<T> {

    private final ObservableList<TableDataRowModel<T>> rows = FXCollections.observableArrayList();

    private final ListChangeListener<T> itemsListener = c -> requestUpdate();

    private final AtomicBoolean updatePending = new AtomicBoolean();

    private ObservableList<T> items = FXCollections.observableArrayList();

    private int columnCount = 1;

    T get(int rowIndex, int columnIndex) {
        if (columnIndex >= columnCount) {
            return null;
        }
        int index = rowIndex * columnCount + columnIndex;
        return index < items.size() ? items.get(index) : null;
    }

    /**
     * Number of items in one row.
     */
    public int getColumnCount() {
        return columnCount;
    }

    void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        update();
    }

    void setItems(ObservableList<T> items) {
        this.items.removeListener(itemsListener);
        this.items = items;
        items.addListener(itemsListener);
        requestUpdate();
    }

    ObservableList<TableDataRowModel<T>> getRows() {
        return rows;
    }

    /**
     * Items may be changed from a worker thread; the rows are then rebuilt once on the FX thread
     * for all the changes made meanwhile.
     */
    private void requestUpdate() {
        if (Platform.isFxApplicationThread()) {
            update();
        } else if (updatePending.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                updatePending.set(false);
                update();
            });
        }
    }

    void update() {
        int rowCount = (items.size() + columnCount - 1) / columnCount;
        if (rows.size() > rowCount) {
            List<TableDataRowModel<T>> removed = new ArrayList<>(rows.subList(rowCount, rows.size()));
            rows.remove(rowCount, rows.size());
            removed.forEach(TableDataRowModel::clear);
        }
        rows.forEach(TableDataRowModel::update);
        if (rows.size() < rowCount) {
            List<TableDataRowModel<T>> added = new ArrayList<>(rowCount - rows.size());
            for (int i = rows.size(); i < rowCount; i++) {
                added.add(new TableDataRowModel<>(i, this));
            }
            rows.addAll(added);
        }
    }
}
