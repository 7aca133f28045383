/*
 * Wires the settings screen once FXML has injected its nodes. It fixes the root's minimum width,
 * hands the scroll pane to the table, and then gives the menu a reference to the table so menu
 * clicks can scroll it.
 */
package com.gardatra.view.set;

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
 * 设置主视图
 */


public class SetView implements FxmlView<TransferViewModel>, Initializable
{
	@InjectViewModel
	private TransferViewModel viewModel;

	@FXML
	private StackPane rootPane;

	@FXML
	private SetMenu setMenu;

	@FXML
	private SetTable setTable;

	@FXML
	private CustomScrollPane scrollPane;

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		//设置最小宽度
		rootPane.setMinWidth(600);

		// The table needs the scroll pane before any menu click can ask it to scroll to an index.
		setTable.setScrollPane(scrollPane);

		//侧边栏持有表格，以便点击时让表格显示对应的数据
		setMenu.setTable(setTable);
	}
}
