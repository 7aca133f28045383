/*
 * Builds the operation cell of the download table: each non-empty row gets a button that opens the
 * record's file path and a drop-down with two delete actions. Handlers do not capture the record;
 * each click looks it up in main.downloading_tableView by the cell's current index, so the
 * handlers follow whatever row the cell is reused for. Both delete actions hand the record to
 * DownloadManager.clearItem. The boolean argument separates keeping the files (false) from also
 * removing them (true), and the second action asks for confirmation first.
 */
package com.gardatra.view;

import com.gardatra.download.DownloadManager;
import com.gardatra.entity.DownloadRecord;
import com.gardatra.utils.Alerts;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SystemUtils;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

//操作栏
class DownloadOperationCell extends TableCell<DownloadRecord, Integer> {


    /**
     * Owning window; read only to reach downloading_tableView when a button or menu item is
     * clicked.
     */
    private final Main main;

    DownloadOperationCell(Main main) {
        this.main = main;
    }

    @Override
    protected void updateItem(Integer item, boolean empty) {
        if (item == getItem()) {
            setText("");
            return;
        } ;

        // The base update runs first so the cell's item and empty state are current before the
        // graphic is rebuilt; the text is blanked because this column shows only its graphic.
        super.updateItem(item, empty);
        setText("");

        if (empty) {
            // Empty rows, such as padding rows below the last record, show no buttons.
            super.setGraphic(null);

        } else {
            // A fresh box and fresh handlers are built on every non-empty update, and the handlers
            // resolve their row through getIndex() only when clicked.
            HBox oprBox = new HBox(10);
            oprBox.setAlignment(Pos.CENTER);
            Button switchBtn = new Button("打开位置");
            switchBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        //获取记录
                        DownloadRecord downloadRecord = (DownloadRecord) main.downloading_tableView.getItems().get(getIndex());
                        // Records with a null or empty file path are ignored, so no File is built
                        // without a path.
                        if (null != downloadRecord && StringUtils.isNotEmpty(downloadRecord.getFile_path())) {
                            File file = new File(downloadRecord.getFile_path());
                            SystemUtils.openFile(file);
                        }
                    } catch (Exception e) {
                        // Failures are reported in an error dialog scheduled with
                        // Platform.runLater, showing the exception's localized message.
                        Platform.runLater(() -> Alerts.error("错误提示", "打开文件夹出错了！", e.getLocalizedMessage()).show());
                    }
                }
            });
            MenuItem menuItem =new MenuItem("删除记录");
            menuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    DownloadRecord downloadRecord = (DownloadRecord) main.downloading_tableView.getItems().get(getIndex());
                    if (null != downloadRecord) {
                        // false keeps the downloaded file; compare the true passed by the second
                        // menu item.
                        DownloadManager.clearItem(downloadRecord,false);
                    }
                }
            });
            MenuItem menuItem2 =new MenuItem("删除记录及文件");
            menuItem2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try{

                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        Alerts.initTheme(alert.getDialogPane());
                        alert.setTitle("操作确认");
                        alert.setHeaderText(null);
                        alert.setContentText("确定要清除下载任务和删除相关文件么？");
                        // The default buttons are replaced by two custom ones, so the chosen
                        // button is told apart by its text rather than by a ButtonType constant.
                        alert.getButtonTypes().clear();
                        alert.getButtonTypes().add(new ButtonType("确定"));
                        alert.getButtonTypes().add(new ButtonType("取消"));

                        // Blocks this handler until the user picks a button or closes the dialog.
                        Optional<ButtonType> result = alert.showAndWait();
                        if ( result.get().getText() != "取消") {
                            DownloadRecord downloadRecord = (DownloadRecord) main.downloading_tableView.getItems().get(getIndex());
                            if (null != downloadRecord) {
                                DownloadManager.clearItem(downloadRecord,true);
                            }
                        }else{
                            alert.close();
                        }

                    }catch (Exception e){
                        // The stack trace is printed and the same failure is also shown in a
                        // dialog scheduled on the JavaFX thread.
                        e.printStackTrace();
                        Platform.runLater(() -> Alerts.error("错误提示", "删除记录及文件出错了！", e.getLocalizedMessage()).show());
                    }
                }
            });
            // Both delete actions share one MenuButton with no graphic, placed after the open
            // button in the row.
            MenuButton delBtn = new MenuButton("删除",null,menuItem,menuItem2);

            oprBox.getChildren().add(switchBtn);
            oprBox.getChildren().add(delBtn);

            super.setGraphic(oprBox);
        }
    }

}
