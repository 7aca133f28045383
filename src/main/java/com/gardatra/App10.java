/*
 * A small JavaFX demo that moves one scene back and forth between the decorated primary stage and
 * a utility-styled stage on each press of the exchange button, hiding the stage it leaves.
 */
package com.gardatra;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class App10 extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
        VBox root = new VBox(20);
        TextField text = new TextField();
        Button button = new Button("exchange");
        root.getChildren().addAll(text, button);

        Scene scene = new Scene(root, 600, 480);
        primaryStage.setScene(scene);
        primaryStage.show();

        Stage utilityStage = new Stage();
        // The style must be set before the stage is first shown.
        utilityStage.initStyle(StageStyle.UTILITY);

        // When exchange button pressed, swap UIs
        button.setOnAction(e -> {
            // A scene can belong to only one window at a time, so it is detached from the showing
            // stage before it is set on the other.
            if (primaryStage.isShowing()) {
                primaryStage.setScene(null);
                utilityStage.setScene(scene);
                primaryStage.hide();
                utilityStage.show();
            } else {
                utilityStage.setScene(null);
                primaryStage.setScene(scene);
                utilityStage.hide();
                primaryStage.show();
            }
        });
    }

    public static void main(String[] args) {
        launch(args);
    }
}
