/*
 * Supplies each table cell's observable value by asking the row model for the property at the
 * column's index. Columns that are not a DynamicTableColumn get an empty wrapper holding null.
 */
package com.gardatra.dynamicTableView;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

class DynamicTableCellValueFactory<T> implements Callback<TableColumn.CellDataFeatures<TableDataRowModel<T>, T>, ObservableValue<T>> {

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<TableDataRowModel<T>, T> param) {
        TableDataRowModel<T> rowData = param.getValue();
        TableColumn<TableDataRowModel<T>, T> column = param.getTableColumn();

        if (column instanceof DynamicTableColumn) {
            // The index is read from the column's own field, not from where the column sits in the
            // table.
            int columnIndex = ((DynamicTableColumn) column).columnIndex;
            return rowData.getProperty(columnIndex);
        }

        return new ReadOnlyObjectWrapper<>();
    }
}
