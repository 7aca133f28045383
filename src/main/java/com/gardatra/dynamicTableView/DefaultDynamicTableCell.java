/*
 * Default cell view for the dynamic table: it builds one styled Label and shows each item as its
 * toString text.
 */
package com.gardatra.dynamicTableView;

import javafx.scene.Node;
import javafx.scene.control.Label;

class DefaultDynamicTableCell<T> extends DynamicTableCell<T> {

    public static final String DEFAULT_TEXT_STYLE_CLASS = "default-text-label";

    private Label text;

    public DefaultDynamicTableCell() {
    }

    @Override
    protected Node createView() {
        text = new Label();
        text.getStyleClass().add(DEFAULT_TEXT_STYLE_CLASS);
        return text;
    }

    @Override
    protected void updateItem(T item) {
        // Relies on createView having run first, since the label is assigned only there.
        text.setText(item.toString());
    }
}
