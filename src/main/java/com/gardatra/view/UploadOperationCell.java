/*
 * Builds the operation cell of the upload table: each non-empty row gets an open-location button
 * and a delete button. Handlers find their record in main.uploading_tableView by the cell's
 * current index at click time. Delete cancels the record's upload task if there is one, removes
 * the row from the table and then deletes the stored record through uploadRecordDao.
 */
package com.gardatra.view;

import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.UploadRecord;
import com.gardatra.utils.Alerts;
import com.gardatra.utils.StringUtils;
import com.gardatra.utils.SystemUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

//操作栏
class UploadOperationCell extends TableCell<UploadRecord, Integer> {


    /**
     * Owning window; used only to reach uploading_tableView from the button handlers.
     */
    private final Main main;

    UploadOperationCell(Main main) {
        this.main = main;
    }

    @Override
    protected void updateItem(Integer item, boolean empty) {
        if (item == getItem()) {
            setText("");
            return;
        } ;

        // The base update runs first so the empty flag and item are current before the graphic is
        // replaced; the text stays blank because only the buttons are shown.
        super.updateItem(item, empty);
        setText("");

        if (empty) {
            super.setGraphic(null);

        } else {
            HBox oprBox = new HBox(10);
            oprBox.setAlignment(Pos.CENTER);

            Button switchBtn = new Button("打开位置");
            switchBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {

                        //获取记录
                        UploadRecord uploadRecord = (UploadRecord) main.uploading_tableView.getItems().get(getIndex());
                        // A null record or an empty file path is skipped without any message.
                        if (null != uploadRecord  && StringUtils.isNotEmpty(uploadRecord.getFile_path())) {
                            File file = new File(uploadRecord.getFile_path());
                            SystemUtils.openFile(file);
                        }
                    } catch (Exception e) {
                        // The error dialog is queued on the JavaFX thread and the stack trace is
                        // also printed.
                        Platform.runLater(() -> Alerts.error("错误提示", "打开文件位置出错了！", e.getLocalizedMessage()).show());
                        e.printStackTrace();
                    }
                }
            });
            Button delBtn = new Button("删除");
            delBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        //获取记录
                        UploadRecord uploadRecord = (UploadRecord) main.uploading_tableView.getItems().get(getIndex());
                        if (null != uploadRecord) {

                            //结束任务
                            if( uploadRecord.getUploadTask()!=null){
                                // Any attached upload task is cancelled before the row and the
                                // stored record are removed; records without a task go straight to
                                // removal.
                                uploadRecord.getUploadTask().cancel(true);
                            }
                            //删除item
                            main.uploading_tableView.getItems().remove(uploadRecord);
                            //删除数据
                            DatabaseHelper.getInstance().uploadRecordDao.delete(uploadRecord);
                        }

                    } catch (Exception e) {
                        // Delete failures are only printed; unlike the open action, no dialog is
                        // shown.
                        e.printStackTrace();
                    }
                }
            });
            oprBox.getChildren().add(switchBtn);
            oprBox.getChildren().add(delBtn);

            super.setGraphic(oprBox);
        }
    }

}
