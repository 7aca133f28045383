/*
 * Holds the main window's state: its title, the current theme and the last requested menu tab.
 * setTheme stores the theme and then publishes SWITCH_THEME with it, so listeners learn of every
 * switch made through this method. The tab request is writable only through addTab, while other
 * code gets a read-only property to observe.
 */
package com.gardatra.view.main;

import com.gardatra.theme.SamplerTheme;

import de.saxsys.mvvmfx.SceneLifecycle;
import de.saxsys.mvvmfx.ViewModel;

import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MainViewModel implements ViewModel, SceneLifecycle {

    public final static String SWITCH_THEME = "switchTheme";
    /**
     * Only this class can set the wrapper; outside code gets a read-only view of it.
     */
    private final ReadOnlyObjectWrapper<Menu> addTab = new ReadOnlyObjectWrapper<>();

    private SimpleObjectProperty theme = new SimpleObjectProperty();
    private StringProperty title = new SimpleStringProperty("蜗牛云盘PC版");

    public MainViewModel() {

    }

    public void initialize() {

    }


    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    @Override
    public void onViewAdded() {

    }

    @Override
    public void onViewRemoved() {

    }

    public Object getTheme() {
        return theme.get();
    }

    public void setTheme(SamplerTheme theme) {
        this.theme.set(theme);
        // Publishing after the set means subscribers that read getTheme already see the new value.
        publish(MainViewModel.SWITCH_THEME,theme);
    }

    public ReadOnlyObjectProperty<Menu> addTabProperty() {
        return addTab.getReadOnlyProperty();
    }

    public void addTab(final Menu addTab) {
        // A null menu is rejected with an exception, so listeners never receive null from this
        // method.
        this.addTab.set(Objects.requireNonNull(addTab));
    }

}
