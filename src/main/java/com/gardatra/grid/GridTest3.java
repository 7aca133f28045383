/*
 * Shows a window listing generated sample teams, which can be viewed as compact rows or as picture
 * tiles chosen with a pair of toggle buttons. start builds the header, a sort combo box and the
 * table, then fills the table with 100 teams. Once the stage is shown, a background task adds 238
 * more teams. The nested cell classes read each team through its getters, and their checkboxes
 * drive the shared static table's selection model. The list handler binds the cell width to the
 * window, so the grid handler must unbind it before it can set a fixed width.
 */
package com.gardatra.grid;

import com.alibaba.fastjson2.util.DateUtils;
import com.github.houbb.heaven.util.util.RandomUtil;
import com.gardatra.dao.DatabaseHelper;
import com.gardatra.utils.StringUtils;
import com.gardatra.view.CustomScene;

import io.github.k7t3.javafx.DynamicTableCell;
import io.github.k7t3.javafx.DynamicTableView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.controlsfx.control.SegmentedButton;

public class GridTest3 extends Application {
    /**
     * Static so the nested static cell classes can reach the selection model from their checkbox
     * handlers; start assigns it before any cell exists.
     */
    static DynamicTableView<BaseballTeam> tableView;

    // 1 = list view, otherwise grid view
    private int lastShowType = 2;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Builds 100 teams that share one image URL and the current formatted time. The current epoch
     * milliseconds serve as the size, so the size column shows a large, clock-based file size.
     */
    public static List<BaseballTeam> getAllProfessionalTeams(String image) {
        List<BaseballTeam> list = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            list.add(new BaseballTeam("test-" + RandomUtil.randomChar(50), image, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), System.currentTimeMillis()));
        }
        return list;

    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        BorderPane root = new BorderPane();
        Scene scene = new CustomScene(root, 800, 800);
        primaryStage.setScene(scene);

        String image = this.getClass().getResource("/image/test.jpeg").toExternalForm();
        image = "https://pics1.baidu.com/feed/d009b3de9c82d15875229af06cbb14d4bd3e4209.jpeg@f_auto?token=YOUR_TOKEN";

        tableView = new DynamicTableView<>();
        // Each change prints the names of the whole current selection, not only the items added or
        // removed; an empty selection prints nothing.
        tableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<BaseballTeam>) c -> {
            while (c.next()) {
                if (!c.getList().isEmpty()) {
                    System.out.println("================================================================================");
                    System.out.println(c.getList().stream().map(f -> f.getName()).collect(Collectors.toList()));
                }
            }
        });

        BorderPane headerBox = new BorderPane();

        HBox infoBox = new HBox();
        infoBox.setPadding(new Insets(5, 10, 5, 20));
        infoBox.setAlignment(Pos.CENTER_LEFT);

        Label info = new Label("99个文件/共 223 GB");
        info.setAlignment(Pos.CENTER_LEFT);
        info.setTextFill(Color.YELLOW);

        infoBox.getChildren().add(info);

        headerBox.setCenter(infoBox);

        HBox headerBtnBox = new HBox(10);
        headerBtnBox.setPadding(new Insets(10, 20, 10, 10));

        ComboBox sortBox = new ComboBox();
        sortBox.setPrefWidth(100);
        sortBox.getItems().add("名称升序");
        sortBox.getItems().add("名称降序");
        sortBox.getItems().add("时间升序");
        sortBox.getItems().add("时间降序");
        sortBox.getItems().add("大小升序");
        sortBox.getItems().add("大小降序");
        sortBox.setFocusTraversable(false);
        // The starting text comes from the stored sort setting; the listener below reacts to
        // nothing.
        sortBox.setValue(DatabaseHelper.getInstance().getNowSortStr(2));
        sortBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

            }
        });
        headerBtnBox.getChildren().add(sortBox);

        ToggleButton listBtn = new ToggleButton("列表");
        listBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                tableView.setCellFactory(() -> {
                    return new LineCell();
                });
                // List rows follow the window width minus 20, so an 800-wide root gives 780-wide
                // rows. Binding again on a later click replaces the earlier binding.
                tableView.cellWidthProperty().bind(root.widthProperty().subtract(20));
                tableView.setCellHeight(30);
            }
        });


        ToggleButton gridBtn = new ToggleButton("图片");
        gridBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A bound property throws when set directly, so the width binding left by the list
                // handler must be dropped before setCellWidth below.
                tableView.cellWidthProperty().unbind();
                tableView.setCellFactory(() -> {
                    return new GridCell();
                });
                tableView.setCellWidth(240);
                tableView.setCellHeight(220);
            }
        });

        SegmentedButton segmentedButton = new SegmentedButton(listBtn, gridBtn);
        headerBtnBox.getChildren().add(segmentedButton);

        // fire runs the chosen handler, which installs the cell factory and sizes. Because
        // ToggleButton.fire also flips the selected state, selectToggle then forces the matching
        // button to show as selected.
        if (lastShowType == 1) {
            listBtn.fire();
            segmentedButton.getToggleGroup().selectToggle(listBtn);
        } else {
            gridBtn.fire();
            segmentedButton.getToggleGroup().selectToggle(gridBtn);
        }

        headerBox.setRight(headerBtnBox);

        // The table is filled after the cell factory is set, so the first cells are built with the
        // chosen layout.
        tableView.getItems().addAll(getAllProfessionalTeams(image));

        root.setTop(headerBox);
        root.setCenter(tableView);

        primaryStage.show();

        // The lambda in the task needs an effectively final variable, and image was reassigned
        // above, so its last value is copied here.
        String finalImage = image;
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                for (int i = 0; i < 238; i++) {
                    // Items are changed through Platform.runLater because the table may only be
                    // changed on the FX thread. The 1 ms sleep spaces the 238 additions so they
                    // arrive while the window is already showing.
                    Platform.runLater(() -> tableView.getItems().add(new BaseballTeam("new_test-" + RandomUtil.randomChar(30), finalImage, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), System.currentTimeMillis())));
                    Thread.sleep(1);
                }
                return null;
            }
        };
        Thread th = new Thread(task);
        // A daemon thread does not keep the JVM running after the window closes, even if the task
        // is still adding items.
        th.setDaemon(true);
        th.start();

    }

    /**
     * Plain holder for one row's values; only the image is created after construction.
     */
    private static class BaseballTeam {
        private final String name;
        private final String imageUrl;
        private final String updated_at;
        private long size;
        private Image image;

        public BaseballTeam(
                String name, String imageUrl, String updated_at, long size) {
            this.name = name;
            this.imageUrl = imageUrl;
            this.updated_at = updated_at;
            this.size = size;
        }

        public String getUpdated_at() {
            return updated_at;
        }

        public long getSize() {
            return size;
        }

        public String getName() {
            return name;
        }

        /**
         * The image is created on first request with background loading and then cached, so
         * repeated cell updates for the same team reuse one Image instead of loading the URL
         * again.
         */
        public Image getImage() {
            if (image == null) {
                image = new Image(imageUrl, true);
            }
            return image;
        }
    }

    /**
     * Tile cell: createView builds the node tree once and keeps the labels and image view in
     * fields, which updateItem then fills for each team it is given.
     */
    private static class GridCell extends DynamicTableCell<BaseballTeam> {
        private Label nameText;
        private ImageView imageView;
        private Label timeText;
        private Label sizeText;

        public GridCell() {
        }

        @Override
        protected Node createView() {
            BorderPane layout = new BorderPane();
            BorderPane.setAlignment(layout, Pos.CENTER_LEFT);
            layout.setPadding(new Insets(0, 20, 0, 20));

            // the check state follows the cell selection, so the checkbox never toggles itself
            CheckBox checkBox = new CheckBox() {
                @Override
                public void fire() {
                }
            };
            checkBox.getStyleClass().add("new_checkbox");
            // The check mark only reflects the cell's selected state; because the property is
            // bound, it cannot be set any other way.
            checkBox.selectedProperty().bind(selectedProperty());
            checkBox.setOnAction(e -> {
                e.consume();
            });
            // A click selects or deselects this item in the shared table, and the binding above
            // then updates the check mark. Consuming the click keeps it from reaching parent
            // nodes.
            checkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (isSelected() == false) {
                        tableView.getSelectionModel().selectCell(getItem());
                    } else {
                        tableView.getSelectionModel().clearSelection(getItem());
                    }
                    event.consume();
                }
            });

            layout.setTop(checkBox);

            imageView = new ImageView();
            // Preserving the ratio fits the picture inside 200 by 113, so a 16:9 picture of 1920
            // by 1080 becomes 200 by 112.5.
            imageView.setPreserveRatio(true);
            imageView.setFitWidth(200);
            imageView.setFitHeight(113D);

            StackPane stackPane = new StackPane();
            stackPane.setAlignment(Pos.CENTER);
            stackPane.getChildren().add(imageView);

            // The play icon is stacked centered over the picture and is loaded again for every
            // cell created.
            ImageView iconImage = new ImageView();
            iconImage.setImage(new Image(this.getClass().getResource("/image/play.png").toExternalForm()));
            iconImage.setFitWidth(30);
            iconImage.setFitHeight(30);
            StackPane.setAlignment(iconImage, Pos.CENTER);
            stackPane.getChildren().add(iconImage);

            layout.setCenter(stackPane);

            VBox vBox = new VBox(0);
            vBox.setAlignment(Pos.BOTTOM_CENTER);
            nameText = new Label();
            nameText.setTextAlignment(TextAlignment.CENTER);
            nameText.setWrapText(true);
            // Caps the wrapped name so a long name cannot push the time and size row out of the
            // tile.
            nameText.setMaxHeight(45D);

            vBox.getChildren().add(nameText);
            // Prints every fill change; updateItem sets yellow each time, but setting an equal
            // value fires no change.
            nameText.textFillProperty().addListener(new ChangeListener<Paint>() {
                @Override
                public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                    System.out.println(newValue);
                }
            });

            HBox infoBox = new HBox();
            infoBox.setAlignment(Pos.BOTTOM_CENTER);
            timeText = new Label("");

            timeText.setPrefWidth(140);
            timeText.getStyleClass().add("info");
            infoBox.getChildren().add(timeText);

            TextFlow textFlow = new TextFlow(new Label("12312313"));


            sizeText = new Label("");
            infoBox.getChildren().add(sizeText);
            sizeText.getStyleClass().add("info");
            sizeText.setPrefWidth(60);
            vBox.getChildren().add(infoBox);

            layout.setBottom(vBox);
            return layout;
        }

        @Override
        protected void updateItem(BaseballTeam item) {
            // Every field is overwritten on each call, so a reused cell keeps nothing from the
            // team it showed before.
            nameText.setText(item.getName());
            nameText.setTextFill(Color.YELLOW);
            imageView.setImage(item.getImage());
            timeText.setText(item.getUpdated_at());
            sizeText.setText(StringUtils.formatFileSize(item.getSize()));
        }
    }

    /**
     * Row cell used by the list toggle; it shows a fixed file icon, the name, and size and time at
     * the right.
     */
    private static class LineCell extends DynamicTableCell<BaseballTeam> {
        private Text nameText;
        private Text timeText;
        private Text sizeText;

        public LineCell() {
        }

        @Override
        protected Node createView() {
            BorderPane borderPane = new BorderPane();
            BorderPane.setAlignment(borderPane, Pos.CENTER_LEFT);
            borderPane.setPadding(new Insets(7));

            // the check state follows the cell selection, so the checkbox never toggles itself
            CheckBox checkBox = new CheckBox() {
                @Override
                public void fire() {
                }
            };
            checkBox.setPadding(new Insets(5, 10, 5, 5));
            // Same selection wiring as GridCell: the check mark mirrors the cell's selection, and
            // clicks below change the table selection.
            checkBox.selectedProperty().bind(selectedProperty());
            checkBox.setOnAction(e -> {
                e.consume();
            });

            checkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (isSelected() == false) {
                        tableView.getSelectionModel().selectCell(getItem());
                    } else {
                        tableView.getSelectionModel().clearSelection(getItem());
                    }
                    event.consume();
                }
            });
            BorderPane.setAlignment(checkBox, Pos.CENTER);
            borderPane.setLeft(checkBox);

            HBox nameBox = new HBox(10);
            nameBox.setAlignment(Pos.CENTER_LEFT);

            ImageView imageView = new ImageView();
            imageView.setImage(new Image(this.getClass().getResource("/image/icon/file.png").toExternalForm()));
            nameBox.getChildren().add(imageView);

            nameText = new Text("");
            nameText.setStyle("-fx-font-size: 14;");
            nameText.setTextAlignment(TextAlignment.LEFT);

            nameText.getStyleClass().add("gray_text");
            // The name wraps at the cell width minus 280, leaving room for the checkbox, icon and
            // info box, so a 780-wide cell wraps at 500.
            nameText.wrappingWidthProperty().bind(widthProperty().subtract(280));
            nameBox.getChildren().add(nameText);
            borderPane.setCenter(nameBox);

            HBox infoBox = new HBox(20);
            infoBox.setPadding(new Insets(0, 0, 0, 20));
            infoBox.setAlignment(Pos.CENTER_RIGHT);

            sizeText = new Text("");
            sizeText.setStyle("-fx-font-size: 12");
            sizeText.getStyleClass().add("info");
            sizeText.setTextAlignment(TextAlignment.CENTER);
            infoBox.getChildren().add(sizeText);

            timeText = new Text("");
            timeText.setStyle("-fx-font-size: 12");
            timeText.getStyleClass().add("info");
            timeText.setTextAlignment(TextAlignment.CENTER);
            infoBox.getChildren().add(timeText);

            borderPane.setRight(infoBox);


            return borderPane;
        }

        @Override
        protected void updateItem(BaseballTeam item) {
            nameText.setText(item.getName());
            timeText.setText(item.getUpdated_at());
            sizeText.setText(StringUtils.formatFileSize(item.getSize()));
        }
    }
}
