/*
 * Renders one group of identical files as a cell in a DynamicTableView of DuplicateItem.
 * createView builds an empty skeleton: a title row and an indented list area, held in the titleBox
 * and pathBox fields. updateItem fills both for the item shown, so createView must have run before
 * any updateItem call. The title row carries a type icon, the row number with the group's hash,
 * and the size. The list area gets one row per FileItem, each with a checkbox, the path and the
 * modified time. Each checkbox is tied to its FileItem, and mouse clicks ask the ScanDuplicateBox,
 * when one was given, to recount the selection.
 */
package com.gardatra.view.tools;

import atlantafx.base.controls.Spacer;

import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.DateUtils;
import com.gardatra.utils.StringUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.javafx.FontIcon;

public class DuplicateLineCell extends DynamicTableCell<DuplicateItem> {
    private DynamicTableView<DuplicateItem> tableView;
    /**
     * One icon node is reused for every item this cell shows; updateItem only changes its glyph
     * and puts it back into the cleared title row.
     */
    private FontIcon fontIcon = new FontIcon();
    /**
     * May be null; the click handler checks it before asking for a recount.
     */
    private ScanDuplicateBox scanDuplicateBox;
    private HBox titleBox;
    private VBox pathBox;

    public DuplicateLineCell(ScanDuplicateBox scanDuplicateBox, DynamicTableView<DuplicateItem> tableView){
        this.scanDuplicateBox = scanDuplicateBox;
        this.tableView = tableView;
    }

    /**
     * Returns a BorderPane whose center stacks the title row above the list area; the 15-pixel
     * left inset on pathBox indents the file rows under the title.
     */
    protected Node createView() {
        setTableView(tableView);
        BorderPane borderPane = new BorderPane();
        BorderPane.setAlignment(borderPane, Pos.CENTER_LEFT);

        VBox contentBox = new VBox(5);
        contentBox.setPadding(new Insets(5, 15, 5, 15));
        contentBox.setAlignment(Pos.CENTER_LEFT);

        titleBox = new HBox(10);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.getChildren().add(titleBox);

        pathBox = new VBox(5);
        pathBox.setPadding(new Insets(0, 0, 0, 15));
        pathBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.getChildren().add(pathBox);

        borderPane.setCenter(contentBox);
        return borderPane;
    }

    protected void updateItem(DuplicateItem item) {
        // Picks the glyph by first match: folder type, then the extension and category tests in
        // the order below, then a generic file icon. Order decides ties, so an item with extension
        // pdf and category doc gets the PDF glyph, not the Word one. Comparisons ignore case, and
        // a null type, extension or category matches nothing here, because equalsIgnoreCase(null)
        // is false.
        if ("folder".equalsIgnoreCase(item.getType())) {
            fontIcon.setIconCode(Feather.FOLDER);
        } else if ("xls".equalsIgnoreCase(item.getFile_ext()) ||
                "xlsx".equalsIgnoreCase(item.getFile_ext()) ||
                "csv".equalsIgnoreCase(item.getFile_ext()) ||
                "xlt".equalsIgnoreCase(item.getFile_ext()) ||
                "xltx".equalsIgnoreCase(item.getFile_ext()) ||
                "et".equalsIgnoreCase(item.getFile_ext()) ||
                "xlsm".equalsIgnoreCase(item.getFile_ext()) ||
                "xltm".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_EXCEL);
        } else if ("ppt".equalsIgnoreCase(item.getFile_ext()) ||
                "pptx".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_PPT);
        } else if ("pdf".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_PDF);
        } else if ("txt".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_TEXT);
        } else if ("doc".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_WORD);
        } else if ("zip".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_ZIP);
        } else if ("apk".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(FontAwesome.ANDROID);
        } else if ("exe".equalsIgnoreCase(item.getFile_ext()) ||
                "msi".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(FontAwesome.WINDOWS);
        } else if ("dmg".equalsIgnoreCase(item.getFile_ext()) ||
                "pkg".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.APPLE);
        } else if ("deb".equalsIgnoreCase(item.getFile_ext()) ||
                "rpm".equalsIgnoreCase(item.getFile_ext())) {
            fontIcon.setIconCode(FontAwesome.LINUX);
        } else if ("audio".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(BootstrapIcons.FILE_MUSIC);
        } else if ("video".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(BootstrapIcons.FILE_PLAY);
        } else if ("srt".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(BootstrapIcons.FILE_FONT);
        } else if ("image".equalsIgnoreCase(item.getCategory())) {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE_IMAGE);
        } else {
            fontIcon.setIconCode(AntDesignIconsOutlined.FILE);
        }
        // Clearing first drops the previous item's labels from a reused cell before the new ones
        // are added.
        titleBox.getChildren().clear();
        titleBox.getChildren().add(fontIcon);

        // The row number is the zero-based cell index plus one, so index 0 shows as #1 followed by
        // the hash.
        Label hashLabel = new Label("#" + (getIndex() + 1) + "：" + item.getHash());
        hashLabel.getStyleClass().add("text-bold");
        hashLabel.setStyle("-fx-font-size: 1.1em");
        titleBox.getChildren().add(hashLabel);
        // The spacer takes up the free width and pushes the size label to the right edge.
        titleBox.getChildren().add(new Spacer());
        Label sizeLabel = new Label(StringUtils.formatFileSize(item.getSize()));
        sizeLabel.getStyleClass().add("text-bold");
        sizeLabel.setStyle("-fx-font-size: 1.3em");
        titleBox.getChildren().add(sizeLabel);

        // All file rows are rebuilt from scratch for each item, one HBox per FileItem; an empty
        // list leaves the area blank.
        pathBox.getChildren().clear();
        for(FileItem fileItem: item.getFileItems()){
            HBox hBox = new HBox(10);
            hBox.setAlignment(Pos.CENTER_LEFT);

            VBox vBox = new VBox(5);
            vBox.setAlignment(Pos.CENTER_LEFT);
            CheckBox checkBox = new CheckBox(fileItem.getName());
            // Only mouse clicks trigger the recount, and the bidirectional binding below has
            // already written the new checked state into the FileItem by then.
            checkBox.setOnMouseClicked(event -> {
                if(null!=scanDuplicateBox){
                    scanDuplicateBox.startCountSelected();
                }
            });
            // A bidirectional binding stores the user's choice in the FileItem, and a selection
            // set on the FileItem elsewhere shows up here.
            checkBox.selectedProperty().bindBidirectional(fileItem.selectedProperty());
            vBox.getChildren().add(checkBox);

            Text pathLabel = new Text(fileItem.getPath());
            pathLabel.getStyleClass().add("label");
            pathLabel.getStyleClass().add("text-subtle");
            pathLabel.setStyle("-fx-font-size: 0.8em;");
            pathLabel.setTextAlignment(TextAlignment.LEFT);
            // Paths wrap at the cell width minus 220 pixels, leaving room for the time label; in
            // an 800-pixel cell they wrap at 580.
            pathLabel.wrappingWidthProperty().bind(widthProperty().subtract(220));
            pathLabel.setStyle("-fx-font-size: 0.8em;");
            vBox.getChildren().add(pathLabel);
            hBox.getChildren().add(vBox);

            hBox.getChildren().add(new Spacer());
            // The modified time goes through DateUtils.prettyDateFormat rather than being shown
            // raw.
            Label timeLabel = new Label(DateUtils.prettyDateFormat(fileItem.getUpdated_at()));
            timeLabel.getStyleClass().add("text-subtle");
            hBox.getChildren().add(timeLabel);

            pathBox.getChildren().add(hBox);
        }
    }
}
