/*
 * Hosts a WebView in the FXML root pane and loads either a URL or raw HTML into it; init must run
 * after FXML injection and before showUrl or showContent, which defer loading to the FX thread.
 */
package com.gardatra.view.web;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class WebViewController {

    @FXML
    private StackPane rootPanel;

    private WebView webView;
    private WebEngine webEngine;

    public void init() {
        webView = new WebView();
        webView.setContextMenuEnabled(false);
        webEngine = webView.getEngine(); // 获取Web引擎
        rootPanel.getChildren().add(webView);
    }

    public void showUrl(String url) {
        Platform.runLater(() -> {
            webEngine.load(url); // 加载网页
        });
    }

    public void showContent(String content) {
        Platform.runLater(() -> {
            webEngine.loadContent(content);
        });
    }
}
