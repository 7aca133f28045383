/*
 * Builds the fixed-width side menu of the tools view: a TreeView with a hidden root and four scan
 * entries. Each entry is a Menu holding a title and an icon description, and a custom cell turns
 * these into a label with an icon. Selecting an entry passes its title to ToolsTable.changeTab
 * once setTable has supplied a table. The constructor already selects the first entry before
 * setTable can run, so that first selection reaches no table.
 */
package com.gardatra.view.tools;

import com.gardatra.view.main.Menu;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class ToolsMenu extends StackPane {
    private TreeView<Menu> treeView;
    private ToolsTable toolsTable;

    public void setTable(ToolsTable toolsTable) {
        this.toolsTable = toolsTable;
    }

    public ToolsMenu() {
        createView();
    }

    private void createView() {
        setPrefWidth(150);
        setMinWidth(150);
        setMaxWidth(150);

        treeView = new TreeView<>();
        treeView.setShowRoot(false);
        treeView.getStyleClass().addAll("edge-to-edge");
        treeView.setId("side-tree");
        // Cells are reused, so empty cells clear their text and graphic. Filled cells build a
        // fresh label whose icon comes from the description string stored in the Menu.
        treeView.setCellFactory(new Callback<TreeView<Menu>, TreeCell<Menu>>() {
            @Override
            public TreeCell call(TreeView param) {
                TreeCell<Menu> treeCell = new TreeCell<Menu>() {
                    @Override
                    protected void updateItem(Menu item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox root = new HBox();
                            root.setAlignment(Pos.CENTER_LEFT);

                            Label label = new Label(item.getTitle());
                            String iconStr = item.getIconStr();
                            label.setMaxWidth(Double.MAX_VALUE);
                            label.setGraphic(new FontIcon(iconStr));
                            label.setGraphicTextGap(10);
                            HBox box = new HBox(label);
                            HBox.setHgrow(label, Priority.ALWAYS);

                            // A selected cell's label gets an id that a stylesheet can target; the
                            // id is only set when the cell updates.
                            if (isSelected()) {
                                label.setId("side-menu-cell-selected");
                            }
                            box.setPadding(new Insets(8, 0, 8, 0));

                            root.getChildren().setAll(box);
                            root.setMaxWidth(Double.MAX_VALUE);

                            setGraphic(root);
                        }
                    }
                };
                return treeCell;
            }
        });
        // The raw ChangeListener makes newValue an Object, hence the cast back to TreeItem. A
        // cleared selection gives null and is ignored.
        treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            TreeItem<Menu> currentSelectItem = (TreeItem<Menu>) newValue;
            if (currentSelectItem != null && null != toolsTable) {
                toolsTable.changeTab(currentSelectItem.getValue().getTitle());
            }
        });

        TreeItem<Menu> root = new TreeItem<>();
        treeView.setRoot(root);
        root.setExpanded(true);
        // Each title is the key handed to changeTab, and getDescription supplies the icon literal
        // that new FontIcon(iconStr) reads in the cell.
        root.getChildren().add(new TreeItem<>(new Menu("重复文件扫描", Feather.COPY.getDescription(), null)));
        root.getChildren().add(new TreeItem<>(new Menu("大文件扫描", AntDesignIconsOutlined.ORDERED_LIST.getDescription(), null)));
        root.getChildren().add(new TreeItem<>(new Menu("违规文件扫描", BootstrapIcons.EXCLAMATION_TRIANGLE.getDescription(), null)));
        root.getChildren().add(new TreeItem<>(new Menu("空文件夹扫描", BootstrapIcons.FOLDER.getDescription(), null)));

        setId("tools-menu");
        getChildren().addAll(treeView);
        treeView.getSelectionModel().select(0);
    }
}
