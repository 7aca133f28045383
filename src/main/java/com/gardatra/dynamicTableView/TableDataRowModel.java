/*
 * Caches one observable property per column for a single row and fills it from the table-wide data
 * model on request. The value factory calls getProperty to bind a cell, update re-reads every
 * cached column after the model changes, and clear nulls and drops the properties.
 */
package com.gardatra.dynamicTableView;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * キャッシュされた行ごとのデータを表すモデルです
 * <p>
 * {@link javafx.scene.control.TableView}では、スクロールによってアイテムを再利用するため、アイテムとモデルの関連付けが破棄されます。
 * このクラスのインスタンスは、{@link javafx.scene.control.TableView}から降ろされたときに{@link #clear()}を呼び出すことで
 * {@link DynamicTableCellValueFactory}による参照も破棄され、リソースが解放されます。
 *
 * @param <T> セルのデータ型
 */
public class TableDataRowModel<T> {

    /**
     * 行番号
     */
    private final int rowIndex;

    /**
     * このモデルをラップするテーブルのデータモデル
     */
    private final TableDataModel<T> model;

    /**
     * 列ごとのプロパティキャッシュ
     */
    private final Map<Integer, SimpleObjectProperty<T>> properties = new HashMap<>(10);

    TableDataRowModel(int rowIndex, TableDataModel<T> model) {
        this.rowIndex = rowIndex;
        this.model = model;
    }

    /**
     * 行番号を取得します
     *
     * @return 行番号
     */
    public int getRowIndex() {
        return rowIndex;
    }

    private T get(int columnIndex) {
        return model.get(rowIndex, columnIndex);
    }

    ObservableValue<T> getProperty(int columnIndex) {
        // The same property object is returned for repeated requests on a column, but its value is
        // re-read from the model on every call.
        SimpleObjectProperty<T> property = properties.computeIfAbsent(columnIndex, i -> new SimpleObjectProperty<>());
        property.set(get(columnIndex));
        return property;
    }

    void update() {
        properties.forEach((key, value) -> {
            // Only columns already requested are refreshed; the others load on their next
            // getProperty.
            value.set(get(key));
        });
    }

    /**
     * スコープ外になったら呼び出して参照を破棄し、リソースを解放可能にします。
     */
    public void clear() {
        // Values are nulled before the map is cleared, so anything still bound to these properties
        // sees an empty cell.
        properties.values().forEach(p -> p.setValue(null));
        properties.clear();
    }

}
