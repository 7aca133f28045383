package com.gardatra.dynamicTableView;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;

/**
 * The range of rows a TableView shows at the moment; -1 before it is laid out.
 */
public class TableViewExtra {

    private final TableView<?> tableView;

    TableViewExtra(TableView<?> tableView) {
        this.tableView = tableView;
    }

    private VirtualFlow<?> flow() {
        return (VirtualFlow<?>) tableView.lookup(".virtual-flow");
    }

    public int getFirstVisibleIndex() {
        VirtualFlow<?> flow = flow();
        IndexedCell<?> cell = flow == null ? null : flow.getFirstVisibleCell();
        return cell == null ? -1 : cell.getIndex();
    }

    public int getLastVisibleIndex() {
        VirtualFlow<?> flow = flow();
        IndexedCell<?> cell = flow == null ? null : flow.getLastVisibleCell();
        return cell == null ? -1 : cell.getIndex();
    }
}
