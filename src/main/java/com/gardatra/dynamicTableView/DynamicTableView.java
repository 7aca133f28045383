package com.gardatra.dynamicTableView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * A grid of cells on a TableView whose rows hold several items. The number of columns is the width
 * divided by the cell width, so a cell as wide as the table gives a list of lines and a small cell
 * gives a grid of cards.
 * <p>
 * Items pass through the predicate (getFilteredItems) and the comparator; the result is what
 * getTableView() holds and what is shown, row by row. getTableView() is not displayed itself: it
 * keeps the shown items and their selection. Setting its selection model to null turns selection
 * off.
 */
public class DynamicTableView<T> extends Control {

    private final TableView<T> tableView = new TableView<>();

    private final TableView<TableDataRowModel<T>> rowTable = new TableView<>();

    private final TableDataModel<T> dataModel = new TableDataModel<>();

    private final TableViewExtra tableViewExtra = new TableViewExtra(rowTable);

    private final DynamicTableSelectionModel selectionModel = new DynamicTableSelectionModel();

    private final DoubleProperty cellWidth = new SimpleDoubleProperty(100);

    private final DoubleProperty cellHeight = new SimpleDoubleProperty(100);

    private Supplier<DynamicTableCell<T>> cellFactory = DefaultDynamicTableCell::new;

    private ObservableList<T> items;

    private FilteredList<T> filteredItems;

    private SortedList<T> sortedItems;

    private Predicate<? super T> predicate;

    private Comparator<? super T> comparator;

    private String table_id;

    public DynamicTableView() {
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        rowTable.setSelectionModel(null);
        rowTable.setItems(dataModel.getRows());
        // cellHeight is the least row height; a row grows with cells that hold more (a duplicate group)
        rowTable.setRowFactory(t -> {
            TableRow<TableDataRowModel<T>> row = new TableRow<>();
            row.minHeightProperty().bind(cellHeight);
            return row;
        });
        rowTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // the rows are not a real table: no header
        rowTable.skinProperty().addListener((ob, ov, nv) -> {
            Region header = (Region) rowTable.lookup(".column-header-background");
            if (header != null) {
                header.setMinHeight(0);
                header.setPrefHeight(0);
                header.setMaxHeight(0);
                header.setVisible(false);
            }
        });
        rowTable.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> rowTable.requestFocus());
        widthProperty().addListener(o -> updateColumns(false));
        cellWidth.addListener(o -> updateColumns(false));
        setItems(FXCollections.observableArrayList());
        updateColumns(true);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new SkinBase<DynamicTableView<T>>(this) {
            {
                getChildren().add(rowTable);
            }
        };
    }

    /**
     * As many cells as fit in the width, leaving room for the vertical scroll bar; at least one.
     * The columns are made again when their number changes or when forced (new cell factory).
     */
    private void updateColumns(boolean force) {
        double available = getWidth() - snappedLeftInset() - snappedRightInset() - 20;
        int count = cellWidth.get() > 0 ? Math.max(1, (int) (available / cellWidth.get())) : 1;
        if (!force && count == dataModel.getColumnCount()) {
            return;
        }
        List<DynamicTableColumn<T>> columns = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            columns.add(new DynamicTableColumn<>(this, i));
        }
        dataModel.setColumnCount(count);
        rowTable.getColumns().setAll(columns);
    }

    public ObservableList<T> getItems() {
        return items;
    }

    public void setItems(ObservableList<T> items) {
        this.items = items;
        filteredItems = new FilteredList<>(items, predicate);
        sortedItems = new SortedList<>(filteredItems, comparator);
        tableView.setItems(sortedItems);
        dataModel.setItems(sortedItems);
    }

    public FilteredList<T> getFilteredItems() {
        return filteredItems;
    }

    /**
     * Off the FX thread the answer is taken on it, after the changes posted there before (a
     * loader posts clear() and then asks which rows are new).
     */
    public boolean containsItem(T item) {
        if (Platform.isFxApplicationThread()) {
            return items.contains(item);
        }
        FutureTask<Boolean> task = new FutureTask<>(() -> items.contains(item));
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPredicate(Predicate<? super T> predicate) {
        this.predicate = predicate;
        filteredItems.setPredicate(predicate);
    }

    /**
     * Shows the items in this order; null shows them in the order of getItems().
     */
    public void changeComparator(Comparator<? super T> comparator) {
        this.comparator = comparator;
        sortedItems.setComparator(comparator);
    }

    Supplier<DynamicTableCell<T>> getCellFactory() {
        return cellFactory;
    }

    public void setCellFactory(Supplier<DynamicTableCell<T>> cellFactory) {
        this.cellFactory = cellFactory;
        updateColumns(true);
    }

    public DoubleProperty cellWidthProperty() {
        return cellWidth;
    }

    public void setCellWidth(double cellWidth) {
        this.cellWidth.set(cellWidth);
    }

    public void setCellHeight(double cellHeight) {
        this.cellHeight.set(cellHeight);
    }

    public String getTable_id() {
        return table_id;
    }

    public void setTable_id(String table_id) {
        this.table_id = table_id;
    }

    public void setPlaceHolder(Node placeHolder) {
        rowTable.setPlaceholder(placeHolder);
    }

    public TableView<T> getTableView() {
        return tableView;
    }

    public TableDataModel<T> getDataModel() {
        return dataModel;
    }

    public TableViewExtra getTableViewExtra() {
        return tableViewExtra;
    }

    public DynamicTableSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Scrolls to the row (not the item) of that index.
     */
    public void scrollTo(int rowIndex) {
        rowTable.scrollTo(rowIndex);
    }

    /**
     * Makes the shown cells again; may be called from any thread.
     */
    public void refresh() {
        if (Platform.isFxApplicationThread()) {
            rowTable.refresh();
        } else {
            Platform.runLater(rowTable::refresh);
        }
    }

    /**
     * Selection of items, kept by getTableView()'s selection model; does nothing while that is
     * null.
     */
    public class DynamicTableSelectionModel {

        private MultipleSelectionModel<T> sm() {
            return tableView.getSelectionModel();
        }

        public ObservableList<T> getSelectedItems() {
            return sm() == null ? FXCollections.emptyObservableList() : sm().getSelectedItems();
        }

        public boolean isSelected(T item) {
            return sm() != null && sm().getSelectedItems().contains(item);
        }

        public int getSelectedIndex() {
            return sm() == null ? -1 : sm().getSelectedIndex();
        }

        public void select(T item) {
            if (sm() != null) {
                sm().select(item);
            }
        }

        public void selectCell(T item) {
            select(item);
        }

        public void selectAll() {
            if (sm() != null) {
                sm().selectAll();
            }
        }

        public void clearSelection(T item) {
            int index = tableView.getItems().indexOf(item);
            if (sm() != null && index >= 0) {
                sm().clearSelection(index);
            }
        }

        public void clearSelection() {
            if (sm() != null) {
                sm().clearSelection();
            }
        }
    }
}
