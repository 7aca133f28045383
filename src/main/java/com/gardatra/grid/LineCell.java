/*
 * Row cell for file entries in the file table. createView builds a fixed-width checkbox, a type
 * icon, the name, size, time, and a small column for duration and resolution. updateItem picks the
 * icon from the item's type and then its category, fills the texts, and greys the name when the
 * item appears in the play history. Marking is skipped when the left tree's selected node has the
 * file id "history" or when the "mark_seen" setting is not "true". The table passed to the
 * constructor takes the checkbox clicks and is attached to the cell when its view is built.
 */
package com.gardatra.grid;

import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.Main;

import io.github.k7t3.javafx.DynamicTableCell;
import io.github.k7t3.javafx.DynamicTableView;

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
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class LineCell extends DynamicTableCell<FileItem> {
    private DynamicTableView<FileItem> tableView;
    private Text nameText;
    private Text timeText;
    private Text sizeText;
    private ImageView imageView;
    private Label resolutionLabel;
    private Label durationLabel;
    private Image videoIcon;
    private Image apkIcon;
    private Image zipIcon;
    private Image audioIcon;
    private Image docIcon;
    private Image imageIcon;
    private Image srtIcon;
    private Image fileIcon;
    private Image folderIcon;

    /**
     * The table is kept so checkbox clicks can change its selection model and createView can
     * attach the cell to it.
     */
    public LineCell(DynamicTableView<FileItem> tableView) {
        this.tableView = tableView;
    }

    @Override
    protected Node createView() {
        this.setTableView(tableView);
        BorderPane borderPane = new BorderPane();
        BorderPane.setAlignment(borderPane, Pos.CENTER_LEFT);
        borderPane.setPadding(new Insets(7));

        HBox hCheckBox = new HBox();
        hCheckBox.setAlignment(Pos.CENTER);
        // Min, preferred and max are all 40, so the checkbox column has the same width in every
        // row and the names line up.
        hCheckBox.setPrefWidth(40);
        hCheckBox.setMinWidth(40);
        hCheckBox.setMaxWidth(40);
        // the check state follows the cell selection, so the checkbox never toggles itself
        CheckBox checkBox = new CheckBox() {
            @Override
            public void fire() {
            }
        };
        checkBox.setPadding(new Insets(5, 10, 5, 5));
        // The check mark only mirrors the cell's selection; clicks below change the table
        // selection, and the binding then updates the box.
        checkBox.selectedProperty().bind(LineCell.this.selectedProperty());
        checkBox.setOnAction(e -> {
            e.consume();
        });

        checkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (LineCell.this.isSelected() == false) {
                    tableView.getSelectionModel().selectCell(LineCell.this.getItem());
                } else {
                    tableView.getSelectionModel().clearSelection(LineCell.this.getItem());
                }
                event.consume();
            }
        });
        BorderPane.setAlignment(hCheckBox, Pos.CENTER);
        hCheckBox.getChildren().add(checkBox);
        borderPane.setLeft(hCheckBox);

        HBox nameBox = new HBox(10);
        nameBox.setAlignment(Pos.CENTER_LEFT);

        imageView = new ImageView();
        // All nine icons are loaded from the classpath each time a view is built, so each cell
        // holds its own copies.
        videoIcon = new Image(this.getClass().getResourceAsStream("/image/icon/video.png"));
        apkIcon = new Image(this.getClass().getResourceAsStream("/image/icon/apk.png"));
        zipIcon = new Image(this.getClass().getResourceAsStream("/image/icon/zip.png"));
        audioIcon = new Image(this.getClass().getResourceAsStream("/image/icon/audio.png"));
        docIcon = new Image(this.getClass().getResourceAsStream("/image/icon/doc.png"));
        imageIcon = new Image(this.getClass().getResourceAsStream("/image/icon/image.png"));
        srtIcon = new Image(this.getClass().getResourceAsStream("/image/icon/srt.png"));
        fileIcon = new Image(this.getClass().getResourceAsStream("/image/icon/file.png"));
        folderIcon = new Image(this.getClass().getResourceAsStream("/image/icon/folder.png"));


        nameBox.getChildren().add(imageView);

        nameText = new Text("");
        nameText.getStyleClass().add("label");
        nameText.setStyle("-fx-font-size: 14;");
        nameText.setTextAlignment(TextAlignment.LEFT);
        // Wraps the name at the cell width minus 380, leaving room for the checkbox, icon, size,
        // time and duration column, so an 880-wide cell wraps at 500.
        nameText.wrappingWidthProperty().bind(LineCell.this.widthProperty().subtract(380));
        nameBox.getChildren().add(nameText);
        borderPane.setCenter(nameBox);

        HBox infoBox = new HBox(20);
        infoBox.setPadding(new Insets(0, 0, 0, 20));
        infoBox.setAlignment(Pos.CENTER_RIGHT);

        VBox vBox = new VBox();
        vBox.setPrefWidth(60);
        vBox.setAlignment(Pos.CENTER);

        durationLabel = new Label("");
        durationLabel.setStyle("-fx-font-size: 10;");
        durationLabel.getStyleClass().add("info");
        vBox.getChildren().add(durationLabel);

        resolutionLabel = new Label("");
        resolutionLabel.setStyle("-fx-font-size: 10;");
        resolutionLabel.getStyleClass().add("info");
        vBox.getChildren().add(resolutionLabel);

        sizeText = new Text("");
        sizeText.getStyleClass().add("info");
        sizeText.setTextAlignment(TextAlignment.CENTER);
        infoBox.getChildren().add(sizeText);

        timeText = new Text("");
        timeText.getStyleClass().add("info");
        timeText.setTextAlignment(TextAlignment.CENTER);
        infoBox.getChildren().add(timeText);


        infoBox.getChildren().add(vBox);
        borderPane.setRight(infoBox);


        return borderPane;
    }

    @Override
    protected void updateItem(FileItem item) {
        // The folder type is tested first, so a folder never gets a category icon. Categories are
        // compared without case, and a null or unknown category falls through to the plain file
        // icon.
        if ("folder".equalsIgnoreCase(item.getType())) {
            imageView.setImage(folderIcon);
        } else if ("doc".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(docIcon);
        } else if ("zip".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(zipIcon);
        } else if ("apk".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(apkIcon);
        } else if ("audio".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(audioIcon);
        } else if ("video".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(videoIcon);
        } else if ("srt".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(srtIcon);
        } else if ("image".equalsIgnoreCase(item.getCategory())) {
            imageView.setImage(imageIcon);
        } else {
            imageView.setImage(fileIcon);
        }
        nameText.setText(item.getName());
        timeText.setText(item.getUpdated_at());
        sizeText.setText(StringUtils.formatFileSize(item.getSize()));

        // Duration is treated as seconds and scaled for formatMillis, so 90 becomes 90000. Zero or
        // less shows nothing.
        if (item.getDuration() > 0) {
            durationLabel.setText(StringUtils.formatMillis(item.getDuration() * 1000));
        } else {
            durationLabel.setText("");
        }

        // Both branches set the text, so a reused row never keeps the resolution or duration of
        // its previous item.
        if (StringUtils.isNotEmpty(item.getResolution())) {
            resolutionLabel.setText(item.getResolution());
        } else {
            resolutionLabel.setText("");
        }

        // grey out already played items, except in the history view or when marking is turned off
        TreeItem<FileItem> treeItem = Main.main.getLeft_TreeView().getSelectionModel().getSelectedItem();
        // With no tree node selected, marking still depends on the setting.
        boolean checkHistory = true;
        if (null != treeItem) {
            checkHistory = !"history".equalsIgnoreCase(treeItem.getValue().getFile_id());
        }
        if (checkHistory) {
            // A missing setting defaults to "true", so marking is on until it is turned off.
            checkHistory = "true".equalsIgnoreCase(DatabaseHelper.getInstance().getSetting("mark_seen", "true"));
        }
        // The class is removed first so a reused row drops the grey of its previous item; because
        // it is added only after the removal, the name carries it at most once.
        nameText.getStyleClass().remove("gray_text");
        if (checkHistory && DatabaseHelper.getInstance().checkPlayHistory(item.getFile_id())) {
            nameText.getStyleClass().add("gray_text");
        }
    }
}
