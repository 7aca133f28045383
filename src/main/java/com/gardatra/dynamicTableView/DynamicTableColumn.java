package com.gardatra.dynamicTableView;

import javafx.scene.control.TableColumn;

/**
 * Column number columnIndex of a DynamicTableView: its cells show the item at that position of
 * each row and are made by the table's cell factory.
 */
public class DynamicTableColumn<T> extends TableColumn<TableDataRowModel<T>, T> {

    final int columnIndex;

    DynamicTableColumn(DynamicTableView<T> tableView, int columnIndex) {
        this.columnIndex = columnIndex;
        setCellValueFactory(new DynamicTableCellValueFactory<>());
        setCellFactory(column -> tableView.getCellFactory().get());
        prefWidthProperty().bind(tableView.cellWidthProperty());
        setSortable(false);
        setReorderable(false);
        setResizable(false);
    }
}
