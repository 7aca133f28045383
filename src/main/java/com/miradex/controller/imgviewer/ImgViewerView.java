/*
 * Holds the controls injected from the image viewer's FXML for the controller subclass to use;
 * each field name must match an fx:id in the layout. initialize does nothing here, and the
 * subclass calls it after registering its own event handlers.
 */
package com.miradex.controller.imgviewer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class ImgViewerView implements Initializable {

    @FXML
    protected AnchorPane panel;

    @FXML
    protected HBox imgViewPane;
    @FXML
    protected ImageView imageView;

    @FXML
    protected Button prevBtn;
    @FXML
    protected Button nextBtn;

    @FXML
    protected Label tipsLabel;


    /**
     * The controller shows only one of fileBtns and optBtns: optBtns when there are images,
     * fileBtns when there are none.
     */
    @FXML
    protected GridPane fileBtns;
    @FXML
    protected HBox optBtns;
    @FXML
    protected MenuBar menuBar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
