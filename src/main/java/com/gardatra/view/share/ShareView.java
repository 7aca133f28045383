/*
 * Wires the share screen after FXML injection. It fixes the root's minimum width, gives the table
 * its scroll pane, and then passes the table to the side menu so that menu selections switch the
 * table's content.
 */
package com.gardatra.view.share;

import com.gardatra.view.extend.CustomScrollPane;
import com.gardatra.view.transfer.TransferViewModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;

/**
 * 分享主视图
 */


public class ShareView implements FxmlView<TransferViewModel>, Initializable
{
	@InjectViewModel
	private TransferViewModel viewModel;

	@FXML
	private StackPane rootPane;

	@FXML
	private ShareMenu shareMenu;

	@FXML
	private ShareTable shareTable;

	@FXML
	private CustomScrollPane scrollPane;

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		//设置最小宽度
		rootPane.setMinWidth(600);

		// The table gets its scroll pane before the menu holds it, so it is ready when the first
		// click calls changeTable.
		shareTable.setScrollPane(scrollPane);

		//侧边栏持有表格，以便点击时让表格显示对应的数据
		shareMenu.setTable(shareTable);
	}
}
