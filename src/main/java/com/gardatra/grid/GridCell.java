/*
 * A grid tile for a file table, showing a checkbox, a thumbnail with an overlay badge, a wrapped
 * name and an info row. createView builds the nodes once, and updateItem fills them for each
 * FileItem, so createView must run first. Thumbnails load in the background as JavaFX Tasks, and
 * loadingTask holds the current one so that a reused cell can cancel a stale load. The checkbox
 * mirrors the cell's selection and changes it only through the table's selection model. The name
 * is grayed for played items, depending on the left tree's selection and the mark_seen setting.
 */
package com.gardatra.grid;

import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.Main;

import io.github.k7t3.javafx.DynamicTableCell;
import io.github.k7t3.javafx.DynamicTableView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class GridCell extends DynamicTableCell<FileItem> {
	/**
	 * Each cell instance gets its own cached pool, which creates threads on demand and reuses idle
	 * ones.
	 */
	ExecutorService exec = Executors.newCachedThreadPool();
	/**
	 * Holds the thumbnail task for the item shown now, or null; updateItem reads it to cancel a
	 * load still pending for the previous item.
	 */
	ObjectProperty<Task<Image>> loadingTask = new SimpleObjectProperty<>();

	private DynamicTableView<FileItem> tableView;

	private Label nameText;
	private ImageView imageView;
	private ImageView iconImage;

	private Image playIcon;
	private Image folderIcon;
	private Image apkIcon;
	private Image zipIcon;
	private Image appleIcon;
	private Image linuxIcon;
	private Image windowsIcon;
	private Image musicIcon;
	private Image srtIcon;
	private Image fileIcon;

	private HBox itemInfoBox;

	private Text timeText;
	private Text sizeText;
	private Text resolutionLabel;
	private Text durationLabel;

	/**
	 * The table is kept so that createView can attach to it and the click handler can change its
	 * selection model.
	 */
	public GridCell(DynamicTableView<FileItem> tableView) {
		this.tableView = tableView;
	}

	@Override
	protected Node createView() {
		setTableView(tableView);

		BorderPane layout = new BorderPane();
		BorderPane.setAlignment(layout, Pos.CENTER_LEFT);
		layout.setPadding(new Insets(0, 20, 0, 20));

		CheckBox checkBox = new CheckBox() {
			@Override
			public void fire() {
				// 标准实现会导致该Checkbox的状态可以随意切换
				// 导致惨不忍睹的事
			}
		};
		checkBox.getStyleClass().add("new_checkbox");
		// The binding is one-way, so the check mark changes only when the table selects or clears
		// this item.
		checkBox.selectedProperty().bind(selectedProperty());
		// Action events are consumed so they do not reach handlers further up.
		checkBox.setOnAction(e -> {
			e.consume();
		});
		checkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// A click flips the cell's current selection: an unselected item is selected, a
				// selected one is cleared, and the bound checkbox then follows.
				if(!isSelected()){
					tableView.getSelectionModel().selectCell(getItem());
				}else{
					tableView.getSelectionModel().clearSelection(getItem());
				}
				event.consume();
			}
		});

		layout.setTop(checkBox);

		imageView = new ImageView();
		imageView.setPreserveRatio(true);
		// With the ratio preserved, images are scaled to fit inside 200x113; for example, a
		// 400x400 thumbnail shows at 113x113.
		imageView.setFitWidth(200);
		imageView.setFitHeight(113);
		StackPane stackPane = new StackPane();
		stackPane.setAlignment(Pos.CENTER);
		stackPane.getChildren().add(imageView);

		// A 30x30 badge stacked over the thumbnail center; updateItem uses it for the play icon on
		// videos.
		iconImage = new ImageView();
		iconImage.setFitWidth(30);
		iconImage.setFitHeight(30);
		playIcon = new Image(getClass().getResourceAsStream("/image/play.png"));
		folderIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_folder.png"));
		apkIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_android.png"));
		zipIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_zip.png"));
		linuxIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_linux.png"));
		appleIcon= new Image(getClass().getResourceAsStream("/image/icon/icon_apple.png"));
		windowsIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_windows.png"));
		musicIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_music.png"));
		srtIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_srt.png"));
		fileIcon = new Image(getClass().getResourceAsStream("/image/icon/icon_file.png"));
		StackPane.setAlignment(iconImage, Pos.CENTER);
		stackPane.getChildren().add(iconImage);

		layout.setCenter(stackPane);

		VBox vBox = new VBox(0);
		vBox.setAlignment(Pos.CENTER);

		nameText = new Label();
		nameText.setTextAlignment(TextAlignment.CENTER);
		nameText.setWrapText(true);
		nameText.setMaxHeight(45);
		nameText.setMinHeight(45);
		// A fixed height of 45 keeps tiles aligned however many lines the wrapped name takes.
		nameText.setPrefHeight(45);
		vBox.getChildren().add(nameText);

		BorderPane infoPane = new BorderPane();
		infoPane.setPadding(new Insets(5, 0, 0, 0));
		sizeText = new Text("");
		sizeText.getStyleClass().add("info");
		sizeText.setTextAlignment(TextAlignment.RIGHT);
		infoPane.setRight(sizeText);

		itemInfoBox = new HBox(20);
		itemInfoBox.setAlignment(Pos.CENTER_LEFT);
		resolutionLabel = new Text("");
		resolutionLabel.getStyleClass().add("info");
		itemInfoBox.getChildren().add(resolutionLabel);
		durationLabel = new Text("");
		durationLabel.getStyleClass().add("info");
		itemInfoBox.getChildren().add(durationLabel);
		timeText = new Text("");
		timeText.getStyleClass().add("info");
		timeText.setTextAlignment(TextAlignment.CENTER);
		// timeText goes in front of resolution and duration, and updateItem removes it and
		// reinserts it at this same index.
		itemInfoBox.getChildren().add(0, timeText);
		infoPane.setLeft(itemInfoBox);

		vBox.getChildren().add(infoPane);
		layout.setBottom(vBox);

		return layout;
	}

	@Override
	protected void updateItem(FileItem item) {

		// A task that has neither succeeded nor failed is cancelled so that its onSucceeded cannot
		// put an old item's image into this reused cell.
		if (loadingTask.get() != null
				&& loadingTask.get().getState() != Worker.State.SUCCEEDED && loadingTask.get().getState() != Worker.State.FAILED) {
			loadingTask.get().cancel();
		}
		loadingTask.set(null);

		boolean showTime = true;
		// Folders get the folder icon and hide the time. For other items, category is tested
		// before extension, so an item in the apk category gets the apk icon whatever its
		// extension.
		if ("folder".equalsIgnoreCase(item.getType())) {
			imageView.setImage(folderIcon);
			showTime = false;
		} else {
			if("apk".equalsIgnoreCase(item.getCategory())) {
				imageView.setImage(apkIcon);
			} else if("zip".equalsIgnoreCase(item.getCategory())) {
				imageView.setImage(zipIcon);
			} else if("srt".equalsIgnoreCase(item.getCategory())) {
				imageView.setImage(srtIcon);
			} else if("audio".equalsIgnoreCase(item.getCategory())) {
				imageView.setImage(musicIcon);
			} else if("exe".equalsIgnoreCase(item.getFile_ext()) || "msi".equalsIgnoreCase(item.getFile_ext())) {
				imageView.setImage(windowsIcon);
			} else if("dmg".equalsIgnoreCase(item.getFile_ext()) || "pkg".equalsIgnoreCase(item.getFile_ext())) {
				imageView.setImage(appleIcon);
			} else if("deb".equalsIgnoreCase(item.getFile_ext()) || "rpm".equalsIgnoreCase(item.getFile_ext())) {
				imageView.setImage(linuxIcon);
			} else {
				// A load starts only when there is a thumbnail URL and no cached image; the photo
				// placeholder shows meanwhile.
				if (StringUtils.isNotEmpty(item.getThumbnail())) {
					if(item.getImage() != null) {
						imageView.setImage(item.getImage());
					} else {
						imageView.setImage(new Image(getClass().getResourceAsStream("/image/icon/photo.png")));
						Task<Image> task = new Task<Image>() {
							@Override
							public Image call() {
								try {
									// This Image constructor loads synchronously on the worker
									// thread; both isError and exceptions give null, which leaves
									// the placeholder in place.
									Image image = new Image(item.getThumbnail());
									if (image.isError()) {
										return null;
									} else {
										return image;
									}
								} catch (Exception ex) {
									return null;
								}
							}
						};

						loadingTask.set(task);

						// onSucceeded runs on the FX thread; storing the image on the item lets
						// later updates of that item skip the load.
						task.setOnSucceeded(event -> {
							Image image = task.getValue();
							if (image != null) {
								item.setImage(image);
								imageView.setImage(image);
							}
						});

						exec.submit(task);
					}
				} else {
					imageView.setImage(fileIcon);
				}
			}
		}

		if ("video".equalsIgnoreCase(item.getCategory())) {
			// The badge is cleared for non-video items so a reused cell does not keep it.
			iconImage.setImage(playIcon);
		} else {
			iconImage.setImage(null);
		}
		nameText.setText(item.getName());
		timeText.setText(item.getUpdated_at());
		sizeText.setText(StringUtils.formatFileSize(item.getSize()));

		if(item.getDuration() > 0) {
			showTime = false;
			// The duration is in seconds, but formatMillis takes milliseconds, e.g. 90 becomes
			// 90000.
			durationLabel.setText(StringUtils.formatMillis(item.getDuration() * 1000));
		} else {
			durationLabel.setText("");
		}

		if(StringUtils.isNotEmpty(item.getResolution())) {
			showTime = false;
			resolutionLabel.setText(item.getResolution());
		} else {
			resolutionLabel.setText("");
		}

		// The time shows only when the item is not a folder and has no duration or resolution;
		// removing it first means repeated updates never add it twice.
		itemInfoBox.getChildren().remove(timeText);
		if(showTime) {
			itemInfoBox.getChildren().add(0, timeText);
		}

		TreeItem<FileItem> treeItem = Main.main.getLeft_TreeView().getSelectionModel().getSelectedItem();
		boolean checkHistory = true;
		// Graying is skipped while the selected tree node has file_id "history"; otherwise the
		// mark_seen setting, which defaults to "true", decides.
		if (null != treeItem) {
			checkHistory = !"history".equalsIgnoreCase(treeItem.getValue().getFile_id());
		}
		if (checkHistory) {
			checkHistory = "true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("mark_seen", "true"));
		}

		// The gray class is removed first so that a reused cell does not carry it over from the
		// previous item.
		nameText.getStyleClass().remove("gray_text");
		if(checkHistory) {
			if (DatabaseHelper.getInstance().checkPlayHistory(item.getFile_id())) {
				nameText.getStyleClass().add("gray_text");
			}
		}
	}
}
