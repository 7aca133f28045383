package com.gardatra.view.extend.tree;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.util.Callback;

/**
 * Tree cell with a check box that subclasses place in their own graphic and bind to the item:
 * to a CheckBoxTreeItem's selected and indeterminate properties, otherwise to what
 * getSelectedStateCallback gives.
 */
public class MyCheckBoxTreeCell<T> extends TreeCell<T> {

    protected final CheckBox checkBox = new CheckBox();

    /**
     * The properties checkBox is bound to now, so they can be unbound when the cell is reused.
     */
    protected ObservableValue<Boolean> booleanProperty;
    protected BooleanProperty indeterminateProperty;

    private final Callback<TreeItem<T>, ObservableValue<Boolean>> selectedStateCallback =
            item -> item instanceof CheckBoxTreeItem<T> cbti ? cbti.selectedProperty() : null;

    public MyCheckBoxTreeCell() {
        getStyleClass().add("check-box-tree-cell");
    }

    public Callback<TreeItem<T>, ObservableValue<Boolean>> getSelectedStateCallback() {
        return selectedStateCallback;
    }
}
