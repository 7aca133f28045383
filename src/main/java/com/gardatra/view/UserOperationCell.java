/*
 * Builds the operation cell of the user table, offering to switch to or delete the user whose id
 * is the cell's item. Both buttons re-read the user from userRecordDao by that id and ask for
 * confirmation with custom OK and cancel buttons. They then either call main.switchUser or delete
 * the user and its table row. An exception in either handler ends in the same showError dialog,
 * including the one from a null lookup result when getShowName is called on it.
 */
package com.gardatra.view;

import com.gardatra.dao.DatabaseHelper;
import com.gardatra.entity.UserRecord;
import com.gardatra.utils.Alerts;
import com.gardatra.utils.Utils;

import java.sql.SQLException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

//用户操作栏
class UserOperationCell extends TableCell<UserRecord, Integer> {

    /**
     * Owning window; gives access to switchUser and userTable.
     */
    private final Main main;

    UserOperationCell(Main main) {
        this.main = main;
    }

    /**
     * Shared failure dialog for both buttons; it blocks until dismissed and carries no exception
     * detail.
     */
    private static void showError() {
        Alert alert = Utils.error("错误", null, "操作失败：用户不存在或数据库读取出错。");
        Alerts.initTheme(alert.getDialogPane());
        alert.showAndWait();
    }

    @Override
    protected void updateItem(Integer item, boolean empty) {
        if (item == getItem()) {
            setText("");
            return;
        } ;

        super.updateItem(item, empty);
        setText("");

        if (empty) {
            super.setGraphic(null);

        } else {
            HBox oprBox = new HBox(10);
            oprBox.setAlignment(Pos.CENTER);
            Button switchBtn = new Button("切换");
            switchBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        // The id comes from the cell's item captured when this handler was built,
                        // unlike the index-based lookup in the download and upload cells.
                        UserRecord userRecord =DatabaseHelper.getInstance().userRecordDao.queryForId(item);

                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        Alerts.initTheme(alert.getDialogPane());
                        alert.setTitle("操作确认");
                        alert.setHeaderText(null);
                        alert.setContentText("确定要切换为用户《"+userRecord.getShowName()+"》么？");
                        alert.getButtonTypes().clear();
                        alert.getButtonTypes().add( new ButtonType("确定"));
                        alert.getButtonTypes().add( new ButtonType("取消"));

                        Optional<ButtonType> result = alert.showAndWait();
                        if ( result.get().getText() != "取消") {
                            // switchUser receives the freshly loaded record, not the object held
                            // by the table row.
                            main.switchUser(userRecord);
                        }else{
                            alert.close();
                        }
                    } catch (Exception e) {
                        showError();
                    }
                }
            });
            Button delBtn = new Button("删除");
            delBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        UserRecord userRecord =DatabaseHelper.getInstance().userRecordDao.queryForId(item);


                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        Alerts.initTheme(alert.getDialogPane());
                        alert.setTitle("操作确认");
                        alert.setHeaderText(null);
                        alert.setContentText("确定要删除用户《"+userRecord.getShowName()+"》么？");
                        alert.getButtonTypes().clear();
                        alert.getButtonTypes().add( new ButtonType("确定"));
                        alert.getButtonTypes().add( new ButtonType("取消"));

                        Optional<ButtonType> result = alert.showAndWait();
                        if ( result.get().getText() != "取消") {
                            // Deletion runs later on the JavaFX thread: the database row goes
                            // first, then the table row's item at that moment is removed from
                            // userTable.
                            Platform.runLater(()->{
                                try {
                                    DatabaseHelper.getInstance().userRecordDao.deleteById(item);
                                    main.userTable.getItems().remove(getTableRow().getItem());
                                } catch (SQLException e) {
                                    // This task runs after the surrounding try has finished, so an
                                    // SQLException rethrown here is not handled by showError.
                                    throw new RuntimeException(e);
                                }
                            });

                        }else{
                            alert.close();
                        }
                    } catch (Exception e) {
                        showError();
                    }
                }
            });
            oprBox.getChildren().add(switchBtn);
            oprBox.getChildren().add(delBtn);

            super.setGraphic(oprBox);
        }
    }
}
