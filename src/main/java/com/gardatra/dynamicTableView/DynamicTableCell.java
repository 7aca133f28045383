package com.gardatra.dynamicTableView;

import com.alibaba.fastjson.JSON;
import com.gardatra.entity.DragItem;
import com.gardatra.entity.DragVo;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.MpvRunUtils;
import com.gardatra.view.BaseViewModel;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * One item of a DynamicTableView. createView builds the cell's nodes once, the first time the cell
 * shows an item; updateItem then fills them for every (non-null) item the cell is reused for.
 * Subclasses call setTableView from createView; selection, double-click and dragging need it.
 */
public abstract class DynamicTableCell<T> extends TableCell<TableDataRowModel<T>, T> {

    private DynamicTableView<T> tableView;

    private Node view;

    private final InvalidationListener selectionListener = o -> updateSelected(false);

    protected DynamicTableCell() {
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        addEventHandler(MouseEvent.MOUSE_PRESSED, this::pressed);
        addEventHandler(MouseEvent.MOUSE_CLICKED, this::clicked);
        setOnDragDetected(this::dragDetected);
    }

    protected abstract Node createView();

    protected abstract void updateItem(T item);

    protected void setTableView(DynamicTableView<T> tableView) {
        this.tableView = tableView;
        tableView.getSelectionModel().getSelectedItems().addListener(new WeakInvalidationListener(selectionListener));
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            if (view == null) {
                view = createView();
            }
            setGraphic(view);
            updateItem(item);
        }
        updateSelected(false);
    }

    /**
     * The row table has no selection of its own; a cell is selected when its item is selected in
     * the DynamicTableView.
     */
    @Override
    public void updateSelected(boolean selected) {
        T item = getItem();
        super.updateSelected(item != null && tableView != null && tableView.getSelectionModel().isSelected(item));
    }

    private MultipleSelectionModel<T> selection() {
        return tableView == null || getItem() == null ? null : tableView.getTableView().getSelectionModel();
    }

    // plain press selects only this item (a selected one keeps the selection so it can be dragged),
    // shortcut toggles it, shift selects the range from the last selected item
    private void pressed(MouseEvent event) {
        MultipleSelectionModel<T> sm = selection();
        if (sm == null) {
            return;
        }
        int index = tableView.getTableView().getItems().indexOf(getItem());
        if (event.isShortcutDown()) {
            if (isSelected()) {
                sm.clearSelection(index);
            } else {
                sm.select(index);
            }
        } else if (event.isShiftDown() && sm.getSelectedIndex() >= 0) {
            int anchor = sm.getSelectedIndex();
            sm.selectRange(Math.min(anchor, index), Math.max(anchor, index) + 1);
        } else if (!isSelected()) {
            sm.clearAndSelect(index);
        }
    }

    private void clicked(MouseEvent event) {
        MultipleSelectionModel<T> sm = selection();
        if (sm == null || event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (event.getClickCount() == 2) {
            if (getItem() instanceof FileItem fileItem) {
                MpvRunUtils.openFile(tableView, fileItem);
            }
        } else if (event.isStillSincePress() && !event.isShortcutDown() && !event.isShiftDown()) {
            sm.clearAndSelect(tableView.getTableView().getItems().indexOf(getItem()));
        }
    }

    /**
     * Drags the selected files as a JSON DragVo under SERIALIZED_MIME_TYPE; holding the shortcut
     * key makes it a copy, otherwise a move.
     */
    private void dragDetected(MouseEvent event) {
        MultipleSelectionModel<T> sm = selection();
        if (sm == null) {
            return;
        }
        if (!isSelected()) {
            sm.select(tableView.getTableView().getItems().indexOf(getItem()));
        }
        DragVo dragVo = new DragVo();
        dragVo.setType(event.isShortcutDown() ? "copy" : "move");
        for (T item : sm.getSelectedItems()) {
            if (item instanceof FileItem f) {
                dragVo.getFileItems().add(new DragItem(f.getDrive_id(), f.getParent_file_id(), f.getType(), f.getFile_id(), f.getName()));
            }
        }
        if (dragVo.getFileItems().isEmpty()) {
            return;
        }
        Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
        ClipboardContent content = new ClipboardContent();
        content.put(BaseViewModel.SERIALIZED_MIME_TYPE, JSON.toJSONString(dragVo));
        db.setContent(content);
        db.setDragView(snapshot(null, null));
        event.consume();
    }
}
