/*
 * Renders one FileItem as a selectable row in a DynamicTableView. createView builds a fixed
 * checkbox column, an icon beside the name and path, and a right-hand size and time area, keeping
 * the nodes that change in fields. updateItem then sets the icon, an optional status badge with a
 * tooltip, and the texts for the item shown. The checkbox never toggles itself: it follows the
 * cell's selected state, and its clicks select or clear the item through the table's selection
 * model, so the selection lives in the table. The badge depends on the item's punish flag and, for
 * one flag value, on the backup drive id of the user held in BaseViewModel.userRecord.
 */
package com.gardatra.view.tools;

import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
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
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

public class ToolsLineCell extends DynamicTableCell<FileItem> {
    private DynamicTableView<FileItem> tableView;
    private HBox nameBox;
    private Text nameText;
    private Text pathText;
    private Text timeText;
    private Text sizeText;
    private FontIcon fontIcon;
    /**
     * A single badge node is reused for every flag state; updateItem swaps its glyph and inserts
     * or removes it at the front of nameBox.
     */
    private FontIcon linkOffIcon = new FontIcon(Material2AL.LINK_OFF);

    public ToolsLineCell(DynamicTableView<FileItem> tableView){
        this.tableView = tableView;
    }

    protected Node createView() {
        setTableView(tableView);
        BorderPane borderPane = new BorderPane();
        BorderPane.setAlignment(borderPane, Pos.CENTER_LEFT);

        HBox hCheckBox = new HBox();
        hCheckBox.setAlignment(Pos.CENTER);
        hCheckBox.setPrefWidth(40);
        hCheckBox.setMinWidth(40);
        hCheckBox.setMaxWidth(40);
        // The checkbox only mirrors the cell's selection; clicks are routed to the table instead
        CheckBox checkBox = new CheckBox() {
            // The built-in toggle would try to set selectedProperty, which is bound below and
            // would throw; the empty fire keeps clicks and the space key from toggling the box.
            @Override
            public void fire() {
            }
        };
        checkBox.setPadding(new Insets(5, 10, 5, 5));
        // A one-way binding means the box only ever shows the cell's selection state.
        checkBox.selectedProperty().bind(this.selectedProperty());
        checkBox.setOnAction(event -> {
            event.consume();
        });
        // Toggles the row's selection in the table: an unselected cell selects its item and a
        // selected one clears it. Consuming the event keeps the click from propagating to parent
        // nodes.
        checkBox.setOnMouseClicked(event -> {
            FileItem fileItem = getItem();
            if(!isSelected()){
                tableView.getSelectionModel().selectCell(fileItem);
            } else {
                tableView.getSelectionModel().clearSelection(fileItem);
            }
            event.consume();
        });
        BorderPane.setAlignment(hCheckBox, Pos.CENTER);
        hCheckBox.getChildren().add(checkBox);
        borderPane.setLeft(hCheckBox);

        VBox titleBox = new VBox(5);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        nameBox = new HBox(10);
        nameBox.setAlignment(Pos.CENTER_LEFT);
        fontIcon = new FontIcon();
        nameBox.getChildren().add(fontIcon);
        nameText = new Text("");
        nameText.getStyleClass().add("label");
        nameText.setStyle("-fx-font-size: 1em;");
        nameText.setTextAlignment(TextAlignment.LEFT);
        // Name and path wrap at the cell width minus 350 pixels, leaving room for the checkbox
        // column and the size and time area; a 900-pixel cell wraps at 550.
        nameText.wrappingWidthProperty().bind(widthProperty().subtract(350));
        titleBox.getChildren().add(nameText);

        pathText = new Text();
        pathText.getStyleClass().add("label");
        pathText.getStyleClass().add("text-subtle");
        pathText.setStyle("-fx-font-size: 0.7em;");
        pathText.setTextAlignment(TextAlignment.LEFT);
        pathText.wrappingWidthProperty().bind(widthProperty().subtract(350));
        titleBox.getChildren().add(pathText);

        // titleBox follows the icon inside nameBox, so the icon sits at index 0 until a badge is
        // inserted in front of it.
        nameBox.getChildren().add(titleBox);
        borderPane.setCenter(nameBox);

        HBox infoBox = new HBox(20);
        infoBox.setPadding(new Insets(0, 0, 0, 0));
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        sizeText = new Text("");
        sizeText.getStyleClass().add("info");
        sizeText.setTextAlignment(TextAlignment.CENTER);
        infoBox.getChildren().add(sizeText);

        timeText = new Text("");
        timeText.getStyleClass().add("info");
        timeText.setTextAlignment(TextAlignment.CENTER);
        infoBox.getChildren().add(timeText);
        borderPane.setRight(infoBox);

        return borderPane;
    }

    protected void updateItem(FileItem item) {
        // The glyph is chosen by first match, in the same order as the duplicate cell: folder
        // type, the extension and category tests, then a generic file icon. Null values match
        // nothing.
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

        // Reset first so that a tooltip from the item this cell showed before does not carry over;
        // only the flag 103 branch sets a new one.
        setTooltip(null);
        // Any exception while choosing the badge is swallowed, so the texts below are still filled
        // in.
        try {
            // Only items whose type is file are checked for a badge.
            if ("file".equalsIgnoreCase(item.getType())) {
                // Flags 1, 3 and 102 share the link-off glyph.
                if("1".equalsIgnoreCase(item.getPunish_flag()) || "3".equalsIgnoreCase(item.getPunish_flag()) || "102".equalsIgnoreCase(item.getPunish_flag())){
                    linkOffIcon.setIconCode(Material2OutlinedAL.LINK_OFF);
                    // The contains check keeps the shared badge from being added twice when the
                    // cell moves to another flagged item.
                    if(!nameBox.getChildren().contains(linkOffIcon)) {
                        nameBox.getChildren().add(0, linkOffIcon);
                    }
                } else if("103".equalsIgnoreCase(item.getPunish_flag())){
                    // For flag 103 the badge is removed when the user has a backup drive id and
                    // the item's drive id matches it, ignoring case. Otherwise the badge shows a
                    // question glyph, and a tooltip says the file cannot be opened from the
                    // resource library and must first be moved to the backup drive.
                    if(StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id()) && item.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())){
                        if(nameBox.getChildren().contains(linkOffIcon)) {
                            nameBox.getChildren().remove(linkOffIcon);
                        }
                    } else {
                        linkOffIcon.setIconCode(BootstrapIcons.QUESTION_CIRCLE);
                        this.setTooltip(new Tooltip("此文件在资源库下不能打开，请移动到备份盘后再打开。"));
                        if(!nameBox.getChildren().contains(linkOffIcon)) {
                            nameBox.getChildren().add(0, linkOffIcon);
                        }
                    }
                } else if("2".equalsIgnoreCase(item.getPunish_flag())){
                    // Flag 2 shows an alert triangle instead.
                    linkOffIcon.setIconCode(Feather.ALERT_TRIANGLE);
                    if(!nameBox.getChildren().contains(linkOffIcon)) {
                        nameBox.getChildren().add(0, linkOffIcon);
                    }
                } else {
                    // Any other flag removes the badge left over from an earlier item.
                    if(nameBox.getChildren().contains(linkOffIcon)) {
                        nameBox.getChildren().remove(linkOffIcon);
                    }
                }
            }
        } catch (Exception e){
        }

        // The time is shown as the raw updated_at string, while the size goes through
        // StringUtils.formatFileSize.
        nameText.setText(item.getName());
        pathText.setText(item.getPath());
        timeText.setText(item.getUpdated_at());
        sizeText.setText(StringUtils.formatFileSize(item.getSize()));
    }
}
