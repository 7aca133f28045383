/*
 * Builds a fixed 150-pixel, bordered side menu. It uses a TreeView with a hidden root and three
 * Menu children, each drawn as an icon label. When the selection changes, the linked ShareTable is
 * switched by passing it the selected item's title. The table arrives through setTable after
 * construction; until then selection changes are ignored.
 */
package com.gardatra.view.share;

import com.gardatra.view.main.Menu;

import javafx.beans.value.ObservableValue;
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

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

//分享侧边菜单
public class ShareMenu extends StackPane
{
	private TreeView<Menu> treeView;
	/**
	 * Null until setTable is called; the listener checks for null before using it.
	 */
	private ShareTable shareTable;

	public void setTable(ShareTable shareTable) {
		this.shareTable = shareTable;
	}

	//构造函数
	public ShareMenu()
	{
		createView();
	}

	//创建视图
	private void createView()
	{
		this.setPrefWidth(150);
		this.setMinWidth(150);
		this.setMaxWidth(150);
		// Inline style draws the border using a theme colour variable, so the look follows the
		// active stylesheet.
		this.setStyle("-fx-border-color: -color-border-default;-fx-border-width: 1.0;");

		treeView = new TreeView<>();
		treeView.setShowRoot(false);
		treeView.getStyleClass().addAll("edge-to-edge");  //removes the embedded padding
		treeView.setId("side-tree");

		//节点工厂，使树形单元格在视觉上与普通的侧边栏菜单项看起来一样
		treeView.setCellFactory(new Callback<TreeView<Menu>, TreeCell<Menu>>()
		{
			@Override
			public TreeCell call(TreeView param)
			{
				// Builds a fresh HBox and label on each update, so a recycled cell never keeps a
				// former item's graphic or selected id.
				TreeCell<Menu> treeCell = new TreeCell<Menu>()
				{
					@Override
					protected void updateItem(Menu item, boolean empty)
					{
						super.updateItem(item, empty);

						//用一个空的treecell清除重复项
						if (empty)
						{
							// Recycled empty cells must drop both text and graphic, or they would
							// show a previous item.
							setText(null);
							setGraphic(null);
						}
						else
						{
							HBox root = new HBox();
							root.setAlignment(Pos.CENTER_LEFT);

							//创建一个普通列表样式的节点
							final Label label = new Label(item.getTitle());
							String iconStr = item.getIconStr();
							label.setMaxWidth(Double.MAX_VALUE);
							// The description string is resolved by FontIcon back to the Ikonli
							// glyph.
							label.setGraphic(new FontIcon(iconStr));
							label.setGraphicTextGap(10);
							HBox box = new HBox(label);
							HBox.setHgrow(label, Priority.ALWAYS);

							//如果已经被选择，针对非树状图单元格应用特定的样式
							if (isSelected())
							{
								// Read only during updateItem, giving the stylesheet a hook to
								// highlight the selected row.
								label.setId("side-menu-cell-selected");
							}

							//填充盒子本身，而不是label或treecell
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

		//在改变侧边栏选中项时，改变表格应该显示的内容
		treeView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends TreeItem<Menu>> observable, TreeItem<Menu> oldValue, TreeItem<Menu> newValue) ->
		{
			final TreeItem<Menu> currentSelectItem = newValue;
			if (currentSelectItem != null && null != shareTable) {
				// The table is chosen by title text, not index, so reordering the children keeps
				// the mapping but editing a title changes the string that changeTable receives.
				shareTable.changeTable(currentSelectItem.getValue().getTitle());
			}
		});

		//定位根和子项
		TreeItem<Menu> root = new TreeItem<>();
		treeView.setRoot(root);
		root.setExpanded(true);
		root.getChildren().add(new TreeItem<>(new Menu("\u6211\u8f6c\u5b58\u7684\u6587\u4ef6", Feather.DOWNLOAD.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u6211\u5206\u4eab\u7684\u6587\u4ef6", Feather.SHARE_2.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u6211\u5feb\u4f20\u7684\u6587\u4ef6", Feather.SEND.getDescription(), null)));

		//设置菜单容器的样式ID
		this.setId("share-menu");

		//将树状图添加到容器中，并选择默认项目
		getChildren().addAll(treeView);
		// Runs inside the constructor before setTable can be called, so this default selection
		// does not reach any table.
		treeView.getSelectionModel().select(0);
	}
}
