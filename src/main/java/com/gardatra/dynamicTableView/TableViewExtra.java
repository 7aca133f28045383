package com.gardatra.dynamicTableView;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;

/**
 * The range of rows a TableView shows at the moment; -1 before it is laid out.
 */
public class TableViewExtra {

    private final TableView<?> tableView;

    /**
     * Found once the table is laid out; its skin is never replaced.
     */
    private VirtualFlow<?> flow;

    TableViewExtra(TableView<?> tableView) {
        this.tableView = tableView;
    }

    private VirtualFlow<?> flow() {
        if (flow == null) {
            flow = (VirtualFlow<?>) tableView.lookup(".virtual-flow");
        }
        return flow;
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
