package com.gardatra.view;

import com.gardatra.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.TreeItem;

/**
 * TreeItem whose visible children are a filtered view of sourceList, filtered by the predicate
 * (which is handed down to every child). Add children through getInternalChildren or addChild,
 * not getChildren.
 */
public class FilterableTreeItem<T> extends TreeItem<T> {

    /**
     * Fired on an item before and after addChild adds a loaded child; they travel up to the root.
     */
    public static final EventType<?> PRE_ADD_LOADED_CHILDREN =
            new EventType<TreeItem.TreeModificationEvent<Object>>(TreeItem.treeNotificationEvent(), "PRE_ADD_LOADED_CHILDREN");
    public static final EventType<?> POST_ADD_LOADED_CHILDREN =
            new EventType<TreeItem.TreeModificationEvent<Object>>(TreeItem.treeNotificationEvent(), "POST_ADD_LOADED_CHILDREN");

    private String item_id;

    private final ObservableList<TreeItem<T>> sourceList;
    private final FilteredList<TreeItem<T>> filteredList;

    private final ObjectProperty<TreeItemPredicate<T>> predicate = new SimpleObjectProperty<>();

    @SuppressWarnings("unchecked")
    public static <T> EventType<TreeItem.TreeModificationEvent<T>> preAddLoadedChildrenEvent() {
        return (EventType<TreeItem.TreeModificationEvent<T>>) PRE_ADD_LOADED_CHILDREN;
    }

    @SuppressWarnings("unchecked")
    public static <T> EventType<TreeItem.TreeModificationEvent<T>> postAddLoadedChildrenEvent() {
        return (EventType<TreeItem.TreeModificationEvent<T>>) POST_ADD_LOADED_CHILDREN;
    }

    public FilterableTreeItem(T item) {
        super(item);
        sourceList = FXCollections.observableArrayList();
        filteredList = new FilteredList<>(sourceList);
        // Recomputed whenever predicate changes; each child gets the predicate for its own children.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> child -> {
            if (child instanceof FilterableTreeItem<T> filterableChild) {
                filterableChild.setPredicate(predicate.get());
            }
            if (predicate.get() == null) {
                return true;
            }
            // a child that keeps visible children stays shown
            if (child.getChildren().size() > 0) {
                return true;
            }
            return predicate.get().test(this, child.getValue());
        }, predicate));
        setHiddenFieldChildren(filteredList);
    }

    /**
     * Adds the child unless an equal one (same item_id) is there already.
     */
    public void addChild(TreeItem<T> treeItem) {
        if (!getInternalChildren().contains(treeItem)) {
            Event.fireEvent(this, new TreeItem.TreeModificationEvent<T>(preAddLoadedChildrenEvent(), this));
            getInternalChildren().add(treeItem);
            Event.fireEvent(this, new TreeItem.TreeModificationEvent<T>(postAddLoadedChildrenEvent(), this));
        }
    }

    public void setPredicate(TreeItemPredicate<T> predicate) {
        this.predicate.set(predicate);
    }

    public ObjectProperty<TreeItemPredicate<T>> predicateProperty() {
        return predicate;
    }

    /**
     * Puts the filtered list in place of TreeItem's private children list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void setHiddenFieldChildren(ObservableList<TreeItem<T>> list) {
        try {
            Field childrenField = TreeItem.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            childrenField.set(this, list);

            Field declaredField = TreeItem.class.getDeclaredField("childrenListener");
            declaredField.setAccessible(true);
            list.addListener((ListChangeListener) declaredField.get(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ObservableList<TreeItem<T>> getInternalChildren() {
        return sourceList;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilterableTreeItem)) return false;
        // without an id an item equals only itself
        if (StringUtils.isEmpty(this.item_id)) {
            return false;
        }
        return Objects.equals(this.item_id, ((FilterableTreeItem<?>) o).item_id);
    }

    @Override
    public int hashCode() {
        if (StringUtils.isNotEmpty(item_id)) {
            return Objects.hash(item_id);
        }
        return System.identityHashCode(this);
    }
}
