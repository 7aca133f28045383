/*
 * A JavaFX demo with three stages: a shown but transparent, zero-sized utility primary stage that
 * serves only as owner, an undecorated main stage owned by it, and a separate utility stage. The
 * button moves one scene between the main stage and the utility stage.
 */
package com.gardatra;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MultipleStageStyles extends Application {

    public static void main(String args[]) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {

        StackPane root = new StackPane();
        Scene scene = new Scene(root, 300, 250);

        primaryStage.initStyle(StageStyle.UTILITY);
        primaryStage.setOpacity(0);
        primaryStage.setHeight(0);
        primaryStage.setWidth(0);
        primaryStage.show();

        Stage utilityStage = new Stage();
        utilityStage.initStyle(StageStyle.UTILITY);

        Stage mainStage = new Stage();
        // The owner and the style must both be set before the stage is first shown.
        mainStage.initOwner(primaryStage);
        mainStage.initStyle(StageStyle.UNDECORATED);

        Button btn = new Button();
        btn.setText("Say 'Hello World'");

        btn.setOnAction(e -> {
            // The scene is detached before it is set on the other stage, because a scene can
            // belong to only one window at a time.
            if (utilityStage.isShowing()) {
                utilityStage.setScene(null);
                mainStage.setScene(scene);
                utilityStage.hide();
                mainStage.show();
            } else {
                mainStage.setScene(null);
                utilityStage.setScene(scene);
                mainStage.hide();
                utilityStage.show();
            }
        });

        root.getChildren().add(btn);
        // The scene starts on mainStage, so the first click finds utilityStage hidden and moves
        // the scene to it.
        mainStage.setScene(scene);
        mainStage.show();
    }
}
