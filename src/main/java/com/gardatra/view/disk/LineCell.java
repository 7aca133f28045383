/*
 * Renders one FileItem as a table row: a selection checkbox on the left, a type icon and the name
 * in the middle, and size, update time and a small column of duration, resolution or status labels
 * on the right. createView builds the nodes once and keeps them in fields, and updateItem rewrites
 * those nodes for whichever item the reused cell now shows. For that reason updateItem clears or
 * overwrites every piece it may have set for an earlier item. Selection belongs to the table's
 * selection model, and folders with no size yet may be queued with CountFolderSizeUtils.
 */
package com.gardatra.view.disk;

import cn.hutool.core.date.BetweenFormatter;
import cn.hutool.core.date.DateUtil;

import com.gardatra.dynamicTableView.DynamicTableCell;
import com.gardatra.dynamicTableView.DynamicTableView;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.utils.CountFolderSizeUtils;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;

import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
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

/**
 * createView must run before updateItem, because updateItem writes into the nodes that createView
 * stores in these fields.
 */
public class LineCell extends DynamicTableCell<FileItem> {

    private DynamicTableView<FileItem> tableView;

    private HBox nameBox;
    private Text nameText;
    private Text timeText;
    private Text sizeText;
    private FontIcon fontIcon;
    /**
     * One status icon node reused for every item. Its glyph changes per item, and it is inserted
     * at index 0 of nameBox or removed as needed.
     */
    private FontIcon linkOffIcon = new FontIcon(Material2AL.LINK_OFF);


    /**
     * Holds durationLabel and resolutionLabel. updateItem detaches both and re-adds only the ones
     * that get content, so empty labels take no space.
     */
    private VBox vBox;
    // 分辨率
    private Label resolutionLabel;
    // 时长
    private Label durationLabel;

    /**
     * The table is kept so that clicks can reach its selection model and updateItem can read its
     * visible range and table id.
     */
    public LineCell(DynamicTableView<FileItem> tableView) {
        this.tableView = tableView;
    }


    @Override
    protected Node createView() {

        setTableView(tableView);
        BorderPane borderPane = new BorderPane();
        BorderPane.setAlignment(borderPane, Pos.CENTER_LEFT);


        HBox hCheckBox = new HBox();
        hCheckBox.setAlignment(Pos.CENTER);
        hCheckBox.setPrefWidth(40);
        hCheckBox.setMinWidth(40);
        hCheckBox.setMaxWidth(40);

        // selection is driven by the table, not by the checkbox itself
        CheckBox checkBox = new CheckBox() {
            // fire is left empty because the selected property is bound at 83. The default fire
            // toggles selection, and setting a bound property throws.
            @Override
            public void fire() {
            }
        };

        checkBox.setPadding(new Insets(5, 10, 5, 5));
        // The box mirrors the cell's selection, so it always shows what the table has selected.
        checkBox.selectedProperty().bind(selectedProperty());

        // Action events are consumed here so they go no further than the checkbox.
        checkBox.setOnAction(event -> {
            event.consume();
        });

        // A click toggles this item in the table's selection model rather than in the box itself,
        // and the binding then updates the check mark. Consuming the click keeps it from
        // propagating to the row.
        checkBox.setOnMouseClicked(event -> {
            if (!isSelected()) {
                tableView.getSelectionModel().selectCell(getItem());
            } else {
                tableView.getSelectionModel().clearSelection(getItem());
            }

            event.consume();
        });

        BorderPane.setAlignment(hCheckBox, Pos.CENTER);
        hCheckBox.getChildren().add(checkBox);

        borderPane.setLeft(hCheckBox);


        nameBox = new HBox(10);
        nameBox.setAlignment(Pos.CENTER_LEFT);

        fontIcon = new FontIcon();
        nameBox.getChildren().add(fontIcon);

        nameText = new Text("");
        nameText.getStyleClass().add("label");
        nameText.setStyle("-fx-font-size: 1em;");
        nameText.setTextAlignment(TextAlignment.LEFT);

        // The name wraps at the cell width minus 420. For example, a 1000-pixel cell wraps names
        // at 580.
        nameText.wrappingWidthProperty().bind(widthProperty().subtract(420));

        nameBox.getChildren().add(nameText);
        borderPane.setCenter(nameBox);

        HBox infoBox = new HBox(20);
        infoBox.setPadding(new Insets(0, 0, 0, 0));
        infoBox.setAlignment(Pos.CENTER_RIGHT);

        vBox = new VBox();
        vBox.setPrefWidth(100);
        vBox.setAlignment(Pos.CENTER);

        durationLabel = new Label("");
        durationLabel.setStyle("-fx-font-size: 0.7em;");
        durationLabel.getStyleClass().add("info");
        vBox.getChildren().add(durationLabel);

        resolutionLabel = new Label("");
        resolutionLabel.setStyle("-fx-font-size: 0.7em;");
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

        // Folders get the folder icon and lose any status icon. Every other type falls through to
        // the extension and category checks below.
        if ("folder".equalsIgnoreCase(item.getType())) {
            fontIcon.setIconCode(Feather.FOLDER);
            // Counting is opt-in: the setting defaults to false, and only folders whose size is
            // still zero or less are queued.
            boolean auto_count_folder = "true".equalsIgnoreCase(BaseViewModel.getSetting("auto_count_folder", "false"));
            if (auto_count_folder && item.getSize() <= 0) {
                // Only rows near the viewport are queued, from two above the first visible index
                // (never below 0) to two below the last. For example, first 10 and last 25 give
                // rows 8 through 27.
                int minIndex = Math.max(tableView.getTableViewExtra().getFirstVisibleIndex() - 2, 0);
                int maxIndex = tableView.getTableViewExtra().getLastVisibleIndex();

                if (getIndex() >= minIndex && getIndex() <= maxIndex + 2) {
                    CountFolderSizeUtils.addTask(item);
                }
            }
            if (nameBox.getChildren().contains(linkOffIcon)) {
                nameBox.getChildren().remove(linkOffIcon);
            }
        } else {
            // The branches are tried in order and the first match wins. Some test the category
            // instead of the extension, and anything unmatched gets the plain file icon at 220.
            if ("xls".equalsIgnoreCase(item.getFile_ext()) || "xlsx".equalsIgnoreCase(item.getFile_ext()) || "csv".equalsIgnoreCase(item.getFile_ext())
                    || "xlt".equalsIgnoreCase(item.getFile_ext()) || "xltx".equalsIgnoreCase(item.getFile_ext()) || "et".equalsIgnoreCase(item.getFile_ext())
                    || "xlsm".equalsIgnoreCase(item.getFile_ext()) || "xltm".equalsIgnoreCase(item.getFile_ext())) {
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_EXCEL);
            } else if ("ppt".equalsIgnoreCase(item.getFile_ext()) || "pptx".equalsIgnoreCase(item.getFile_ext())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_PPT);
            } else if ("pdf".equalsIgnoreCase(item.getFile_ext())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_PDF);
            } else if ("txt".equalsIgnoreCase(item.getFile_ext())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_TEXT);
            } else if ("doc".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_WORD);
            } else if ("zip".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_ZIP);
            } else if ("apk".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(FontAwesome.ANDROID);
            } else if ("exe".equalsIgnoreCase(item.getFile_ext()) || "msi".equalsIgnoreCase(item.getFile_ext())) {
                //File item
                fontIcon.setIconCode(FontAwesome.WINDOWS);
            } else if ("dmg".equalsIgnoreCase(item.getFile_ext()) || "pkg".equalsIgnoreCase(item.getFile_ext())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.APPLE);
            } else if ("deb".equalsIgnoreCase(item.getFile_ext()) || "rpm".equalsIgnoreCase(item.getFile_ext())) {
                //File item
                fontIcon.setIconCode(FontAwesome.LINUX);
            } else if ("audio".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(BootstrapIcons.FILE_MUSIC);
            } else if ("video".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(BootstrapIcons.FILE_PLAY);
            } else if ("srt".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(BootstrapIcons.FILE_FONT);
            } else if ("image".equalsIgnoreCase(item.getCategory())) {
                //File item
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE_IMAGE);
            } else {
                fontIcon.setIconCode(AntDesignIconsOutlined.FILE);
            }
        }

        // Drops the tooltip left by an earlier item. Only the flag-103 branch below sets a new
        // one.
        setTooltip(null);


        try {
            // Status icons are handled only for type file; the folder branch above already removed
            // the icon for folders.
            if ("file".equalsIgnoreCase(item.getType())) {

                // These three flag values share one broken-link glyph. The contains check keeps
                // the shared node from being added twice, which JavaFX rejects as a duplicate
                // child.
                if ("1".equalsIgnoreCase(item.getPunish_flag())
                        || "3".equalsIgnoreCase(item.getPunish_flag())
                        || "102".equalsIgnoreCase(item.getPunish_flag())) {
                    linkOffIcon.setIconCode(Material2OutlinedAL.LINK_OFF);
                    if (!nameBox.getChildren().contains(linkOffIcon)) {
                        nameBox.getChildren().add(0, linkOffIcon);
                    }
                } else if ("103".equalsIgnoreCase(item.getPunish_flag())) {
                    // For flag 103 the icon is hidden only when the user has a backup drive id and
                    // the item is on that drive. Otherwise a question icon appears, with a tooltip
                    // saying the file cannot be opened here and must be moved to the backup drive
                    // first.
                    if (StringUtils.isNotEmpty(BaseViewModel.userRecord.getBackup_drive_id()) && item.getDrive_id().equalsIgnoreCase(BaseViewModel.userRecord.getBackup_drive_id())) {
                        if (nameBox.getChildren().contains(linkOffIcon)) {
                            nameBox.getChildren().remove(linkOffIcon);
                        }
                    } else {
                        linkOffIcon.setIconCode(BootstrapIcons.QUESTION_CIRCLE);
                        setTooltip(new Tooltip("此文件在资源库下不能打开，请移动到备份盘后再打开。"));
                        if (!nameBox.getChildren().contains(linkOffIcon)) {
                            nameBox.getChildren().add(0, linkOffIcon);
                        }
                    }
                } else if ("2".equalsIgnoreCase(item.getPunish_flag())) {
                    linkOffIcon.setIconCode(Feather.ALERT_TRIANGLE);
                    if (!nameBox.getChildren().contains(linkOffIcon)) {
                        nameBox.getChildren().add(0, linkOffIcon);
                    }
                } else {
                    // Any other flag value, including null, removes the icon, because every
                    // equalsIgnoreCase test above is false for null.
                    if (nameBox.getChildren().contains(linkOffIcon)) {
                        nameBox.getChildren().remove(linkOffIcon);
                    }
                }
            }
        } catch (Exception e) {

        }

        nameText.setText(item.getName());

        timeText.setText(item.getUpdated_at());

        // Drops the previous item's binding. The new binding recomputes the text whenever this
        // item's size property changes, without another updateItem call.
        sizeText.textProperty().unbind();
        sizeText.textProperty().bind(Bindings.createObjectBinding(() -> {

            long size = item.sizeProperty().get();

            // Items with an album id show the size as a count; a size of 12 gives "共 12 项". Other
            // items show a formatted byte size.
            if (StringUtils.isNotEmpty(item.getAlbum_id())) {
                return "共 " + size + " 项";
            } else {
                return StringUtils.formatFileSize(size);
            }

        }, item.sizeProperty()));

        // The label is reused, so tag styles from an earlier encrypted or private item must be
        // removed here or they would stay.
        durationLabel.getStyleClass().remove("tag");
        durationLabel.getStyleClass().remove("medium");
        durationLabel.getStyleClass().remove("warning");

        // Both labels are detached here and re-added below only when they get text.
        vBox.getChildren().remove(durationLabel);
        vBox.getChildren().remove(resolutionLabel);

        // Watched items are dimmed unless this is the history table or the mark_seen setting is
        // off. That setting defaults to "true".
        boolean checkHistory = !"history".equalsIgnoreCase(tableView.getTable_id()) && "true".equalsIgnoreCase(BaseViewModel.getSetting("mark_seen", "true"));
        nameText.getStyleClass().remove("text-subtle");
        if (item.getDuration() > 0) {
            vBox.getChildren().add(durationLabel);

            HistoryRecord historyRecord = item.checkHistoryRecord();
            if (historyRecord.getElapsed() > 0) {
                // Progress is elapsed divided by duration, as a percentage with one decimal;
                // elapsed 300 of duration 1200 gives "25.0%". The duration is multiplied by 1000
                // before formatMillis.
                String progress = String.format("%.1f", historyRecord.getElapsed() * 1F / item.getDuration() * 100F) + "%";
                durationLabel.setText(StringUtils.formatMillis(item.getDuration() * 1000) + " - 已看" + progress);
                if (checkHistory)
                    nameText.getStyleClass().add("text-subtle");
            } else {
                durationLabel.setText(StringUtils.formatMillis(item.getDuration() * 1000));
            }

        } else {
            durationLabel.setText("");
        }

        if (StringUtils.isNotEmpty(item.getResolution())) {
            vBox.getChildren().add(resolutionLabel);
            resolutionLabel.setText(item.getResolution());
        } else {
            resolutionLabel.setText("");
        }


        // A description starting with either marker replaces the duration text with a warning tag
        // reading "加密" or "私密". It also re-adds the label if the duration branch did not.
        String description = item.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            if (description.startsWith("woniuEncrypt1")) {
                durationLabel.getStyleClass().add("tag");
                durationLabel.getStyleClass().add("medium");
                durationLabel.getStyleClass().add("warning");
                durationLabel.setText("加密");
                if (!vBox.getChildren().contains(durationLabel))
                    vBox.getChildren().add(durationLabel);
            } else if (description.startsWith("woniuEncrypt2")) {
                durationLabel.getStyleClass().add("tag");
                durationLabel.getStyleClass().add("medium");
                durationLabel.getStyleClass().add("warning");
                durationLabel.setText("私密");
                if (!vBox.getChildren().contains(durationLabel))
                    vBox.getChildren().add(durationLabel);
            }
        }

        // A cleaning time overrides all earlier label text, so it must be checked last. The span
        // from now is formatted in whole days, and a result of "0天" is shown as cleaned today.
        if (StringUtils.isNotEmpty(item.getGmt_cleaned())) {

            String days = DateUtil.formatBetween(new Date(), StringUtils.changeUtcTimeToDate(StringUtils.changeUtcTimeToLocale(item.getGmt_cleaned())), BetweenFormatter.Level.DAY);

            if ("0天".equalsIgnoreCase(days)) {
                durationLabel.setText( "今天清除");
            } else {
                durationLabel.setText(days + "后清除");
            }
            if (!vBox.getChildren().contains(durationLabel))
                vBox.getChildren().add(durationLabel);
        }
    }


}
