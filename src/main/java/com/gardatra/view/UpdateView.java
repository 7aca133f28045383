/*
 * Shows an upgrade prompt window built from a JSON settings record. The record's "config_value"
 * holds the version and an optional force flag, and its "remark" holds the release notes. The
 * "去升级" button opens the download page on a background thread. Without the force flag, a second
 * button closes the app. With the flag set to "y", that button is replaced by a warning and the
 * window becomes application-modal. Closing the window in any way ends the JVM.
 */
package com.gardatra.view;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.utils.StringUtils;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UpdateView extends Application {

	private Stage stage;
	private JSONObject updateObj;

	/**
	 * start reads updateObj, so the window must be built through this constructor. The no-arg
	 * constructor leaves updateObj null.
	 */
	public UpdateView(JSONObject updateObj) {
		this.updateObj = updateObj;
	}

	public UpdateView() {}


	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Runs on a separate thread so that opening the browser does not block the FX thread. Any
	 * failure is silently ignored.
	 */
	private void toUpdateUrl(){
		new Thread(() -> {
			try{
				getHostServices().showDocument("https://updates.example/download");
			} catch (Exception e){

			}
		}).start();
	}

	@Override
	public void start(Stage primaryStage) {
		this.stage = primaryStage;
		stage.setTitle("蜗牛云盘");
		stage.getIcons().add(BaseViewModel.GARDATRA_APP_ICON);
		// Example: "2.1.0 y" gives version "2.1.0" and forceUpdate "y", while "2.1.0" alone
		// defaults to "n". The split uses a single space, so "2.1.0  y" yields an empty second
		// token and the update is not forced.
		String version_str = updateObj.getString("config_value").trim();
		String[] infos = version_str.split(" ");
		String forceUpdate;
		if(infos.length >= 2){
			forceUpdate = infos[1].trim();
		}else{
			forceUpdate = "n";
		}
		String version = infos[0].trim();
		// Closing the prompt ends the whole process, not just this window.
		stage.setOnCloseRequest(event -> {
			System.exit(0);
		});

		VBox infoBox = new VBox(20);
		infoBox.setAlignment(Pos.CENTER);
		infoBox.setPadding(new Insets(20));
		String remark = updateObj.getString("remark");
		// The notes label and the read-only text area are added only when remark has content.
		if(StringUtils.isNotEmpty(remark)){
			Label tipLabel = new Label("版本更新内容：");
			tipLabel.setAlignment(Pos.CENTER_LEFT);
			tipLabel.setStyle("-fx-font-size:14");
			infoBox.getChildren().add(tipLabel);

			TextArea textArea = new TextArea();
			textArea.setStyle("-fx-font-size:16");
			textArea.setWrapText(true);
			textArea.setText(remark);
			textArea.setMaxWidth(700);
			textArea.setEditable(false);
			infoBox.getChildren().add(textArea);
		}

		BorderPane root = new BorderPane();
		root.setPadding(new Insets(20));
		Label title = new Label("发现新版本v" + version);
		title.setStyle("-fx-font-size:26");
		title.setAlignment(Pos.CENTER);
		title.setMaxWidth(Double.MAX_VALUE);
		root.setTop(title);

		HBox hBox = new HBox(20);
		hBox.setAlignment(Pos.CENTER);
		Button btn = new Button("去升级");
		btn.setStyle("-fx-font-size:18");
		btn.setOnMouseClicked(event -> {
			toUpdateUrl();
		});
		hBox.getChildren().add(btn);
		// Any flag other than "y", case-insensitive, allows dismissing. initStyle and initModality
		// must run before stage.show().
		if(!"y".equalsIgnoreCase(forceUpdate)){
			Button btn2 = new Button("知道了");
			btn2.setStyle("-fx-font-size:18");
			btn2.setOnMouseClicked(event -> {
				stage.close();
				System.exit(0);
			});
			hBox.getChildren().add(btn2);
		}else{
			stage.initStyle(StageStyle.DECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);

			Label forceLabel = new Label("为保障使用体验，必须升级此版本才能正常使用！");
			forceLabel.setStyle("-fx-font-size:16");
			forceLabel.getStyleClass().add("danger");
			forceLabel.setAlignment(Pos.CENTER);
			forceLabel.setMaxWidth(Double.MAX_VALUE);
			infoBox.getChildren().add(forceLabel);
		}

		root.setBottom(hBox);
		root.setCenter(infoBox);
		Scene scene = new Scene(root);
		stage.setScene(scene);
		stage.setTitle("升级提醒");
		stage.setWidth(800);
		stage.setHeight(600);
		stage.setAlwaysOnTop(true);
		stage.setResizable(false);
		stage.show();
	}
	
}
