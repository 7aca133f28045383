/*
 * Controller for the transfer screen's FXML: after injection it sets a minimum width, gives the
 * table the root pane and gives the menu the table, so menu selections switch table tabs.
 */
package com.gardatra.view.transfer;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;

public class TransferView implements FxmlView<TransferViewModel>, Initializable {

  @InjectViewModel
  private TransferViewModel viewModel;

  @FXML
  private StackPane rootPane;

  @FXML
  private TransferMenu transferMenu;

  @FXML
  private TransferTable transferTable;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    rootPane.setMinWidth(600);

    transferTable.setRootPane(rootPane);
    transferMenu.setTransferTable(transferTable);
  }

}
