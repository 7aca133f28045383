// Stand-in for org.pomo.toasterfx (ToasterFX), which no package registry serves: only the members
// the project calls.
package org.pomo.toasterfx.component;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SimpleListToastSupplier {

    private final ObservableList<String> windowStylesheets = FXCollections.observableArrayList();

    public ObservableList<String> getWindowStylesheets() {
        return windowStylesheets;
    }
}
