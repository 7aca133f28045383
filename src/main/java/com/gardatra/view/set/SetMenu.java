/*
 * Builds a fixed 150-pixel side menu: a TreeView with a hidden root whose nine Menu children are
 * each drawn as an icon label. When the selection changes, it scrolls the linked SetTable to the
 * selected row's index, so the order of the children must match the order of the table's sections.
 * The table arrives through setTable after construction; until then selection changes do nothing
 * to it.
 */
package com.gardatra.view.set;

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

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

//设置菜单
public class SetMenu extends StackPane
{
	/**
	 * Root is hidden, so the visible items' selection indexes start at 0 with the first child.
	 */
	private TreeView<Menu> treeView;
	/**
	 * Stays null until setTable is called; the selection listener checks for null and skips
	 * scrolling while it is unset.
	 */
	private SetTable setTable;

	public void setTable(SetTable setTable) {
		this.setTable = setTable;
	}

	//构造函数
	public SetMenu()
	{
		createView();
	}

	//创建视图
	private void createView()
	{
		// Setting preferred, min and max to the same 150 stops the parent layout from stretching
		// or shrinking the menu.
		this.setPrefWidth(150);
		this.setMinWidth(150);
		this.setMaxWidth(150);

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
				// Each update builds a new HBox and label rather than reusing the previous
				// graphic, so no old label or selected id carries over.
				TreeCell<Menu> treeCell = new TreeCell<Menu>()
				{
					@Override
					protected void updateItem(Menu item, boolean empty)
					{
						super.updateItem(item, empty);

						//用一个空的treecell清除重复项
						if (empty)
						{
							// Cells are reused as the tree scrolls, so an empty cell must drop
							// both text and graphic or it would still show a former item.
							setText(null);
							setGraphic(null);
						}
						else
						{
							HBox root = new HBox();
							root.setAlignment(Pos.CENTER_LEFT);

							//创建一个普通列表样式的节点
							final Label label = new Label(item.getTitle());
							// The icon string is an Ikonli icon description, which the FontIcon
							// constructor resolves back to a glyph.
							String iconStr = item.getIconStr();
							label.setMaxWidth(Double.MAX_VALUE);
							label.setGraphic(new FontIcon(iconStr));
							label.setGraphicTextGap(10);
							HBox box = new HBox(label);
							HBox.setHgrow(label, Priority.ALWAYS);

							//如果已经被选择，针对非树状图单元格应用特定的样式
							if (isSelected())
							{
								// This id is read only while updateItem runs, letting the
								// stylesheet highlight the label for the selected row.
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

		//在改变侧边栏选中项时，将表格滚动到对应的位置
		treeView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends TreeItem<Menu>> observable, TreeItem<Menu> oldValue, TreeItem<Menu> newValue) ->
		{
			final TreeItem<Menu> currentSelectItem = newValue;
			if (currentSelectItem != null && null != setTable) {
				// The selected row's index is passed through unchanged, so selecting the third
				// child (index 2) scrolls the table to its index 2 position.
				setTable.scrollToIndex(this.treeView.getSelectionModel().getSelectedIndex());
			}
		});

		//定位根和子项
		TreeItem<Menu> root = new TreeItem<>();
		treeView.setRoot(root);
		root.setExpanded(true);
		root.getChildren().add(new TreeItem<>(new Menu("\u901a\u7528\u8bbe\u7f6e", Feather.TOOL.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u7f51\u76d8\u8bbe\u7f6e", BootstrapIcons.FOLDER.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u64ad\u653e\u53c2\u6570", BootstrapIcons.BADGE_HD.getDescription(), null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u64ad\u653e\u5668\u8bbe\u7f6e", BootstrapIcons.PLAY_BTN.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u4e0b\u8f7d\u53c2\u6570", BootstrapIcons.DOWNLOAD.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u4e0a\u4f20\u53c2\u6570", BootstrapIcons.UPLOAD.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u5b89\u5168\u53c2\u6570", BootstrapIcons.SHIELD_LOCK.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u529f\u80fd\u4ecb\u7ecd", BootstrapIcons.MAP.getDescription(),  null)));
		root.getChildren().add(new TreeItem<>(new Menu("\u5e38\u89c1\u95ee\u9898", BootstrapIcons.QUESTION_CIRCLE.getDescription(),  null)));

		//设置菜单容器的样式ID
		this.setId("set-menu");

		//将树状图添加到容器中，并选择默认项目
		getChildren().addAll(treeView);
		// This runs inside the constructor, before setTable can be called, so this first selection
		// does not scroll any table.
		treeView.getSelectionModel().select(0);
	}
}
