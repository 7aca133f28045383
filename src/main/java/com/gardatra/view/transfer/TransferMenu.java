/*
 * Builds a fixed-width side menu for the transfer screen: a TreeView with a hidden root holding
 * four entries, each drawn as an icon plus a title. Selecting an entry passes its title to the
 * TransferTable given through setTransferTable, which switches the table's tab. The first entry is
 * selected while the constructor runs, before any table can be set, so that first selection
 * reaches no table.
 */
package com.gardatra.view.transfer;

import com.gardatra.view.disk.DiskView;
import com.gardatra.view.home.HomeView;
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

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class TransferMenu extends StackPane {

    private TreeView<Menu> treeView;
    /**
     * Null until setTransferTable is called; the selection listener checks for that.
     */
    private TransferTable transferTable;

    public void setTransferTable(TransferTable transferTable) {
        this.transferTable = transferTable;
    }

    public TransferMenu() {
        createView();
    }

    private void createView() {
        // Pref, min and max widths are all 150, so the pane keeps that width under any layout.
        setPrefWidth(150);
        setMinWidth(150);
        setMaxWidth(150);

        treeView = new TreeView<>();
        treeView.setShowRoot(false);
        treeView.getStyleClass().addAll("edge-to-edge");
        treeView.setId("side-tree");
        treeView.setCellFactory(new Callback<TreeView<Menu>, TreeCell<Menu>>() {
            @Override
            public TreeCell call(TreeView param) {
                TreeCell treeCell = new TreeCell<Menu>() {
                    @Override
                    protected void updateItem(Menu item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are recycled, so an empty cell must clear its text and graphic or
                        // it would keep showing the entry it drew before.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox root = new HBox();
                            root.setAlignment(Pos.CENTER_LEFT);
                            Label label = new Label(item.getTitle());
                            String iconStr = item.getIconStr();

                            label.setMaxWidth(Double.MAX_VALUE);
                            // The icon string from Menu is passed to FontIcon as an icon literal;
                            // the entries below supply BootstrapIcons descriptions for it.
                            label.setGraphic(new FontIcon(iconStr));
                            label.setGraphicTextGap(10);
                            HBox box = new HBox(label);
                            HBox.setHgrow(label, Priority.ALWAYS);
                            // The selected row's label gets its own id so the stylesheet can mark
                            // it.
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

        //选中监听事件
        treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            TreeItem<Menu> currentSelectItem = (TreeItem<Menu>) newValue;
            // The new value is null when the selection is cleared; transferTable is null until
            // setTransferTable has run.
            if (currentSelectItem != null && null != transferTable) {
                transferTable.changeTab(currentSelectItem.getValue().getTitle());
            }
        });

        //主菜单
        TreeItem<Menu> root = new TreeItem<>();
        treeView.setRoot(root);
        root.setExpanded(true);

        // Insertion order sets the row indexes, so this entry is index 0, the one chosen by
        // select(0) below.
        root.getChildren().add(new TreeItem(new Menu("正在下载", BootstrapIcons.CLOUD_ARROW_DOWN.getDescription(), HomeView.class)));
        root.getChildren().add(new TreeItem(new Menu("下载历史", BootstrapIcons.JOURNAL_ARROW_DOWN.getDescription(), DiskView.class)));
        root.getChildren().add(new TreeItem(new Menu("正在上传", BootstrapIcons.CLOUD_ARROW_UP.getDescription(), null)));
        root.getChildren().add(new TreeItem(new Menu("上传历史", BootstrapIcons.JOURNAL_ARROW_UP.getDescription(), null)));

        setId("transfer-menu");

        getChildren().addAll(treeView);

        // Runs inside the constructor, so transferTable is still null and the listener skips
        // changeTab; the row is selected but no tab change is sent.
        treeView.getSelectionModel().select(0);
    }
}
