/*
 * Builds a check-box tree item whose visible children are a filtered view of its own source list.
 * Children are added to the source list, and a FilteredList over that list is swapped by
 * reflection into TreeItem's private children field. Setting a predicate re-filters the children
 * and pushes the same predicate down to each child, so filtering cascades through the whole
 * subtree. Equality and hashing use item_id when it is set, and object identity otherwise.
 */
package com.gardatra.view.extend.tree;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.FilterableTreeItem;
import com.gardatra.view.TreeItemPredicate;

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
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

public class MyCheckBoxTreeItem<T> extends CheckBoxTreeItem<T> {

    private String item_id;

    private final ObservableList<MyCheckBoxTreeItem<T>> sourceList;
    private FilteredList<MyCheckBoxTreeItem<T>> filteredList;

    private ObjectProperty<TreeItemPredicate<T>> predicate = new SimpleObjectProperty<TreeItemPredicate<T>>();


    @SuppressWarnings("unchecked")
    public static <T> EventType<TreeItem.TreeModificationEvent<T>> preAddLoadedChildrenEvent() {
        return (EventType<TreeItem.TreeModificationEvent<T>>) FilterableTreeItem.PRE_ADD_LOADED_CHILDREN;
    }

    @SuppressWarnings("unchecked")
    public static <T> EventType<TreeItem.TreeModificationEvent<T>> postAddLoadedChildrenEvent() {
        return (EventType<TreeItem.TreeModificationEvent<T>>) FilterableTreeItem.POST_ADD_LOADED_CHILDREN;
    }

    /**
     * Adds to the unfiltered source list and fires the pre and post loaded-children events around
     * the add. A child already present by equals is skipped, which means the same instance or one
     * with the same non-empty item_id.
     */
    public void addChild(MyCheckBoxTreeItem<T> treeItem){
        try {
            if(!getInternalChildren().contains(treeItem)){
                Event.fireEvent(this, new TreeItem.TreeModificationEvent<T>(preAddLoadedChildrenEvent(), this));
                getInternalChildren().add(treeItem);
                Event.fireEvent(this, new TreeItem.TreeModificationEvent<T>(postAddLoadedChildrenEvent(), this));
            }
        } catch (RuntimeException e) {
            throw e;
        }catch (Exception e) {
            // ignore
        }
    }


    @SuppressWarnings("SuspiciousMethodCalls")
    public MyCheckBoxTreeItem(T item) {
        super(item);
        sourceList = FXCollections.observableArrayList();
        filteredList = new FilteredList<>(sourceList);

        // The binding is rebuilt whenever predicate changes, which gives the FilteredList a new
        // predicate object and re-tests every child.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() ->
            child -> {
                if(child instanceof MyCheckBoxTreeItem){
                    MyCheckBoxTreeItem<T> filterableChild = child;
                    // Hands this item's predicate down so each child filters its own children the
                    // same way; this runs every time the child is tested.
                    filterableChild.setPredicate(predicate.get());
                }
                if(predicate.get() == null){
                    return true;
                }
                // A child that still has visible children is kept even if its own value fails, so
                // deeper matches stay reachable; for these items getChildren() is the filtered
                // list.
                if(child.getChildren().size() > 0){
                    return true;
                }
                return predicate.get().test(this, child.getValue());

            },
            predicate
        ));

        // This must run after filteredList exists; from then on getChildren() returns the filtered
        // view, not sourceList.
        setHiddenFieldChildren(filteredList);
    }

    public TreeItemPredicate getPredicate() {
        return predicate.get();
    }

    @SuppressWarnings("unchecked")
    public void setPredicate(TreeItemPredicate predicate) {
        this.predicate.set(predicate);
    }

    public ObjectProperty<TreeItemPredicate<T>> predicateProperty() {
        return predicate;
    }


    /**
     * Replaces TreeItem's private children list and attaches TreeItem's own childrenListener to
     * the new list, so its internal handling reacts to filtered changes. A reflection failure is
     * only printed, and the default children list stays in place.
     */
    protected void setHiddenFieldChildren(ObservableList<MyCheckBoxTreeItem<T>> list){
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


    /**
     * Returns the unfiltered list; children are added here, not through getChildren().
     */
    public ObservableList<MyCheckBoxTreeItem<T>> getInternalChildren() {
        return this.sourceList;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MyCheckBoxTreeItem)) return false;
        MyCheckBoxTreeItem<?> old = (MyCheckBoxTreeItem<?>) o;
        // An item with an empty item_id equals only itself, through the identity check above.
        if(StringUtils.isEmpty(this.item_id)){
            return false;
        }
        return Objects.equals(this.item_id, old.item_id);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: the hash comes from item_id when it is set, and from
        // identity otherwise.
        if(StringUtils.isNotEmpty(item_id)){
            return Objects.hash(item_id);
        }
        return System.identityHashCode(this);
    }
}
