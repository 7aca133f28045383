/*
 * Runs after FXML injection has filled the fields: it sets a minimum width of 600 on the root
 * pane, gives that pane to the table so its loading overlay can be stacked there, and gives the
 * table to the menu so tab choices reach it.
 */
package com.gardatra.view.tools;

import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.transfer.TransferViewModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;

public class ToolsView  implements FxmlView<TransferViewModel>, Initializable {
    @InjectViewModel
    private TransferViewModel viewModel;
    @FXML
    private StackPane rootPane;
    @FXML
    private ToolsMenu toolsMenu;
    @FXML
    private ToolsTable toolsTable;
    @FXML
    private CustomScrollPane scrollPane;
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        rootPane.setMinWidth(600);
        toolsTable.setRootPane(rootPane);
        toolsMenu.setTable(toolsTable);
    }
}
