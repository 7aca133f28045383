// Stand-in for org.pomo.toasterfx (ToasterFX), which no package registry serves: only the members
// the project calls.
package org.pomo.toasterfx;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ToasterFactory {

    private final ObservableList<String> stylesheets = FXCollections.observableArrayList();

    public ObservableList<String> getStylesheets() {
        return stylesheets;
    }

    /** No toast is cached here, so there is nothing to clear. */
    public void clear() {
    }
}
